/*
 * Reads HTTP messages from a SocketChannel one clause at a time, either the header block or a body
 * of known length, and serves the decoded characters through the Reader interface. readHttpHeaders
 * starts the header clause; initiateFetchContent must then be given the body length.
 * getMoreFromClause pulls socket bytes and caps byteBuf's limit at the clause end, decodeMore
 * turns them into chars in charBuf, and read and readline consume those chars. Bytes read past a
 * clause end stay in byteBuf beyond its limit, counted by bytesLeftOver, and feed the next clause
 * without another socket read.
 */
package com.tallanix.aspire.distributed;

import com.tallanix.aspire.services.AspireException;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;

public class HttpMessageReader extends Reader {

	public enum HTTP_READER_STATE {
		IN_HEADERS, IN_CONTENT
	};

	public enum HTTP_MESSAGE_TYPE {
		REQUEST, RESPONSE
	};

	private SocketChannel client;
	private CharBufferPool bufferPool;

	/* Characters decoded from the bytes read from the socket */
	private CharBuffer charBuf;
	private CharsetDecoder charsetDecoder;
	private String charsetName = "UTF-8";

	/**
	 * The window between position and limit is the undecoded part of the current clause;
	 * bytesLeftOver bytes past the limit belong to the next clause.
	 */
	private ByteBuffer byteBuf = ByteBuffer.allocate(32 * 1024);

	private boolean reachedEndOfClause;

	/**
	 * Counts the bytes of CR LF CR LF matched so far; it is kept between calls, so a terminator
	 * split across socket reads is still found.
	 */
	private int crlfCounter = 0;

	private HTTP_READER_STATE httpReaderState;

	private int contentLengthRemaining;

	private int bytesLeftOver;

