package com.tallanix.aspire.distributed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * An HTTP Message Writer provides a simple merhod to write to a socket channel
 * The buffer may not be flushed if the buffer contains more than one message.
 * The socket channel is not meant to be closed by this writer since it may contain
 * more messages after this one.
 *
 */
public class HttpMessageWriter extends Writer {

	/** Straming source **/
	SocketChannel channel;

	/** Character set that is being used to communicate **/
	String charsetName = "UTF-8";

	/** Input buffer to store user data **/
	CharBuffer charBuf = CharBuffer.allocate(32 * 1024);

	/** Buffer used to send out our data */
	ByteBuffer byteBuf ;

	/** The character set encoder to encode characters into bytes */
	CharsetEncoder charsetEncoder;

	/** This will point to the header that needs to be set with the content length*/
	int contentLengthValueStartPos;

	/** Specifies whether the writer is currently writing the headers or the body*/
	boolean onHeader = true;

	/** Pool to fetch buffers to write data*/
	ByteBufferPool bufferPool = null;

	/**
	 * Constructor
	 * @param channel
	 * @param charsetName
	 * @throws UnsupportedEncodingException
	 */
	public HttpMessageWriter(SocketChannel channel, String charsetName, ByteBufferPool bufferPool) throws UnsupportedEncodingException {
		// The whole message is built up in the pooled byteBuf, and nothing reaches the channel
		// until flush().
		super();
		this.channel = channel;
		this.charsetName = charsetName;

		Charset charset = Charset.forName(charsetName);
		charsetEncoder = charset.newEncoder();

		this.bufferPool = bufferPool;
		byteBuf = bufferPool.getBufferFromPool();
	}

	public void startHeaders(){
		onHeader = true;
	}

	/**
	 * The Content-Length value is written as a run of spaces. Its start is recorded 16 bytes
	 * before the end of this block, inside that run, so endBody can overwrite the digits in place.
	 * The number must fit in the padding before the "\r\n".
	 */
	public void endHeaders() throws IOException{
		onHeader = false;
		// Add the Content-Legnth header and an empty line.
		// Make notes of the position of the content-length
		// header value so we can come back and write it
		// later on. P.S: Not very pretty but works on the fly.
		this.write("Content-Length:             \r\n\r\n");
		this.encodeAndClearCharBuf();

		// The 16-byte offset assumes each of these ASCII characters encodes to one byte.
		contentLengthValueStartPos = byteBuf.position() - 16;
	}

	public void endBody() throws IOException{

		this.encodeAndClearCharBuf();
		int currentBufPos = byteBuf.position();
		// The byte after the blank line is contentLengthValueStartPos + 16, so the difference is
		// the body size. For example, if the headers end at byte 200, the start is 184; a body
		// ending at 1200 gives 1000.
		int contentLength = currentBufPos - contentLengthValueStartPos -16;

		// Digits overwrite the padding, and the spaces left after them are removed because the
		// reader trims header values. The position is then restored to the end of the body. This
		// must run after the body is written and before flush().
		byteBuf.position(contentLengthValueStartPos);
		this.write(String.valueOf(contentLength));
		this.encodeAndClearCharBuf();
		byteBuf.position(currentBufPos);
	}

	/**
	 * Moves pending characters into byteBuf without sending them. The encoder is reset on each
	 * call, so no state carries over between calls.
	 */
	private void encodeAndClearCharBuf() throws IOException{
		charBuf.flip();

		charsetEncoder.reset();
		if (charsetEncoder.encode(charBuf, byteBuf, false).isOverflow()) { // Just add the content to
			throw new IOException("Byte buffer is full. Implement chunked encoding for larger messages.");
		}
		// the buffer, dont sent it out yet.
		charBuf.clear();
	}

	@Override
	public void write(String str) throws IOException {
		this.write(str, 0, str.length());
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// A string that does not fit in charBuf first pushes the pending characters into byteBuf.
		// A string longer than charBuf's capacity (32K characters) throws.
		if (len <= charBuf.remaining()){
			charBuf.put(str, off, off + len);
		}
		else if (byteBuf.remaining() > 0){
			this.encodeAndClearCharBuf();
			if (charBuf.capacity() < len){
				throw new IOException("HttpMessageOutputStreamWriter cannot write an string "+
						"of size "+len+" since it exceeds the internal buffer size of "+
						charBuf.capacity()+". Please consider setting a bigger buffer size or split the string in multiple writes");
			}
			charBuf.put(str,off,off + len);
		}
		else{
			// TODO: if this happens, we have to implement chunked transfer encoding or increase buffer size
		}
	}

	@Override
	public void write(int c) throws IOException {
		if (charBuf.remaining() > 0)
			charBuf.put((char)c);
		else if (byteBuf.remaining() > 0){
			this.encodeAndClearCharBuf();
			charBuf.put((char)c);
		}
		else{
			// TODO: IF this happens, we have to implement chunked encoding or increase buffer size
		}
	}
	
	@Override
	public void write(char[] cbuf) throws IOException {
		this.write(cbuf, 0, cbuf.length);
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Unlike write(String), a full byte buffer throws here.
		if (len < charBuf.remaining()){
			charBuf.put(cbuf, off, len);
		}
		else if (len < byteBuf.remaining()){
			this.encodeAndClearCharBuf();
			if (len > charBuf.capacity()){
				throw new IOException("HttpMessageOutputStreamWriter cannot write an string "+
						"of size "+len +" since it exceeds the internal buffer size of "+
						charBuf.capacity() + ". Please consider setting a bigger buffer size or split the string in multiple writes");
			}
			charBuf.put(cbuf,off,len);
		}
		else{
			throw new IOException("Byte buffer is full. Implement chunked encoding for larger messages.");
		}
	}

	@Override
	public void flush() throws IOException {
		// Encodes the remaining characters as end of input and hands the whole buffer to the
		// channel. It then clears byteBuf so the next message starts at 0.
		charBuf.flip();
		charsetEncoder.reset();
		if (!charsetEncoder.encode(charBuf, byteBuf, true).isOverflow()) {
			byteBuf.flip();
			this.channel.write(byteBuf);
			byteBuf.clear();
		} 
		else {
			// TODO: Fail nicely here
			throw new IOException("Byte buffer is full. Implement chunked encoding for larger messages.");
		}
	}





	/**
	 * Returns byteBuf to the pool but leaves the channel open; the writer must not be used
	 * afterwards.
	 */
	@Override
	public void close() throws IOException {
		bufferPool.returnBufferToPool(byteBuf);
		byteBuf = null;
	}
}
