/*
 * Receives the Aether transfer callbacks and logs each stage of a transfer. The URL, repository
 * URL, size and progress text of the current transfer are kept in fields shared across the
 * callbacks. transferInitiated records the repository and full URL and clears the downloading
 * flag, and transferStarted sets that flag. transferFailed reads the flag to choose between a
 * failed-download message and a missing-file-in-repository message. Success, failure and
 * corruption clear the URL and progress text, so getProgress returns null between transfers.
 */
package com.tallanix.aspire.repository;

import com.tallanix.aspire.framework.utilities.FileUtilities;
import com.tallanix.aspire.framework.utilities.Utilities;
import com.tallanix.aspire.services.logging.ALogger;

import org.sonatype.aether.transfer.TransferCancelledException;
import org.sonatype.aether.transfer.TransferEvent;
import org.sonatype.aether.transfer.TransferListener;
import org.sonatype.aether.transfer.TransferResource;

/**
 * <P>This class is used by the Maven code as its TransferListener. It logs
 * the various states and mis-states during the transfer and tracks progress.
 *
 */
public class MavenTransferListener implements TransferListener {
	private ALogger logger;
	private long contentLen = 0;
	private String url = null;
	private String progress = null;
	/**
	 * Set by transferStarted and cleared by transferInitiated and transferSucceeded; nothing else
	 * reads it but transferFailed.
	 */
	private boolean downloading = false;
	private String repo = null;

	public MavenTransferListener(ALogger logger) {
		this.logger = logger;
	}

	public void transferCorrupted(TransferEvent e) throws TransferCancelledException {
		Exception exception = (Exception) e.getException();
		if (logger != null)
			logger.error(exception, "Download corrupted: %s", url);
		url = null;
		progress = null;
	}

	public void transferFailed(TransferEvent e) {
		Exception exception = (Exception) e.getException();
		if (downloading) {
			if (logger != null)
				logger.error(exception, "Download failed: %s", url);
		} else {
			if (logger != null)
				logger.error(exception, "Cannot get file from repository (%s) - check the component is properly deployed. File: %s", repo, url);			
		}
		url = null;
		progress = null;
		repo = null;
	}

	public void transferInitiated(TransferEvent e) throws TransferCancelledException {
		TransferResource tr = e.getResource();
		repo = tr.getRepositoryUrl();
		// The resource name is appended with no separator added, so the repository URL must
		// already end where the name begins.
		url = tr.getRepositoryUrl() + tr.getResourceName();
		if (logger != null)
			logger.debug("Transfer initiated: %s", url);
		downloading = false;
	}

	public void transferProgressed(TransferEvent e) throws TransferCancelledException {
		TransferResource tr = e.getResource();
		contentLen = tr.getContentLength();
		progress = bytesForDisplay(e.getTransferredBytes(), contentLen);
		if (Utilities.consoleMode() == false) {
			// The trailing spaces cover what is left of a longer earlier line, and the final \r
			// returns the cursor so the next update overwrites this one.
			System.out.printf("\r%s             \r", progress);
		}
	}

	public void transferStarted(TransferEvent e) throws TransferCancelledException {
		TransferResource tr = e.getResource();
		contentLen = tr.getContentLength();
		url = tr.getRepositoryUrl() + tr.getResourceName();
		if (logger != null && Utilities.consoleMode() == false)
			logger.debug("Download started: %s (%s)", url, bytesForDisplay(contentLen));
		downloading = true;
	}

	public void transferSucceeded(TransferEvent e) {
		if (logger != null)
			logger.debug("Transfer succeeded: %s", url);
		downloading = false;
		url = null;
		progress = null;
		repo = null;
	}

	public String getProgress() {
		return progress;
	}

	private String bytesForDisplay(long bytes, long total) {
		// A negative total means the size is unknown, so only the transferred count is shown.
		if (total < 0)
			return bytesForDisplay(bytes);
		float fBytes = bytes, fTotal = total;
		// Pick the multiplier
		if (total >= FileUtilities.MEGABYTES(1)) {
			// The unit is chosen from the total, not from the bytes so far, so both numbers share
			// one unit; half of a MEGABYTES(1) total shows as 0.500/1.000 Mb.
			fBytes = fBytes / (float) FileUtilities.MEGABYTES(1);
			fTotal = fTotal / (float) FileUtilities.MEGABYTES(1);
			return String.format("%.3f/%.3f Mb", fBytes, fTotal);
		} else if (total >= FileUtilities.KILOBYTES(1)) {
			fBytes = fBytes / (float) FileUtilities.KILOBYTES(1);
			fTotal = fTotal / (float) FileUtilities.KILOBYTES(1);
			return String.format("%.3f/%.3f Kb", fBytes, fTotal);
		} else
			return String.format("%d/%d bytes", bytes, total);
	}

	private String bytesForDisplay(long bytes) {
		// A negative length from the resource means the size is unknown.
		if (bytes < 0)
			return "Unknown size";
		float fBytes = bytes;
		// Pick the multiplier
		if (bytes >= FileUtilities.MEGABYTES(1)) {
			fBytes = fBytes / (float) FileUtilities.MEGABYTES(1);
			return String.format("%.3f Mb", fBytes);
		} else if (bytes >= FileUtilities.KILOBYTES(1)) {
			fBytes = fBytes / (float) FileUtilities.KILOBYTES(1);
			return String.format("%.3f Kb", fBytes);
		} else
			return String.format("%d bytes", bytes);
	}
}
