/*
 * Wraps a java.nio SocketChannel aimed at the host and port of a RemoteNodeImpl owner, and passes
 * reads, writes and close straight to that channel. connect resolves the owner's address and makes
 * up to MAX_RETRIES attempts. After an IOException it opens a fresh channel, it sleeps between
 * attempts, and it stops early once the owner reports it is closed. createAndConnect builds an
 * instance and connects it, closing the channel if connecting fails. getBaseChannel returns the
 * current channel, which connect may have replaced.
 */
package com.tallanix.aspire.distributed;

import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.distributed.AspireSocketChannel;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class AspireSocketChannelImpl implements AspireSocketChannel{
	
	/**
	 * With a 1000 ms wait and 2 retries, a node that refuses every attempt is given up after two
	 * connect calls and two sleeps, about two seconds plus connect time.
	 */
	public static final int DEFAULT_RETRY_WAIT = 1000;
	public static final int MAX_RETRIES = 2;

	long timestamp = 0;
	RemoteNodeImpl owner = null;
	SocketChannel socketChannel = null;
	
	public AspireSocketChannelImpl(RemoteNodeImpl owner) throws IOException {
		this(owner, null);
	}

	public AspireSocketChannelImpl(RemoteNodeImpl owner, TCPOptions tcpOptions) throws IOException {
		this.socketChannel = SocketChannel.open(); 
		this.owner = owner;
		if (tcpOptions != null){
			this.initializeTcpOptions(tcpOptions);
		}
	}

	
	public boolean isConnected() {
		return socketChannel.isConnected();
	}
	
	public boolean isClosed() {
		return socketChannel.socket().isClosed();
	}
	
	public int write(ByteBuffer src) throws IOException {
		return socketChannel.write(src);
	}

	public int read(ByteBuffer dst) throws IOException {
		return socketChannel.read(dst);
	}
	
	/**
	 * Performs several attempts to connect to the destination node. 
	 * It will perform several retries based on the MAX_RETRIES constant.  If after max retries the node still does not
	 * connect, then it will throw the last seen IOException.
	 * An AspireException is thrown instead if the owner of this connection was closed
	 * while performing the retries.
	 * @throws IOException
	 * @throws AspireException
	 */
	public void connect() throws IOException, AspireException{
		// Resolve the address of the remote node
		InetAddress inetAddress = Inet4Address.getByName(owner.getIpAddress());
		SocketAddress socketAddress = new InetSocketAddress(inetAddress, owner.getPortNumber());
		
		IOException finalException = null;
		// If the owner is already closed before the first try, no attempt is made and the method
		// ends in the AspireException below.
		for (int retries = 0; retries < MAX_RETRIES; retries++){
			if ( owner.isClosed()){
				break;
			}
			
			try {
				// On a channel left in the default blocking mode, connect returns true once
				// connected; a false result falls through to the sleep and another try.
				if (socketChannel.connect(socketAddress)){
					return;
				}
			} 
			catch (IOException e) {
				finalException = e;
				owner.getDCMService().getLogger().warn(e, "[Socket Channel] An error occurred. Waiting for before retry.");
				// Open a new channel and try again
				socketChannel = SocketChannel.open();
			}
			try {
				Thread.sleep(DEFAULT_RETRY_WAIT);
			} catch (InterruptedException e) {
				this.owner.getDCMService().getLogger().error(e, "InterruptedException during connect");
				// Sets the interrupt flag again, since sleep cleared it, so the caller can still
				// see it; then stops retrying.
				Thread.currentThread().interrupt();
				break;
			}
			this.owner.getDCMService().getLogger().debug("[Socket Channel] Retrying connection...");
		}

		// A closed owner takes precedence over the last IOException, even when attempts failed
		// before the close.
		if (owner.isClosed()){
			throw new AspireException("com.tallanix.aspire.distributed.AspireSocketChannel.ConnectionFailed", 
					"Attempt to connect canceled since the remote node owner of this conenction was closed. %s.", owner.toString());
		}
		else
			throw finalException;
			
	}
	
	@Override
	public void close() throws IOException {
		socketChannel.close();
		
	}

	private void initializeTcpOptions(TCPOptions tcpOptions) throws SocketException{
		Socket socket = socketChannel.socket();
		socket.setKeepAlive(tcpOptions.getKeepAlive());
		socket.setTrafficClass(tcpOptions.getTrafficclass());
		socket.setReuseAddress(tcpOptions.getReuseAddress());
		socket.setSoTimeout(tcpOptions.getReadTimeout());
		socket.setTcpNoDelay(tcpOptions.getTcpNoDelay());
	}
	
	public static AspireSocketChannelImpl createAndConnect(RemoteNodeImpl owner) throws IOException, AspireException{
		AspireSocketChannelImpl connection = new AspireSocketChannelImpl(owner);
		boolean connected = false;
		try {
			connection.connect();
			connected = true;
		} finally {
			// connect may have replaced socketChannel, so this closes whichever channel was
			// current at the failure; the exception still reaches the caller.
			if (!connected) {
				connection.close();
			}
		}
		return connection;
	}

	public void setTimeStamp() {
		timestamp = System.currentTimeMillis();
	}
	
	public long getTimeStamp() {
		return timestamp;
	}

	public SocketChannel getBaseChannel() {
		return socketChannel;
	}

	public RemoteNodeImpl getOwner() {
		return owner;
	}

}
