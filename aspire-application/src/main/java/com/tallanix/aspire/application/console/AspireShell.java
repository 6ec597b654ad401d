/*
 * Runs an interactive console for an OSGi framework on top of a jline reader. The constructor sets
 * up the reader and, in console mode, loads a default Aspire application, a pooled Groovy script
 * and a reflectively built AspireGroovysh object that shares the script's binding. It then listens
 * for a Felix ShellService, optionally asks for a login, and starts a thread running
 * AspireShellRunnable. Each line the runnable reads goes to one of four handlers: XML component or
 * document handling, the built-in Aspire commands, the Felix ShellService, or Groovy evaluation.
 * All of these share the script binding, actualAppName, groovyScript and m_shell, and load, reset
 * and reload rebuild that shared state through updateBinding.
 */
package com.tallanix.aspire.application.console;

import com.tallanix.aspire.application.AspireApplicationImpl;
import com.tallanix.aspire.application.ComponentManagerComponentInfo;
import com.tallanix.aspire.application.PipelineManagerImpl;
import com.tallanix.aspire.application.groovy.AspireGroovyShell;
import com.tallanix.aspire.application.groovy.ScriptingStage;
import com.tallanix.aspire.framework.ServletParams;
import com.tallanix.aspire.groovy.GroovyScriptPool;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Component;
import com.tallanix.aspire.services.Stage;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import jline.console.ConsoleReader;
import jline.console.UserInterruptException;

import org.apache.felix.shell.ShellService;
import org.codehaus.groovy.tools.shell.Groovysh;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Pluggable shell implementation.
 */
public class AspireShell
{
    private static final String CHECK_INPUT_PROP = "shell.tui.checkinput";

    /**
     * Bundle context used to look up the ShellService, listen for it, and release it again.
     */
    private BundleContext m_context = null;

    /**
     * Created in the constructor; stop() sets the shutdown flag through this reference, and
     * volatile makes the writes visible to other threads.
     */
    private volatile AspireShellRunnable m_runnable = null;
    private volatile Thread m_thread = null;
    
    /**
     * Current ShellService reference and object, both null while no service is held. The service
     * listener replaces them when the held service unregisters, and Felix commands and shutdown
     * are sent through m_shell.
     */
    private ServiceReference m_shellRef = null;
    private ShellService m_shell = null;
    /**
     * When true, the reader loop polls System.in.available() and sleeps instead of blocking in
     * readLine.
     */
    private volatile boolean m_checkInput = false;

    /**
     * True enables the Aspire and Groovy handling; false makes the runnable pass every line to
     * Felix.
     */
    boolean consoleMode = false;
    Groovysh groovysh;
    /**
     * Script pool; its shell's class loader is handed to AspireGroovysh so both compile against
     * the same classes.
     */
    GroovyScriptPool pool;
    /**
     * The one script whose binding holds "pipeline", the "stage" closure and one variable per
     * component stage. Every evaluation in this shell runs against it, so variables persist
     * between lines.
     */
    private groovy.lang.Script script;
    /**
     * AspireGroovysh instance, used for its execute and clearBuffer methods; it stays null if its
     * class could not be loaded or constructed.
     */
    private GroovyObject groovyObj;
    /**
     * Import prefix prepended to evaluated Groovy text, so user code can name pipeline, stage and
     * service classes without imports.
     */
    private String imports;
    /**
     * Name of the shell's application; "/" + name + "/Main" is the path of its pipeline manager.
     * Load and reset replace it with the name that loadApplication reports.
     */
    private String actualAppName;
    /**
     * Groovy statements that completed during this session, appended by the reader loop and
     * written into the pipeline script by saveCmd. Reset, reload and a well-formed load clear it.
     */
    private String groovyScript = "";
    /**
     * Application config loaded at startup in console mode and again by reset.
     */
    private String defaultApp = "config/aspireShellDefault.xml";

	private AspireApplicationImpl aspireApplicationImpl;

	/**
	 * Startup script path from a system property; the reader loop runs it once and clears it.
	 */
	private String runScript;

	/**
	 * jline reader on stdin and stdout, shared by the login prompt and the reader loop.
	 */
	ConsoleReader console;

