package com.tallanix.aspire.framework.utilities;

import com.tallanix.aspire.services.AspireException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities for reading and writing data to and from files and streams.
 *
 */
public final class FileUtilities {

	private FileUtilities() {}
	/**
	 * Units are powers of 1024. The float forms truncate, so KILOBYTES(1.5f) gives 1536.
	 */
	public static long KILOBYTES(long k) {
	    return 1024L*k;
	}

	public static long KILOBYTES(float k) {
	    return (long)(1024.0f*k);
	}
	   
	public static long MEGABYTES(long m) {
		return KILOBYTES(1024L*m);
	}

	public static long MEGABYTES(float m) {
	    return KILOBYTES(1024.0f * m);
	}

	/**
	 * The long form gives 1024^3 * g, so GIGABYTES(2) is 2,147,483,648. Large arguments overflow
	 * long silently.
	 */
	public static long GIGABYTES(long g) {
	    return MEGABYTES(1024L * g);
	}

	/**
	 * The float form carries float precision through every step, so large or fractional values can
	 * be off by a few bytes. GIGABYTES(1.5f) gives 1,610,612,736.
	 */
	public static long GIGABYTES(float g) {
	    return MEGABYTES(1024.0f*g);
	}
   
    /**
     * The buffer size is 16384 bytes.
     */
    private static final int BUFFER_SIZE = (int)KILOBYTES(16);
    
	/**
	 * Copies all bytes from the given InputStream to the given OutputStream.
	 * Neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException
	{
		copyStream(input, output, 0);
	}

	/**
	 * Copies at most maxBytes bytes (all bytes if maxBytes is 0) from the given InputStream
	 * to the given OutputStream. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out, long maxBytes) throws IOException
	{
	    byte[] buf = new byte[BUFFER_SIZE];
	    int len;
	    long totalBytes = 0L;
	    // A maxBytes of 0 means unlimited. A negative maxBytes copies nothing, because the loop
	    // condition fails at once.
	    while(maxBytes == 0 || totalBytes < maxBytes) {
	        if(maxBytes == 0) {
	            len = BUFFER_SIZE;
	        }
	        else {
	            // Each read is capped at the bytes remaining, so no more than maxBytes bytes are
	            // ever written.
	            if(maxBytes - totalBytes > BUFFER_SIZE) {
	                len = BUFFER_SIZE;
	            }
	            else {
	                len = (int)(maxBytes - totalBytes);
	            }
	        }
	        // A read may return fewer bytes than requested, so only the returned count is written.
	        len = in.read(buf, 0, len);
	        if(len < 0) {
	            //EOF Reached
	            break;
	        }
	        out.write(buf, 0, len);
	        totalBytes += len;
	    }
	}

	/**
	 * Opens a char-by-char stream to read the Reader and write each character to the Writer.  Will not close
	 * the reader or writer after done.
	 */
	public static void copyStream(Reader reader, Writer writer) throws IOException
	{
		char[] buffer = new char[1024];
		int read = 0;
		// Copying stops only at end of stream (-1). The writer is flushed but not closed.
		while( (read = reader.read(buffer)) >= 0 )
		{
			writer.write(buffer, 0, read);
		}
		writer.flush();
	}

	/**
	 * Recursively deletes a folder and anything it contains.
	 * @return true if folder was deleted successfully, false if an error occurred.
	 */
	public static boolean deleteDirectory(File dir)
	{
		// A path that does not exist counts as already deleted.
		if(!dir.exists())
			return true;

		if(dir.isFile())
		{
			return dir.delete();
		}

		// listFiles returns null when the directory cannot be read.
		File[] files = dir.listFiles();
		if(files == null) {
			//Error accessing files in dir
			return false;
		}
		for(File f : files) {
			// Deletion stops at the first child that fails, so the remaining entries are left in
			// place.
			if(!deleteDirectory(f)) {
				return false;
			}
		}
		return dir.delete();
	}

	public static boolean deleteDirectory(String dir)
	{
		return deleteDirectory(new File(dir));
	}

