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
 * Commonly used file-related utility functions.
 *
 */
public final class FileUtilities
{
    private FileUtilities(){}
    
    /**
     * 16 KB, i.e. 16384 bytes per read in copyStream.
     */
    private final static int BUFFER_SIZE = (int)KILOBYTES(16);
	
    /**
     * Converts kilobytes to bytes.
     */
    public static long KILOBYTES(long k)
    {
    	return 1024*k;
    }
    
    /**
     * Converts kilobytes to bytes.
     */
    public static long KILOBYTES(float k)
    {
    	// The float result is truncated toward zero: KILOBYTES(1.5f) = 1536.
    	return (long)(1024.0f * k);
    }    
    
    /**
     * Converts megabytes to bytes.
     */
    public static long MEGABYTES(long m)
    {
    	// Computed in long arithmetic: MEGABYTES(2) = KILOBYTES(2048) = 2097152.
    	return KILOBYTES(1024*m);
    }
    
    /**
     * Converts megabytes to bytes.
     */
    public static long MEGABYTES(float m)
    {
    	return KILOBYTES(1024.0f * m);
    }    
    
    /**
     * Converts gigabytes to bytes.
     */
    public static long GIGABYTES(long g)
    {
    	return MEGABYTES(1024 * g);
    }	
    
    /**
     * Converts gigabytes to bytes.
     */
    public static long GIGABYTES(float g)
    {
    	// Uses float precision, so large fractional values are rounded before truncation.
    	// GIGABYTES(0.5f) = 536870912.
    	return MEGABYTES(1024.0f * g);
    }
    
    /**
     * Utility function to copy content from an input stream to an output stream.
     * This method will never close the streams. Your code must close them!
     * @param input
     * @param output
     * @throws IOException if an error occurs while reading or writing.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException
    {
        // A limit of 0 means copy until end of stream.
        copyStream(input, output, 0);
    }
    
    /**
     * Copies at most maxBytes, or everything when maxBytes is 0. Neither stream is flushed or
     * closed here.
     */
    public static void copyStream(InputStream in, OutputStream out, long maxBytes) throws IOException
    {
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        long totalBytes = 0;
        while ((maxBytes == 0) || (totalBytes < maxBytes))        
        {
            if (maxBytes == 0)
            {
                len = BUFFER_SIZE;
            }
            else if ((maxBytes - totalBytes) > BUFFER_SIZE)
            {
                len = BUFFER_SIZE;
            }
            else
            {
                // The last read is shortened to stop exactly at the limit. For maxBytes 20000 the
                // reads ask for 16384, then 3616.
                len = (int)(maxBytes - totalBytes); 
            }
            len = in.read(buf, 0, len);
            // A read may return fewer bytes than asked for. Only -1 ends the loop, and totalBytes
            // counts the bytes actually read.
            if (len < 0)
            {
                break; //the input stream has no more bytes
            }
            out.write(buf, 0, len);
            totalBytes += len;
        }
    }
	
	public static void copyStream(Reader reader, Writer writer) throws IOException
	{
		char[] buffer = new char[1024];
		int read = 0;

		// Copies until read returns -1. The writer is flushed, but neither side is closed.
		while ((read = reader.read(buffer)) >= 0)
		{
			writer.write(buffer, 0, read);
		}

		writer.flush();
	}
	
	/**
	 * Deletes recursively and returns true when the path does not exist. It stops at the first
	 * child that cannot be deleted, leaving the rest in place.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (!dir.exists())
			return true;
		
		if (dir.isFile())
		{
			return dir.delete();
		}
		
		File [] files = dir.listFiles();
		// listFiles returns null when the directory cannot be read.
		if (files == null)
		{
		    return false; 
		}
		for (File f : files)
		{
			if (!deleteDirectory(f))
			{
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
     * Appends path to parentPath unless path starts with "/". It then resolves "." and ".." as
     * text only, without touching the file system. ("/a/b", "../c/./d") gives "/a/c/d", and the
     * result always starts with "/".
     */
    public static String makePathCanonical(String parentPath, String path)
    {
        String fullPath;
        if(path.startsWith("/"))
        {
            fullPath = path;
        }
        else
        {
            fullPath = parentPath + "/" + path;
        }
               
        String[] pathParts = fullPath.split("/");
        String[] newPathParts = new String[pathParts.length];
        
        int j=0;
        for(int i=0; i<pathParts.length; i++)
        {
            if(pathParts[i].equals(""))
            {
                //skip duplicate slashes
            }
            else if(pathParts[i].equals("."))
            {
                //skip "." indicators
            }
            else if(pathParts[i].equals(".."))
            {
                //step back to the parent
                if(j>0)
                {
                    // A ".." at the root stays at the root: "/../x" gives "/x".
                    j--;
                }
                newPathParts[j] = null;
            }
            else
            {
                newPathParts[j++] = pathParts[i];
            }
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        boolean first=true;
        for(String s : newPathParts)
        {
            // The first null marks the end of the resolved parts.
            if(s == null)
            {
                break;
            }
            
            if(!first)
            {
                sb.append("/");
            }
            else
            {
                first = false;
            }
            
            sb.append(s);
        }
        
        return sb.toString();
    }

    /**
     * The two arrays are parallel: escapeSequences[i] is written as escapedStringValues[i], so a
     * tab becomes a backslash followed by t.
     */
    private static final char[] escapeSequences = {'\t', '\b', '\n', '\r', '\f', '\'', '\"', '\\'};
    private static final String[] escapedStringValues = {"\\t", "\\b", "\\n", "\\r", "\\f", "\\\'", "\\\"", "\\\\"};

    public static void copyEscapedStream( InputStream is, OutputStream os ) throws IOException
    {
        // Both sides use the platform default charset. The streams are not closed; only the writer
        // is flushed.
        BufferedReader br = new BufferedReader( new InputStreamReader( is ) );
        BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( os ) );

        int nextChar = -1;
        // The copy ends at end of stream and also at a character with value 0, because the test is
        // > 0.
        while( ( nextChar = br.read() ) > 0 )
        {
            boolean matched = false;
            for( int i = 0; i < escapeSequences.length; i++ )
            {
                if( nextChar == (int) escapeSequences[i] )
                {
                    bw.write( escapedStringValues[i] );
                    matched = true;
                    break;
                }
            }

            if( matched == false )
            {
                bw.write( nextChar );
            }
        }
        bw.flush();
    }
    
