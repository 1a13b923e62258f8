/*
 * Repairs TIFF byte images in place: each public method loads the whole file through readBytes,
 * edits the byte array, then deletes the file and writes the array back under the same name.
 * fixFile adds a big-endian header when the file lacks one, ensures a four-byte zero trailer and
 * rewrites the first-IFD offset from the array length, and it always writes the result. fixIFD
 * only handles big-endian files and walks their IFD chain. It rewrites the file only when it had
 * to pad a truncated last pointer. Multi-byte values are big-endian throughout.
 */
package com.pelladex.print.exports;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FixTiff {

	public FixTiff() {
	}


	public void fixFile(File pFile) throws IOException {
		byte[] olddata = readBytes(pFile);
		byte[] data = olddata;
		
		if (olddata.length>4) {
			if (olddata[0]!='M' || olddata[1]!='M'||olddata[2]!=(char)0||olddata[3]!=(char)0x2A) {
				// Prepend a big-endian TIFF header
				data = Arrays.copyOf(olddata, olddata.length+4);
				// System.arraycopy treats overlapping ranges as if it copied through a temporary
				// buffer, so shifting the array right by four keeps every byte; the writes below
				// then overwrite indices 0 to 11, where the first eight original bytes now sit.
				System.arraycopy(data, 0, data, 4, data.length-4);
				data[0] = 77;
				data[1] = 77;
				data[2] = (char)0;
				data[3] = (char)0x2A;
				data[4] = (byte)0;
				data[5] = (byte)0;
				data[6] = (byte)0;
				data[7] = (byte)0;
				data[8] = (byte)0xFF;
				data[9] = (byte)0xFF;
				data[10] = (byte)0xFF;
				data[11] = (byte)0xFF;
			}
		}

		// When any of the last four bytes is non-zero, four zero bytes are appended. Arrays
		// shorter than four bytes start this loop at a negative index and throw
		// ArrayIndexOutOfBoundsException.
		boolean bZeroAtTheEnd = true;
		for (int i = data.length-4; i < data.length && bZeroAtTheEnd; i++) {
			if (data[i]!=0) {
				bZeroAtTheEnd=false;
			}
		}
		if (!bZeroAtTheEnd) {
			olddata = data;
			data = Arrays.copyOf(olddata, olddata.length+4);
			data[data.length-4]=0;
			data[data.length-3]=0;
			data[data.length-2]=0;
			data[data.length-1]=0;
		}
		
		// Header bytes 4 to 7 get a value of 174 (4 + 168 + 2) less than the array length, stored
		// big-endian; a 1000-byte array gives 826, written as 00 00 03 3A.
		int iNewPosition = data.length-4-168-2;
		data[4] = (byte) (iNewPosition >>24);
		data[5] = (byte) ((iNewPosition >>16)&0xFF);
		data[6] = (byte) ((iNewPosition >>8)&0xFF);
		data[7] = (byte) (iNewPosition&0xFF);

		
		pFile.delete();
		FileOutputStream fos = new FileOutputStream(pFile);
		
		fos.write(data);
		fos.flush();
		fos.close();
	}

	
	/**
	 * Performs the same header, trailer and offset rewrite as fixFile.
	 */
	private void fixHeader(File pFile) throws IOException {
		byte[] olddata = readBytes(pFile);
		byte[] data = olddata;
		
		if (olddata.length>4) {
			if (olddata[0]!='M' || olddata[1]!='M'||olddata[2]!=(char)0||olddata[3]!=(char)0x2A) {
				// Prepend a big-endian TIFF header
				data = Arrays.copyOf(olddata, olddata.length+4);
				System.arraycopy(data, 0, data, 4, data.length-4);
				data[0] = 77;
				data[1] = 77;
				data[2] = (char)0;
				data[3] = (char)0x2A;
				data[4] = (byte)0;
				data[5] = (byte)0;
				data[6] = (byte)0;
				data[7] = (byte)0;
				data[8] = (byte)0xFF;
				data[9] = (byte)0xFF;
				data[10] = (byte)0xFF;
				data[11] = (byte)0xFF;
			}
		}

		boolean bZeroAtTheEnd = true;
		for (int i = data.length-4; i < data.length && bZeroAtTheEnd; i++) {
			if (data[i]!=0) {
				bZeroAtTheEnd=false;
			}
		}
		if (!bZeroAtTheEnd) {
			olddata = data;
			data = Arrays.copyOf(olddata, olddata.length+4);
			data[data.length-4]=0;
			data[data.length-3]=0;
			data[data.length-2]=0;
			data[data.length-1]=0;
		}
		
		int iNewPosition = data.length-4-168-2;
		data[4] = (byte) (iNewPosition >>24);
		data[5] = (byte) ((iNewPosition >>16)&0xFF);
		data[6] = (byte) ((iNewPosition >>8)&0xFF);
		data[7] = (byte) (iNewPosition&0xFF);

		
		pFile.delete();
		FileOutputStream fos = new FileOutputStream(pFile);
		
		fos.write(data);
		fos.flush();
		fos.close();
	}

	/**
	 * Reads the file into memory in 1024-byte chunks; an empty file yields an empty array.
	 */
	@SuppressWarnings("resource")
	private static byte[] readBytes( File file ) throws IOException {
		ByteArrayOutputStream ous = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		FileInputStream ios = new FileInputStream(file);
		int read = 0;
		while ((read = ios.read(buffer)) != -1) {
			ous.write(buffer, 0, read);
		}
		ios.close();
		ous.flush();
		
		byte[] bret=ous.toByteArray();
		ous.close();
		return bret;
	}    

	
	public void fixIFD(File pFile) throws IOException {
		byte[] olddata = readBytes(pFile);
		byte[] data = olddata;
		boolean bChanged = false;
		
		// Files shorter than eight bytes, or not starting with "MM", are returned unchanged.
		if (olddata.length>=8) {
			if (olddata[0]!='M' || olddata[1]!='M'){
				return;
			}

			int
			startpos= 4,
			offset=readIntAt(data, startpos);
			
			// Each IFD is a two-byte entry count followed by 12-byte entries and a four-byte
			// next-IFD pointer; a zero pointer ends the walk.
			while(offset!=0) {
				int ntags=(((data[offset])&0xFF)<<8) | ((data[offset+1])&0xFF);
				offset+=2;
				offset+=ntags*0xC;
				// position of the next-IFD offset field
				int nextIfdPos=offset;
				offset=readIntAt(data, nextIfdPos);
				// A zero read only because fewer than four bytes remain makes the file grow one
				// zero byte at a time up to nextIfdPos + 4. For example, an IFD at 8 with 10
				// entries puts the pointer at 130, and a 131-byte file is padded to 134.
				if (offset==0 && data.length<=nextIfdPos+3) {
					bChanged=true;
					for (int j=data.length;j<nextIfdPos+4;j++) {
						olddata=data;
						data=Arrays.copyOf(olddata, olddata.length+1);
						data[j]=0;
					}
				}
			}
			
			if (bChanged) {
				pFile.delete();
				FileOutputStream fos = new FileOutputStream(pFile);
				
				fos.write(data);
				fos.flush();
				fos.close();
			}
			
			return;
		}
	}

	/**
	 * Returns 0 when fewer than four bytes remain from offset, which callers read as the end of
	 * the chain.
	 */
	private static int readIntAt(byte[] data, int offset) {
		if (offset+3 >= data.length) 
			return 0;
		return (((data[offset])&0xFF)<<24) | (((data[offset+1])&0xFF)<<16) | (((data[offset+2])&0xFF)<<8) | ((data[offset+3])&0xFF);
	}

}
