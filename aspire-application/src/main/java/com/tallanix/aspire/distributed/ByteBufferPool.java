/*
 * Hands out heap ByteBuffers of bufferSize bytes, reusing returned ones last-in first-out and
 * allocating only when the list is empty. Both calls lock the list, so threads can share one pool.
 */
package com.tallanix.aspire.distributed;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class ByteBufferPool {
	/* A synchronized pool of buffers*/
	LinkedList<ByteBuffer> bufferPool = new LinkedList<ByteBuffer>();
	int bufferSize = 131072; // Default Buffer size is 128KB
	
	public ByteBufferPool(){
	}
	
	public ByteBufferPool(int bufferSize){
		this.bufferSize = bufferSize;
	}

	public ByteBuffer getBufferFromPool(){
		ByteBuffer buffer = null;
		synchronized(bufferPool){
			if (bufferPool.isEmpty()){
				buffer = ByteBuffer.wrap(new byte[this.bufferSize]);
			}
			else{
				buffer = bufferPool.pop(); 
			}
		}
		return buffer;
	}
	
	
	public void returnBufferToPool(ByteBuffer buffer){
		synchronized(bufferPool){
			bufferPool.push(buffer); 
		}
	}
	
}
