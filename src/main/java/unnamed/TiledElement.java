/*
 * Fills the element box with copies of one tile of an animation resource, centering the tile grid
 * and clipping it to the box. Tile bounds come from the resource's bounds array once it is ready.
 * tileMode from property 6 picks the flip and rotation used for offsets and drawing. isHold and
 * isRelease recompute the same offsets to hit-test the box through GameMain. reset releases the
 * handle but keeps tileCoords, so a reload reuses the earlier bounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TiledElement extends GameObject {

    private int offsetX2;
    private int offsetY2;
    private CacheHandle tileSet;
    private int tileIndex;
    private int tileMode;
    /**
     * Four entries per tile at tileIndex*4: width is entry 2 minus entry 0 and height is entry 3
     * minus entry 1.
     */
    private short[] tileCoords;
    private int tileWidth;
    private int tileHeight;
    private String tileSetName;

    public TiledElement() {
        this.kind = 5;
    }

    /**
     * Applies the same offset rule as render, without the readiness check; it does nothing until
     * loadTileSet has filled tileCoords. For an unrotated tile with entries (-4, -6, 12, 10), mode
     * 0 gives offsets -4 and -6, while mode 1 gives -12 for x.
     */
    private void computeOffsets() {
        if (this.tileCoords != null) {
            this.offsetX2 = 0;
            this.offsetY2 = 0;
            this.tileMode = this.getCell(6);
            if (this.tileMode > 3) {
                if ((this.tileMode & 1) != 0) {
                    this.offsetX2 = this.tileCoords[(this.tileIndex << 2) + 1];
                } else {
                    this.offsetX2 = -this.tileCoords[(this.tileIndex << 2) + 3];
                }
                if ((this.tileMode & 2) != 0) {
                    this.offsetY2 = -this.tileCoords[(this.tileIndex << 2) + 2];
                } else {
                    this.offsetY2 = this.tileCoords[this.tileIndex << 2];
                }
            } else {
                if ((this.tileMode & 1) != 0) {
                    this.offsetX2 = -this.tileCoords[(this.tileIndex << 2) + 2];
                } else {
                    this.offsetX2 = this.tileCoords[this.tileIndex << 2];
                }
                if ((this.tileMode & 2) != 0) {
                    this.offsetY2 = -this.tileCoords[(this.tileIndex << 2) + 3];
                } else {
                    this.offsetY2 = this.tileCoords[(this.tileIndex << 2) + 1];
                }
            }
            this.offsetX2 += this.scaledFirst();
            this.offsetY2 += this.scaledSecond();
        }
    }

    @Override
    public void render(Graphics graphics) {
        if (!this.isSkipped() && this.loadTileSet()) {
            this.offsetX2 = 0;
            this.offsetY2 = 0;
            this.tileMode = this.getCell(6);
            int width = 0;
            int height = 0;
            // modes above 3 are rotated, so the tile's sides swap
            if (this.tileMode > 3) {
                width = this.tileHeight;
                height = this.tileWidth;
                if ((this.tileMode & 1) != 0) {
                    this.offsetX2 = this.tileCoords[(this.tileIndex << 2) + 1];
                } else {
                    this.offsetX2 = -this.tileCoords[(this.tileIndex << 2) + 3];
                }
                if ((this.tileMode & 2) != 0) {
                    this.offsetY2 = -this.tileCoords[(this.tileIndex << 2) + 2];
                } else {
                    this.offsetY2 = this.tileCoords[this.tileIndex << 2];
                }
            } else {
                width = this.tileWidth;
                height = this.tileHeight;
                if ((this.tileMode & 1) != 0) {
                    this.offsetX2 = -this.tileCoords[(this.tileIndex << 2) + 2];
                } else {
                    this.offsetX2 = this.tileCoords[this.tileIndex << 2];
                }
                if ((this.tileMode & 2) != 0) {
                    this.offsetY2 = -this.tileCoords[(this.tileIndex << 2) + 3];
                } else {
                    this.offsetY2 = this.tileCoords[(this.tileIndex << 2) + 1];
                }
            }
            this.offsetX2 += this.scaledFirst();
            this.offsetY2 += this.scaledSecond();
            this.scratch = Painter.getColors(graphics, this.scratch);
            graphics.setClip(this.offsetX2, this.offsetY2, this.thirdArg(), this.fourthArg());
            // Counts round up: a 50-pixel box with 16-pixel tiles needs 4 columns covering 64.
            // startX then moves by (50-64)/2 = -7, so the overflow splits evenly and the clip
            // trims it.
            int columns = (this.thirdArg() + width - 1) / width;
            int rows = (this.fourthArg() + height - 1) / height;
            int startX = this.scaledFirst() + (this.thirdArg() - columns * width) / 2;
            int startY = this.scaledSecond() + (this.fourthArg() - rows * height) / 2;
            for (int column = 0; column < columns; ++column) {
                for (int row = 0; row < rows; ++row) {
                    this.tileSet.asAnimation().drawWithLayer(graphics, this.tileIndex, null, startX + column * width, startY + row * height, this.tileMode, 0);
                }
            }
            // Restores the colors saved before the clip was set.
            Painter.setColors(graphics, this.scratch);
        }
    }

    /**
     * Returns false until the resource is ready. The handle is acquired once and reused, and the
     * tile size is measured on the first ready call.
     */
    public boolean loadTileSet() {
        boolean ready = true;
        if (this.tileSet == null) {
            this.tileSet = ResourceManager.acquireAnimation(this.tileSetName);
        }
        if (!this.tileSet.isReady()) {
            ready = false;
        } else if (this.tileCoords == null) {
            this.tileCoords = this.tileSet.asAnimation().bounds;
            this.tileWidth = this.tileCoords[(this.tileIndex << 2) + 2] - this.tileCoords[this.tileIndex << 2];
            this.tileHeight = this.tileCoords[(this.tileIndex << 2) + 3] - this.tileCoords[(this.tileIndex << 2) + 1];
        }
        return ready;
    }

    @Override
    public void readBody(DataInputStream stream) throws IOException {
        this.tileSetName = stream.readUTF();
        this.tileSetName = this.tileSetName.substring(this.tileSetName.lastIndexOf(47) + 1);
        this.tileIndex = stream.readShort();
    }

    /**
     * The parent must be a Widget. For parent type 4 the hit box also moves by the inherited
     * offsetX and offsetY.
     */
    @Override
    public boolean isHold() {
        this.computeOffsets();
        if (((Widget)this.parent).type == 4) {
            return main.GameMain.isReleaseHit(this.offsetX2 + this.offsetX, this.offsetY2 + this.offsetY, this.thirdArg(), this.fourthArg());
        }
        return main.GameMain.isReleaseHit(this.offsetX2, this.offsetY2, this.thirdArg(), this.fourthArg());
    }

    @Override
    public boolean isRelease() {
        this.computeOffsets();
        // Uses the same box as isHold, without the type-4 shift, and passes it to
        // GameMain.consumeAnchorHit.
        return main.GameMain.consumeAnchorHit(this.offsetX2, this.offsetY2, this.thirdArg(), this.fourthArg());
    }

    @Override
    public void reset() {
        if (this.tileSet != null) {
            this.tileSet.release();
            this.tileSet = null;
        }
    }

    @Override
    public void onActivate() {
        this.loadTileSet();
    }
}
