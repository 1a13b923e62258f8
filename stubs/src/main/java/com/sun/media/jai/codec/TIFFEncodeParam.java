/*
 * Stand-in for the JAI codec's TIFFEncodeParam (see javax.media.jai.JAI in stubs/): the compression
 * and the extra pages of a multipage TIFF.
 */
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam {

	/**
	 * Only two of JAI's compression kinds.
	 */
	public static final int COMPRESSION_NONE = 1;
	public static final int COMPRESSION_GROUP4 = 4;

	private int compression = COMPRESSION_NONE;
	private Iterator<?> extraImages = null;

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}

	public void setExtraImages(Iterator<?> extraImages) {
		this.extraImages = extraImages;
	}

	public Iterator<?> getExtraImages() {
		return extraImages;
	}
}
