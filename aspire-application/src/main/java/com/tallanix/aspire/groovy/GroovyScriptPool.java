package com.tallanix.aspire.groovy;

import com.tallanix.aspire.services.AspireException;

import groovy.lang.GroovyShell;
import groovy.lang.GroovySystem;
import groovy.lang.Script;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Thread safe pool for storing compiled groovy
 *
 *
 */

public class GroovyScriptPool {


	/** Default groovy shell..
	 *
	 */
	private static GroovyShell defaultShell = null;

	private GroovyShell shell = null;
	private File sourceFile = null;
	private String source = null;
	private LinkedList<Script> pool = new LinkedList<Script>();
	private long inUse = 0;


	/**
	 * Compiles one script up front and returns it, so a parse error surfaces here as an
	 * AspireException rather than on first use. The pool then starts with one idle script.
	 */
	public GroovyScriptPool(GroovyShell shell, String src) throws AspireException{
		// A null shell falls back to one default shell that all such pools share.
		this.shell = ( shell == null ? getDefaultShell() : shell );
		this.source = src;

		// Check parse error here.
		returnToPool( getFromPool() );
	}

	public GroovyScriptPool(String src) throws AspireException{
		this(null,src);
	}

	public GroovyScriptPool(GroovyShell shell, File srcFile) throws AspireException{
		this.shell = (shell == null ? getDefaultShell() : shell);
		this.sourceFile = srcFile;

		// Check parse error here.
		returnToPool( getFromPool() );
	}

	public GroovyScriptPool(File srcFile) throws AspireException{
		this(null, srcFile);
	}

	/**
	 * Get the default groovy shell
	 * @return the default groovy shell
	 */
	private synchronized GroovyShell getDefaultShell() {
		synchronized(GroovyScriptPool.class){
			if(defaultShell == null){
				defaultShell = new GroovyShell();
			}
			return defaultShell;
		}
	}

	/**
	 * Get the source script that this pool was built from
	 * @return the source script (or null if only a file was specified)
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Get script from pool.
	 * @return the script compiled from this pool's source.
	 * @throws AspireException
	 */
	public synchronized Script getFromPool() throws AspireException{
		Script script = null;
		// close() sets pool to null, and that null is the closed marker checked here.
		if(pool == null){
			throw new AspireException("aspire.components.GroovyScriptPool.closed-pool", "The script pool has been closed");
		}
		// Idle scripts are reused first in, first out. A new one is compiled only when none are
		// idle, so the pool grows to the peak number of concurrent borrowers and shrinks only on
		// close.
		if(pool.size() > 0){
			// Grab one from the pool
			inUse++;
			script = pool.remove();
			return script;
		} else {
			// Create a new instance
			script = null;
			// The file takes precedence, and the source string is used only when no file was
			// given. That is why getSource returns null for file pools.
			if(sourceFile != null)
				try { script = shell.parse(sourceFile); }
				catch(Exception e){ throw new AspireException("aspire.components.GroovyScriptPool.script-parse-error", e, "Error compiling Groovy script from file: %s", sourceFile);}
			else
				try { script = shell.parse(source); }
				catch(Exception e){ throw new AspireException("aspire.components.GroovyScriptPool.script-parse-error", e, "Error compiling Groovy script:\n%s", source);}

			inUse++;
			return script;
		}
	}

	/**
	 * Return the script to this pool for reuse later.  The script should not
	 * be re-used after putting it back in the pool.
	 * @param script
	 */
	public synchronized void returnToPool(Script script) throws AspireException{
		if(script != null){
			// Clearing the binding drops the previous borrower's variables before the script is
			// reused.
			script.setBinding(null);
		} else {
			throw new AspireException("aspire.components.GroovyScriptPool.null-script", "Attempted to return null script to pool");
		}
		// inUse is decremented even after close, so scripts borrowed before closing are still
		// counted back.
		inUse--;

		if(pool == null){
			// The pool has been disabled... so don't put this back in the pool
			// the script will eventually be cleaned up by the GC.
		} else {
			pool.add(script);
		}
	}

	/**
	 * Get the size of this pool (i.e., number of unused scripts in the pool)
	 * @return the number of compiled scripts currently in this pool.
	 */
	public synchronized long size(){
		return (pool == null ? 0 : pool.size());
	}

	/**
	 * Get the number of threads that are currently using scripts from this pool.
	 * @return number of scripts that are currently being used
	 */
	public synchronized long inUse(){
		return inUse;
	}

	/**
	 * Clear out the compiled scripts that are currently sitting in the pool and close the pool.
	 * Scripts returned after closing are not kept.
	 */
	public synchronized void close() throws AspireException{
		if(pool == null){
			// Pool is already disabled
			throw new AspireException("aspire.components.GroovyScriptPool.closed-pool", "The script pool has been closed already");
		} else {
			for(java.util.Iterator<Script> it = pool.iterator(); it.hasNext(); ){
				Script s = it.next();
				// Dropping each script class's metaclass and the shell's class cache lets the
				// compiled classes be collected.
				GroovySystem.getMetaClassRegistry().removeMetaClass(s.getClass());
				shell.getClassLoader().clearCache();
				it.remove();
			}
		}
		// After this, getFromPool and a second close throw, and size reports 0.
		pool = null;
	}

	/**
	 * Get the shell used within this pool
	 * @return  shell used to compile scripts within this pool.
	 */
	public GroovyShell getShell() {
		return shell;
	}

}
