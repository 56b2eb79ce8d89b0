/*
 * Holds an image sheet whose pieces are cut out by clipping, plus optional animation frames made
 * by patching the bytes of a base image. load reads the piece table from the given stream, decodes
 * one Image per frame from an "/res/apng.bin" entry, and takes width and height from frame 0.
 * drawFrame then draws one piece of one frame, and release drops every array. drawFrame writes the
 * inherited flipX, rotateX, flipY and rotateY fields on each call, so those fields only reflect
 * the most recent draw.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ResourceReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage extends SpriteSheet
{
	private Image[] frames;
	
	private AnimatedImage()
    {
		
    }
	
	/**
	 * frameId packs the piece index in its low 12 bits. Bits 31 (X) and 30 (Y) carry the mirror
	 * flags and bits 15 (X) and 14 (Y) carry the piece's own flip flags. i picks the animation
	 * frame image.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frameId, int i)
	{
		try{
			int rotateFlags = 0;
			int regionId = frameId & 0x00000FFF;
			
			// Combine the sprite's mirror bits with the region's own flip bits
			flipX = (frameId & 0x80000000) >>> 31;
			rotateX = (frameId & 0x00008000) >> 15;
			int oX = 0, oY = 0;
			
			// An odd number of set flip bits mirrors the whole frame with the DirectGraphics
			// horizontal flip flag, so the piece's position is measured from the opposite edge.
			// With width 100, offsetX 10, piece width 20, x 50 and flipX set, oX becomes -40 and x
			// becomes 30, so the mirrored piece spans 30 to 50 and ends at the anchor.
			if((flipX ^ rotateX) != 0)
			{
				rotateFlags |= 0x00002000;
				
				if(flipX > 0)
				{
					oX = x - (width - offsetX[regionId]);
					x -= pieceWidths[regionId];
				}
				else oX = x - (width - offsetX[regionId] - pieceWidths[regionId]);
			}
			else 
			{
				oX = x - offsetX[regionId];
				
				// When both bits are set they cancel the image flip, but the mirror still places
				// the piece to the left of the anchor.
				if(flipX > 0 && rotateX > 0)
				{
					oX -= pieceWidths[regionId];
					x -= pieceWidths[regionId];
				}
			}
			
			flipY = (frameId & 0x40000000) >> 30;
			rotateY = (frameId & 0x00004000) >> 14;
			
			if((flipY ^ rotateY) != 0)
			{
				rotateFlags |= 0x00004000;
				
				if(flipY > 0)
				{
					oY = y - (height - offsetY[regionId]);
					y -= pieceHeights[regionId];
				}
				else oY = y - (height - offsetY[regionId] - pieceHeights[regionId]);
			}
			else
			{
				oY = y - offsetY[regionId];
				
				if(flipY > 0 && rotateY > 0)
				{
					oY -= pieceHeights[regionId];
					y -= pieceHeights[regionId];
				}
			}
			
			// Pieces that lie fully outside the 240x320 screen are skipped before any clip is set.
			if(x > 240 || x + pieceWidths[regionId] < 0 || y > 320 || y + pieceHeights[regionId] < 0)
				return;
			
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// The clip limits the full-frame draw to this one piece's rectangle, and it is left
			// set afterwards for the caller.
			g.setClip(x, y, pieceWidths[regionId], pieceHeights[regionId]);
			dg.drawImage(frames[i], oX, oY, 0, rotateFlags);
		}catch(Exception e){e.printStackTrace();}
	}
	
	public final void release()
	{
		offsetX = null;
		offsetY = null;
		pieceWidths = null;
		pieceHeights = null;
		
		for(int i = 0; i < frames.length; i++)
			frames[i] = null;
		
		frames = null;
	}
	
	protected static SpriteSheet load(InputStream is, int var_sheetId)
    {
        AnimatedImage ai = new AnimatedImage();
        
        try{
			// The first byte is read and discarded.
			ResourceReader.readByte(is);
			
            ai.pieceCount = ResourceReader.readShort(is);
			ai.offsetX = new short[ai.pieceCount];
			ai.offsetY = new short[ai.pieceCount];
            ai.pieceWidths = new short[ai.pieceCount];
			ai.pieceHeights = new short[ai.pieceCount];

            for(int i=0 ;i < ai.pieceCount;i++)
            {
				ai.offsetX[i] = ResourceReader.readShort(is);
				ai.offsetY[i] = ResourceReader.readShort(is);
				// Piece sizes are stored as unsigned bytes, so negative values are corrected by
				// adding 256, which gives a range of 0 to 255.
				ai.pieceWidths[i] = (short)ResourceReader.readByte(is);
                
				if(ai.pieceWidths[i] < 0)
					ai.pieceWidths[i] += 256;
                
				ai.pieceHeights[i] = (short)ResourceReader.readByte(is);
				
				if(ai.pieceHeights[i] < 0)
					ai.pieceHeights[i] += 256;
			}
			
			ai.frameCount = ResourceReader.readByte(is);
				
			byte[] chunks = null;
			
			short animOffset = 0;
			short animLength = 0;
			
			ai.frames = new Image[ai.frameCount];
			
			// The patch offset and length are present in the stream only when there are two or
			// more frames.
			if(ai.frameCount > 1)
			{
				animOffset = ResourceReader.readShort(is);
				animLength = ResourceReader.readShort(is);
			}
			
			byte[] orgBytes = ResourceReader.readEntry("/res/apng.bin", var_sheetId);
			
			int frameLength = orgBytes.length;
			
			for(int i = 0; i < ai.frameCount; i++)
			{
				// Later frames patch a fixed byte range of the base image data
				if(i > 0)
				{
					if(chunks == null)
					chunks = new byte[animLength];

					new DataInputStream(is).readFully(chunks, 0, animLength);
					// Patches accumulate in orgBytes, so frame 2 is built from frame 1's bytes
					// plus its own patch, not from the base data.
					System.arraycopy(chunks, 0, orgBytes, animOffset, animLength);

				}

				ai.frames[i] = Image.createImage(orgBytes, 0, frameLength);

			}

            is.close();
			
			// If frameCount is zero, frames[0] throws here and load returns null, as it does for
			// any other failure.
			ai.width = ai.frames[0].getWidth();
			ai.height = ai.frames[0].getHeight();
        }catch(Exception e) {e.printStackTrace(); try { is.close(); } catch(IOException closeException) {} return null;}

        return ai;
    }
}
