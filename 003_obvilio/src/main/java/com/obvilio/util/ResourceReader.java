/*
 * Static readers for little-endian binary resources and for indexed archives. An archive starts
 * with an entry count and an offset table; openEntry positions a stream at one entry and readEntry
 * reads one entry out. loadImage, loadFrame and readString(String, ...) then decode those entries.
 * The byte helpers share static scratch arrays that each call overwrites. A time-seeded Random
 * backs the two random helpers.
 */
package com.obvilio.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ResourceReader {
	private static Random random = new Random();
    
	static {
        random.setSeed(System.currentTimeMillis());
	}
	
	public static int randomBelow(int nUpper) {
		int nRet = random.nextInt();
		// Clearing the sign bit keeps the result between 0 and nUpper − 1. An nUpper of 0 throws
		// ArithmeticException.
		return (nRet & 0x7FFFFFFF) % nUpper;
	}
	
	public static int randomInt() {
		return random.nextInt();
	}
	
	public static byte readByte(InputStream in) throws java.io.IOException {
		in.read(oneByte);
		return oneByte[0];
	}

	public static short readShort(InputStream in) throws java.io.IOException {
		in.read(twoBytes);
		// The low byte comes first and the high byte keeps its sign, so bytes 0xFE, 0xFF read as
		// −2.
		return (short) ((twoBytes[1] << 8) | (twoBytes[0] & 0xff));
	}
	
	// A little-endian byte length, then that many bytes of UTF-16LE text, as in readString below.
	public static String readString(InputStream in) throws java.io.IOException {
		// Each char is one little-endian short, so a length of 6 gives 3 characters.
		char[] tmpBuf = new char[readShort(in) / 2];
		for(int i = 0; i < tmpBuf.length; i++)
			tmpBuf[i] = (char)readShort(in);
		return new String(tmpBuf);
	}

	public static int readInt(InputStream in) throws java.io.IOException {
		in.read(fourBytes);
		return bytesToInt(fourBytes, 0, 4);
	}

	// Little-endian; the most significant byte keeps its sign
	public static int bytesToInt(byte[] b, int nOffset, int nLen)
	{
		int nRet = 0;
		for(int i = nLen - 1; i >= 0; i--)
		{
			nRet = nRet << 8;
			if(i == nLen - 1)
				nRet |= b[i + nOffset];
			else
				nRet |= (b[i + nOffset] & 0xff);
		}
		return nRet;
	}
	
	public static Image loadImage(String strFile, int nIndex)
	{
		byte[] data = readEntry(strFile, nIndex);
		Image image = Image.createImage(data, 0, data.length);
		data = null;
		System.gc();
		return image;
		
	}
	
	public static Image loadFrame(String strFile, int nMainIndex, int nFrameIndex)
	{
		InputStream in = openEntry(strFile, nMainIndex);
		try
		{
			// The entry is laid out as: a flag byte; one extra byte, skipped, when the flag is
			// set; a patch count; a start offset and size shared by all patches; the patches of
			// that size; and finally the length and bytes of the base image.
			boolean bIsPart = readByte(in) > 0;
			if(bIsPart)
				readByte(in);
			
			byte nDataCount = readByte(in);
			int nStart = 0, nSize = 0;
			byte[] data = null;
			if(nDataCount > 0)
			{
				nStart = readInt(in);
				nSize = readInt(in);
				// A negative nFrameIndex keeps data null, so every patch is skipped and the base
				// image is used unchanged.
				if(nFrameIndex >= 0)
					data = new byte[nSize];
				for(int i = 0; i < nDataCount; i++)
				{
					if(nFrameIndex == i)
						new DataInputStream(in).readFully(data);
					else
						in.skip(nSize);
				}
			}
			
			int nDataSize = readInt(in);
			byte[] imgData = new byte[nDataSize];
			new DataInputStream(in).readFully(imgData);
			// Patch the selected frame's bytes into the base image data
			if(data != null)
			{
				System.arraycopy(data, 0, imgData, nStart, nSize);
				data = null;
			}
				
			
			Image imgRet = Image.createImage(imgData, 0, nDataSize);
			in.close();
			return imgRet;
		}
		catch(Exception ex)
		{
			return null;
		}
		
	}
	
	// The archive starts with an entry count followed by one offset per entry
	public static InputStream openEntry(String strFile, int nIndex)
	{
		try
		{
			InputStream in = strFile.getClass().getResourceAsStream(strFile);
			
			in.read(fourBytes);
			int nItemCount = bytesToInt(fourBytes, 0, 4);
			int nOffset = 0;
			
			for(int i = 0; i < nItemCount; i++)
			{
				in.read(fourBytes);
				if(i == nIndex)
					nOffset = bytesToInt(fourBytes, 0, 4);
			}
			
			// Offsets count from the end of the table, which is where the stream now sits. With 3
			// entries the table ends at byte 16, so an offset of 40 lands at byte 56. An index
			// outside the table leaves the offset at 0.
			in.skip(nOffset);
			return in;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	public static byte[] readEntry(String strFile, int nIndex)
	{
		try
		{
			InputStream in = strFile.getClass().getResourceAsStream(strFile);
			
			in.read(fourBytes);
			int nItemCount = bytesToInt(fourBytes, 0, 4);
			int nOffset = 0, nSize = 0;
			
			// An entry's size is the distance to the next entry's offset
			for(int i = 0; i < nItemCount; i++)
			{
				in.read(fourBytes);
				if(i == nIndex)
				{
					nOffset = bytesToInt(fourBytes, 0, 4);
				}
				else if(i == nIndex + 1)
				{
					// With offsets 0, 120 and 300, entry 1 is 180 bytes long.
					nSize = bytesToInt(fourBytes, 0, 4) - nOffset;
				}
			}
			
			in.skip(nOffset);
			// The last entry has no next offset: it runs to the end of the archive
			if(nIndex == nItemCount - 1)
			{
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				for(int b = in.read(); b >= 0; b = in.read())
					rest.write(b);
				in.close();
				return rest.toByteArray();
			}
			byte[] data = new byte[nSize];
			new DataInputStream(in).readFully(data);
			in.close();
			return data;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	private ResourceReader()
	{
	}
	
	public static String readString(String strFile, int nIndex, int[] param)
	{
	    byte[] data = readEntry(strFile, nIndex);
	    String strRet = null;
		if(data != null)
		{
			param[0] = bytesToInt(data, 0, 2);
			// Single bytes come back sign-extended, so header values above 127 read as negative.
			// param needs at least five elements.
			param[1] = bytesToInt(data, 2, 1);
	        param[2] = bytesToInt(data, 3, 1);
	        param[3] = bytesToInt(data, 4, 1);
	        param[4] = bytesToInt(data, 5, 1);
	        
	        // Byte length of the UTF-16 text that follows the 8-byte header
	        int nLen = bytesToInt(data, 6, 2) / 2;
	        char[] tmpBuf = new char[nLen];
	        for(int i = 0; i < nLen; i++)
	            tmpBuf[i] = (char)bytesToInt(data, i * 2 + 8, 2);
	        
	        data = null;
	        strRet = new String(tmpBuf);
	        tmpBuf = null;
	        System.gc();
		}
		return strRet;
	}
	
	private static byte[] oneByte = new byte[1];
	private static byte[] twoBytes = new byte[2];
	private static byte[] fourBytes = new byte[4];
}
