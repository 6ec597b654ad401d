/*
 * Receives connector status changes, each keyed by connector name. They are either lifecycle
 * events (pause, resume, complete, scanner error) or counter updates that report a count together
 * with a total.
 */
package com.tallanix.aspire.services;

import java.sql.Timestamp;

public interface ConnectorStatusCallback {
	public void onPause(String connectorName) throws AspireException ;
	public void onResume(String connectorName) throws AspireException ;
	public void onComplete(String connectorName) throws AspireException ;
	public void onScannerError(String connectorName) throws AspireException ;
	
	/**
	 * scanned and added are reported together with one total.
	 */
	public void onScannedChange(String connectorName, long scanned, long added, long total) throws AspireException ;
	public void onUpdatesChange(String connectorName, long updates, long total) throws AspireException ;
	public void onDeletesChange(String connectorName, long deletes, long total) throws AspireException ;
	public void onSubmitedChange(String connectorName, long submitted, long total) throws AspireException ;
	public void onCompletedChange(String connectorName, long completed, long total) throws AspireException ;
	
	/**
	 * Reports a per-document error with its time, its jid and its message.
	 */
	public void onDocumentError(String connectorName, Timestamp errorTime, String jid, String msg) throws AspireException ;
	/**
	 * Overload of the parameterless-detail onScannerError that adds the error time and message.
	 */
	public void onScannerError(String connectorName, Timestamp errorTime, String msg) throws AspireException ;
}
