/*
 * Holds a sprite sheet: a table of source rectangles into one or more decoded frame images, with
 * two ways to draw one rectangle. load reads the rectangle table from a stream and takes the first
 * frame's bytes from an apng resource entry. It builds each later frame by patching those bytes
 * with data read from the same stream. paintLayer draws a rectangle through drawRegion, using a
 * transform derived from flags packed into the sprite id; paintFrame scales the rectangle by hand
 * through getRGB and drawRGB, and release drops the tables and images.
 */
package com.obvilio.engine;

import com.obvilio.game.GameScreen;
import com.obvilio.util.ResourceReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet extends Sprite
{
    private short       header;
    private int         level;
    /**
     * Decoded images indexed by frame; paintLayer picks one by frameIdx, while drawPixels always
     * reads frame 0.
     */
    private Image[]     frames;
    // drawRegion transform, row by rotation flags, column by flip state
    public static final int[][] TRANSFORMS = {
        {0, 2, 1, 3},
        {5, 4, 7, 6},
        {3, 1, 2, 0},
        {6, 7, 4, 5}
    };

    /**
     * Instances come only from load.
     */
    private SpriteSet() {}

    /**
     * Decodes spriteId: bits 31 and 30 flip and anchor, bits 15 and 14 flip again (XOR with 31 and
     * 30), bits 12–13 pick a quarter-turn row of TRANSFORMS, and the low 12 bits index the
     * rectangle. Example: 0x80001005 gives flipX (column 1) and rotation flags 0x1000, so trans =
     * TRANSFORMS[3][1] = 7, width and height swap, and x moves left by srcHeight[5].
     */
    public void paintLayer(Graphics g, int x, int y, int spriteId, int frameIdx, int scale) {
        int trans;
        try {
            boolean flipX = (((spriteId >> 31) & 1) ^ ((spriteId >> 15) & 1)) != 0;
            boolean flipY = (((spriteId >> 30) & 1) ^ ((spriteId >> 14) & 1)) != 0;
            // Column of TRANSFORMS: 0 none, 1 flipX, 2 flipY, 3 both.
            trans = 0;
            if (flipX) trans = 1;
            if (flipY) trans = (trans > 0 ? 3 : 2);
            int origId = spriteId;
            int flags = spriteId & 0x3000;
            spriteId = spriteId & 0xFFF;
            // maxl and maxd are the on-screen width and height; the quarter-turn cases below swap
            // them.
            short maxl = srcWidth[spriteId];
            short maxd = srcHeight[spriteId];
            switch (flags) {
                case 4096: maxl = srcHeight[spriteId]; maxd = srcWidth[spriteId]; trans = TRANSFORMS[3][trans]; break;
                case 8192: trans = TRANSFORMS[2][trans]; break;
                case 12288: maxl = srcHeight[spriteId]; maxd = srcWidth[spriteId]; trans = TRANSFORMS[1][trans]; break;
                default: trans = TRANSFORMS[0][trans]; break;
            }
            // Anchoring uses only bits 31 and 30, so x and y then mark the right or bottom edge of
            // the drawn area.
            if ((origId & 0x80000000) != 0) x -= maxl;
            if ((origId & 0x40000000) != 0) y -= maxd;
            g.setClip(x, y, maxl, maxd);
            // A rectangle running past the frame edge is shrunk in the shared table, so the change
            // persists for later draws of that id; srcX 100 and width 40 on a 120-wide frame
            // becomes width 20.
            if (srcX[spriteId] + srcWidth[spriteId] > frames[frameIdx].getWidth()) {
                srcWidth[spriteId] = (short) (frames[frameIdx].getWidth() - srcX[spriteId]);
                System.out.println("sptId  超框W" + spriteId);
            }
            if (srcY[spriteId] + srcHeight[spriteId] > frames[frameIdx].getHeight()) {
                srcHeight[spriteId] = (short) (frames[frameIdx].getHeight() - srcY[spriteId]);
                System.out.println("sptId  超框H" + spriteId);
            }
            // A rectangle starting beyond the frame shrinks to a negative size, which is replaced
            // by zero.
            if (srcWidth[spriteId] < 0) srcWidth[spriteId] = 0;
            if (srcHeight[spriteId] < 0) srcHeight[spriteId] = 0;
            g.drawRegion(frames[frameIdx], srcX[spriteId], srcY[spriteId], srcWidth[spriteId], srcHeight[spriteId], trans, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println(spriteId);
            e.printStackTrace();
        }
    }

    /**
     * After this, both paint methods fail inside their try blocks and only print the error.
     */
    public void release() {
        srcX = null;
        srcY = null;
        srcWidth = null;
        srcHeight = null;
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        frames = null;
    }

    /**
     * Reads, in order: a header byte, a short rectangle count, then per rectangle short x, short y
     * and unsigned byte width and height, then a frame-count byte and, for more than one frame,
     * two shorts giving patch position and length. Returns null on any failure.
     */
    protected static Sprite load(InputStream in, int apngIdx) {
        SpriteSet spr = new SpriteSet();
        try {
            spr.level = apngIdx;
            spr.header = (short) ResourceReader.readByte(in);
            spr.spriteCount = ResourceReader.readShort(in);
            spr.srcX = new short[spr.spriteCount];
            spr.srcY = new short[spr.spriteCount];
            spr.srcWidth = new short[spr.spriteCount];
            spr.srcHeight = new short[spr.spriteCount];
            for (int i = 0; i < spr.spriteCount; i++) {
                spr.srcX[i] = ResourceReader.readShort(in);
                spr.srcY[i] = ResourceReader.readShort(in);
                // Adding 256 to a negative byte yields 0..255; -56 becomes 200.
                spr.srcWidth[i] = (short) ResourceReader.readByte(in);
                if (spr.srcWidth[i] < 0) spr.srcWidth[i] += 256;
                spr.srcHeight[i] = (short) ResourceReader.readByte(in);
                if (spr.srcHeight[i] < 0) spr.srcHeight[i] += 256;
            }
            spr.frameCount = ResourceReader.readByte(in);
            byte[] tempData = null;
            byte[] frameData = null;
            spr.frames = new Image[spr.frameCount];
            short diff = 0;
            short diffOffset = 0;
            if (spr.frameCount > 1) {
                diff = ResourceReader.readShort(in);
                diffOffset = ResourceReader.readShort(in);
            }
            // apngIdx splits into file and entry: 23 reads entry 3 of /res/apng2.bin.
            int apngCategory = apngIdx / 10;
            int apngOffset = apngIdx % 10;
            frameData = ResourceReader.readEntry("/res/apng" + apngCategory + ".bin", apngOffset);
            int baseFrame = 0;
            // Frame 0 decodes the entry as read; each later frame first copies diffOffset bytes
            // from the stream into the same buffer at position diff, so each patch replaces the
            // previous one's bytes.
            for (int idx = 0; idx < spr.frameCount; idx++) {
                if (idx > 0) {
                    if (tempData == null) {
                        tempData = new byte[diffOffset];
                    }
                    int got = 0;
                    // read may return fewer bytes than asked, so this loops until the patch is
                    // full or the stream ends.
                    while (got < diffOffset) {
                        int r = in.read(tempData, got, diffOffset - got);
                        if (r < 0) break;
                        got += r;
                    }
                    System.arraycopy(tempData, 0, frameData, diff, diffOffset);
                }
                // Set 70 decodes a single frame: frame 1 when GameScreen.levelIndex is 4, which
                // becomes the base frame and leaves frame 0 unset, otherwise frame 0.
                if (apngIdx == 70) {
                    if (GameScreen.levelIndex == 4) {
                        if (idx == 1) {
                            baseFrame = 1;
                            spr.frames[idx] = Image.createImage(frameData, 0, frameData.length);
                            break;
                        }
                        continue;
                    }
                    spr.frames[idx] = Image.createImage(frameData, 0, frameData.length);
                    break;
                }
                spr.frames[idx] = Image.createImage(frameData, 0, frameData.length);
            }
            frameData = null;
            tempData = null;
            in.close();
            // width2 and height2 come from the base frame's full image size.
            spr.width2 = spr.frames[baseFrame].getWidth();
            spr.height2 = spr.frames[baseFrame].getHeight();
            return spr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scaled height computed by the last paintFrame call.
     */
    int hd = 0;

    /**
     * Draws the rectangle at the low 12 bits of spriteId, enlarged by h tenths in each direction;
     * bit 31 mirrors it and shifts x left by the scaled width so x marks the right edge. Also sets
     * Sprite.mirrorFlag.
     */
    public void paintFrame(Graphics g, int x, int y, int spriteId, int w, int h) {
        try {
            int trans = 0;
            Sprite.mirrorFlag = (spriteId >> 31) & 1;
            spriteId = spriteId & 0xFFF;
            if (Sprite.mirrorFlag != 0) {
                trans |= 8192;
                x -= srcWidth[spriteId] + srcWidth[spriteId] * h * 100 / 1000;
            }
            // Nothing is drawn when the scaled sprite lies wholly outside the 240 by 320 area.
            if (x > 240
                    || x + srcWidth[spriteId] + srcWidth[spriteId] * h * 100 / 1000 < 0
                    || y > 320
                    || y + srcHeight[spriteId] + srcHeight[spriteId] * h * 100 / 1000 < 0) return;
            // Unless srcHeight*h lies in -5..5, one row is added to the scaled height; srcHeight
            // 20 and h 3 give 20 + 60*100/1000 + 1 = 27.
            if ((srcHeight[spriteId] * h <= 100) && (srcHeight[spriteId] * h >= -100)) {
                if ((srcHeight[spriteId] * h <= 10) && (srcHeight[spriteId] * h >= -10)) {
                    if ((srcHeight[spriteId] * h <= 5) && (srcHeight[spriteId] * h >= -5)) {
                        hd = srcHeight[spriteId] + srcHeight[spriteId] * h * 100 / 1000;
                    } else {
                        hd = srcHeight[spriteId] + srcHeight[spriteId] * h * 100 / 1000 + 1;
                    }
                } else if ((srcHeight[spriteId] * h % 10 <= 5) || (srcHeight[spriteId] * h % 10 >= -5)) {
                    hd = srcHeight[spriteId] + srcHeight[spriteId] * h * 100 / 1000 + 1;
                }
            } else if ((srcHeight[spriteId] * h % 100 <= 5) || (srcHeight[spriteId] * h % 100 >= -5)) {
                hd = srcHeight[spriteId] + srcHeight[spriteId] * h * 100 / 1000 + 1;
            }
            // Width scales the same way without the extra column: srcWidth 30 and h 3 give 39.
            drawPixels(g, x, y, srcWidth[spriteId] + srcWidth[spriteId] * h * 100 / 1000, hd, srcX[spriteId], srcY[spriteId], srcWidth[spriteId], srcHeight[spriteId], trans);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(" SptSetImage::draw() Err: " + e + spriteId);
        }
    }

    /**
     * Resamples a sw by sh region of frame 0 to w by h: destination column j reads source column
     * j*sw/w, so with sw 30 and w 39, column 38 reads 29. Nothing is drawn for a zero or negative
     * size.
     */
    private void drawPixels(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh, int trans) {
        if (h > 0 && w > 0) {
            int[] lmg = new int[sw * sh];
            int[] imgData = new int[w * h];
            frames[0].getRGB(lmg, 0, sw, sx, sy, sw, sh);
            // scale by nearest pixel; the key colour becomes transparent
            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    imgData[i * w + j] = lmg[i * sh / h * sw + j * sw / w];
                    // Zero is a fully transparent ARGB pixel, which drawRGB applies because
                    // processAlpha is true.
                    if (imgData[i * w + j] == -14322141) imgData[i * w + j] = 0;
                    if (imgData[i * w + w - j - 1] == -14322141) imgData[i * w + w - j - 1] = 0;
                }
            }
            // Mirroring swaps each row's halves in place; for an odd w the middle pixel stays.
            if ((trans & 8192) != 0) {
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w / 2; j++) {
                        int temp = imgData[i * w + w - j - 1];
                        imgData[i * w + w - j - 1] = imgData[i * w + j];
                        imgData[i * w + j] = temp;
                        if (imgData[i * w + j] == -14322141) imgData[i * w + j] = 0;
                        if (imgData[i * w + w - j - 1] == -14322141) imgData[i * w + w - j - 1] = 0;
                    }
                }
            }
            g.drawRGB(imgData, 0, w, x, y, w, h, true);
        }
    }
}
