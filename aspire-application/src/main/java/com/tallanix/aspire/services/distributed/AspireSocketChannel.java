/*
 * Declares the socket connection that RemoteNode hands out from getConnection and takes back
 * through returnConnectionToPool, with connect, close, state checks and ByteBuffer reads and
 * writes.
 */
package com.tallanix.aspire.services.distributed;

import com.tallanix.aspire.services.AspireException;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface AspireSocketChannel {

	boolean isConnected();
	boolean isClosed();
	int write(ByteBuffer buffer) throws IOException;
	int read (ByteBuffer buffer) throws IOException;
	void connect() throws IOException, AspireException;
	void close() throws IOException;
	
}
