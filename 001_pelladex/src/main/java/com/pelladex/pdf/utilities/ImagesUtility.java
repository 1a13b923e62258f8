/*
 * Rotates or mirrors raw SWT ImageData by copying each pixel's bytes one by one into a new byte
 * array. Pixel size is taken as bytesPerLine divided by width, so each pixel is handled as a whole
 * number of bytes. Both methods are synchronized statics, so all calls in the process run one at a
 * time. PrintManager uses rotate with SWT.RIGHT to match a page to the printer's orientation.
 */
package com.pelladex.pdf.utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;

public class ImagesUtility {

	synchronized static public ImageData rotate (ImageData src, int direction) {
		
	    // Integer division drops the row padding. For example, width 101 at 24 bits with 4-byte
	    // padding gives bytesPerLine 304, and 304/101 = 3.
	    int bytesPerPixel = src.bytesPerLine / src.width;
	    int destBytesPerLine = 0;
	    if (direction == SWT.DOWN) {
	    	destBytesPerLine = src.width * bytesPerPixel; 
	    } else {
	    	destBytesPerLine = src.height * bytesPerPixel;
	    }
	    // Rounds the row length up to a multiple of scanlinePad. For example, 303 with a pad of 4
	    // gives (303+3)/4*4 = 304.
	    destBytesPerLine = (destBytesPerLine + src.scanlinePad - 1) / src.scanlinePad * src.scanlinePad;
	    
	    byte[] newData = new byte[direction == SWT.DOWN ? src.height * destBytesPerLine : src.width * destBytesPerLine];
	    int width = 0, height = 0;
	    for (int srcY = 0; srcY < src.height; srcY++) {
	        for (int srcX = 0; srcX < src.width; srcX++) {
	            int destX = 0, destY = 0, destIndex = 0, srcIndex = 0;
	            // RIGHT sends source row y to column height-1-y, a clockwise quarter turn. LEFT is
	            // the counter-clockwise quarter turn. DOWN turns the image 180° and keeps its
	            // size.
	            switch (direction) {
	                case SWT.LEFT:
	                    destX = srcY;
	                    destY = src.width - srcX - 1;
	                    width = src.height;
	                    height = src.width;
	                    break;
	                case SWT.RIGHT:
	                    destX = src.height - srcY - 1;
	                    destY = srcX;
	                    width = src.height;
	                    height = src.width;
	                    break;
	                case SWT.DOWN:
	                    destX = src.width - srcX - 1;
	                    destY = src.height - srcY - 1;
	                    width = src.width;
	                    height = src.height;
	                    break;
	            }
	            destIndex = (destY * destBytesPerLine) + (destX * bytesPerPixel);
	            srcIndex = (srcY * src.bytesPerLine) + (srcX * bytesPerPixel);
	            System.arraycopy(src.data, srcIndex, newData, destIndex, bytesPerPixel);
	        }
	    }
	    return new ImageData(width, height, src.depth, src.palette, src.scanlinePad, newData);
	}
	
	synchronized static public ImageData flip(ImageData src, boolean vertical) {
		
	    int bytesPerPixel = src.bytesPerLine / src.width;
	    // Destination rows use a stride of width × bytesPerPixel, and the output array has the
	    // same length as the source data.
	    int destBytesPerLine = src.width * bytesPerPixel;
	    byte[] newData = new byte[src.data.length];
	    for (int srcY = 0; srcY < src.height; srcY++) {
	        for (int srcX = 0; srcX < src.width; srcX++) {
	            int destX = 0, destY = 0;
	            
	            // Vertical swaps rows top to bottom; otherwise each row is mirrored left to right.
	            if (vertical) {
		                destX = srcX;
		                destY = src.height - srcY - 1;
	            } else {
		                destX = src.width - srcX - 1;
		                destY = srcY;
	            }
	            
	            int destIndex = (destY * destBytesPerLine) + (destX * bytesPerPixel);
	            int srcIndex = (srcY * src.bytesPerLine) + (srcX * bytesPerPixel);
	            System.arraycopy(src.data, srcIndex, newData, destIndex, bytesPerPixel);
	        }
	    }
	    return new ImageData(src.width, src.height, src.depth, src.palette,
	        src.scanlinePad, newData);

	}
	
}
