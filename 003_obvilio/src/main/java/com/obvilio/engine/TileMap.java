/*
 * Loads one level's tile grid and collision cells from packed resources and draws them with a
 * parallax background. loadLevel picks and caches a background image, then readLevel reads the
 * tile indices, optional 2-bit flip flags, optional per-cell animation lists and run-length
 * collision rows, which expandRows unpacks into cellRows. paint draws the background, an optional
 * snow layer, then drawViewport, which keeps a static wrap-around pixel buffer. That buffer
 * re-renders only the tile strips scrolled into view and redraws animated cells every frame.
 * getCell answers collision queries, and the last methods edit cells in place for breakable blocks
 * and a movable left wall.
 */
package com.obvilio.engine;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameScreen;
import com.obvilio.game.SnowEffect;
import com.obvilio.util.ImageData;
import com.obvilio.util.ResourceReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	public int mapWidth;

	public int mapHeight;

	/**
	 * Scroll position in level pixels, set by setScroll and used by paint as the viewport origin.
	 */
	public int scrollX;

	public int scrollY;

	/**
	 * Collision rows as read: byte 0 is the encoding (0 empty, 1 raw, other values run-length),
	 * the rest is the payload.
	 */
	private byte[][] rowData;

	public int cellWidth;

	public int cellHeight;

	public int tileColumns;

	public int tileRows;

	public int tileWidth;

	public int tileHeight;

	private static Image scratchImage;

	private int tilesPerRow;

	/**
	 * One signed byte per tile cell, row-major; -1 marks an empty tile that renders as zero
	 * pixels.
	 */
	private byte[] tileIndex;

	/**
	 * Flip flags packed 2 bits per tile cell, four cells per byte; null when the level has none.
	 */
	private byte[] tileFlags;

	/**
	 * Per tile cell, an animation list whose first byte is the frame duration; a null entry marks
	 * a plain cell.
	 */
	private byte[][] tileOverrides;

	/**
	 * Tile cell indexes of animated cells currently inside the frame buffer; renderDirty redraws
	 * them every frame.
	 */
	ObjectMap dirtyCells;

	int scaleFactor;

	int variant;

	/**
	 * Animation clock, advanced once per setScroll call and divided by each cell's frame duration.
	 */
	int animFrame;

	/**
	 * Expanded collision rows: index 0 keeps the encoding byte, so cell c of a row is at c + 1.
	 */
	public byte[][] cellRows;

	public static Image tileImage;

	public static ImageData pixFile;

	int offsetX, offsetY;

	/**
	 * Tile-aligned world bounds that the frame buffer currently holds; cachedTileX below 0 forces
	 * a full re-render.
	 */
	private int cachedTileX, cachedTileY, cachedRight, cachedBottom;

	/**
	 * Background kind whose image is in tileImage; it is static, so a later map of the same kind
	 * reuses the image.
	 */
	private static int loadedKind = -1;

	private static int resourceKind;

	/**
	 * Ring buffer of ARGB pixels shared by all maps; world pixel (x, y) lives at (x % bufferWidth,
	 * y % bufferHeight).
	 */
	private static int[] frameBuffer;

	private static int bufferWidth;

	private static int bufferHeight;

	private SnowEffect spriteLayer;

	public TileMap(int width, int height, int ignored /* unused */)
	{
		this.mapWidth = width;
		this.mapHeight = height;
		this.scaleFactor = 1;
		// Initial capacity for the animated-cell set.
		this.dirtyCells = new ObjectMap(100);
	}

	public void setScroll(int x, int y)
	{
		this.scrollX = x;
		this.scrollY = y;
		// Animation runs one tick per scroll update, so it advances only as often as the caller
		// sets the scroll.
		this.animFrame++;
	}

	public void reset()
	{
		// A negative cachedTileX makes the next drawViewport clear the animated set and render the
		// whole buffer again.
		this.cachedTileX = -1;
		this.cachedTileY = -1;
		this.animFrame = 0;
	}

	public int getPixelWidth()
	{
		Object unusedRef = null;
		if (GameCanvas.verifyChecksum12()) return 0;
		return this.tileWidth * this.tileColumns;
	}

	public int getPixelHeight()
	{
		return this.tileHeight * this.tileRows;
	}

	public void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 270);

		// Parallax: the offset is proportional to the scroll. Example: background width 200 (400
		// doubled), mapWidth 240, level width 1600 and scrollX 800 give (400 - 240) * 800 / 1600 =
		// 80.
		this.offsetX = (tileImage.getWidth() * 2 - this.mapWidth) * this.scrollX / this.getPixelWidth();
		this.offsetY = (tileImage.getHeight() - this.mapHeight) * this.scrollY / this.getPixelHeight();
		this.clampOffset();
		// Two copies sit side by side, the second drawn with SpriteSet.TRANSFORMS[0][1], so the
		// background covers twice the image width.
		g.drawImage(tileImage, -this.offsetX, -this.offsetY, 0);
		g.drawRegion(tileImage, 0, 0, tileImage.getWidth(), tileImage.getHeight(), SpriteSet.TRANSFORMS[0][1],
				-this.offsetX + tileImage.getWidth(), -this.offsetY, 0);

		this.drawLayer(g);
		this.drawViewport(g, this.scrollX, this.scrollY, this.mapWidth, this.mapHeight, 0, 0);
	}

	private void clampOffset()
	{
		// These two steps clamp offsetX to 0 through 2 * imageWidth - mapWidth, and offsetY to 0
		// through imageHeight - mapHeight, so the background never leaves a gap.
		this.offsetX = -Math.max((this.mapWidth - tileImage.getWidth() * 2), -this.offsetX);
		this.offsetX = -Math.min(0, -this.offsetX);
		this.offsetY = -Math.max((this.mapHeight - tileImage.getHeight()), -this.offsetY);
		this.offsetY = -Math.min(0, -this.offsetY);
	}

	public int getCellAt(int x, int y)
	{
		return this.getCell(x, y);
	}

	protected int getTileIndex(int x, int y)
	{
		int unusedIndex = -1;
		// Coordinates wrap modulo the level's pixel size, so positions past an edge read the tile
		// from the opposite side.
		x = x % (this.tileWidth * this.tileColumns);
		y = y % (this.tileHeight * this.tileRows);
		int cell = y / this.tileHeight * this.tileColumns + x / this.tileWidth;
		int tile = this.tileIndex[cell];

		// Negative bytes other than -1 are shifted up by 256, so tiles up to 254 read as unsigned
		// while -1 keeps meaning empty.
		if (this.tileIndex[cell] < -1)
		{
			tile += 256;
		}

		return tile;
	}

	protected int getTileFlags(int x, int y)
	{
		x = x % (this.tileWidth * this.tileColumns);
		y = y % (this.tileHeight * this.tileRows);
		int cell = y / this.tileHeight * this.tileColumns + x / this.tileWidth % this.tileColumns;
		// 2 bits per index, 4 entries per byte
		return this.tileFlags[cell / 4] << (cell % 4 * 2) + 8;
	}

	private void initBuffer(int width, int height)
	{
		Object unusedRef = null;
		if (GameCanvas.verifyChecksum12()) return;
		// The buffer is allocated only once, sized for the first map's view, and later maps reuse
		// it.
		if (frameBuffer == null)
		{
			int bufW;
			// Rounds up to a tile multiple with at least one spare tile. Example: with 16-pixel
			// tiles, width 240 gives 256 and width 250 gives 250 - 10 + 32 = 272.
			if (width % this.tileWidth == 0)
			{
				bufW = width + this.tileWidth;
			}
			else
			{
				bufW = width - width % this.tileWidth + 2 * this.tileWidth;
			}

			int bufH;
			if (height % this.tileHeight == 0)
			{
				bufH = height + this.tileHeight;
			}
			else
			{
				bufH = height - height % this.tileHeight + 2 * this.tileHeight;
			}

			frameBuffer = new int[bufW * bufH];
			bufferWidth = bufW;
			bufferHeight = bufH;
			this.reset();
		}
	}

	protected void renderRegion(int[] buffer, int startX, int startY, int endX, int endY, int bufW, int bufH)
	{
		int unusedCount = 0;
		// The buffer position wraps with the world position, so strips rendered on a later scroll
		// land in the slots that left the view.
		int bufY = startY % bufH;

		for (int worldY = startY; worldY <= endY; worldY += this.tileHeight)
		{
			int bufX = startX % bufW;

			for (int worldX = startX; worldX <= endX; worldX += this.tileWidth)
			{
				// Plain cells are drawn now; animated ones are only recorded, because renderDirty
				// draws them every frame.
				if (this.isPlainCell(worldX, worldY))
				{
					int tile;

					try
					{
						tile = this.getTileIndex(worldX, worldY);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A cell whose index can't be read is skipped and keeps its old pixels.
						continue;
					}

					if (tile == -1)
					{
						for (int row = bufY; row < bufY + this.tileHeight; ++row)
						{
							for (int col = bufX; col < bufX + this.tileWidth; ++col)
							{
								// Zero is a fully transparent pixel, because drawBuffer draws with
								// alpha.
								buffer[row * bufferWidth + col] = 0;
							}
						}
					}
					else
					{
						this.copyTile(buffer, bufW, bufX, bufY, tile, this.getTileFlags(worldX, worldY));
					}
				}
				else
				{
					this.markDirty(worldX, worldY);
				}

				if ((bufX += this.tileWidth) >= bufW)
				{
					bufX = 0;
				}
			}

			if ((bufY += this.tileHeight) >= bufH)
			{
				bufY = 0;
			}
		}
	}

	private void copyTile(int[] buffer, int bufW, int bufX, int bufY, int tile, int flags)
	{
		// flag 0x8000 mirrors columns (0x2000), flag 0x4000 mirrors rows
		int transform = 0;
		if ((flags & 0x8000) != 0)
		{
			transform |= 0x2000;
		}

		if ((flags & 0x4000) != 0)
		{
			transform |= 0x4000;
		}

		int unusedCount = 0;
		// Tiles are numbered row by row in the sheet. Example: tile 37 with 10 tiles per row and
		// 16-pixel tiles starts at x 112, y 48.
		int srcX = tile % this.tilesPerRow * this.tileWidth;
		int srcY = tile / this.tilesPerRow * this.tileHeight;

		if (transform == 0)
		{
			for (int row = 0; row < this.tileHeight; ++row)
			{
				for (int col = 0; col < this.tileWidth; ++col)
				{
					int pixel = pixFile.pixels[srcY + row][srcX + col];

					if (pixel < 0)
					{
						pixel += 256;
					}

					// Pixel bytes index the palette selected by pixFile.reserved after being made
					// unsigned.
					buffer[bufX + (bufY + row) * bufW + col] = pixFile.palette[pixFile.reserved][pixel];
				}
			}
		}
		else
		{
			int rowStart = 0;
			int rowStep = 1;
			int colStart = 0;
			int colStep = 1;

			if ((transform & 0x4000) != 0)
			{
				// A mirrored axis reads the source from its far edge backwards while the
				// destination is written forwards.
				rowStart = this.tileHeight - 1;
				rowStep = -1;
			}

			if ((transform & 0x2000) != 0)
			{
				colStart = this.tileWidth - 1;
				colStep = -1;
			}

			for (int row = 0; row < this.tileHeight; ++row)
			{
				for (int col = 0; col < this.tileWidth; ++col)
				{
					int pixel = pixFile.pixels[srcY + row * rowStep + rowStart][srcX + col * colStep + colStart];

					if (pixel < 0)
					{
						pixel += 256;
					}

					buffer[bufX + (bufY + row) * bufW + col] = pixFile.palette[pixFile.reserved][pixel];
				}
			}
		}
	}

	private void markDirty(int x, int y)
	{
		int column = x / this.tileWidth;
		int index = y / this.tileHeight * this.tileColumns + column;
		// Key and value are the same cell index, so marking a cell twice keeps one entry.
		this.dirtyCells.put(new Integer(index), new Integer(index));
	}

	private void clearDirty(int x, int y)
	{
		int column = x / this.tileWidth;
		int row = y / this.tileHeight;
		int index = row * this.tileColumns + column;
		this.dirtyCells.remove(new Integer(index));
	}

	private void clearDirtyCells()
	{
		this.dirtyCells.clear();
	}

	/**
	 * Drops animated cells in a strip that scrolled out of the buffer, so renderDirty does not
	 * paint them over slots now holding other tiles.
	 */
	protected void discardUnloaded(int startX, int startY, int endX, int endY)
	{
		for (int j = startY; j <= endY; j += this.tileHeight)
		{
			for (int i = startX; i <= endX; i += this.tileWidth)
			{
				if (!this.isPlainCell(i, j))
				{
					this.clearDirty(i, j);
				}
			}
		}
	}

	private boolean isPlainCell(int x, int y)
	{
		x = x % (this.tileWidth * this.tileColumns);
		y = y % (this.tileHeight * this.tileRows);
		int cell = y / this.tileHeight * this.tileColumns + x / this.tileWidth;

		if (this.tileOverrides == null)
		{
			// With no animation table at all, every cell is plain.
			return this.tileOverrides == null;
		}

		return this.tileOverrides[cell] == null;
	}

	private int getAnimatedIndex(int x, int y)
	{
		Object unusedRef = null;
		if (GameCanvas.verifyChecksum12()) return 0;
		int tile = -1;
		x = x % (this.tileWidth * this.tileColumns);
		y = y % (this.tileHeight * this.tileRows);
		int cell = y / this.tileHeight * this.tileColumns + x / this.tileWidth;
		byte[] frames = this.tileOverrides[cell];
		if (frames != null)
		{
			// first byte is the frame duration; slot 0 shows the base tile
			int frameCount = frames.length;
			byte duration = frames[0];
			// The clock picks a slot. Example: list {4, 12, 13} at animFrame 9 gives 9 / 4 % 3 =
			// 2, so tile 13; at animFrame 2 the slot is 0 and the base tile shows.
			int frame = this.animFrame / duration % frameCount;

			if (frame == 0)
			{
				tile = this.tileIndex[cell];
			}
			else
			{
				tile = frames[frame];
			}
		}
		if (tile < -1)
		{
			tile += 256;
		}

		return tile;
	}

	protected void renderDirty(int[] buffer, int bufW, int bufH)
	{
		// Runs after the strip updates, so animated cells already sit at their ring positions and
		// are overdrawn with the current frame.
		Enumeration iterator = this.dirtyCells.keys();

		while (iterator.hasMoreElements())
		{
			int cellIdx = ((Integer) iterator.nextElement()).intValue();
			int col = cellIdx % this.tileColumns;
			int row = cellIdx / this.tileColumns;

			int x = col * this.tileWidth;
			int y = row * this.tileHeight;

			int bufX = x % bufW;
			int bufY = y % bufH;

			int tileIdx = getAnimatedIndex(x, y);
			if (tileIdx != -1)
			{
				int flags = this.getTileFlags(x, y);

				this.copyTile(buffer, bufW, bufX, bufY,
						tileIdx, flags);
			}
		}
	}

	protected void drawBuffer(Graphics g, int x, int y, int w, int h, int dx, int dy)
	{
		// Starts reading at ring position (x, y) with a scan length of bufferWidth; alpha is on,
		// so empty tiles show the background.
		g.drawRGB(frameBuffer, x + bufferWidth * y, bufferWidth, dx, dy, w, h, true);
	}

	private void drawLayer(Graphics g)
	{
		if (this.spriteLayer == null)
		{
			return;
		}
		else
		{
			this.spriteLayer.update(0, 0);
			this.spriteLayer.render(g);
		}
	}

	protected void drawViewport(Graphics g, int worldX, int worldY, int viewW, int viewH, int dx, int dy)
	{
		int bw = bufferWidth;
		int bh = bufferHeight;

		// The region in the buffer runs from the view origin rounded down to a tile, to the last
		// tile start that still fits. Example: worldX 100, 16-pixel tiles and bw 256 give tx 96
		// and right 336, covering 96 through 351.
		int tx = worldX - (worldX % tileWidth);
		int ty = worldY - (worldY % tileHeight);

		int right = worldX + bw - tileWidth;
		int bottom = worldY + bh - tileHeight;

		right -= right % tileWidth;
		bottom -= bottom % tileHeight;

		if (cachedTileX < 0)
		{
			clearDirtyCells();
			renderRegion(frameBuffer, tx, ty, right, bottom, bw, bh);

			cachedTileX = tx;
			cachedTileY = ty;
			cachedRight = right;
			cachedBottom = bottom;
		}
		else
		{
			// Horizontal scroll: only the newly exposed columns are rendered, over the full new
			// height, and the animated cells of the columns that left are dropped.
			if (cachedTileX != tx)
			{
				int startX, endX, firstX, lastX;

				if (cachedTileX < tx) {
					startX = cachedRight + tileWidth;
					endX = right;
					firstX = cachedTileX;
					lastX = tx - tileWidth;
				} else
				{
					startX = tx;
					endX = cachedTileX - tileWidth;
					firstX = right + tileWidth;
					lastX = cachedRight;
				}

				discardUnloaded(firstX, cachedTileY, lastX, cachedBottom);
				renderRegion(frameBuffer, startX, ty, endX, bottom, bw, bh);
			}

			if (cachedTileY != ty) {
				int startY, endY, firstY, lastY;

				if (cachedTileY < ty)
				{
					startY = cachedBottom + tileHeight;
					endY = bottom;
					firstY = cachedTileY;
					lastY = ty - tileHeight;
				} else
				{
					startY = ty;
					endY = cachedTileY - tileHeight;
					firstY = bottom + tileHeight;
					lastY = cachedBottom;
				}

				int startX, endX, firstX, lastX;

				// Vertical scroll: the new rows are rendered only over columns the buffer already
				// held, because any new columns were just rendered at full height above.
				if (cachedTileX < tx)
				{
					startX = tx;
					endX = cachedRight;
					firstX = tx;
					lastX = cachedRight;
				}
				else if (cachedTileX > tx)
				{
					startX = cachedTileX;
					endX = right;
					firstX = cachedTileX;
					lastX = right;
				}
				else
				{
					startX = tx;
					endX = right;
					firstX = tx;
					lastX = right;
				}

				discardUnloaded(firstX, firstY, lastX, lastY);
				renderRegion(frameBuffer, startX, startY, endX, endY, bw, bh);
				cachedTileY = ty;
				cachedBottom = bottom;
			}

			cachedTileX = tx;
			cachedRight = right;
		}

		renderDirty(frameBuffer, bw, bh);

		// sx, sy is the view's top-left in the ring; rx, ry is its wrapped far edge.
		int sx = worldX % bw;
		int sy = worldY % bh;
		int rx = (worldX + viewW) % bw;
		int ry = (worldY + viewH) % bh;

		// An edge that wraps splits the blit. Example: bw 256, worldX 200 and viewW 240 give sx
		// 200 and rx 184, so 56 columns come from 200 through 255 and 184 from column 0.
		if (rx > sx)
		{
			if (ry > sy)
			{
				drawBuffer(g, sx, sy, viewW, viewH, dx, dy);
			}
			else
			{
				drawBuffer(g, sx, sy, viewW, viewH - ry, dx, dy);
				drawBuffer(g, sx, 0, viewW, ry, dx + 0, dy + viewH - ry);
			}
		}
		else if (ry > sy)
		{
			drawBuffer(g, sx, sy, viewW - rx, viewH, dx, dy);
			drawBuffer(g, 0, sy, rx, viewH, dx + viewW - rx, dy);
		}
		else
		{
			drawBuffer(g, sx, sy, viewW - rx, viewH - ry, dx, dy);
			drawBuffer(g, sx, 0, viewW - rx, ry, dx + 0, dy + viewH - ry);
			drawBuffer(g, 0, sy, rx, viewH - ry, dx + viewW - rx, dy + 0);
			drawBuffer(g, 0, 0, rx, ry, dx + viewW - rx, dy + viewH - ry);
		}

		g.setClip(0, 0, viewW, viewH);
	}

	public void release()
	{
		int i;

		if (this.rowData != null)
		{
			for (i = 0; i < this.rowData.length; ++i)
			{
				this.rowData[i] = null;
			}
		}

		if (this.tileOverrides != null)
		{
			for (i = 0; i < this.tileOverrides.length; ++i)
			{
				this.tileOverrides[i] = null;
			}
		}

		this.rowData = null;
		this.tileIndex = null;
		scratchImage = null;
		this.tileFlags = null;
		this.tileOverrides = null;
		// dirtyCells is set only in the constructor, so the map is not drawn again after release.
		this.dirtyCells.clear();
		this.dirtyCells = null;
		System.gc();
	}

	public void loadLevel(int levelNum, int tileBase, int variant, Image mapImage)
	{
		try
		{
			this.variant = variant;
			// The level number picks the background kind; only kind 3 levels get the snow layer.
			switch (levelNum)
			{
				case 0:
				case 6:
				case 9:
				case 10:
				case 21:
					resourceKind = 3;
					this.spriteLayer = SnowEffect.getInstance(mapWidth, mapHeight);
					break;
				case 1:
				case 2:
				case 3:
				case 11:
				case 12:
					// Within this group, a game level index of 11 or 12 overrides the kind with
					// -2, which loads bpng2 through loadFrame with a different last argument.
					if (GameScreen.levelIndex == 11 || GameScreen.levelIndex == 12) {
						resourceKind = -2;
						break;
					}
					resourceKind = 2;
					break;
				case 4:
				case 5:
				case 7:
				case 8:
					resourceKind = 1;
					break;
				default:
					resourceKind = 1;
			}

			// The image is reloaded only when the kind changes or no image is held.
			if (resourceKind != loadedKind || tileImage == null)
			{
				tileImage = null;
				switch (resourceKind) {
					case -2:
						tileImage = ResourceReader.loadFrame("/res/bpng" + (-resourceKind) + ".bin", 0, 0);
						break;
					case 2:
						tileImage = ResourceReader.loadFrame("/res/bpng" + resourceKind + ".bin", 0, -1);
						break;
					default:
						tileImage = ResourceReader.loadImage("/res/bpng" + resourceKind + ".bin", 0);
						break;
				}
				loadedKind = resourceKind;
			}

			this.readLevel(levelNum);
			this.initBuffer(this.mapWidth, this.mapHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void readLevel(int levelNum) throws IOException
	{
		InputStream entry = ResourceReader.openEntry("/res/m.bin", levelNum);
		try
		{

		byte type = ResourceReader.readByte(entry);
		// Only type 0 is read; any other type returns before the grids load and expandRows runs.
		if (type != 0) {
			return;
		}

		byte fileRef = ResourceReader.readByte(entry);
		this.tileColumns = ResourceReader.readShort(entry);
		this.tileRows = ResourceReader.readShort(entry);
		this.tileWidth = ResourceReader.readByte(entry);
		this.tileHeight = ResourceReader.readByte(entry);

		this.tileIndex = new byte[this.tileColumns * this.tileRows];
		new DataInputStream(entry).readFully(this.tileIndex);

		if (ResourceReader.readByte(entry) != 0) {
			// Flags take the cell count divided by four, rounded up. Example: 10 cells need 2 + 1
			// = 3 bytes.
			this.tileFlags = new byte[(this.tileColumns * this.tileRows) / 4 +
					((this.tileColumns * this.tileRows) % 4 > 0 ? 1 : 0)];
			new DataInputStream(entry).readFully(this.tileFlags);
		}

		if (ResourceReader.readByte(entry) != 0)
		{
			int cellCount = this.tileColumns * this.tileRows;
			this.tileOverrides = new byte[cellCount][];
			for (int i = 0; i < cellCount; ++i)
			{
				byte length = ResourceReader.readByte(entry);

				// A length of 0 or below leaves the cell plain.
				if (length > 0)
				{
					this.tileOverrides[i] = new byte[length];
					new DataInputStream(entry).readFully(this.tileOverrides[i]);
				}
			}
		}

		String pixPath = "/res/f" + fileRef + ".pix";
		if (pixFile == null)
		{
			pixFile = new ImageData();
		}

		// The pixel sheet is static and reloaded only when this level needs a different file.
		if (pixFile.path.compareTo(pixPath) != 0)
		{
			pixFile.release();
			pixFile.load(pixPath);
		}

		this.tilesPerRow = pixFile.width / this.tileWidth;
		System.gc();

		this.cellWidth = ResourceReader.readByte(entry);
		this.cellHeight = ResourceReader.readByte(entry);

		// Collision cells per row and row count come from the level's pixel size divided by the
		// cell size.
		int cellsPerRow = this.tileWidth * this.tileColumns / this.cellWidth;
		int rowCount = this.tileHeight * this.tileRows / this.cellHeight;
		this.rowData = new byte[rowCount][];

		for (int row = 0; row < this.rowData.length; ++row)
		{
			byte encoding = ResourceReader.readByte(entry);

			if (encoding == 0)
			{
				this.rowData[row] = new byte[1];
				this.rowData[row][0] = 0;
			}
			else if (encoding == 1)
			{
				this.rowData[row] = new byte[1 + cellsPerRow];
				new DataInputStream(entry).readFully(this.rowData[row], 1, cellsPerRow);
				this.rowData[row][0] = 1;
			}
			else
			{
				int runCount = ResourceReader.readByte(entry);

				// The run count is read as unsigned, so up to 255 runs.
				if (runCount < 0)
				{
					runCount += 256;
				}

				this.rowData[row] = new byte[2 + runCount * 2];
				new DataInputStream(entry).readFully(this.rowData[row], 2, runCount * 2);
				this.rowData[row][0] = 2;
			}
		}

		}
		finally
		{
			entry.close();
		}
		// Runs after the stream is closed, so rowData is complete.
		this.expandRows();
	}

	private void expandRows()
	{
		this.cellRows = new byte[this.rowData.length][];
		int cellsPerRow = this.getPixelWidth() / this.cellWidth;
		// Every empty row shares this single zero array.
		byte[] emptyRow = new byte[cellsPerRow + 1];

		for (int row = 0; row < this.rowData.length; ++row)
		{
			if (this.rowData[row][0] == 1) {
				this.cellRows[row] = this.rowData[row];
			}
			else if (this.rowData[row][0] != 0) {
				// runs are stored as (value, count) pairs after the header
				byte[] expanded = new byte[cellsPerRow + 1];
				expanded[0] = this.rowData[row][0];
				int pos = 0;
				int covered = 0;
				int col = 1;

				while (col <= cellsPerRow)
				{
					// When col passes the cells covered so far, the next pair is taken. Example:
					// runs (a, 3), (b, 2) over 5 cells fill a a a b b.
					if (col > covered) {
						pos += 2;
						covered += this.rowData[row][pos + 1] & 255;
					}

					expanded[col] = this.rowData[row][pos];
					++col;
				}

				this.cellRows[row] = expanded;
			}
			else {
				this.cellRows[row] = emptyRow;
			}
		}

	}

	public final void drawMinimap(Graphics g, int cameraX, int cameraY, int cameraW, int cameraH, int destX, int destY, int scaleShift)
	{
		// The clip covers the camera area scaled down by 2^scaleShift, plus one pixel.
		g.setClip(destX, destY, (cameraW >> scaleShift) + 1, (cameraH >> scaleShift) + 1);
		g.setColor(0x222D30);
		g.fillRect(0, 0, 240, 320);

		int step = this.cellWidth;
		int startX = cameraX / step * step;
		int startY = cameraY / step * step;
		int y = 0;

		// Walks collision cells column by column, stepping by cellWidth on both axes.
		for (int worldX = startX; worldX < cameraX + cameraW; worldX += step) {
			for (int worldY = startY; worldY < cameraY + cameraH; worldY += step) {
				int cellType = this.getCell(worldX, worldY);

				if (cellType > 0) {
					// Value 10 is also what getCell returns outside the level, so walls are drawn
					// only up to one cell beyond the level edge.
					if (cellType != 10) {
						g.setColor(0x017AAD);

						g.fillRect(destX + (worldX - cameraX >> scaleShift), destY + (worldY - cameraY + y >> scaleShift),
								step >> scaleShift, step >> scaleShift);
					}
					else if (worldY >= -step && worldY <= this.getPixelHeight() && worldX >= -step && worldX <= this.getPixelWidth()) {
						g.setColor(0x505958);

						g.fillRect(destX + (worldX - cameraX >> scaleShift), destY + (worldY - cameraY + y >> scaleShift),
								step >> scaleShift, step >> scaleShift);
					}
				}

				// Stops once past the level's bottom or right edge, since nothing lies further
				// out.
				if (worldY > this.getPixelHeight())
				{
					break;
				}
			}

			if (worldX > this.getPixelWidth())
			{
				break;
			}
		}
	}

	public int getCell(int x, int y)
	{
		// Positions outside the level read as wall value 10.
		if (x < 0 || y < 0 || x >= this.getPixelWidth() || y >= this.getPixelHeight())
		{
			return 10;
		}
		else
		{
			int column = x / this.cellWidth;
			int row = y / this.cellHeight;

			if (row >= this.cellRows.length)
			{
				return 0;
			}
			else
			{
				try
				{
					// Plus 1 skips the encoding byte; an index past the row's end is caught and
					// answered with 10.
					return this.cellRows[row][column + 1];
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.out.println("x+1=" + (column + 1));
					return 10;
				}
			}
		}
	}

	// Members of 002's copy of this map: breakable cells and a movable left wall. Cell value 4 is
	// a breakable block and 10 a wall, as getCell reports them.

	private int boundColumn = -1;

	private byte[] boundSaved;

	/** Breaks the block in the cell at pixel (x, y), if there is one. */
	public void breakTile(int x, int y)
	{
		this.clearBlock(x, y);
	}

	/** As breakTile; hits[0] counts the blocks broken. */
	public void hitTile(int x, int y, int[] hits)
	{
		if (this.clearBlock(x, y))
		{
			hits[0]++;
		}
	}

	/** Empties a cell of value 4 and its tile image; the view is drawn anew on the next paint. */
	private boolean clearBlock(int x, int y)
	{
		// Only value 4 breaks; since positions outside the level read as 10, they are never
		// edited.
		if (this.getCell(x, y) != 4)
		{
			return false;
		}
		// A cell of value 4 can't be in the shared zero row, so this write changes only this row.
		this.cellRows[y / this.cellHeight][x / this.cellWidth + 1] = 0;
		// An index of -1 makes renderRegion clear the tile's pixels; reset makes the next paint
		// render the whole buffer.
		this.tileIndex[y / this.tileHeight * this.tileColumns + x / this.tileWidth] = -1;
		this.reset();
		return true;
	}

	/** Walls off the cell column left of pixel x, in every row, until clearBound. */
	public void setLeftBound(int x)
	{
		this.clearBound();
		// The column just left of x. Example: x 100 with 16-pixel cells gives column 5; anything
		// left of the first column does nothing.
		int column = x / this.cellWidth - 1;
		if (column < 0)
		{
			return;
		}
		// All values are read before any is written, because empty rows share one array.
		this.boundSaved = new byte[this.cellRows.length];
		for (int row = 0; row < this.cellRows.length; ++row)
		{
			// One saved value per row, so clearBound can restore the cells exactly.
			this.boundSaved[row] = this.cellRows[row][column + 1];
		}
		for (int row = 0; row < this.cellRows.length; ++row)
		{
			this.cellRows[row][column + 1] = 10;
		}
		this.boundColumn = column;
	}

	/** Gives the column walled off by setLeftBound its cells back. */
	public void clearBound()
	{
		if (this.boundColumn < 0)
		{
			return;
		}
		for (int row = this.cellRows.length - 1; row >= 0; --row)
		{
			// Rows that share the zero array each write back the 0 saved from it.
			this.cellRows[row][this.boundColumn + 1] = this.boundSaved[row];
		}
		this.boundColumn = -1;
		this.boundSaved = null;
	}
}