	public HttpMessageReader(SocketChannel client, String charsetName, CharBufferPool bufferPool) {
		super();
		this.client = client;
		this.charsetName = charsetName;

		Charset charset = Charset.forName(charsetName);
		this.charsetDecoder = charset.newDecoder();
		
		this.bufferPool = bufferPool;
		charBuf = bufferPool.getBufferFromPool(); 
		
		byteBuf.limit(byteBuf.position());
		charBuf.limit(charBuf.position());
	}

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
		this.charsetDecoder = Charset.forName(charsetName).newDecoder();
	}

	public void initiateFetchHeader() {
		reachedEndOfClause = false;
		crlfCounter = 0;
		httpReaderState = HTTP_READER_STATE.IN_HEADERS;
		// Drops any undecoded bytes of the previous clause; the bytes past the limit are kept for
		// the next getMoreFromClause.
		byteBuf.position(byteBuf.limit());
	}

	public void initiateFetchContent(int contentLength) {
		reachedEndOfClause = false;
		contentLengthRemaining = contentLength;
		httpReaderState = HTTP_READER_STATE.IN_CONTENT;
		byteBuf.position(byteBuf.limit());
	}

	/**
	 * Returns null when the stream ends before a first line. A request line must split on single
	 * spaces into exactly three parts. A response line splits at its first two spaces, so HTTP/1.1
	 * 404 Not Found gives code 404 and message Not Found. Header lines split at the first colon,
	 * so Host: a:8080 maps Host to a:8080, and a repeated name keeps its last value.
	 */
	public HashMap<String, String> readHttpHeaders(
			HTTP_MESSAGE_TYPE type) throws AspireException, IOException {

		this.initiateFetchHeader();
		HashMap<String, String> httpHeadersCollection = null;

		String headerInfo = this.readline(); // read first line
		
		if (headerInfo != null) {
			httpHeadersCollection = new HashMap<String, String>();

			if (type == HTTP_MESSAGE_TYPE.REQUEST) {
				String httpFirstLine[] = headerInfo.split(" ");

				if (httpFirstLine.length != 3) {
					throw new AspireException("com.tallanix.aspire.distributed.HttpMessageReader",
							"Malformed Request: The first line of the header requires three values: METHOD URL PROTOCOL/VERSION");
				}

				if (!httpFirstLine[0].equalsIgnoreCase(HttpMessage.POST)
						&& !httpFirstLine[0].equalsIgnoreCase(HttpMessage.GET)) {
					// This returns charBuf to the pool before throwing, so the reader cannot be
					// read from afterwards.
					this.close();
					throw new AspireException("com.tallanix.aspire.distributed.HttpMessageReader",
							"Malformed HTTP Header: Invalid method.  Only POST and GET methods are allowed, received: "+httpFirstLine[0]);
				}

				httpHeadersCollection.put(HttpMessage.METHOD, httpFirstLine[0]);
				httpHeadersCollection.put(HttpMessage.Parameter.URL,
						httpFirstLine[1]);
				httpHeadersCollection.put(
						HttpMessage.Parameter.PROTOCOL_VERSION,
						httpFirstLine[2]);

			} else {

				String protocol = headerInfo.substring(0,
						headerInfo.indexOf(" "));
				headerInfo = headerInfo.substring(headerInfo.indexOf(" ") + 1);

				String responseCode = headerInfo.substring(0,
						headerInfo.indexOf(" "));
				String responseMessage = headerInfo.substring(headerInfo
						.indexOf(" ") + 1);

				httpHeadersCollection
						.put(HttpMessage.Parameter.PROTOCOL_VERSION, protocol);
				httpHeadersCollection.put(HttpMessage.Parameter.RESPONSE_CODE,
						responseCode);
				httpHeadersCollection.put(
						HttpMessage.Parameter.RESPONSE_MESSAGE,
						responseMessage);

			}

			while ((headerInfo = this.readline()) != null && !headerInfo.equals("")) {
				int separatorIndex = headerInfo.indexOf(':');

				httpHeadersCollection.put(
						headerInfo.substring(0, separatorIndex).trim(),
						headerInfo
						.substring(separatorIndex + 1).trim());

			}
		}
		return httpHeadersCollection;
	}


	@Override
	public int read() throws IOException {
		
		if (charBuf.remaining() <= 0){
			int bytesRead = decodeMore();
			if (bytesRead <= 0){
				return -1;
			}
		}
		
		return charBuf.get(); 
	}

	@Override
	public int read(char[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}


	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {

		if (charBuf.remaining() == 0){
			int bytesRead = decodeMore();
			if (bytesRead <= 0){
				return -1;
			}
		}
		
		// When the request covers every buffered char, this keeps decoding until len is met or the
		// clause ends: with 10 chars buffered and len 25, it copies 10, decodes again and copies
		// up to 15 more.
		if (charBuf.remaining() <= len){
			
			int numBytes = 0;
			
			while (len > 0){
				
				if (charBuf.remaining() == 0){
					int bytesRead = decodeMore();
					if (bytesRead <= 0){
						return numBytes;
					}
				}
				
			
				int charsRemaining = charBuf.remaining();
				
				if (charsRemaining > len)
					charsRemaining = len;
				
				numBytes += charsRemaining;
				charBuf.get(cbuf, off, charsRemaining);
				off += charsRemaining;
				len -= charsRemaining;
			}
			
			return numBytes;
			
			
		}
		else if (charBuf.remaining() > len){
			charBuf.get(cbuf, off, len);
			
			return len;
		}

		return 0;
	}

	/**
	 * The LF is dropped and the line trimmed, so a trailing CR goes and the blank line that ends
	 * the headers comes back as an empty string. Text with no LF before the clause ends is
	 * discarded and null is returned.
	 */
	public String readline() throws IOException {
		
		StringBuffer stringBuf = new StringBuffer();
		int c;
		while ((c = this.read()) != -1) {
			if (c == '\n') {
				return stringBuf.toString().trim();	
			}
			else
				stringBuf.append((char)c);
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		bufferPool.returnBufferToPool(charBuf);
		charBuf = null;
	}

	/**
	 * Discards the rest of the current clause without decoding it, so the next initiateFetch call
	 * starts at the following message; in content mode with a count still set, buffered chars are
	 * dropped as well.
	 */
	public void skipRemainderOfHttpClause() throws IOException {

		while (getMoreFromClause() >= 0)
			byteBuf.position(byteBuf.limit());
		if (httpReaderState == HTTP_READER_STATE.IN_CONTENT
				&& contentLengthRemaining > 0)
			charBuf.position(charBuf.limit());
		
	}

	private int downloadDataFromSocket() throws IOException {
		
		// compact() keeps the bytes of the current clause not yet decoded, such as the start of a
		// character split across reads, ahead of the new data. This runs only when bytesLeftOver
		// is 0.
		byteBuf.compact();
		
		int bytesRead = client.read(byteBuf); 
		
		byteBuf.flip();
		return bytesRead;
	}

	private int getMoreFromClause() throws IOException {
		
		if (reachedEndOfClause)
			return -1;
		
		if (httpReaderState == HTTP_READER_STATE.IN_CONTENT && contentLengthRemaining == 0){
			reachedEndOfClause = true;
			return -1;	
		}
		
		int carried = 0;
		// Leftover bytes already in the array past the limit are exposed by moving the window
		// forward, so no socket read happens.
		if (bytesLeftOver > 0){
			byteBuf.position(byteBuf.limit());
			byteBuf.limit(byteBuf.limit() + bytesLeftOver);
			bytesLeftOver = 0;
		}
		else{
			carried = byteBuf.remaining();
			if (downloadDataFromSocket() < 0)
				return -1;
		}
		
		// Process data downloaded
		switch(httpReaderState){
		case IN_HEADERS: 
			// Set the position at the start
			final int startPosition = byteBuf.position();
			// Carried bytes were already scanned by the previous call
			byteBuf.position(startPosition + carried);
			while (!reachedEndOfClause && byteBuf.hasRemaining()) {
				// Get the next character
				byte c = byteBuf.get();
				switch (crlfCounter) {
				case 0:
					if (c == 13) {
						crlfCounter++;
					} else {
						crlfCounter = 0;
					}
					break;
				case 1:
					if (c == 10) {
						crlfCounter++;
					} else {
						crlfCounter = 0;
					}
					break;
				case 2:
					if (c == 13) {
						crlfCounter++;
					} else {
						crlfCounter = 0;
					}
					break;
				case 3:
					if (c == 10) {
						reachedEndOfClause = true;
						break;
					}
				}
			}
			
			// Scanning stops right after the LF of the empty line: with Host: x CR LF CR LF BODY
			// buffered, the window ends before BODY and bytesLeftOver becomes 4.
			bytesLeftOver = byteBuf.remaining();
			byteBuf.flip(); // Switch from filling buf to draining buf in outer while
			byteBuf.position(startPosition); // then set the position to start
			return byteBuf.remaining();

		case IN_CONTENT: 			
			// With content length 100, a read of 60 new bytes leaves 40 to go; a following read of
			// 70 sets bytesLeftOver to 30 and cuts the limit so only 40 of those bytes get
			// decoded.
			if (contentLengthRemaining > byteBuf.remaining() - carried) {
				contentLengthRemaining -= byteBuf.remaining() - carried;
				bytesLeftOver = 0;
				return byteBuf.remaining();
			}
			else if (contentLengthRemaining <= byteBuf.remaining() - carried){
				bytesLeftOver = byteBuf.remaining() - carried - contentLengthRemaining;
				byteBuf.limit(byteBuf.position() + carried + contentLengthRemaining);
				reachedEndOfClause = true; 
				return contentLengthRemaining;
			}

		default:
			break;
		}
		
		return -1;
	}

	private int decodeMore() throws IOException {

		if (getMoreFromClause() == -1)
			return -1;
		
		charBuf.clear();
		charsetDecoder.reset();
		
		// endOfInput is false, so a multibyte character cut off at the window end stays in byteBuf
		// and is carried into the next call.
		CoderResult result = charsetDecoder.decode(byteBuf, charBuf, false);
		if (result.isError())
			result.throwException();
		int numChars = charBuf.position();
		charBuf.flip();

		return numChars;
	}

}
