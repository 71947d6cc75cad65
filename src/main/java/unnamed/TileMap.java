/*
 * Loads a tile map and draws it through an off-screen ring buffer that holds one viewport plus a
 * margin of tiles. readFrom parses the map size, one blocking byte per cell, the tile-set sprites
 * with their frame lookup, and each cell's layered tile entries, then sets up the buffer.
 * setTarget or scrollBy keep scrollX/scrollY within 0 and the max, and render calls scrollTo.
 * scrollTo either refills the whole buffer or draws only the tile strips that scrolled in, each at
 * its wrapped slot. drawBuffer then copies the buffer to the screen in four pieces split at the
 * wrap seam. isBlocked and its sweep helpers answer collision queries on a half-tile grid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public final class TileMap extends Resource {
	/**
	 * These sizes are static, so every TileMap shares the values from the latest setViewport.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	public static int tilesAcross;
	public static int tilesDown;
    /**
     * Largest allowed scrollX, set in readFrom and never below 0.
     */
    public int maxScrollX;
    public int maxScrollY;
    private BitmapImage buffer;
    private CacheHandle[] tileSets;
    /**
     * Maps a running key to source << 8 | frame, filled in readFrom from the tile-set list.
     */
    private IntMap tileIndex;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * World pixel of the buffer's top-left tile, kept a multiple of 16; world pixel p lives in
     * buffer column p % bufferWidth.
     */
    private int bufferOriginX;
    private int bufferOriginY;
    /**
     * Scroll position the buffer was last aligned to; drawBuffer starts its copy from here.
     */
    private int lastX;
    private int lastY;
    /**
     * Pixels of extra tiles past the viewport; the buffer still covers the screen while x stays
     * within bufferOriginX + marginX.
     */
    private int marginX;
    private int marginY;
    private Graphics graphics;
    /**
     * When set, a tile entry whose first byte has the high bit set takes two bytes.
     */
    private boolean compressed;
    public int scrollX;
    public int scrollY;
    public int pixelWidth;
    public int pixelHeight;
    public int mapHeight;
    public int mapWidth;
    /**
     * One byte per cell, read signed; isBlocked tests its low four bits.
     */
    public short[] tileIds;
    /**
     * Indexed by cell, not row: the start of that cell's entries in tileData, which end where the
     * next cell's begin.
     */
    public int[] rowOffsets;
    public byte[] tileData;
    public unnamed.AnimatedSprite2 view;
    public int offsetX;
    public int offsetY;
    public int targetX;
    public int targetY;
    /**
     * Set by invalidate or by a large jump; makes the next scrollTo refill the whole buffer.
     */
    private boolean forceRedraw = false;
    public int shiftX = 0;
    public int shiftY = 0;
    /**
     * Used by readFrom for the scroll limits, taken from the screen size when the map is built.
     */
    public int edgeX = ScreenSize.screenWidth;
    public int edgeY = ScreenSize.screenHeight;

    public TileMap(String name) {
        super(name);
    }

    /**
     * Pixel centre of a 16-pixel tile: tile 3 gives 56.
     */
    public static int tileCenterX(int row) {
        return row * 16 + 8;
    }

    /**
     * Works on the 8-pixel half-tile grid that isBlocked takes as coordinates; clamp true simply
     * floors pixelX / 8.
     */
    public static int tileIndexX(int pixelX, boolean clamp) {
        return clamp ? pixelX / 8 : Geometry.ceilDiv(pixelX, 8) - 1;
    }

    /**
     * Draws one tile column of tilesDown cells at buffer x: the first wrapCount go down from y and
     * the rest wrap to the top. With a 192-pixel buffer and y 160, wrapCount is 2: tiles at 160
     * and 176, then ten from 0.
     */
    private void drawRow(int col, int startRow, int wrapCount, int x, int y) {
        int step;
        for(step = 0; step < wrapCount; ++step) {
            this.drawCellAt(this.graphics, startRow + step, col, x, y + step * 16);
        }

        for(step = wrapCount; step < tilesDown; ++step) {
            this.drawCellAt(this.graphics, startRow + step, col, x, (step - wrapCount) * 16);
        }
    }

    /**
     * Draws a cell's layered entries one after another in stored order. Cell indexes outside
     * rowOffsets draw nothing, and a cell with no entries is filled with colour 0.
     */
    private void drawCell(Graphics graphics, int row, int x, int y) {
        if (row >= this.rowOffsets.length || row < 0) {
            return;
        }

        int size;

        if (row == this.rowOffsets.length - 1) {
            // The last cell's entries run to the end of tileData.
            size = this.tileData.length - this.rowOffsets[row];
        } else {
            size = this.rowOffsets[row + 1] - this.rowOffsets[row];
        }

        if (size == 0) {
            Painter.fillRectColor(graphics, 0, x, y, 16, 16);
        } else {
            int position = this.rowOffsets[row];
            int bound = this.rowOffsets[row] + size;

            while (position < bound) {
                int tile;
                if (this.compressed) {
                    tile = this.tileData[position++] & 255;
                    if ((tile & 128) != 0) {
                        // Two-byte form: the low 7 bits of the first byte are the high part, so
                        // bytes 0x81, 0x05 give (1 << 8) | 5 = 261.
                        tile = (tile & 127) << 8 | this.tileData[position++] & 255;
                    }
                } else {
                    tile = this.tileData[position++] & 255;
                }

                // The low 3 bits are the transform for drawing, and the next 8 bits are the key
                // into tileIndex. Its entry holds the tile set in the high byte and the frame in
                // the low byte.
                int entry = tileIndex.getInt(tile >>> 3 & 255);
                int t = entry >> 8 & 255;
                int frame = entry & 255;
                // A tile set that is not ready yet is skipped, leaving that layer undrawn.
                if (this.tileSets[t].isReady()) {
                    BitmapImage image = this.tileSets[t].asSprite().getData();
                    // rows here counts tiles per sheet row: a 128-pixel-wide sheet holds 8, so
                    // frame 11 is cut from (48, 16).
                    int rows = image.getWidth() / 16;
                    Painter.drawTransformedImage(graphics, image, frame % rows * 16, frame / rows * 16, 16, 16, tile & 7, x, y);
                }
            }
        }

    }

    private void drawCellAt(Graphics graphics, int row, int col, int x, int y) {
        // Cells are stored with stride mapHeight: cell (row, col) is row * mapHeight + col.
        this.drawCell(graphics, this.mapHeight * row + col, x, y);
    }

    private void drawClipped(Graphics graphics, BitmapImage bitmap, int srcX, int srcY, int width, int height, int transform, int x, int y, int unused) {
        if (width > 0 && height > 0) {
            // Width and height are capped at the viewport; pieces with no width or height are
            // skipped, as when one piece already fills the view.
            Painter.drawTransformedImage(graphics, bitmap, srcX, srcY, width > this.viewportWidth ? this.viewportWidth : width, height > this.viewportHeight ? this.viewportHeight : height, transform, x, y);
        }
    }

    public static int tileCenterY(int col) {
        return col * 16 + 8;
    }

    public static int tileIndexY(int pixelY, boolean clamp) {
        return clamp ? pixelY / 8 : Geometry.ceilDiv(pixelY, 8) - 1;
    }

    /**
     * Horizontal counterpart of drawRow: tilesAcross cells of one tile row, the first wrapCount
     * rightwards from x and the rest from buffer x 0.
     */
    private void drawColumn(int col, int row, int wrapCount, int x, int y) {
        int step;
        for(step = 0; step < wrapCount; ++step) {
            this.drawCellAt(this.graphics, row, col + step, x + step * 16, y);
        }

        for(step = wrapCount; step < tilesAcross; ++step) {
            this.drawCellAt(this.graphics, row, col + step, (step - wrapCount) * 16, y);
        }

    }

    public static int blockX(int pixelX) {
        return pixelX / 16;
    }

    public static int blockIndexX(int pixelX, boolean clamp) {
        return clamp ? pixelX / 16 : Geometry.ceilDiv(pixelX, 16) - 1;
    }

    private void copyHorizontal(int srcX, int y, int tileX, int tileY) {
        // Buffer rows tileY and below hold world rows from bufferOriginY on, and rows above tileY
        // hold the ones after them, so the strip is handed over in two pieces.
        GameMain.viewport.displayList.drawClipped(this.graphics, srcX, 0, y, this.bufferOriginY + this.bufferHeight - tileY, tileX, tileY);
        GameMain.viewport.displayList.drawClipped(this.graphics, srcX, tileY, y, this.bufferOriginY, tileX, this.bufferHeight - tileY);
    }

    public static int blockY(int pixelY) {
        return pixelY / 16;
    }

    public static int blockIndexY(int pixelY, boolean clamp) {
        return clamp ? pixelY / 16 : Geometry.ceilDiv(pixelY, 16) - 1;
    }

    private void copyVertical(int srcY, int y, int height, int wrapX) {
        // Same split across the horizontal wrap: buffer columns from wrapX hold world columns from
        // bufferOriginX on, and columns before wrapX follow them.
        GameMain.viewport.displayList.drawClipped(this.graphics, 0, srcY, this.bufferOriginX + this.bufferWidth - wrapX, y, wrapX, height);
        GameMain.viewport.displayList.drawClipped(this.graphics, wrapX, srcY, this.bufferOriginX, y, this.bufferWidth - wrapX, height);
    }

    private int bufferStartColumn() {
        return this.bufferOriginX / 16;
    }

    private int bufferStartRow() {
        return this.bufferOriginY / 16;
    }

    private int offsetInTileX() {
        return this.bufferOriginX % this.bufferWidth;
    }

    private int offsetInTileY() {
        return this.bufferOriginY % this.bufferHeight;
    }

    /**
     * Tiles from the origin's slot to the buffer's right edge: with bufferWidth 256 and origin 320
     * the slot is 64, giving (256 - 64) / 16 = 12.
     */
    private int remainingColumns() {
        return (this.bufferWidth - this.bufferOriginX % this.bufferWidth) / 16;
    }

    private int remainingRows() {
        return (this.bufferHeight - this.bufferOriginY % this.bufferHeight) / 16;
    }

    /**
     * First tile column past the buffer; it is exactly bufferWidth beyond the origin, so it maps
     * to the origin's slot.
     */
    private int endColumn() {
        return (this.bufferOriginX + this.bufferWidth) / 16;
    }

    private int endRow() {
        return (this.bufferOriginY + this.bufferHeight) / 16;
    }

    /**
     * Does nothing until setView has assigned a view.
     */
    public void syncView() {
        if (this.view != null) {
            this.setTarget(this.view.posX, this.view.posY);
        }
    }

    public void setViewport(int extraColumns, int extraRows) {
        this.viewportWidth = ScreenSize.screenWidth;
        this.viewportHeight = ScreenSize.screenHeight;
        // Tiles to cover the screen, rounded up, plus the margin: 240 pixels gives 15 + 1 = 16
        // tiles, a 256-pixel buffer and a 16-pixel margin.
        tilesAcross = (this.viewportWidth + 15) / 16 + extraColumns;
        tilesDown = (this.viewportHeight + 15) / 16 + extraRows;
        bufferWidth = tilesAcross * 16;
        bufferHeight = tilesDown * 16;
        this.marginX = extraColumns * 16;
        this.marginY = extraRows * 16;
        this.buffer = BitmapImage.create(bufferWidth, bufferHeight);
        this.graphics = this.buffer.createGraphics();
    }

    public void render(Graphics graphics) {
        // scrollTo must run first, since it moves lastX and lastY, which drawBuffer reads.
        this.scrollTo(this.scrollX, this.scrollY);
        this.drawBuffer(graphics, this.shiftX, this.shiftY);
    }

    public void drawBuffer(Graphics graphics, int x, int y) {
        // The copy starts at the last position's slot. With bufferWidth 256 and lastX 300, startX
        // is 44 and width 212. Columns 44 to 255 go to x, and on a 240-pixel screen columns 0 to
        // 27 go to x + 212.
        int startX = this.lastX % bufferWidth;
        int startY = this.lastY % bufferHeight;
        int width = bufferWidth - startX;
        int height = bufferHeight - startY;
        drawClipped(graphics, this.buffer, startX, startY, width, height, 0, x, y, 0);
        drawClipped(graphics, this.buffer, 0, startY, this.viewportWidth - width, height, 0, x + width, y, 0);
        drawClipped(graphics, this.buffer, startX, 0, width, this.viewportHeight - height, 0, x, y + height, 0);
        drawClipped(graphics, this.buffer, 0, 0, this.viewportWidth - width, this.viewportHeight - height, 0, x + width, y + height, 0);
    }

    public void setView(unnamed.AnimatedSprite2 view) {
        this.view = view;
    }

    /**
     * Holds isBlocked's first coordinate at fixed and tests the second from from through to
     * inclusive in steps of step. step must be nonzero and divide to - from; step -1 from 4 to 2
     * tests 4, 3, 2.
     */
    public boolean isBlockedX(int step, int from, int to, int fixed) {
        int end = to + step;

        while(from != end) {
            if (this.isBlocked(fixed, from)) {
                return true;
            }

            from += step;
        }

        return false;
    }

    @Override
    public void reset() {
        // Every acquired tile set is released and its slot cleared before state returns to 0.
        if (this.tileSets != null) {
            for(int i = 0; i < this.tileSets.length; ++i) {
                if (this.tileSets[i] != null) {
                    this.tileSets[i].release();
                    this.tileSets[i] = null;
                }
            }
        }

        this.state = 0;
    }

    public void scrollTo(int x, int y) {
        int startX;
        int startY;
        // A full redraw is needed when |dx|/W + |dy|/H exceeds 1, cross-multiplied to stay in
        // ints. With W 256, H 192, dx 200 and dy 60: 38400 + 15360 = 53760 > 49152.
        if (Math.abs(x - this.lastX) * bufferHeight + Math.abs(y - this.lastY) * bufferWidth > bufferHeight * bufferWidth) {
            this.forceRedraw = true;
        }

        if (this.forceRedraw) {
            this.refillBuffer(x, y);
            startX = this.bufferOriginX % bufferWidth;
            startY = this.bufferOriginY % bufferHeight;
            // Four drawClipped calls, one per piece of the buffer split at its wrap seam on each
            // axis.
            GameMain.viewport.displayList.drawClipped(this.graphics, startX, startY, this.bufferOriginX, this.bufferOriginY, bufferWidth - startX, bufferHeight - startY);
            GameMain.viewport.displayList.drawClipped(this.graphics, 0, startY, this.bufferOriginX + bufferWidth - startX, this.bufferOriginY, startX, bufferHeight - startY);
            GameMain.viewport.displayList.drawClipped(this.graphics, startX, 0, this.bufferOriginX, this.bufferOriginY + bufferHeight - startY, bufferWidth - startX, startY);
            GameMain.viewport.displayList.drawClipped(this.graphics, 0, 0, this.bufferOriginX + bufferWidth - startX, this.bufferOriginY + bufferHeight - startY, startX, startY);
            this.forceRedraw = false;
        } else {
            int col;
            int row;
            int width;
            int offsetX;
            int offsetY;
            this.lastX = x;
            this.lastY = y;
            // Moving right past the margin: each pass draws the entering column into the slot the
            // leftmost column held, then advances the origin one tile.
            if (x > this.bufferOriginX + this.marginX) {
                startX = this.bufferOriginX % bufferWidth;
                width = this.bufferOriginX + bufferWidth;
                int wrapY = this.bufferOriginY % bufferHeight;
                startY = bufferWidth - startX;
                int shifted = 0;

                while(this.lastX > this.bufferOriginX + this.marginX) {
                    col = this.endColumn();
                    row = this.bufferStartRow();
                    int tilesToDraw = this.remainingRows();
                    offsetX = this.offsetInTileX();
                    offsetY = this.offsetInTileY();
                    this.drawRow(col, row, tilesToDraw, offsetX, offsetY);
                    this.bufferOriginX += 16;
                    shifted += 16;
                }

                // startY here is the distance from the old origin's slot to the buffer's right
                // edge; a strip that fits goes in one copy, otherwise it is split at the wrap.
                if (shifted <= startY) {
                    this.copyHorizontal(startX, width, shifted, wrapY);
                } else {
                    this.copyHorizontal(0, width + startY, shifted - startY, wrapY);
                    this.copyHorizontal(startX, width, startY, wrapY);
                }
            } else if (x < this.bufferOriginX) {
                startX = this.bufferOriginY % bufferHeight;
                int wrapX = this.bufferOriginX % bufferWidth;

                for(width = 0; x < this.bufferOriginX; width += 16) {
                    this.bufferOriginX -= 16;
                    offsetX = this.bufferStartColumn();
                    offsetY = this.bufferStartRow();
                    row = this.remainingRows();
                    col = this.offsetInTileX();
                    int tileY = this.offsetInTileY();
                    this.drawRow(offsetX, offsetY, row, col, tileY);
                }

                offsetX = this.bufferOriginX % bufferWidth;
                offsetY = this.bufferOriginX;
                if (width <= wrapX) {
                    this.copyHorizontal(offsetX, offsetY, width, startX);
                } else {
                    this.copyHorizontal(0, offsetY + width - wrapX, wrapX, startX);
                    this.copyHorizontal(offsetX, offsetY, width - wrapX, startX);
                }
            }

            // Same scheme vertically: the row entering at the bottom is drawn into the top row's
            // slot before the origin moves down.
            if (y > this.bufferOriginY + this.marginY) {
                startX = this.bufferOriginY % bufferHeight;
                width = this.bufferOriginY + bufferHeight;
                offsetX = this.bufferOriginX % bufferWidth;
                startY = bufferHeight - startX;
                int shifted = 0;

                while(this.lastY > this.bufferOriginY + this.marginY) {
                    col = this.bufferStartColumn();
                    row = this.endRow();
                    int height = this.remainingColumns();
                    offsetX = this.offsetInTileX();
                    offsetY = this.offsetInTileY();
                    this.drawColumn(col, row, height, offsetX, offsetY);
                    this.bufferOriginY += 16;
                    shifted += 16;
                }

                if (shifted <= startY) {
                    this.copyVertical(startX, width, shifted, offsetX);
                } else {
                    this.copyVertical(0, width + startY, shifted - startY, offsetX);
                    this.copyVertical(startX, width, startY, offsetX);
                }
            } else if (y < this.bufferOriginY) {
                startX = this.bufferOriginX % bufferWidth;
                startY = this.bufferOriginY % bufferHeight;
                col = 0;

                // Entry already guarantees y < bufferOriginY, so at least one row is always drawn.
                do {
                    this.bufferOriginY -= 16;
                    col += 16;
                    int startXColumn = this.bufferStartColumn();
                    int startYRow = this.bufferStartRow();
                    int height = this.remainingColumns();
                    int offsetInTileX = this.offsetInTileX();
                    int offsetInTileY = this.offsetInTileY();
                    this.drawColumn(startXColumn, startYRow, height, offsetInTileX, offsetInTileY);
                } while(this.bufferOriginY > y);

                offsetY = this.bufferOriginY % bufferHeight;
                row = this.bufferOriginY;
                if (col <= startY) {
                    this.copyVertical(offsetY, row, col, startX);
                } else {
                    this.copyVertical(0, row + col - startY, startY, startX);
                    this.copyVertical(offsetY, row, col - startY, startX);
                }
            }

        }
    }

    /**
     * Mirror of isBlockedX: holds the second isBlocked coordinate at fixed and walks the first.
     */
    public boolean isBlockedY(int step, int from, int to, int fixed) {
        int end = to + step;

        while(from != end) {
            if (this.isBlocked(from, fixed)) {
                return true;
            }

            from += step;
        }

        return false;
    }

    public void refillBuffer(int destinationX, int destinationY) {
        // Redraws every slot from the tile containing the destination, each at its world position
        // modulo the buffer size, so later strips land in matching slots; destinationX 100 gives
        // startCol 6 and origin 96.
        int startRow = destinationY / 16;
        int startCol = destinationX / 16;
        int endRow = startRow + tilesDown;

        int startX;
        int startY;
        for(startX = startCol + tilesAcross; startRow < endRow; ++startRow) {
            startY = startRow * 16 % bufferHeight;

            for(int col = startCol; col < startX; ++col) {
                int startX2 = col * 16 % bufferWidth;
                this.drawCellAt(this.graphics, startRow, col, startX2, startY);
            }
        }

        this.bufferOriginX = destinationX / 16 * 16;
        this.bufferOriginY = destinationY / 16 * 16;
        this.lastX = destinationX;
        this.lastY = destinationY;
    }

    @Override
    public boolean isValid() {
        // Ready when each tile set still held has loaded; slots cleared by reset count as ready,
        // and tileSets is only created by readFrom.
        for(int i = 0; i < this.tileSets.length; ++i) {
            if (this.tileSets[i] != null && !this.tileSets[i].isReady()) {
                return false;
            }
        }

        return true;
    }

    public void invalidate() {
        // The next scrollTo then refills the whole buffer instead of scrolling it.
        this.forceRedraw = true;
    }

    // each tile holds a 2x2 grid of blocking bits; outside the map counts as blocked
    public boolean isBlocked(int x, int y) {
        int cellX = x >> 1;
        int cellY = y >> 1;
        // Example: point (3, 4) is tile (1, 2) and sub-cell (1, 0), so the shift is 2 and the mask
        // 2; the four sub-cells use masks 8, 4, 2, 1.
        return this.isOutOfBounds(cellX, cellY) || (this.tileIds[cellX * this.mapHeight + cellY] & 8 >> ((x & 1) << 1) + (y & 1)) != 0;
    }

    public int index(int x, int y) {
        return this.mapHeight * x + y;
    }

    @Override
    public void readFrom(DataInputStream input) throws IOException {
    	// Both sizes are one byte; pixelWidth comes from mapHeight, matching the mapHeight stride
    	// used when drawing.
    	mapWidth = input.readUnsignedByte();
        mapHeight = input.readUnsignedByte();
        pixelWidth = mapHeight * 16;
        pixelHeight = mapWidth * 16;
        // mapHeight 40 with edgeX 240 gives 640 - 240 - 1 = 399; maps no larger than the screen
        // clamp to 0.
        maxScrollX = pixelWidth - edgeX - 1;
        maxScrollY = pixelHeight - edgeY - 1;
        if (maxScrollY < 0) {
            maxScrollY = 0;
        }

        if (maxScrollX < 0) {
            maxScrollX = 0;
        }

        compressed = input.readBoolean();
        tileIds = new short[mapHeight * mapWidth];

        for(int i = 0; i < tileIds.length; ++i) {
            // readByte is signed, so the stored values run from -128 to 127.
            tileIds[i] = (short)input.readByte();
        }

        PathFinder.setTileFlags(tileIds);
        int numSources = input.readUnsignedByte();
        tileSets = new CacheHandle[numSources];
        if (tileIndex != null) {
            tileIndex.clear();
        }

        tileIndex = new IntMap(numSources);
        // Keys run across all sources in order: sources with 3 and 2 frames use keys 0–2 and 3–4.
        int key = 0;

        for(int source = 0; source < numSources; ++source) {
            tileSets[source] = ResourceManager.acquireSprite(input.readUTF());
            int frameCount = input.readUnsignedByte();

            for(int frame = 0; frame < frameCount; ++frame) {
                tileIndex.put(key, source << 8 | input.readUnsignedByte() & 255);
                ++key;
            }
        }

        rowOffsets = new int[mapHeight * mapWidth];
        // The available bytes less the count bytes, one per two cells rounded up: 1600 cells use
        // 800.
        tileData = new byte[input.available() - (mapHeight * mapWidth + 1) / 2];
        int position = 0;
        int packedCounts = 0;

        for(int i = 0; i < rowOffsets.length; ++i) {
            int count;
            // two 4-bit entry counts are packed into each byte
            if ((i & 1) == 0) {
                packedCounts = input.readUnsignedByte();
                // Even cells read a fresh byte and use its high nibble, odd cells its low one, so
                // a cell holds at most 15 entries.
                count = packedCounts >>> 4 & 15;
            } else {
                count = packedCounts & 15;
            }

            rowOffsets[i] = position;
            if (count > 0) {
                if (this.compressed) {
                    for(int n = 0; n < count; ++n) {
                        byte value;
                        tileData[position++] = value = input.readByte();
                        // Mirrors the decoding in drawCell: a set high bit means a second byte
                        // follows.
                        if ((value & 128) != 0) {
                            tileData[position++] = input.readByte();
                        }
                    }
                } else {
                    int end = position + count;

                    for(int pos = position; pos < end; ++pos) {
                        tileData[pos] = input.readByte();
                    }

                    position += count;
                }
            }
        }

        // readFrom closes the stream it was given.
        input.close();
        // An existing buffer keeps its size; the default adds one tile of margin on each axis.
        if (buffer == null) {
            setViewport(1, 1);
        }

    }

    public boolean isOutOfBounds(int x, int y) {
        return x < 0 || x >= mapWidth || y < 0 || y >= mapHeight;
    }

	public void setTarget(int x, int y) {
        // Centres the point on screen and adds the offsets before clamping: x 500 with halfWidth
        // 120 gives 380, within a max of 399.
        this.targetX = x - ScreenSize.halfWidth;
        this.targetY = y - ScreenSize.halfHeight;
        if (this.offsetX != 0 || this.offsetY != 0) {
            this.targetX += this.offsetX;
            this.targetY += this.offsetY;
        }

        this.scrollX = this.targetX;
        this.scrollY = this.targetY;
        this.scrollX = Geometry.clamp(this.scrollX, 0, this.maxScrollX);
        this.scrollY = Geometry.clamp(this.scrollY, 0, this.maxScrollY);
    }

    public void scrollBy(int x, int y) {
    	scrollX += x;
    	scrollY += y;
    	// Clamped the same way as setTarget, so a scroll never leaves 0 through the max.
    	scrollX = Geometry.clamp(scrollX, 0, maxScrollX);
    	scrollY = Geometry.clamp(scrollY, 0, maxScrollY);
    }
}