    /**
     * Order matters: the Groovy setup needs the loaded application, the service lookup must happen
     * before the thread starts, and the thread starts only after any login completes.
     */
    public AspireShell(BundleContext context, boolean consoleMode,AspireApplicationImpl aspireApplicationImpl) throws AspireException, IOException
    {
        m_context = context;
        this.console = new ConsoleReader(System.in, System.out);
        // Event expansion is off so that characters such as '!' in Groovy code reach the shell
        // unchanged; handling user interrupts makes Ctrl-C throw UserInterruptException, which
        // run() turns into a shutdown.
        console.setExpandEvents(false);
        console.setHistoryEnabled(true);
        console.setHandleUserInterrupt(true);
        if(consoleMode){
        	AspireObject result = new AspireObject("result");
        	HashMap<String,String> map = new HashMap<>();
        	map.put("debug", "true");
        	this.aspireApplicationImpl = aspireApplicationImpl;
        	this.actualAppName = "AspireShellApplication";
        	// Loads defaultApp under the name AspireShellApplication, passing a parameter map that
        	// holds debug=true; the result object is not inspected.
        	aspireApplicationImpl.getAppComponent().loadApplication(Integer.valueOf(0), defaultApp, actualAppName, map , false, result);
        	AspireGroovyShell as = new AspireGroovyShell();
			pool = new GroovyScriptPool(as,"");
			// A fresh Binding keeps this shell's variables separate from whatever the pooled
			// script held before.
			script = pool.getFromPool();
			script.setBinding(new Binding());
			PipelineManagerImpl cmp = (PipelineManagerImpl)aspireApplicationImpl.getAppComponent().getComponent("/"+actualAppName+"/Main");
			// The files map is created if missing before the pipeline is exposed to scripts;
			// runCmd repeats the same guard.
			if(cmp.getDefaultPipeline().files==null){
				cmp.getDefaultPipeline().files = new ConcurrentHashMap<>();
			}
			// Set before setClosures, because the stage closure text refers to "pipeline" by name.
			script.setProperty("pipeline", cmp.getDefaultPipeline());
			imports = "import com.tallanix.aspire.application.Pipeline;\n"+
					"import com.tallanix.aspire.application.groovy.*;\n"+
					"import com.tallanix.aspire.framework.JobFactory;\n"+
					"import com.tallanix.aspire.services.*;\n";
			// Must follow the imports and pipeline assignments, since the evaluated closure uses
			// both.
			setClosures();
			GroovyClassLoader classLoader = new GroovyClassLoader(GroovyShell.class.getClassLoader());
			
				Class<?> myClass;
				try {
					// Loaded by name through a Groovy class loader parented on GroovyShell's
					// loader, then built with the pool shell's class loader and the script's
					// binding so that its state and the script's variables are the same map.
					myClass = classLoader.loadClass("AspireGroovysh");
			        Constructor<?> constructor = myClass.getConstructor(ClassLoader.class, Binding.class);
			        groovyObj = (GroovyObject) constructor.newInstance(pool.getShell().getClassLoader(),script.getBinding());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
        this.consoleMode = consoleMode;
        String s = context.getProperty("shell.tui.checkinput");
        // A missing property means false; any value other than "true" (case-insensitive) also
        // gives false through Boolean.valueOf.
        m_checkInput = (s == null) ? false : Boolean.valueOf(s).booleanValue();

        // On any ShellService registration while none is held, the listener looks one up. When the
        // held service unregisters, it releases it, clears both fields and tries to pick up
        // another registered service.
        ServiceListener sl = new ServiceListener() {
            public void serviceChanged(ServiceEvent event)
            {
                synchronized (this)
                {
                    if ((event.getType() == ServiceEvent.REGISTERED)
                        && (m_shellRef == null))
                    {
                        initializeService();
                    }
                    else if ((event.getType() == ServiceEvent.UNREGISTERING)
                        && event.getServiceReference().equals(m_shellRef))
                    {
                        m_context.ungetService(m_shellRef);
                        m_shellRef = null;
                        m_shell = null;
                        initializeService();
                    }
                }
            }
        };

        try
        {
            // The filter limits the events to services registered under the ShellService class
            // name.
            m_context.addServiceListener(
                sl, "(objectClass=" + ShellService.class.getName() + ")");
        }
        catch (InvalidSyntaxException ex)
        {
            System.err.println(
                "AspireShell: Cannot add service listener.");
            System.err.println("AspireShell: " + ex);
        }

        this.runScript = System.getProperty("com.tallanix.aspire.startup");
        // A blank value is treated like an unset property, so no startup script runs.
        if(this.runScript!=null && this.runScript.trim().isEmpty()){
        	this.runScript=null;
        }
        
        String dir = System.getProperty("com.tallanix.aspire.shell.directory");
        // An unset or blank directory is replaced by the Aspire home.
        if(dir==null || dir.trim().isEmpty()){
        	System.setProperty("com.tallanix.aspire.shell.directory",aspireApplicationImpl.getAspireHome());
        }
        
        // Picks up a ShellService that was already registered before the listener was added, since
        // no event will arrive for it.
        initializeService();
        // Created here but started only at the end of the constructor.
        m_thread = new Thread(
            (m_runnable = new AspireShellRunnable()), "Aspire Shell");
        if(consoleMode && aspireApplicationImpl.hasAuthentication()){
        	console.println("***** Authentication required *****");
            console.flush();
            boolean retry = true;
            // Loops until authenticate returns true. An IOException also leads to another attempt.
            // The username is read through jline as typed (a separate reader on System.in would
            // read blind on the terminal jline set up, and take the lines after it), the password
            // with '*' echoed.
            while(retry){
            	 console.print("** Username: ");
                 console.flush();
            	try {
                    String user = console.readLine();
                    console.print("** Password: ");
                    console.flush();
                    // readLine with a mask character echoes '*' for each typed character.
                    String pass = new String(console.readLine(new Character('*')));
                    if (aspireApplicationImpl.getLoginManager().authenticate(user, pass))
            		{
                		console.println("***** Authenticated successfuly *****");
                        console.flush();
            			retry = false;
            			
            		}
                    else{
                    	console.println("** Authenticated failed, try again ***");
                        console.flush();
                    	retry = true;
                    	
                    }
            	} catch (IOException e) {
            		retry = true;
            		console.println("** Authenticated failed, try again ***");
                    console.flush();
            	} 
            }
            
        }
        // Started last, after any login has succeeded, so the reader loop never competes with the
        // login prompt for the console.
        m_thread.start();
    }

	/**
	 * Binds "stage" to a closure compiled with the import prefix. A String argument yields a
	 * ScriptingStage by that name on the current pipeline, and a Closure is wrapped in a
	 * ClosureStage using the script binding. Any other argument throws an AspireException naming
	 * its class. Also called by updateBinding after the binding is emptied.
	 */
	private void setClosures() {
		script.setProperty("stage", script.evaluate(imports +
				"{ param -> "+
					"  if (param instanceof String)"+
					"    return new ScriptingStage((String)param,pipeline);"+
					"  else if (param instanceof Closure<?>)"+
					"    return new ScriptingStage(new ClosureStage((Closure<?>)param,binding),false,pipeline);"+
					"  throw new AspireException(\"com.tallanix.aspire.groovy.AspireGroovyCore\",\"The stage() method must receive a String or a Closure and received: \"+param.class.getName()); "+
					"}"));
		
	}

    /**
     * Does nothing while a service is held. Otherwise it takes the reference the framework returns
     * for the ShellService name; if none exists, both fields stay null until the listener sees a
     * registration.
     */
    private synchronized void initializeService()
    {
        // Get the ShellService if one is currently registered.
        if (m_shell == null)
        {
            m_shellRef = m_context.getServiceReference(ShellService.class.getName());
            if (m_shellRef != null)
            {
                m_shell = (ShellService) m_context.getService(m_shellRef);
            }
        }
    }

    /**
     * Only sets the runnable's flag, which run() checks at the top of each pass. A thread waiting
     * in readLine therefore leaves only after that read returns.
     */
    public void stop()
    {
        if (m_runnable != null)
        {
            System.out.println("AspireShell: Shutting down...");
            m_runnable.stop();
        }
    }

    /**
     * The reader loop: it reads lines, gathers multi-line Groovy input, and dispatches to the
     * command handlers below.
     */
    private class AspireShellRunnable implements Runnable, ActionListener
    {
        private volatile boolean m_stop = false;
        /**
         * Import lines the user typed, each made to end with ';'. They are prepended to every
         * evaluation and written by saveCmd.
         */
        private String customImports;
		/**
		 * When true, lines go to the Felix ShellService. It starts true when not in console mode;
		 * "felix" sets it and "exit" clears it.
		 */
		private boolean felixMode;

        public AspireShellRunnable()
        {
        }

        public void stop()
        {
            m_stop = true;
        }

        public void run()
        {
            String line = null;
            felixMode = !consoleMode;
            customImports = "";
            // needPrompt is false only after end of input in Felix-only mode. Continuation is true
            // while a Groovy statement is still incomplete, and currentBuffer holds all of its
            // lines joined with newlines.
            boolean needPrompt = true;
            boolean continuation = false;
            String currentBuffer = "";
            String trimCurrentBuffer = "";
            String prompt = "";
            while (!m_stop)
            {
                try
                {
                	// Runs once: e.g. "app.xml --no-exit" becomes "run app.xml" and the shell
                	// stays open afterwards. Without the flag, "shutdown" is sent to Felix even if
                	// the run failed. runScript is cleared on both paths, so the script never
                	// repeats.
                	if(runScript!=null){
                		boolean exit=true;
                		if(runScript.contains("--no-exit")){
                			exit=false;
                			runScript=runScript.replace("--no-exit", "").trim();
                		}
                		try{
                			runCmd("run "+runScript,false);
                			runScript=null;
                		}catch(Exception e){
                			e.printStackTrace();
                			runScript=null;
                		}finally{
                			if(exit){
                				m_shell.executeCommand("shutdown",System.out,System.err);
                				continue;
                			}
                		}
                	}
                    if(needPrompt)
                    {
                    	// An unfinished statement gets the "Aspire: " prompt and keeps its buffer;
                    	// otherwise the buffer is reset and the prompt names the current mode.
                    	if(continuation){
                    		prompt = "Aspire: ";
                    	}else{
                    		currentBuffer="";
                    		if(felixMode){
                    			prompt = "Felix> ";
                    		}else{
                    			prompt = "Aspire> ";
                    		}
                    	}
                        needPrompt = false;
                        // While stdin is polled, the prompt is shown now, before the input comes.
                        if (m_checkInput)
                        {
                            console.print(prompt);
                            console.flush();
                            prompt = "";
                        }
                    }
                    else
                    {
                    	// Reached after end of input in Felix-only mode and on each poll; the next
                    	// read shows no prompt.
                    	prompt = ""; 
                    }

                    if (m_checkInput)
                    {
                        // Determine if there is anything to read, so
                        // that we can make sure we do not block.
                        int c = System.in.available();

                        if (c == 0)
                        {
                            // Sleep for 200 msecs.
                            try { Thread.sleep(200L); } catch (InterruptedException ex) { }

                            continue;
                        }
                    }

                    try {
                        line = console.readLine(prompt);
                    } catch (UserInterruptException uie){
                        shutdownCmd("shutdown",false);
                        return;
                    }                    
                    if (line == null)
                    {
                    	//Ctrl-D
                    	continuation = false;
                        // Console mode treats end of input like the clear command: the
                        // AspireGroovysh buffer is cleared, the statement is dropped and a fresh
                        // prompt follows.
                        if(!consoleMode){
                        	needPrompt = false;
                        }else{
                        	clearCmd("clear",false);
                        	needPrompt=true;
                        	console.println();
                        }
                        continue;
                    }
                    // During a continuation, the earlier text already ends with the newline added
                    // below, so lines stay separated.
                    currentBuffer += line;
                    trimCurrentBuffer = currentBuffer.trim();
                    needPrompt = true;
                    // A blank line keeps any unfinished statement: continuation is unchanged, so
                    // the buffer survives the next prompt.
                    if (line.trim().length() == 0)
                    {
                    	// empty line => continue
                    	continue;
                    }
                    
                    synchronized(this){
	                    if(consoleMode && !felixMode)
	                    {
	                    	// A buffer starting with "<component" is validated from the first
	                    	// "<component" to the last ">". If valid, the component is registered
	                    	// in the Main pipeline manager and a variable named by its name
	                    	// attribute is bound to stage(name) with that configuration set. If
	                    	// validation returns null, the text falls through to the handlers
	                    	// below.
	                    	if(trimCurrentBuffer.startsWith("<component"))
	                    	{
	                    		int begin = trimCurrentBuffer.indexOf("<component");
	                            int end =  trimCurrentBuffer.lastIndexOf(">");
	                            AspireObject ao = XmlValidator.validate(trimCurrentBuffer,begin,end, 1);
	                            if(ao!=null){
	                            	String xml = "<config><components>" + ao.toXmlString()+"</components></config>";
	                            	Component comp = aspireApplicationImpl.getAppComponent().getComponent("/"+actualAppName+"/Main");
	                            	PipelineManagerImpl cmp = (PipelineManagerImpl)comp;
		                        	AspireObject conf = AspireObject.createFromXML(new StringReader(xml));
		                        	cmp.registerComponents(conf.toDom(), new HashMap<String,String>(), aspireApplicationImpl.getAspireHome());
		                        	String cnf = ao.toXmlString(false).replaceAll("\"", "\\\"");
		                        	script.getBinding().setVariable(ao.getAttribute("name"), script.evaluate("{component,conf -> component.setConfiguration(conf); return component"+"}(stage('"+ao.getAttribute("name")+"'),'"+ cnf + "')"));
		                        	groovyObj.invokeMethod("clearBuffer",null);
	                            	continuation = false;
	                            	continue;
	                            }
	                    	}
	                    	// A complete <doc> element anywhere in the buffer is replaced by a
	                    	// createJob('...') call, keeping the text around it. For example, "j =
	                    	// <doc/>" becomes "j = createJob('<xml of doc>')". line is set to the
	                    	// whole rewritten buffer so the Groovy step treats it as a single
	                    	// line.
	                    	if(trimCurrentBuffer.contains("<doc") && (trimCurrentBuffer.endsWith("/>") || trimCurrentBuffer.endsWith("</doc>" )))
	                    	{
		                        int begin = trimCurrentBuffer.indexOf("<doc");
		                        int end =  trimCurrentBuffer.lastIndexOf(">");
		                        AspireObject ao = XmlValidator.validate(trimCurrentBuffer,begin,end, 1);
		                        if(ao!=null){
		                        	currentBuffer = trimCurrentBuffer.substring(0,begin)+trimCurrentBuffer.substring(end+1);
		                        	try{
		                        		currentBuffer +="createJob('"+ao.toXmlString().replaceAll("\"", "\\\"")+"')";
		                        		line = currentBuffer;
		                            	trimCurrentBuffer = currentBuffer.trim();
		                            	
		                            	groovyObj.invokeMethod("clearBuffer",null);
		                        	}catch(AspireException ae){
		                        	}
		                        }
	                    	}
	                    	// Built-in commands are matched on the trimmed buffer; a match ends
	                    	// the statement, so it is never evaluated as Groovy.
	                    	if(tryAspireCommand(trimCurrentBuffer,false))
	                    	{
	                    		continuation = false;
	                    		continue;
	                    	}
                    	}
	
	                    if (felixMode)
	                    {
                        	
	                		if(m_shell == null){
	        					System.out.println("No FELIX shell available.");
	        					continue;
	                    	}
	                		// Felix-only mode passes every line through. Console mode passes only
	                		// lines whose first word is a Felix command or "exit"; other lines
	                		// reach no handler while felixMode is set.
	                		if(!consoleMode || hasCommand(m_shell.getCommands(), currentBuffer)){
		                    	if(consoleMode){
		                    		// "help" adds a line about exit before Felix prints its own
		                    		// help, and "help exit" prints exit's usage before Felix also
		                    		// runs it. A plain "exit" returns to Aspire mode and is not
		                    		// sent to Felix.
		                    		if(trimCurrentBuffer.equals("help")){
		                    			System.out.println("exit -> Back to AspireShell mode");
		                    		}
		                    		if(trimCurrentBuffer.equals("help exit")){
		                    			exitCmd("exit",true);
		                    		}
		                    		if(exitCmd(currentBuffer,false)){
		                    			//Back to Aspire Shell
		                    			
		                    			continuation = false;
		                    			continue;
		                    		}
		                    	}
	                        	m_shell.executeCommand(currentBuffer, System.out, System.err);	                        	
	                        	continue;
	                		}
	                    }
	                    if (consoleMode && !felixMode)
	                    {
	                    	//console "clear"
	                    	if(!clearCmd(line,false)){
		                    	// A true result means the statement is finished, whether it
		                    	// evaluated or its error was printed. New import lines are stored
		                    	// once in customImports with a trailing ';'; any other statement
		                    	// is appended to groovyScript for saving.
		                    	if(tryGroovyCommand(currentBuffer, line)){
		                    		if(trimCurrentBuffer.startsWith("import ")){
		                    			if(!customImports.contains(currentBuffer) && !imports.contains(currentBuffer)){
		                    				if(!trimCurrentBuffer.endsWith(";")){
		                    					currentBuffer = currentBuffer+ ";";
		                    				}
		                    				customImports+="\n"+currentBuffer;
		                    			}
		                    		}else{
		                    			// For a multi-line entry, the text before the last
		                    			// occurrence of the final line is saved separately from
		                    			// that line. For example, buffer "def f(){\n}" with line
		                    			// "}" saves "def f(){" and then "}"; for a single-line
		                    			// entry this prefix is empty and the whole buffer is
		                    			// saved.
		                    			String last = trimCurrentBuffer.substring(0,trimCurrentBuffer.lastIndexOf(line.trim()));
		                    			if(!last.isEmpty()){
		                    				groovyScript+="\n            "+last+"\n              "+line;
		                    			}
		                    			else{
			                    			groovyScript+="\n            "+currentBuffer;
		                    			}
		                    		}
		                        	continuation = false;
		                        	continue;
		                    	}else{
		                    		// False means AspireGroovysh reported the input as incomplete:
		                    		// a newline is kept and the next line is appended.
		                    		currentBuffer += "\n";
		                    		continuation=true;
		                    		continue;
		                    	}
	                    	}
	                    	// Reached only by "clear", which discards any unfinished statement.
	                    	continuation=false;
	                    }
                    }
                }
                catch (IOException ex)
                {
                    System.err.println(
                        "AspireShell: Unable to read from stdin...exiting.");
                }
                catch (AspireException e)
                {
                    e.printStackTrace();
                }
                catch (Exception ex)
                {
                    System.err.println("AspireShell: " + ex);
                    ex.printStackTrace();
                }
            }
        }
        
        /**
         * First passes the line to AspireGroovysh's execute to obtain a GroovyResult. It then
         * evaluates imports, custom imports and the whole buffer in the shared script and prints
         * the value, or "null". If evaluation throws and the result reports incomplete input,
         * false asks for more lines. Other errors are printed and true is returned, so the
         * statement is dropped; a blank buffer also returns true.
         */
        private boolean tryGroovyCommand(String currentBuffer, String line) {
        	try{
        		if(currentBuffer.trim().length()>0){
	        		// The trimmed buffer is compared with the untrimmed line, so the import prefix
	        		// is added only to a single-line statement typed without surrounding spaces.
	        		if(currentBuffer.trim().equals(line)){
	        			line = imports+line;
	        		}
	        		
	        		GroovyResult result = (GroovyResult) groovyObj.invokeMethod("execute", line);
	            	try{
	            		Object res = script.evaluate(imports+customImports+currentBuffer);
	            		if(res!=null){
	            			System.out.println(res);
	            			return true;
	            		}
	            		else{
	            			System.out.println("null");
	            			return true;
	            		}
	            	}catch(Exception e){
	            		if(result.isIncomplete()){
	            			return false;
	            		}else{
	            			throw e;
	            		}
	            	}
        		}else{
        			return true;
        		}
        	}catch(Exception e){
        		System.out.println("Error: "+e.getMessage());
        		e.printStackTrace();
        	}
			return true;
		}

		/**
		 * Tries the commands in this order and stops at the first that returns true. load, save,
		 * run and cd match by prefix; the others match the exact text or, for help, a "help " or "
		 * ?" marker. An exception prints a message and returns false, so the line then goes on to
		 * the Felix or Groovy handling.
		 */
		private boolean tryAspireCommand(String currentBuffer, boolean help) {
			try{
				return helpCmd(currentBuffer,help) || componentsCmd(currentBuffer,help) || reloadCmd(currentBuffer,help) || resetCmd(currentBuffer,help) || loadCmd(currentBuffer,help) || saveCmd(currentBuffer,help) || runCmd(currentBuffer,help) || cdCmd(currentBuffer,help) || pwdCmd(currentBuffer,help) || felixCmd(currentBuffer, help)|| shutdownCmd(currentBuffer, help) || exitCmd(currentBuffer, help) || clsCmd(currentBuffer, help);
			}catch (Exception e) {
				System.out.println("Error detected executing: \""+currentBuffer+"\" : "+e.getMessage());
				return false;
			}
		}

		/**
		 * Clears the terminal through jline; an IOException is only printed.
		 */
		private boolean clsCmd(String currentBuffer, boolean help) {
			if(currentBuffer.equals("cls")){
				if(help){
					System.out.println("** Command usage: 'cls'");
					System.out.println("* Clears the console output");
				}else{
					try {
						console.clearScreen();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
        		return true;
			}
			return false;
		}

		/**
		 * Only switches the mode; the next prompt shows "Felix> " and later lines go to the
		 * ShellService.
		 */
		private boolean felixCmd(String currentBuffer, boolean help) {
			if(currentBuffer.equals("felix")){
				if(help){
					System.out.println("** Command usage: 'felix'");
					System.out.println("* Enter felix mode, to execute felix commands");
				}else{
					felixMode = true;
				}
        		return true;
			}
			return false;
		}

		/**
		 * Sends "shutdown" to the Felix shell, which also stops the framework hosting this shell.
		 */
		private boolean shutdownCmd(String currentBuffer,boolean help) throws Exception{
			if(currentBuffer.equals("shutdown")){
				if(help){
					System.out.println("** Command usage: 'shutdown'");
					System.out.println("* Exit Aspire Shell and shutdown felix");
				}else{
					m_shell.executeCommand("shutdown",System.out,System.err);
				}
        		return true;
			}
			return false;
		}

		/**
		 * In Felix mode it only returns to Aspire mode; otherwise it shuts Felix down like the
		 * shutdown command.
		 */
		private boolean exitCmd(String currentBuffer,boolean help) throws Exception{
			if(currentBuffer.equals("exit")){
				if(help){
					System.out.println("** Command usage: 'exit'");
					if(felixMode){
						System.out.println("* Go back to AspireShell mode");
					}else{
						System.out.println("* Exit Aspire Shell and shutdown felix");
					}
				}else{
					if(felixMode){
						felixMode=false;
					}
					else{
						shutdownCmd("shutdown",false);
					}
				}
        		return true;
			}
			return false;
		}

		/**
		 * "help x" and "x ?" strip the marker and rerun the commands with help set, so each prints
		 * its usage instead of acting. For example, "load ?" becomes "load", and loadCmd prints
		 * its usage. clearCmd is tried separately because it is not in tryAspireCommand. With no
		 * match, false lets the line continue to Groovy.
		 */
		private boolean helpCmd(String currentBuffer, boolean help) {
			if(currentBuffer.startsWith("help ") ||currentBuffer.endsWith(" ?")){
				String replaceStr = "help ";
				if(currentBuffer.endsWith(" ?")){
					replaceStr = " ?";
				}
				if(tryAspireCommand(currentBuffer.replace(replaceStr, ""),true) || clearCmd(currentBuffer.replace(replaceStr, ""),true)){
					return true;
				}else{
					System.out.println("* Help for command '"+currentBuffer.replace(replaceStr, "")+"' could not be found.");
				}
				return false;
			}
			// With help set, a bare "help" or "?" prints nothing, so "help help" just returns
			// true.
			if("help".equals(currentBuffer) || "?".equals(currentBuffer)){
				if(help){
					return true;
				}
				System.out.println("*** Aspire Shell Commands ***");
				System.out.println(" * components");
				System.out.println(" * reload");
				System.out.println(" * reset");
				System.out.println(" * load <application-xml-file>");
				System.out.println(" * save <application-xml-file>");
				System.out.println(" * run <application-xml-file>");
				System.out.println(" * cd <directory>");
				System.out.println(" * pwd");
				System.out.println(" * help");
				System.out.println(" * felix");
				System.out.println(" * clear or Ctrl-D");
				System.out.println(" * cls");
				System.out.println(" * exit or Ctrl-C");
				System.out.println(" * shutdown or Ctrl-C");
				System.out.println("Use 'help <command-name>' or '<command-name> ?' for more information");
				return true;
			}
			return false;
		}

		/**
		 * Removes the current application by its id, loads defaultApp again, and takes the new
		 * name from the result's Component name attribute minus its first character. Finally it
		 * rebuilds the binding for that application, which drops all unsaved Groovy variables and
		 * statements.
		 */
		public boolean resetCmd(String currentBuffer, boolean help) throws AspireException {
			if("reset".equals(currentBuffer)){
				if(help){
					System.out.println("** Command usage: 'reset'");
					System.out.println("* Removes the current aspire shell application and load it again.");
					System.out.println("* Cleans up every non saved groovy expression.");
				}else{
					groovyScript="";
					HashMap<String, String[]> param = new HashMap<>();
					param.put("id",new String[] {aspireApplicationImpl.getAppComponent().getApplicationId(actualAppName)+""});
					ServletParams p = new ServletParams(param);
					AspireObject result = new AspireObject("result");
					aspireApplicationImpl.getAppComponent().removeApplication(p, result);
					result = new AspireObject("result");
					param = new HashMap<>();
					param.put("config", new String[] {defaultApp});
					p = new ServletParams(param);
					aspireApplicationImpl.getAppComponent().loadApplication(p, result);
					actualAppName = result.get("Component").getAttribute("name");
					actualAppName = actualAppName.substring(1);
					updateBinding();
				}
                return true;
			}
			return false;
		}

		/**
		 * Needs exactly two space-separated parts, so a path containing a space prints the usage.
		 * It loads the file through loadCmd, which replaces the application and binding, then
		 * evaluates the default pipeline's script with the import prefix and prints any non-null
		 * result. customImports are not prepended, since they were cleared by no one but still
		 * belong to the old session.
		 */
		public boolean runCmd(String currentBuffer, boolean help) throws AspireException {
			if(currentBuffer.startsWith("run")){
				if(help){
					System.out.println("** Command usage: 'run <application-xml-file>'");
					System.out.println("* Run the groovy expressions saved in the specified application file.");
					System.out.println("* Every loaded components and groovy expressions will be replaced by those in the specified application file.");
                    return true;
				}else{
					String[] command = currentBuffer.split(" ");
                    if(command.length==2){
                    	loadCmd("load "+command[1],help);
                    	Component comp = aspireApplicationImpl.getAppComponent().getComponent("/"+actualAppName+"/Main");
                    	PipelineManagerImpl pm = (PipelineManagerImpl)comp;
                    	if(pm.getDefaultPipeline().files == null){
                    		pm.getDefaultPipeline().files = new ConcurrentHashMap<>();
                    	}
                		Object res = script.evaluate(imports+pm.getDefaultPipeline().getScript());
		            	if(res!=null){
		            		System.out.println(res);
		            	}
		            	return true;
                    }else{
                    	System.out.println("** Command usage: 'run <application-xml-file>'");
                    }
                    return true;
				}
			}
			return false;
		}
		
		/**
		 * Clears only AspireGroovysh's buffer; the reader loop resets its own buffer on the next
		 * prompt because continuation ends.
		 */
		public boolean clearCmd(String currentBuffer, boolean help) {
			if("clear".equals(currentBuffer)){
				if(help){
					System.out.println("** Command usage: 'clear'");
					System.out.println("* Clears the command buffer and discard it. Any multiline command input will be escaped.");
				}else{
					if(groovyObj!=null){
						groovyObj.invokeMethod("clearBuffer", null);
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Prints one tab-separated line per registered component: local name, then bundle
		 * coordinates and subtype.
		 */
		public boolean componentsCmd(String currentBuffer, boolean help) throws AspireException {
			if("components".equals(currentBuffer)){
				if(help){
					System.out.println("** Command usage: 'components'");
					System.out.println("* Shows the components loaded inside the current aspire shell application");
				}else{
					Component comp = aspireApplicationImpl.getAppComponent().getComponent("/"+actualAppName+"/Main");
                	PipelineManagerImpl pm = (PipelineManagerImpl)comp;
                	for(String key:pm.getRegisteredComponents().keySet()){
                		ComponentManagerComponentInfo cmp = pm.getRegisteredComponentInfo(key);
                		System.out.printf("%s\t%s / %s\n", cmp.getLocalName(), cmp.getAppBundleMavenCoordinates(), cmp.getSubType());
                	}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Reloads the application in place under the same id and name, then rebuilds the binding
		 * so the variables point at the reloaded component stages.
		 */
		public boolean reloadCmd(String currentBuffer, boolean help) throws AspireException {
			if("reload".equals(currentBuffer)){
				if(help){
					System.out.println("** Command usage: 'reload'");
					System.out.println("* Reloads all the components already loaded in the current aspire shell application.");
					System.out.println("* Cleans up every non saved groovy expressions.");
				}else{
					groovyScript="";
					HashMap<String, String[]> param = new HashMap<>();
					param.put("id",new String[] {aspireApplicationImpl.getAppComponent().getApplicationId(actualAppName)+""});
					ServletParams p = new ServletParams(param);
					aspireApplicationImpl.getAppComponent().reloadApplication(p, new AspireObject("result"));
					updateBinding();
				}
				return true;
			}
			return false;
		}
        
		/**
		 * Requires exactly two parts. The current application is removed before the new one is
		 * loaded, and actualAppName becomes the loaded Component's name minus its first character.
		 * With the wrong number of parts, nothing is unloaded and only the usage is printed.
		 */
		public boolean loadCmd(String currentBuffer, boolean help) throws AspireException {
			if(currentBuffer.startsWith("load")){
				if(help){
					System.out.println("** Command usage: 'load <application-xml-file>'");
					System.out.println("* Loads the specified application into aspire.");
					System.out.println("* Any previous aspire shell application will be unloaded.");
					System.out.println("* Cleans up every non saved groovy expressions.");
					return true;
				}else{
					String[] command = currentBuffer.split(" ");
                    if(command.length==2){
                    	groovyScript="";
                    	HashMap<String, String[]> param = new HashMap<>();
                    	param.put("id",new String[] {aspireApplicationImpl.getAppComponent().getApplicationId(actualAppName)+""});
                    	ServletParams p = new ServletParams(param);
                    	AspireObject result = new AspireObject("result");
                    	aspireApplicationImpl.getAppComponent().removeApplication(p, result);
                    	result = new AspireObject("result");
                    	param = new HashMap<>();
                    	param.put("config", new String[] {command[1]});
                    	p = new ServletParams(param);
                    	aspireApplicationImpl.getAppComponent().loadApplication(p, result);
                    	actualAppName = result.get("Component").getAttribute("name");
                    	actualAppName = actualAppName.substring(1);
                    	updateBinding();
                    }else{
                    	System.out.println("** Command usage: 'load <application-xml-file>'");
                    }
                    return true;
				}
			}
			return false;
		}
		
        /**
         * Writes an application XML with one Main pipeline component. Its components are the
         * toString of each bound ScriptingStage that reports itself standard; variables nulled by
         * updateBinding fail the instanceof test and are skipped. Its default pipeline script is
         * customImports followed by groovyScript inside CDATA. A relative path resolves against
         * the process working directory, not the shell directory.
         */
        public boolean saveCmd(String currentBuffer, boolean help) throws IOException {
        	if(currentBuffer.startsWith("save")){
				if(help){
					System.out.println("** Command usage: 'save <application-xml-file>'");
					System.out.println("* Saves the current aspire shell application as XML into the specified file.");
					System.out.println("* Every groovy expression will be saved as a groovy pipeline, ready to be executed.");
					return true;
				}else{
					String[] command = currentBuffer.split(" ");
			    	if(command.length==2){
			    		String components="";
			    		Map<?, ?> binding = script.getBinding().getVariables();
			    		for(Object key : binding.keySet()){
			    			if(binding.get(key) instanceof ScriptingStage && ((ScriptingStage)binding.get(key)).isStandardStage()){
			    				components += "      "+binding.get(key)+"\n";
			    			}
			    		}
			    		String conf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
			    				"<application name=\""+actualAppName+"\">\n"+ 
			    				"  <components>\n"+
			    				"    <component name=\"Main\" subType=\"pipeline\" factoryName=\"aspire-application\">\n"+
			    				"      <components>\n"+components+"      </components>\n"+
			    				"      <pipelines>\n"+
			    				"        <pipeline name=\"defaultPipeline\" default = \"true\">\n"+ 
			    				"          <script><![CDATA[\n"+customImports+"\n"+
			    				groovyScript+"\n"+
			    				"          ]]></script>\n"+
			    				"        </pipeline>\n"+
			    				"      </pipelines>\n"+
			    				"    </component>\n"+
			    				"  </components>\n"+
			    				"</application>";
			    		File newFile = new File(command[1]);
			    		FileWriter fw = new FileWriter(newFile);
			    		fw.write(conf);
			    		fw.close();
			    	}
			    	else{
			    		System.out.println("** Command usage: 'save <application-xml-file>'");
			    	}
			    	return true;
				}
			}
			return false;
        }
        
        /**
         * Absolute paths are kept as given. A relative path is joined to the current shell
         * directory and canonicalized, e.g. "/opt/a" with "cd ../b" gives "/opt/b". A path that
         * does not exist leaves the directory unchanged.
         */
        public boolean cdCmd(String currentBuffer, boolean help) throws IOException {
        	if(currentBuffer.startsWith("cd")){
				if(help){
					System.out.println("** Command usage: 'cd <directory>'");
					System.out.println("* Change the working directory for the 'dir' groovy function.");
					return true;
				}else{
					String[] command = currentBuffer.split(" ");
                    if(command.length==2){
                    	String path = "";
                    	if(new File(command[1]).isAbsolute()){
                    		path = command[1];
                    	}else{
                    		path = System.getProperty("com.tallanix.aspire.shell.directory")+"/"+command[1];
                    		path = new File(path).getCanonicalPath();
                    	}
                    	if(!new File(path).exists()){
                    		System.out.println("cd error: path \""+path+"\" does not exist.");
                    		return true;
                    	}
                    	System.setProperty("com.tallanix.aspire.shell.directory",path);
                    }else{
                    	System.out.println("** Command usage: 'cd <directory>'");
                    }
                    return true;
				}
			}
			return false;
        }
        
        /**
         * Prints the directory property that the constructor defaults and cd updates.
         */
        public boolean pwdCmd(String currentBuffer, boolean help) {
			if(currentBuffer.equals("pwd")){
				if(help){
					System.out.println("** Command usage: 'pwd'");
					System.out.println("* Shows the working directory for the 'dir' groovy function.");
				}else{
					System.out.println(System.getProperty("com.tallanix.aspire.shell.directory"));
				}
                return true;
			}
			return false;
		}
        
        /**
         * Compares the first space-separated word of the line with the Felix command names. "exit"
         * is also accepted so that console-mode Felix handling can intercept it and switch back to
         * Aspire mode.
         */
        private boolean hasCommand(String[] commands, String line)
        {
        	String myCmd = new StringTokenizer(line," ").nextToken();
            for (String cmd : commands)
            {
                if (cmd.equals(myCmd))
                {
                    return true;
                }
            }
            if(myCmd.trim().equals("exit")){
            	return true;
            }
            return false;
        }
        
        /**
         * Sets every existing binding variable to null (the keys stay) and reinstalls the stage
         * closure and pipeline for the current application. Then, for each registered component
         * whose tracked service is a Stage, it binds a variable named by its local name to
         * stage(name) configured with its stored configuration. The closure must be set first,
         * because the evaluated text calls stage().
         */
        private void updateBinding() throws AspireException{
        	Map<?,?> binding = script.getBinding().getVariables();
    		for(Object key : binding.keySet()){
    			script.getBinding().setVariable((String) key, null);
    		}
    		setClosures();
    		PipelineManagerImpl cmp = (PipelineManagerImpl)aspireApplicationImpl.getAppComponent().getComponent("/"+actualAppName+"/Main");
    		script.getBinding().setVariable("pipeline", cmp.getDefaultPipeline());
    		Component comp = aspireApplicationImpl.getAppComponent().getComponent("/"+actualAppName+"/Main");
        	PipelineManagerImpl pm = (PipelineManagerImpl)comp;
    		
    		for(String key : pm.getRegisteredComponents().keySet()){
    			String localname = pm.getRegisteredComponents().get(key).getLocalName();
    			Object service = pm.getComponentServiceTracker(localname).getService();
    			if(service instanceof Stage){
    				String cfg = pm.getRegisteredComponents().get(key).getConfiguration().replaceAll("\"", "\\\"");
    				cfg = cfg.substring(0, cfg.length());
    				script.getBinding().setVariable(localname, script.evaluate("{component,conf -> component.setConfiguration(conf); return component"+"}(stage('"+localname+"'),'"+ cfg + "')"));
    			}
    		}
        }

		@Override
		public void actionPerformed(ActionEvent e) {
			clearCmd("shutdown",false);
		}
    }
}
