/*
 * Decodes a segment file as UTF-8 and splits it into records for replay. Bytes from the
 * FileChannel are read into byteBuf in chunks of up to 128 KB and decoded into charBuf. read()
 * then serves them one char at a time and adds each char's UTF-8 length to filePosition, so the
 * byte offset of job data can be recorded. readTransaction builds one JobCheckpointInfoImpl per
 * newline-ended record from six fields, each ended by 0x1F, and for INITIAL records it measures
 * the bytes of the data that follows, up to 0x1E.
 */
package com.tallanix.aspire.core;

import com.tallanix.aspire.services.JobCheckpointInfo;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * The CheckpointSegmentReader class represents the management element of reading transaction logs being handled by the
 * persistent storing information associated to jobs being processed in an Aspire workflow
 */
public class CheckpointSegmentReader extends Reader {

	private int bufferSize = 128*1024;
	
	ByteBuffer byteBuf = ByteBuffer.allocate(bufferSize);
	CharBuffer	charBuf = CharBuffer.allocate(bufferSize);
	
	private CharsetDecoder charsetDecoder;
	private String 	 charsetName = "UTF-8";
	FileChannel				channel;
	private long			filePosition = 0;
	
	CheckpointSegmentReader(FileChannel channel) {
		this.channel = channel;
		
		Charset charset = Charset.forName(charsetName);
		this.charsetDecoder = charset.newDecoder();
		
		// Both buffers start empty (limit equals position 0), so the first read calls decodeMore.
		byteBuf.limit(byteBuf.position());
		charBuf.limit(charBuf.position());
	}

	@Override
	public int read() throws IOException {
		int bytesRead;
		if (this.charBuf.remaining() > 0) {
			char ch = this.charBuf.get();
			// Tracks byte offset, not char count: 'é' adds 2 and '€' adds 3. Only this method
			// moves filePosition, and readTransaction reads through it.
			filePosition += utf8Length(ch);
			return ch;
		}

		bytesRead = decodeMore();
		if(bytesRead > 0) {
			char ch = this.charBuf.get();
			filePosition += utf8Length(ch);
			return ch;
		}

		return -1;
	}

	@Override
	public int read(char[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int bytesRead;

		// Refills only when no chars are buffered; end of stream with nothing buffered returns -1.
		if (this.charBuf.remaining() == 0) {
			bytesRead = decodeMore();
			if(bytesRead <= 0) {
				return -1;
			}
		}

		// Copies and refills in a loop until len chars are copied or the stream ends, returning
		// the total copied, which can be fewer than len.
		if (this.charBuf.remaining() <= len) {
			int numBytes = 0;
			while (len > 0) {
				if (this.charBuf.remaining() == 0) {
					bytesRead = decodeMore();
					if(bytesRead <= 0) {
						break;
					}
				}
				int charsRemaining = this.charBuf.remaining();
				if (charsRemaining > len) {
					charsRemaining = len;
				}
				numBytes += charsRemaining;
				this.charBuf.get(cbuf, off, charsRemaining);
				off += charsRemaining;
				len -= charsRemaining;
			}
			return numBytes;
		}

		if (this.charBuf.remaining() > len) {
			this.charBuf.get(cbuf, off, len);
			return len;
		}

		return 0;
	}

	public JobCheckpointInfoImpl readTransaction() throws IOException {
		JobCheckpointInfoImpl info = new JobCheckpointInfoImpl();
		StringBuffer stringBuf = new StringBuffer();
		
		int unitCounter = 0;
		int c;
		while((c = read()) != -1) {
			switch(c) {
	        	case '\u001e' :
	        		// For INITIAL records, the text gathered since the tag field is the job data,
	        		// and its UTF-8 byte length is stored; other records have nothing gathered
	        		// here.
	        		if(info.getStatus() == JobCheckpointInfo.STATUS_INITIAL) {
	        			// end of job information
	        			info.setJobDataBytes(stringBuf.toString().getBytes(charsetName).length);
	        		}
	        		break;
	        	case '\u001f' :
	        		// Fields arrive in a fixed order: transaction id, job id, status, update time,
	        		// doc id and tag; any later 0x1F is ignored.
	        		switch(unitCounter) {
	        			case 0:	// Transaction Id
	        				info.setLastTransactionId(new CheckpointTransactionId(stringBuf.toString()));
	        				stringBuf = new StringBuffer();
	        				unitCounter ++;
	        				break;
	        			case 1:	// Job Id
	        				info.setJobId(stringBuf.toString());
	        				stringBuf = new StringBuffer();
	        				unitCounter ++;
	        				break;
	        			case 2:	// Status
	        				info.setStatus(stringBuf.toString().charAt(0));
	        				stringBuf = new StringBuffer();
	        				unitCounter ++;
	        				break;
	        			case 3: // Last Update Time
	        				info.setLastUpdateTime(Long.parseLong(stringBuf.toString()));
	        				stringBuf = new StringBuffer();
	        				unitCounter ++;
	        				break;
	        			case 4: // Document Id
	        				if(stringBuf.length() > 0) {
	        					info.setDocId(stringBuf.toString());
	        				}
	        				stringBuf = new StringBuffer();
	        				unitCounter ++;
	        				break;
	        			case 5: // Tag
	        				if(stringBuf.length() > 0) {
	        					info.setTag(stringBuf.toString());
	        				}
	        				stringBuf = new StringBuffer();
	        				unitCounter ++;
	        				// After the tag's 0x1F, filePosition is the byte offset where the job
	        				// data begins.
	        				if(info.getStatus() == JobCheckpointInfo.STATUS_INITIAL) {
		        				// We set here the start position of the new job data (if any)
		        				info.setJobPositionInSegment(filePosition);
		        			}
	        				break;
	        			default: 
	        				break;
	        		}
	        		break;
	        	case '\n':
	        		return info;
	        	default :
	        		stringBuf.append((char) c);
	        		break;        	
			}
		}
		
		// End of file returns null, and a last record without its newline is dropped.
		return null;
	}

	@Override
	public void close() throws IOException {
		this.channel.close();
	}

	private int getDataFromChannel() throws IOException {
	    // compact keeps bytes the decoder left unused, such as a multi-byte character split at the
	    // chunk end, ahead of the new data.
	    this.byteBuf.compact();
	    int bytesRead = this.channel.read(this.byteBuf);
	    this.byteBuf.flip();
	    return bytesRead;
	}

	private int decodeMore() throws IOException {
	    int bytesRead = getDataFromChannel();
	    if(bytesRead == -1) {
	      return -1;
	    }
	    this.charBuf.clear();

	    this.charsetDecoder.reset();
	    // endOfInput false leaves incomplete trailing bytes in byteBuf for the next call instead
	    // of treating them as malformed.
	    this.charsetDecoder.decode(this.byteBuf, this.charBuf, false);

	    int numChars = this.charBuf.position();
	    this.charBuf.flip();

	    return numChars;
	}

	private static int utf8Length(char ch) {
	    if (ch < 0x80) {
	      return 1;
	    }
	    // Each surrogate counts 2, so a surrogate pair totals the 4 bytes UTF-8 uses for it.
	    if (ch < 0x800 || Character.isSurrogate(ch)) {
	      return 2;
	    }
	    return 3;
	}

}
