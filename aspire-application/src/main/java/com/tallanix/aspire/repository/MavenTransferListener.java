/*
 * Logs repository transfer events and keeps the current transfer's URL, repository URL and a
 * progress string in shared fields. A transfer is expected to run through transferInitiated, then
 * transferStarted, then transferProgressed calls, and end in transferSucceeded, transferFailed or
 * transferCorrupted. The downloading flag set by transferStarted lets transferFailed tell a broken
 * download apart from a file the repository never served. Progress text is built by the
 * bytesForDisplay helpers and can be read through getProgress. Every log call checks that logger
 * is not null first.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.logging.ALogger;

import org.sonatype.aether.transfer.TransferCancelledException;
import org.sonatype.aether.transfer.TransferEvent;
import org.sonatype.aether.transfer.TransferListener;
import org.sonatype.aether.transfer.TransferResource;

public class MavenTransferListener implements TransferListener
{
    private ALogger logger;
    private long contentLen = 0;
    private String url = null;
    private String progress = null;
    /**
     * Set to true only by transferStarted and cleared by transferInitiated and transferSucceeded.
     * transferFailed uses it to choose between its two error messages.
     */
    private boolean downloading = false;
    private String repo = null;
    
    public MavenTransferListener(ALogger logger)
    {
        this.logger = logger;
    }
    
    public void transferCorrupted(TransferEvent event)
            throws TransferCancelledException
    {
        // transferCorrupted logs the error and clears progress, but it leaves url, repo and
        // downloading as they were.
        Exception e = event.getException();
        if(logger != null)
            logger.error(e, "Download corrupted: %s", url);
        progress = null;
    }

    public void transferFailed(TransferEvent event)
    {
        Exception e = event.getException();
        if(downloading)
        {
            if(logger != null)
                logger.error(e, "Download failed: %s", url);
        }
        else
        {
            if(logger != null)
                logger.error(e, "Cannot get file from repository (%s) - check the component is properly deployed. File: %s", repo, url);
        }
        // Success and failure both clear these fields, so a later event in another transfer never
        // reports stale values.
        url = null;
        progress = null;
        repo = null;
    }

    public void transferInitiated(TransferEvent event)
            throws TransferCancelledException
    {
        TransferResource tr = event.getResource();
        repo = tr.getRepositoryUrl();
        // The repository URL and resource name are joined as they are, with no separator added.
        url = repo + tr.getResourceName();
        if(logger != null)
            logger.debug("Transfer initiated: %s", url);
        // Reset here so that if the transfer fails before transferStarted, the failure is reported
        // as the file being missing from the repository.
        downloading = false;
    }

    public void transferProgressed(TransferEvent event)
            throws TransferCancelledException
    {
        TransferResource tr = event.getResource();
        contentLen = tr.getContentLength();
        // An unknown content length comes back negative. In that case bytesForDisplay shows only
        // the transferred amount.
        progress = bytesForDisplay(event.getTransferredBytes(), contentLen);
        // The leading and trailing carriage returns keep the cursor on the same console line, so
        // each update overwrites the last one. The padding spaces blank out characters left over
        // from a longer earlier string.
        if(!Utilities.consoleMode())
            System.out.printf("\r%s             \r", progress);
    }

    public void transferStarted(TransferEvent event)
            throws TransferCancelledException
    {
        TransferResource tr = event.getResource();
        contentLen = tr.getContentLength();
        url = tr.getRepositoryUrl() + tr.getResourceName();
        if(logger != null && !Utilities.consoleMode())
            logger.debug("Download started: %s (%s)", url, bytesForDisplay(contentLen));
        downloading = true;
    }

    public void transferSucceeded(TransferEvent event)
    {
        if(logger != null)
            logger.debug("Transfer succeeded: %s", url);
        downloading = false;
        url = null;
        progress = null;
        repo = null;
    }

    
    /** 
     * Returns the current download status string
     * 
     * @return
     */
    public String getProgress()
    {
        return progress;
    }

    
    /** 
     * Returns a number of bytes in kb or Mb with equivalent total size
     * 
     * @param bytes
     * @param total
     * @return
     */
    private String bytesForDisplay(long bytes, long total)
    {
        // A negative total means the size is unknown, so only the transferred count is formatted.
        if(total<0)
            return bytesForDisplay(bytes);
        
        // Converting to float before dividing keeps fractional units; long division would truncate
        // them.
        float fBytes = bytes;
        float fTotal = total;
        // Show megabytes if total is bigger
        if(total >= FileUtilities.MEGABYTES(1))
        {
            // The unit is chosen from the total, so the transferred and total values always share
            // one unit.
            fBytes /= FileUtilities.MEGABYTES(1);
            fTotal /= FileUtilities.MEGABYTES(1);
            return String.format("%.3f/%.3f Mb", fBytes, fTotal);
        }
        else if(total >= FileUtilities.KILOBYTES(1))
        {
            fBytes /= FileUtilities.KILOBYTES(1);
            fTotal /= FileUtilities.KILOBYTES(1);
            return String.format("%.3f/%.3f Kb", fBytes, fTotal);
        }
        
        // Totals below one kilobyte are shown as raw byte counts.
        return String.format("%d/%d bytes", bytes, total);
    }

    
    /** 
     * Returns the number of bytes in kb, Mb, or bytes
     * 
     * @param bytes
     * @return
     */
    private String bytesForDisplay(long bytes)
    {
        // transferStarted passes the content length here, so an unknown length prints as "Unknown
        // size".
        if(bytes<0)
            return "Unknown size";
        
        float fBytes = bytes;
        // Show megabytes if the size is big enough
        if(bytes >= FileUtilities.MEGABYTES(1))
        {
            fBytes /= FileUtilities.MEGABYTES(1);
            return String.format("%.3f Mb", fBytes);
        }
        else if(bytes >= FileUtilities.KILOBYTES(1))
        {
            fBytes /= FileUtilities.KILOBYTES(1);
            return String.format("%.3f Kb", fBytes);
        }
        
        return String.format("%d bytes", bytes);
    }

}
