/*
 * Accepts only file names that start with segmentData and end in .dat, such as segmentData7.dat.
 */
package com.tallanix.aspire.core;

import java.io.File;
import java.io.FilenameFilter;

class SegmentFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		return (name.startsWith("segmentData")&&name.endsWith(".dat"));
	}
}