	/**
	 * Converts paths with "." and ".." into an absolute path.
	 */
	public static String makePathCanonical(String parentPath, String path)
	{
		// The file system is never consulted, so symbolic links are not resolved. The result
		// always starts with "/". For example, ("/a/b", "../c") gives "/a/c".
		String fullPath;
		if(path.startsWith("/")) {
			fullPath = path;
		}
		else {
			fullPath = parentPath + "/" + path;
		}
		String pathParts[] = fullPath.split("/");
		String newPathParts[] = new String[pathParts.length];
		int j = 0;
		for(int i = 0; i < pathParts.length; i++) {
			if(pathParts[i].equals("") || pathParts[i].equals(".")) {
				continue;
			}
			else if(pathParts[i].equals("..")) {
				if(j > 0) j--;
				// A ".." above the root stays at the root. The slot is cleared because the output
				// loop stops at the first null, which drops a trailing segment such as "/a/b/.."
				// becoming "/a".
				newPathParts[j] = null;
			}
			else {
				newPathParts[j++] = pathParts[i];
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/");
		boolean first = true;
		for(String s : newPathParts) {
			if(s == null) break;
			if(!first) {
				sb.append("/");
			}
			else {
				first = false;
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * These two arrays are parallel, so index i of one corresponds to index i of the other. Keep
	 * their order in step.
	 */
	private static final char[] escapeSequences = new char[]{ 0x09, 0x08, 0x0A, 0x0D, 0x0C, 0x27, 0x22, 0x5C };
	private static final String[] escapedStringValues = new String[]{ "\\t", "\\b", "\\n", "\\r", "\\f", "\\'", "\\\"", "\\\\" }; 

	/**
	 * Copies the given InputStream to the given OutputStream, escaping special characters.
	 * Escape characters:
	 * 
	 * Note: Escaping unicode characters is not yet supported.
	 * 
	 * \t		0x09	Tab
	 * \b		0x08	Backspace
	 * \n		0x0A	New line
	 * \r		0x0D	Carriage return
	 * \f		0x0C	Form feed
	 * \'		0x27	Single quote
	 * \"		0x22	Double quote
	 * \\		0x5C	Backslash
	 * 
	 * @param is
	 * @param os
	 * @throws IOException
	 */
	public static void copyEscapedStream(InputStream is, OutputStream os) throws IOException {
		// Both the reader and the writer use the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		int nextChar = -1;
		// The loop runs only while the value read is above zero, so end of stream ends the copy,
		// and so does a U+0000 character.
		while( (nextChar = br.read()) > 0 ) {
			boolean matched = false;
			for(int i=0; i<escapeSequences.length; i++) {
				if(nextChar == escapeSequences[i]) {
					bw.write(escapedStringValues[i]);
					matched = true;
					break;
				}
			}
			if(!matched) {
				bw.write(nextChar);
			}
		}
		// The writer is flushed but not closed, so the caller's output stream stays open.
		bw.flush();
	}

	/**
	 * Returns the size of the folder at the folderPath location (including all the subfolders of this folder recursively)
	 * The size is given in bytes.
	 * If the path is a file, the size is of the file, not the folder
	 * @param folderPath Path to the File/Folder to size
	 * @return A long with the length of the folder (in bytes)
	 * @throws IOException 
	 */
	public static long getFolderSize(String folderPath) throws IOException {

		File folder = new File(folderPath);
		// A path that is not a directory uses File.length, which is 0 for a missing path.
		if(!folder.isDirectory())
			return folder.length();

		return getFileSize(folder,new HashSet<String>());

	}

	/**
	 * Return the size of a folder. In order to avoid loops, the canonical path of every visited entry is remembered
	 * @param folder
	 * @param history list of filepaths already managed
	 * @return the sum of the size of all files
	 * @throws IOException 
	 */
	public static long getFileSize(File folder, Set<String> history) throws IOException {

		long foldersize = 0;
		File[] filelist = folder.listFiles();
		if (filelist == null)
			return foldersize;
		for (int i=0; i<filelist.length; ++i)
		{
			// The canonical path is checked so that entries reached twice, for example through
			// symbolic links, are counted once and directory loops terminate.
			boolean inHistory = history.contains(filelist[i].getCanonicalPath());
			if (inHistory) {
				continue;
			}
			history.add(filelist[i].getCanonicalPath());
			if(filelist[i].isDirectory())
				foldersize += getFileSize(filelist[i], history);
			else
				foldersize += filelist[i].length();
		}
		return foldersize;

	}//getFileSize
	
	/**
     * Writes an input stream to a file.
     * @param is The InputStream to copy.
     * @param file The File object to copy to.
     * @throws AspireException if any IO error occurs while writing
     */
    public static void writeInputStreamToFile(InputStream is, File file) throws AspireException {
        OutputStream out = null;
        try
        {
            // An existing file is truncated.
            out = new FileOutputStream(file);
            copyStream(is, out);
            // The input stream is never closed here. On failure the output stream is closed
            // quietly before the exception is thrown.
            out.flush();
            out.close();
        }
        catch(IOException e)
        {
            if (out != null)
                try
                {
                    out.close();
                }
                catch (IOException e1)
                {
                    // ignore error, the stream was already corrupt
                }
            throw new AspireException("com.tallanix.aspire.framework-cannotWriteInputStreamToFile", e, "Error writing or reading the stream.");
        }
    }
    
    public static boolean exists(String path){
    	File f = new File(path);
    	return f.exists();
    }
    
    public static boolean isFile(String path){
    	File f = new File(path);
    	return f.isFile();
    }
    
    public static boolean isDirectory(String path){
    	File f = new File(path);
    	return f.isDirectory();
    }
    
    public static void mkdirs(String path){
    	File f = new File(path);
    	if(f!=null && !f.exists())
    		f.mkdirs();
    }
    
    public static void mkdirsForFile(String path){
    	File f = new File(path);
    	// A bare file name has no parent, so nothing is created in that case.
    	File p = f.getParentFile();
    	if(p!=null && !p.exists())
    		p.mkdirs();
    }
    
    public static String absolutePath(String path){
    	File f = new File(path);
    	return f.getAbsolutePath();
    }
    
    public static List<String> getFileList(String path){
    	File f = new File(path);
    	if(f.exists() && f.isDirectory()){
    		// Returns null when the path is missing, is not a directory or cannot be read. The order
    		// of the list is whatever File.list returns.
    		String[] names = f.list();
    		return names == null ? null : Arrays.asList(names);
    	}else
    		return null;
    }
}
