/*
 * Loads and caches sprite definitions by id from "/res/a.bin"; each sprite draws its parts through
 * a SpriteSheet texture. A sprite lists groups of parts, each part being a piece id with a byte
 * offset, and frames whose per-pose entries select a group. draw resolves a frame and pose to a
 * group and draws each part through the renderer. A static states array marks which cached ids are
 * still needed: 1 pins an entry, 0 marks it unused, and other values are the layer id passed to
 * load. A cleanup pass calls clearMarks, reloads everything still needed so that load re-marks it,
 * then calls releaseUnmarked to free sprites left at 0; both passes also forward to SpriteSheet.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteCache
{

    
    /**
     * Fixed table of 80 ids; an id outside 0 to 79 throws ArrayIndexOutOfBoundsException in every
     * static method.
     */
    private static SpriteCache[] cache = new SpriteCache[80];
    private static int[] states = new int[cache.length];
    private short textureId, frameCount;
    private short[] groupSizes, frameLengths;
    private short[][] partIds, frameParts;
    private byte[][] partOffsetX, partOffsetY;
    private short groupCount;
    
    private SpriteSheet renderer;
    
    public byte[] frameXs, frameYs;
    public byte[] frameTypes, frameFlips;
    public short boundLeft, boundTop, boundRight, boundBottom;
    
    private SpriteCache()
    {
		
    }
    

    public final short getFrameCount()
    {
        return frameCount;
    }
    
    
    public final short getFrameLength(int var_ix)
    {
        return frameLengths[var_ix];
    }
    
    

    
    public final void draw(Graphics var_graphics, int var_x, int var_y, int var_typeAndFrame, int var_pose, int var_flip)
    {
        // Top two bits carry the mirror/flip flags, the low 16 bits the frame index
        boolean var_isMirrored = (var_typeAndFrame & 0x80000000) != 0;
        boolean var_isFlipped =  (var_typeAndFrame & 0x40000000) != 0;
		var_typeAndFrame &= 65535;
        
        // frameParts[frame][pose] holds a group index, so pose must be less than that frame's
        // length.
        short groupId = frameParts[var_typeAndFrame][var_pose];
        short groupLen = groupSizes[groupId];
        
        for(int i = 0; i < groupLen; i++)
            {
                // The short is widened and masked to 24 bits, which clears the top byte where the
                // mirror and flip flags are added below.
                int partId = (int)(partIds[groupId][i]) & 0x00FFFFFF;
                int ox = (int)(partOffsetX[groupId][i]);
                
                // Mirroring negates each part's offset, which reflects the group about the sprite
                // anchor. With ox 5 and the mirror bit set, the part is drawn at var_x - 5.
                if(var_isMirrored)
                    ox = -ox;
                
                int oy = (int)(partOffsetY[groupId][i]);
                
                if(var_isFlipped)
                    oy = -oy;

                // The part id's own bits 15 and 14 reach the renderer unchanged, and AnimatedImage
                // combines them with the mirror bits. var_flip becomes the renderer's last
                // argument, which AnimatedImage uses as the frame image index.
                renderer.drawFrame(var_graphics, var_x + ox, var_y + oy, partId | (var_isMirrored ? 0x80000000 : 0) | (var_isFlipped ? 0x40000000 : 0) , var_flip);
            }
    }
    
    
    public static void clearMarks()
    {
        // Pinned entries (state 1) are never reset, so they survive every cleanup.
        for(int i = 0; i < states.length; i++)
            if(states[i] != 1)
                states[i] = 0;
        
        SpriteSheet.clearMarks();
    }
    
    public static void releaseUnmarked()
    {
        for(int i = 0; i < states.length; i++)
        {
            if(states[i] == 0 && cache[i] != null)
            {
                SpriteCache s = cache[i];
				s.frameXs = null;
				s.frameYs = null;
				s.frameTypes = null;
				s.frameFlips = null;
				
                for(int k = 0; k < s.frameParts.length; k++)
				{
                    s.frameParts[k] = null;
                }
				s.frameParts = null;
				
                for(int k = 0; k < s.partIds.length; k++)
				{
                    s.partIds[k] = null;
                    s.partOffsetX[k] = null;
                    s.partOffsetY[k] = null;
                }
				
				s.partIds = null;
                s.partOffsetX = null;
                s.partOffsetY = null;
				s.groupSizes = null;
				
				s.frameLengths = null;
				
				
                s.renderer = null;
                
                // Removing the entry from the table means a later load reads it from the resource
                // again.
                cache[i] = null;
            }
        }
        
        SpriteSheet.releaseUnmarked();
    }
    
    
    
    public static boolean isInUse(int var_id, int var_layerId)
    {
        // Only pinned ids count as in use, and the layer argument does not change the result.
        if(states[var_id] == 1)
            return true;

        return false;
    }
    
    
    public static SpriteCache getSprite(int var_id)
    {
        // Returns null for an id that is not loaded, and never triggers a load.
        return cache[var_id];
    }
    
    public static SpriteCache load(int var_id, int var_layerId)
    {
        if(cache[var_id] != null)
        {
            // A cache hit records the new layer unless the entry is pinned. It also marks the
            // texture again so that SpriteSheet keeps it.
            if(states[var_id] != 1)
                states[var_id] = var_layerId;
            
            SpriteSheet.markUsed(cache[var_id].textureId, var_layerId);
            
            return cache[var_id];
        }

        
        SpriteCache sprite = new SpriteCache();
        
        try{
            InputStream is = ResourceReader.openEntry("/res/a.bin", var_id);
			ResourceReader.readByte(is);
            
            sprite.textureId = (short)(ResourceReader.readByte(is));
            sprite.groupCount = ResourceReader.readShort(is);
                
            sprite.groupSizes = new short[sprite.groupCount];
            sprite.partIds = new short[sprite.groupCount][];
            sprite.partOffsetX = new byte[sprite.groupCount][];
            sprite.partOffsetY = new byte[sprite.groupCount][];
            
            for(int i = 0; i < sprite.groupCount; i++)
            {
                sprite.groupSizes[i] = ResourceReader.readShort(is);

                sprite.partIds[i] = new short[sprite.groupSizes[i]];
                sprite.partOffsetX[i] = new byte[sprite.groupSizes[i]];
                sprite.partOffsetY[i] = new byte[sprite.groupSizes[i]];
                
                for(int k = 0; k < sprite.groupSizes[i]; k++)
                {
                    sprite.partIds[i][k] = ResourceReader.readShort(is);
					sprite.partOffsetX[i][k] = ResourceReader.readByte(is);
					sprite.partOffsetY[i][k] = ResourceReader.readByte(is);
                }
            }
            
            sprite.frameCount = ResourceReader.readShort(is);
            
            sprite.frameXs = new byte[sprite.frameCount];
            sprite.frameYs = new byte[sprite.frameCount];
            sprite.frameTypes = new byte[sprite.frameCount];
            sprite.frameFlips = new byte[sprite.frameCount];
            sprite.frameLengths = new short[sprite.frameCount];
            sprite.frameParts = new short[sprite.frameCount][];
                
            for(int i = 0; i < sprite.frameCount; i++)
            {
				sprite.frameXs[i] = ResourceReader.readByte(is);
				sprite.frameYs[i] = ResourceReader.readByte(is);
				sprite.frameTypes[i] = ResourceReader.readByte(is);
				sprite.frameFlips[i] = ResourceReader.readByte(is);
                sprite.frameLengths[i] = ResourceReader.readShort(is);

                sprite.frameParts[i] = new short[sprite.frameLengths[i]];
                
                for(int k = 0; k < sprite.frameLengths[i]; k++)
                {
                // Each frame's entries are group indices, one per pose, read as unsigned bytes, so
                // up to 256 groups can be referenced.
                sprite.frameParts[i][k] = (short)ResourceReader.readByte(is);
				
				// Stored as unsigned bytes
				if(sprite.frameParts[i][k] < 0)
					sprite.frameParts[i][k] += 256;
                }
            }
            
            sprite.boundLeft = ResourceReader.readShort(is);
            sprite.boundTop = ResourceReader.readShort(is);
            sprite.boundRight = ResourceReader.readShort(is);
            sprite.boundBottom = ResourceReader.readShort(is);
                
            // The entry is stored in the table before the stream is closed and the texture is
            // loaded.
            cache[var_id] = sprite;
            
            is.close();
            
            sprite.renderer = SpriteSheet.load(sprite.textureId, var_layerId);
            
            states[var_id] = var_layerId;
            
            return sprite;
        }catch(Exception e){e.printStackTrace();}
        
        // Any read failure prints the stack trace and returns null.
        return null;
    }
}