    public static long getFolderSize( String folderPath ) throws IOException
    {
        File folder = new File( folderPath );
        // For a non-directory this is the file's length, which File.length gives as 0 for a
        // missing file.
        if( folder.isDirectory() == false )
        {
            //just check the file size
            return folder.length();
        }
        return getFileSize( folder, new HashSet<String>() );
    }
    
    /**
     * history holds the canonical paths already counted, so an entry reached twice, e.g. through a
     * link, adds its size once and directory loops end. Directories themselves add no size.
     */
    public static long getFileSize( File folder, Set<String> history ) throws IOException
    {
        long foldersize = 0;
        File[] filelist = folder.listFiles();
        if( filelist == null )
        {
            return foldersize;
        }
        for( int i = 0; i < filelist.length; i++ )
        {
            boolean inHistory = history.contains(filelist[i].getCanonicalPath());
            if(!inHistory)
            {
                history.add( filelist[i].getCanonicalPath() );
                if( filelist[i].isDirectory() )
                {
                    foldersize += getFileSize( filelist[i], history );
                }
                else
                {
                    foldersize += filelist[i].length();
                }
            }
        }
        return foldersize;
    }
    
    public static void writeInputStreamToFile(InputStream is, File file) throws AspireException
    {
    	OutputStream out = null;
    	try {
    		 out = new FileOutputStream(file);
    		 copyStream(is, out);
    		 // On success the output is flushed and closed. On IOException a close is still
    		 // attempted and its own failure ignored, so the original error is the one reported.
    		 // The input stream is never closed.
    		 out.flush();
    		 out.close();
    	} catch (IOException e){
    		if(out != null){
    			try {
    				out.close(); 
    			}catch (IOException e1) {
    				
    			}
    		}
    		throw new AspireException("com.tallanix.aspire.framework-cannotWriteInputStreamToFile", e, "Error writing or reading the stream.");
    	}     
    }
    
    /**
     * Method that returns if a file or directory exists.
     * 
     * @param path
     * @return boolean if the file or directory exists
     */
    public static boolean exists(String path)
	{
		File f = new File(path);
		return f.exists();
	}
    
    /**
     * Method that returns if a given path is a file
     * 
     * @param path
     */
    public static boolean isFile(String path)
    {
    	File f = new File(path);
    	return f.isFile();
    }
    
    /**
     * Method that returns if a file is a directory
     * @param path
     */
    public static boolean isDirectory(String path)
    {
    	File f = new File(path);
    	return f.isDirectory();
    }
    
    /**
     * Method that makes a directory, including any missing parents
     * @param path
     */
    public static void mkdirs(String path)
    {
    	File f = new File(path);
    	if(f != null && !f.exists())
    	{
    			f.mkdirs();
    	}
    }
    
    /**
     * Method to create the parent directories for a given file name
     * @param path
     */
    public static void mkdirsForFile(String path)
    {
    	File f = new File(path);
    	// A bare file name has no parent, so nothing is created.
    	File p = f.getParentFile();
    	if(p != null && !p.exists())
    	{
    		p.mkdirs();
    	}
    }
    
    /**
     * Method that returns the absolute path
     * @param path
     */
    public static String absolutePath(String path)
    {
       	File f = new File(path);
    	return f.getAbsolutePath();
    }
    
    /**
     * Returns a list of the file names in a directory given a path.
     * @param path
     * @return the file names, or null if the path is not an existing directory
     */
    public static List<String> getFileList(String path)
    {
    	File f = new File(path);
    	if(f.exists() && f.isDirectory())
    	{
    		// The returned list is fixed-size, and File.list gives no guaranteed order.
    		// An unreadable folder gives null.
    		String[] names = f.list();
    		return names == null ? null : Arrays.asList(names);
    	}
    	return null;
    }
    
}
