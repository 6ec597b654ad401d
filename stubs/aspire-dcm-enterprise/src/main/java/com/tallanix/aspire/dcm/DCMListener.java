// Stand-in for the DCM implementation bundle com.tallanix:aspire-dcm-enterprise, which is not part
// of this code: the listener on the DCM port.
package com.tallanix.aspire.dcm;

import com.tallanix.aspire.distributed.ByteBufferPool;
import com.tallanix.aspire.distributed.CharBufferPool;
import com.tallanix.aspire.distributed.HttpMessage;
import com.tallanix.aspire.distributed.HttpMessageReader;
import com.tallanix.aspire.distributed.HttpMessageWriter;
import com.tallanix.aspire.services.AspireException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

/**
 * On the node's DCM port it reads, with the project's HttpMessageReader, the
 * messages RemoteNodeImpl sends (POST /job/&lt;pipeline manager&gt;, POST /receipt/success,
 * POST /receipt/error) and GET /resources, which another node's DCM service asks to learn the
 * pipeline managers of this node. Every answer carries Response-Code and Content-Length, as
 * RemoteNodeImpl expects. A connection serves one message after the other, since RemoteNodeImpl
 * pools its connections.
 */
public class DCMListener implements Runnable {
	static final ByteBufferPool BYTES = new ByteBufferPool();
	static final CharBufferPool CHARS = new CharBufferPool();

	DCMServiceImpl dcm;
	ServerSocketChannel server;

	DCMListener(DCMServiceImpl dcm, String ipAddress, int port) throws IOException {
		this.dcm = dcm;
		server = ServerSocketChannel.open();
		server.socket().bind(new InetSocketAddress(InetAddress.getByName(ipAddress), port));
		Thread thread = new Thread(this, "DCM listener " + getAddress());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The address and port the listener is bound to.
	 */
	String getAddress() {
		InetSocketAddress address = (InetSocketAddress) server.socket().getLocalSocketAddress();
		return address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	void close() throws IOException {
		server.close();
	}

	public void run() {
		while (server.isOpen()) {
			try {
				final SocketChannel client = server.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}, "DCM connection " + client.socket().getRemoteSocketAddress());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (server.isOpen())
					dcm.getLogger().error(e, "[DCM] Cannot accept a connection on %s", getAddress());
			}
		}
	}

	void serve(SocketChannel client) {
		HttpMessageReader reader = new HttpMessageReader(client, "UTF-8", CHARS);
		try {
			HashMap<String, String> headers;
			while ((headers = reader.readHttpHeaders(HttpMessageReader.HTTP_MESSAGE_TYPE.REQUEST)) != null) {
				String body = readContent(reader, headers);
				String url = headers.get(HttpMessage.Parameter.URL);
				String answer;
				String status = "200 OK";
				try {
					if (url.startsWith("/" + HttpMessage.Type.JOB + "/"))
						answer = dcm.receiveJob(url.substring(HttpMessage.Type.JOB.length() + 1), headers, body);
					else if (url.equals("/" + HttpMessage.Type.RECEIPT + "/" + HttpMessage.SUCCESS))
						answer = dcm.receiveReceipt(true, headers, body);
					else if (url.equals("/" + HttpMessage.Type.RECEIPT + "/" + HttpMessage.ERROR))
						answer = dcm.receiveReceipt(false, headers, body);
					else if (url.equals("/" + HttpMessage.Type.RESOURCES))
						answer = dcm.getResources();
					else {
						status = "404 Not Found";
						answer = "Unknown DCM message: " + url + "\n";
					}
				} catch (AspireException e) {
					dcm.getLogger().error(e, "[DCM] Cannot take the message %s", url);
					status = "500 Error";
					answer = e.getMessage() + "\n";
				}
				write(client, HttpMessage.PROTOCOL + " " + status, answer);
			}
		} catch (Exception e) {
			dcm.getLogger().warn(e, "[DCM] Connection from %s ended", client.socket().getRemoteSocketAddress());
		} finally {
			try {
				reader.close();
				client.close();
			} catch (IOException e) {
			}
		}
	}

	static String readContent(HttpMessageReader reader, HashMap<String, String> headers) throws IOException {
		String length = headers.get(HttpMessage.Parameter.CONTENT_LENGTH);
		reader.initiateFetchContent(length == null ? 0 : Integer.parseInt(length));
		// One character at a time, as RemoteNodeImpl reads (readline).
		StringBuilder content = new StringBuilder();
		int c;
		while ((c = reader.read()) != -1)
			content.append((char) c);
		reader.skipRemainderOfHttpClause();
		return content.toString();
	}

	/**
	 * Writes one message: the first line, then Content-Length (added by HttpMessageWriter) and the
	 * body.
	 */
	static void write(SocketChannel channel, String firstLine, String body) throws IOException {
		HttpMessageWriter writer = new HttpMessageWriter(channel, "UTF-8", BYTES);
		writer.startHeaders();
		writer.write(firstLine);
		writer.write("\r\n");
		writer.endHeaders();
		writer.write(body);
		writer.endBody();
		writer.flush();
		writer.close();
	}

	/**
	 * Sends a message without body to the DCM port of another node and returns the content of its
	 * answer, or throws when it cannot be reached or does not answer 200.
	 */
	static String request(String ipAddress, int port, String requestLine) throws IOException, AspireException {
		SocketChannel channel = SocketChannel.open();
		HttpMessageReader reader = new HttpMessageReader(channel, "UTF-8", CHARS);
		try {
			channel.socket().connect(new InetSocketAddress(ipAddress, port), 2000);
			write(channel, requestLine + " " + HttpMessage.PROTOCOL, "");
			HashMap<String, String> headers = reader.readHttpHeaders(HttpMessageReader.HTTP_MESSAGE_TYPE.RESPONSE);
			if (headers == null)
				throw new IOException("No answer from " + ipAddress + ":" + port);
			String content = readContent(reader, headers);
			if (!"200".equals(headers.get(HttpMessage.Parameter.RESPONSE_CODE)))
				throw new IOException("Answer " + headers.get(HttpMessage.Parameter.RESPONSE_CODE) + " from " + ipAddress + ":" + port + ": " + content);
			return content;
		} finally {
			reader.close();
			channel.close();
		}
	}
}
