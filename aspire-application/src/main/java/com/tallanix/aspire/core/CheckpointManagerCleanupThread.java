package com.tallanix.aspire.core;

import com.tallanix.aspire.framework.utilities.DateTimeUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is used by the CheckpointManager to periodically close
 * segments which have no outstanding jobs or transactions, and to
 * archive or delete their segment files.
 */
class CheckpointManagerCleanupThread implements Runnable {

	CheckpointManagerImpl checkpointManager;
	
	
	/** 
	 * Regular constructor
	 * 
	 * @param checkpointManager
	 */
	public CheckpointManagerCleanupThread( CheckpointManagerImpl checkpointManager ){
		this.checkpointManager = checkpointManager;
	}
	
	
	/**
	 * This will be where the actual functionality takes place.  This class
	 * will mostly sleep and wake, using the value of the
	 * cleanupThreadInterval in the checkpoint manager. 
	 */
	@Override
	public void run(){
		
		// If a segment archive location is given, we will only move the segment file
		boolean backupSegments = false;
		// A non-empty archive location switches cleanup from deleting segment files to moving
		// them. A null or empty location means delete.
		if( checkpointManager.getSegmentArchiveLocation() != null && !checkpointManager.getSegmentArchiveLocation().equals("") ){
			File archiveFolder = new File( checkpointManager.getSegmentArchiveLocation() );
			if( archiveFolder.exists() && archiveFolder.isDirectory() ){

				// Nothing to do, the folder is already there

			} else {
				if( !archiveFolder.exists() ){
					// Try to create it
					archiveFolder.mkdirs();
				}
			}
			
			backupSegments = true;
		}
		
		boolean interrupted = false;
		
		while( !interrupted ){
			// Find out the list of files to remove
			ArrayList<String> filesToRemove = new ArrayList<String>();
			// Segments are checked, closed and removed under the activeSegments lock. The
			// iterator's own remove lets the list change during the loop.
			synchronized( checkpointManager.activeSegments ){
			
				Iterator<CheckpointSegment> activeSegmentsIterator = checkpointManager.activeSegments.iterator();
				while( activeSegmentsIterator.hasNext() ){
					
					CheckpointSegment currentSegment = activeSegmentsIterator.next();
			
					// If the segment has no outstanding jobs or transactions, then close it and remove it from the
					// active segments list.
					if( currentSegment.getOutstandingJobsCount() == 0 && currentSegment.getOutstandingTransactionsCount() == 0 ){
						// A segment is closed only when both its outstanding job count and
						// transaction count are zero.
						currentSegment.close();
						filesToRemove.add( currentSegment.getSegmentFilePath() );
						activeSegmentsIterator.remove();
					}
				}
			} // End synchronized block
			
			// File moves and deletes run on a new thread each pass, outside the lock, so disk I/O
			// never holds activeSegments. A thread starts even when the list is empty.
			Thread backupFiles = new Thread(new BackupFilesThread(filesToRemove, backupSegments));
			backupFiles.start();
			// If the checkpoint manager is shutting down, we're done
			interrupted = checkpointManager.isShuttingDown();
			// Now sleep for the required amount
			try {
				// The shutdown flag is read before sleeping. After shutdown starts, one more full
				// interval passes before the loop ends, unless the thread is interrupted.
				Thread.sleep( DateTimeUtilities.SECONDS( checkpointManager.getCleanupThreadInterval() ) );
			} catch (InterruptedException e) {
				// We're done!
				interrupted = true;
			}
		}

	}

	/**
	 * Each instance gets the list built in one pass. The cleanup loop never touches that list
	 * again after handing it over.
	 */
	private class BackupFilesThread implements Runnable {
		ArrayList<String> filesList;
		boolean backupSegments;
		public BackupFilesThread(ArrayList<String> filesList,
				boolean backupSegments) {
			this.filesList = filesList;
			this.backupSegments = backupSegments;
		}
		
		@Override
		public void run(){

			for( String file: filesList ){
				File segmentFile = new File( file );
				// If the archive folder is given, then move it, otherwise remove it
				if( backupSegments ){
					// The archived file keeps its original name inside the archive folder.
					segmentFile.renameTo( new File( new File(checkpointManager.getSegmentArchiveLocation()), segmentFile.getName()) );
				} else {
					segmentFile.delete();
				}
			}
			
		}
		
	}
	
}
