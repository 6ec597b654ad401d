/*
 * Appends formatted messages to a log file and moves the file aside under a timestamped name when
 * the day changes, when it grows past a size limit, or when rotation is forced. Each writeToFile
 * call first runs rotateFile, which opens the file on first use. It then prints the message and
 * optional stack trace to the file, or to System.err when no writer is open. The constructor
 * splits the path into directory, base name and lower-cased extension, which the rename methods
 * reuse to build the new names. rotateJobsFile renames by size only and leaves the open writer
 * untouched.
 */
package com.tallanix.aspire.framework;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;
import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.services.AspireException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RotatingFileWriter
{
	/**
	 * Default limit, used by the constructors that take no size.
	 */
	private static final long MAX_FILE_SIZE = FileUtilities.MEGABYTES(10);

	private String _currentFileName = null;
	private String _directory = null;
	private String _fileName = null;
	private String _extn = null;
	private long _max_file_size = MAX_FILE_SIZE;
	/**
	 * Truncates the time down to a whole multiple of DAYS(1), so any two times within the same day
	 * span give the same value; rotateFile compares against this to detect a day change.
	 */
	private long _fileDate = System.currentTimeMillis()/DateTimeUtilities.DAYS(1)*DateTimeUtilities.DAYS(1);
	private File _file = null;
	private FileWriter _fwFile = null;
	private PrintWriter _prnWriter = null;
	private String _header = null;

	/**
	 * Creates a rotating file writer
	 *
	 * @param fullFileName - name of log file
	 */
	public RotatingFileWriter(String fullFileName){
		this(fullFileName, MAX_FILE_SIZE, null);
	}

	public RotatingFileWriter(String fullFileName, String header){
		this(fullFileName, MAX_FILE_SIZE, header);
	}

	/**
	 * Creates a rotating file writer
	 *
	 * @param fullFileName - name of log file
	 * @param maxSize - maximum file size before rotating
	 */
	public RotatingFileWriter(String fullFileName, long maxSize){
		this(fullFileName, maxSize, null);
	}

	public RotatingFileWriter(String fullFileName, long maxSize, String header){
		_currentFileName = fullFileName;

		File file = new File(fullFileName);
		_directory = file.getParent();
		String fileName = file.getName();

        final int dotIndex = fileName.lastIndexOf('.');
        // Only a dot that is neither first nor last splits the name: report.LOG gives base report
        // and extension log, while .hidden or name. keep the whole name as base with no extension.
        if (dotIndex > 0 && dotIndex < fileName.length()-1) {
        	_fileName = fileName.substring(0, dotIndex);
			_extn = fileName.substring(dotIndex+1).toLowerCase();
        } else {
			_fileName = fileName;
        }

		_header = header;
		_max_file_size = maxSize;
	}

	public String getLogFileName()
	{
		return _currentFileName;
	}

	public long getMaxFileSize()
	{
		return _max_file_size;
	}

	public synchronized void close() throws Throwable
	{
		closeFile();
	}

	/* Functions for managing the file */
	private void openFile(long time) throws AspireException
	{
		_file = new File(_currentFileName);

		// Check if we should create the file
		boolean fileCreated = !_file.exists();
		// fileCreated also decides whether the creation banner and header are written, so they
		// appear once per new file and not on each reopen of an existing one.
		if(fileCreated)
		{
			// If it doesn't exist, then create the necessary directories
			File parent = _file.getParentFile();
			if(parent != null)
				parent.mkdirs();
		}

		_fwFile = null;
		_prnWriter = null;

		try {
			// Append mode keeps the content already in an existing file.
			_fwFile = new FileWriter(_currentFileName, true);
			if(_fwFile != null){
				_prnWriter = new PrintWriter(_fwFile);
			}
			if(_prnWriter != null && fileCreated) {
				_prnWriter.println("#");
				_prnWriter.println("# File created: " + DateTimeUtilities.getDateAsISO8601DateTime(new Date(time)));
				_prnWriter.println("#");
				_prnWriter.flush();
				if(_header != null){
					_prnWriter.println(_header);
					_prnWriter.flush();
				}
			}
		}
		catch (Exception e)
		{
			throw new AspireException("aspire.rotatingFileWriter.unable-to-open-file", e, "Unable to open file: " + _currentFileName);
		}
	}

	private void closeFile() throws AspireException
	{
		try
		{
			// Closing the PrintWriter also closes the FileWriter under it, so both references are
			// cleared; the second branch runs only when no PrintWriter was made.
			if(_prnWriter != null){
				_prnWriter.flush();
				_prnWriter.close();
				_prnWriter = null;
				_fwFile = null;
			}
			if(_fwFile != null){
				_fwFile.flush();
				_fwFile.close();
				_fwFile = null;
			}
		}
		catch (Exception e)
		{
			throw new AspireException("aspire.rotatingFileWriter.unable-to-close-file", e, "Unable to close file: " + _currentFileName);
		}
	}

	public void rotate() throws AspireException
	{
		rotateFile(System.currentTimeMillis(), true);
	}

	private synchronized void rotateFile(long time, boolean force) throws AspireException
	{
		// Three cases are checked in order. With no open file, it records the day and opens one.
		// On a new day, it closes the file, renames it with the new day's start as the suffix, and
		// reopens. Otherwise it rotates only when forced or when the file exceeds the size limit,
		// and then the actual time is used as the suffix.
		long date = time/DateTimeUtilities.DAYS(1)*DateTimeUtilities.DAYS(1);

		if (_fwFile == null)
		{
			_fileDate = date;

			openFile(time);
		}
		else if (date != _fileDate)
		{
			// Close file
			closeFile();

			// Rename Current File
			renameFile(date);

			_fileDate = date;

			// Open new file
			openFile(time);
		}
		else if(force || _file != null && _file.length() > _max_file_size)
		{
			// Close file
			closeFile();

			// Rename Current File
			renameFile(time);

			_fileDate = date;

			// Open new file
			openFile(time);
		}
	}

	/**
	 * Renames the file only when it is over the size limit; it neither closes nor reopens the
	 * writer, and it replaces _file with a fresh File for the current name.
	 */
	public void rotateJobsFile() throws AspireException
	{
		_file = new File(_currentFileName);
		if(_file != null && _file.length() > _max_file_size){
			String newFileName = new File(_directory, _fileName + "." + getDateAsFileDateTime(System.currentTimeMillis()) +
				((_extn != null) ? "." + _extn : "")).getPath();
			if(!_file.renameTo(new File(newFileName))){
				throw new AspireException("aspire.rotatingFileWriter.rotateJobsFile.unable-to-rename-file", "Unable to rename file: " + _currentFileName + "->" + newFileName);
			}
		}
	}

	/**
	 * Always formats in GMT as yyyyMMdd'T'HHmmss'Z', so suffixes do not depend on the host time
	 * zone.
	 */
	private static String getDateAsFileDateTime(long time){
		Date d = new Date(time);
		SimpleDateFormat sdFormatTime = new SimpleDateFormat ( "yyyyMMdd'T'HHmmss'Z'" );
		sdFormatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdFormatTime.format(d);
	}

	private void renameFile(long time) throws AspireException
	{
		if(_file == null){
			_file = new File(_currentFileName);
		}

		// Builds directory/base.timestamp.ext, so app.log becomes app.<timestamp>.log; with no
		// extension the timestamp ends the name. A failed renameTo raises an AspireException.
		String newFileName = new File(_directory, _fileName + "." + getDateAsFileDateTime(time) +
			((_extn != null) ? "." + _extn : "")).getPath();
		if(!_file.renameTo(new File(newFileName))){
			throw new AspireException("aspire.rotatingFileWriter.unable-to-rename-file", "Unable to rename file: " + _currentFileName + "->" + newFileName);
		}
	}

	/**
	 * A rotation failure is reported on System.err along with the message itself. Other exceptions
	 * are also written into the log when a writer is open, so the message is never silently lost.
	 */
	public synchronized void writeToFile(long time, Throwable cause, String format, Object... args){
		try
		{
			rotateFile(time, false);

			if(_prnWriter != null){
				_prnWriter.printf(format, args);
				_prnWriter.println();
				if(cause != null){
					cause.printStackTrace(_prnWriter); // Add in stack trace
				}
				_prnWriter.flush();
			} else {
				System.err.printf(format, args);
				System.err.println();
				if(cause != null){
					cause.printStackTrace(); // Add in stack trace
				}
				System.err.flush();
			}
		}
		catch(AspireException ae)
		{
			System.err.println("\nERROR: Logging message to " + _currentFileName + ": ");
			ae.printStackTrace();
			try{
				System.err.printf(format, args);
				System.err.println();
			}catch(Exception e2){ /* no-op */ }
		}
		catch(Exception e)
		{
			System.err.println("\nERROR: Cannot log message to " + _currentFileName + ": ");
			e.printStackTrace();
			if(_prnWriter != null){
				_prnWriter.println("\nERROR: Cannot log message to " + _currentFileName + ": ");
				e.printStackTrace(_prnWriter);
			}
			try{
				System.err.printf(format, args);
				System.err.println();
			}catch(Exception e2){ /* no-op */ }
		}
	}

	/**
	 * The overloads default the cause to null and the time to now.
	 */
	public void writeToFile(long time, String format, Object... args){
		writeToFile(time, null, format, args);
	}

	public void writeToFile(Throwable cause, String format, Object... args){
		writeToFile(System.currentTimeMillis(), cause, format, args);
	}

	public void writeToFile(String format, Object... args){
		writeToFile(null, format, args);
	}

	/**
	 * Takes effect at the next size check in rotateFile, so a file already over the new limit
	 * rotates on the next write.
	 */
	public void setMaxFileSize(long maxSize){
		_max_file_size = maxSize;
	}
}
