/*
 * Pools checkpoint segments for reuse: getSegmentFromPool pops the most recently returned segment
 * (last in, first out), or creates one in the configured directory when the list is empty, and
 * returnSegmentToPool pushes segments back.
 */
package com.tallanix.aspire.core;

import java.util.LinkedList;

class OpenSegmentsPool
{
	private String segmentsDirectory;
	
	LinkedList<CheckpointSegment> openSegments=new LinkedList<CheckpointSegment>();
	
	public OpenSegmentsPool(){	}

	public OpenSegmentsPool(String dir) {
		this.segmentsDirectory=dir;
	}
	
	public CheckpointSegment getSegmentFromPool()
	{
		CheckpointSegment retrievedSegment=null;
		
		// The empty check and the pop share this lock, so two callers cannot receive the same
		// pooled segment.
		synchronized (openSegments) {
			if(openSegments.isEmpty())
			{
				//Create a new Checkpoint Segment
				retrievedSegment=new CheckpointSegmentImpl(segmentsDirectory);
			}
			else
			{
				retrievedSegment = openSegments.pop();
			}
		}
				
		return retrievedSegment;
	}

	public void returnSegmentToPool(CheckpointSegment segment) {
		synchronized (openSegments) {
			openSegments.push(segment);
		}
	}
}
