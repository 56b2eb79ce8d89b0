/*
 * Holds one palette-indexed image resource read from a binary stream. The stream has a header of
 * little-endian shorts and bytes, then paletteCount RGB palettes, then a block of bytes per frame.
 * load fills the public fields in stream order and returns false if any step throws. release drops
 * the palette and pixel arrays and asks for a garbage collection.
 */
package com.obvilio.util;

import com.obvilio.game.GameCanvas;

import java.io.InputStream;

public class ImageData {
	public int reserved = 0;
	
    public int width;
    public int frameCount;
    public int paletteSize;
    public int format;
    public boolean hasTransparency;
    public int transparentColor;
    public int paletteCount;
    
    public int[][] palette;
    public byte[][] pixels;
    public String path;
    
    public ImageData()
    {
    	// The default is opaque black, which stays in place unless load reads a transparency byte.
    	transparentColor = 0xff000000;
    	path = "";
    }
    
    public boolean load(String file)
    {
    	path = file;
    	InputStream in = null;
        try
        {
        	in = GameCanvas.getResourceStream(file.getClass(), file);
            
            width = ResourceReader.readShort(in);
            frameCount = ResourceReader.readShort(in);
            paletteSize = ResourceReader.readShort(in);
            format = ResourceReader.readByte(in);
            hasTransparency = ResourceReader.readByte(in) == 1;
            if(hasTransparency)
            	transparentColor = ResourceReader.readByte(in);
            paletteCount = ResourceReader.readByte(in);
            
            palette = new int[paletteCount][];
            for(int nPalIdx = 0; nPalIdx < paletteCount; nPalIdx++)
            {
                palette[nPalIdx] = new int[paletteSize];
                for(int nPalColorIdx = 0; nPalColorIdx < paletteSize; nPalColorIdx++)
                {
                	int nRed = ResourceReader.readByte(in) & 0xff;
                	int nGreen = ResourceReader.readByte(in) & 0xff;
                	int nBlue = ResourceReader.readByte(in) & 0xff;
                	// Each colour is packed as opaque ARGB, so bytes 0x12, 0x34, 0x56 give
                	// 0xFF123456.
                	palette[nPalIdx][nPalColorIdx] = 0xff000000 | (nRed << 16) | (nGreen << 8) | nBlue;
                }
                // Colour 0 of every palette is fully transparent
                palette[nPalIdx][0] = 0;
            }
            
            // Palettes of up to 16 colours pack two pixels per byte
            int rowLen = 0;
            // A palette of 16 colours or fewer with width 7 gives (7 + 1) / 2 = 4 bytes per frame.
            // With more than 16 colours it gives 7 bytes.
            if(paletteSize > 16)
                rowLen = width;
            else
                rowLen = (width + 1) / 2;
            
            pixels = new byte[frameCount][];
            
            for(int nPixelIdx = 0; nPixelIdx < frameCount; nPixelIdx++)
            {
            	pixels[nPixelIdx] = new byte[rowLen];
				for(int i = 0; i < rowLen; i++)
					pixels[nPixelIdx][i] = ResourceReader.readByte(in);
            }
            
            return true;
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            return false;
        }
        finally
        {
        	if(in != null)
        	{
        		try { in.close(); } catch(Exception closeEx) {}
        	}
        }
    }
    
    public void release()
    {
        palette = null;
        pixels = null;
        System.gc();
    }
}
