/*
 * Image element that fills its box by tiling one sprite whose path readBody reads. loadImage
 * acquires the sprite on first use, and render draws nothing until it reports ready. The tile grid
 * is centered in the box and clipped to it; reset releases the sprite so the next load acquires it
 * again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TiledImageObject extends GameObject {
    private CacheHandle image;
    private byte rotation;
    private int frameWidth;
    private int frameHeight;
    private String path;

    public TiledImageObject() {
        kind = 1;
    }

    @Override
    public void render(Graphics gfx) {
        if (isSkipped()) {
            return;
        }
        int x = scaledFirst();
        int y = scaledSecond();
        if (!loadImage()) {
            return;
        }
        int w = thirdArg();
        int h = fourthArg();
        scratch = Painter.getColors(gfx, scratch);
        gfx.setClip(x, y, w, h);
        // Tiles per axis are rounded up, then centered so the overflow splits evenly. E.g.
        // 30-pixel tiles in a 100 box need 4 tiles starting 10 pixels before the edge.
        int nx = (frameWidth + w - 1) / frameWidth;
        int ny = (frameHeight + h - 1) / frameHeight;
        int dx = x + (w - frameWidth * nx) / 2;
        int dy = y + (h - frameHeight * ny) / 2;
        for (int ix = 0; ix < nx; ++ix) {
            for (int iy = 0; iy < ny; ++iy) {
                Painter.drawImage(gfx, image.asSprite().getData(), rotation, dx + frameWidth * ix, dy + frameHeight * iy, 0);
            }
        }
        Painter.setColors(gfx, scratch);
    }

    public boolean loadImage() {
        if (image == null) {
            image = ResourceManager.acquireSprite(path);
        }
        if (!image.isReady()) {
            return false;
        }
        rotation = (byte)getCell(6);
        // Rotation codes above 3 swap the sprite's width and height for the tile size.
        if (rotation > 3) {
            frameWidth = image.asSprite().getData().getHeight();
            frameHeight = image.asSprite().getData().getWidth();
        } else {
            frameWidth = image.asSprite().getData().getWidth();
            frameHeight = image.asSprite().getData().getHeight();
        }
        return true;
    }

    @Override
    public void readBody(DataInputStream datainputstream) throws IOException {
        path = datainputstream.readUTF();
        // Keeps what follows the first slash and appends .png, e.g. icons/star becomes star.png;
        // without a slash indexOf gives -1 and the whole string is kept.
        path = path.substring(path.indexOf("/") + 1) + ".png";
    }

    @Override
    public void reset() {
        if (image != null) {
            image.release();
            image = null;
        }
    }

    @Override
    public void onActivate() {
        loadImage();
    }
}
