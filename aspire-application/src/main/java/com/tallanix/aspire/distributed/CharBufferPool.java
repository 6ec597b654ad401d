/*
 * Hands out heap CharBuffers of bufferSize chars, reusing returned ones last-in first-out and
 * allocating only when the list is empty. Both calls lock the list, so threads can share one pool.
 */
package com.tallanix.aspire.distributed;

import java.nio.CharBuffer;
import java.util.LinkedList;

public class CharBufferPool {
	/* A synchronized pool of buffers*/
	LinkedList<CharBuffer> bufferPool = new LinkedList<CharBuffer>();
	int bufferSize = 131072; // Default Buffer size is 128KB
	
	public CharBufferPool(){
	}
	
	public CharBufferPool(int bufferSize){
		this.bufferSize = bufferSize;
	}

	public CharBuffer getBufferFromPool(){
		CharBuffer buffer = null;
		synchronized(bufferPool){
			if (bufferPool.isEmpty()){
				buffer = CharBuffer.wrap(new char[this.bufferSize]);
			}
			else{
				buffer = bufferPool.pop(); 
			}
		}
		return buffer;
	}
	
	
	public void returnBufferToPool(CharBuffer buffer){
		synchronized(bufferPool){
			bufferPool.push(buffer); 
		}
	}
	
}
