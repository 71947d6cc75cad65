package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The J2ME drawing context over an Android canvas: J2ME colors (setColor ignores alpha), J2ME
 * anchors for images and regions, J2ME transforms for drawRegion and a clip that setClip replaces.
 */
public class Graphics {
    // J2ME anchor bits.
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;

    // J2ME transforms of drawRegion.
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_MIRROR_ROT270 = 4;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR_ROT90 = 7;

    /**
     * Paint of the shapes (rectangles and lines); images draw with their own paint, so the current
     * color never tints or fades them.
     */
    public Paint paint = new Paint();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Canvas canvas;
    // Save count of the state before the current clip, or -1 while the clip is the whole canvas.
    private int clipSave = -1;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    // Reused by drawRGB while the size stays the same.
    private Bitmap rgbBitmap;
    private int[] rgbPixels;

    public Graphics() {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        // A square cap makes a line cover both of its end pixels, as in J2ME.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setColor(0xff000000);
    }

    /**
     * Binds the canvas to draw on. scaleX and scaleY are the factors the caller scales the canvas
     * by for drawing: the clip starts as the whole canvas in those scaled units.
     */
    public void setCanvas(Canvas canvas, float scaleX, float scaleY) {
        this.canvas = canvas;
        this.clipSave = -1;
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = (int) (canvas.getWidth() / scaleX);
        this.clipHeight = (int) (canvas.getHeight() / scaleY);
    }

    /**
     * J2ME color 0xRRGGBB; the top byte is ignored and the color drawn opaque.
     */
    public void setColor(int rgb) {
        paint.setColor(0xff000000 | rgb);
    }

    /**
     * Color 0xAARRGGBB, drawn with its own alpha.
     */
    public void setAlphaColor(int argb) {
        paint.setColor(argb);
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /**
     * Fills the area the outline of drawRect(x, y, width, height) encloses, both edges included:
     * width + 1 by height + 1 pixels.
     */
    public void fillRectangle(int x, int y, int width, int height) {
        fillRect(x, y, width + 1, height + 1);
    }

    /**
     * J2ME outline: covers width + 1 by height + 1 pixels; nothing for a negative size.
     */
    public void drawRect(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            return;
        }
        fillRect(x, y, width + 1, 1);
        fillRect(x, y + height, width + 1, 1);
        fillRect(x, y + 1, 1, height - 1);
        fillRect(x + width, y + 1, 1, height - 1);
    }

    /**
     * Outline between two corners, both included.
     */
    public void drawRectangle(int x1, int y1, int x2, int y2) {
        drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * J2ME line: both end pixels are drawn.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        if (x1 == x2 && y1 == y2) {
            fillRect(x1, y1, 1, 1);
        } else {
            canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        }
    }

    public void drawImage(BitmapImage image, int x, int y, int anchor) {
        Bitmap bitmap = image.bitmap;
        canvas.drawBitmap(bitmap, anchorX(x, bitmap.getWidth(), anchor), anchorY(y, bitmap.getHeight(), anchor), imagePaint);
    }

    /**
     * Draws the width by height region at srcX, srcY of the image, turned by a J2ME transform;
     * the anchor places the turned region (whose width and height swap for the quarter turns).
     */
    public void drawRegion(BitmapImage image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = image.bitmap;
        srcRect.set(srcX, srcY, srcX + width, srcY + height);
        if (transform == TRANS_NONE) {
            int left = anchorX(x, width, anchor);
            int top = anchorY(y, height, anchor);
            dstRect.set(left, top, left + width, top + height);
            canvas.drawBitmap(bitmap, srcRect, dstRect, imagePaint);
            return;
        }
        // (u, v) in the region maps to (a * u + b * v + tx, c * u + d * v + ty) in the turned region.
        int a = 0, b = 0, c = 0, d = 0, tx = 0, ty = 0;
        switch (transform) {
            case TRANS_MIRROR:
                a = -1; d = 1; tx = width;
                break;
            case TRANS_ROT180:
                a = -1; d = -1; tx = width; ty = height;
                break;
            case TRANS_MIRROR_ROT180:
                a = 1; d = -1; ty = height;
                break;
            case TRANS_ROT90:
                b = -1; c = 1; tx = height;
                break;
            case TRANS_ROT270:
                b = 1; c = -1; ty = width;
                break;
            case TRANS_MIRROR_ROT90:
                b = -1; c = -1; tx = height; ty = width;
                break;
            case TRANS_MIRROR_ROT270:
                b = 1; c = 1;
                break;
            default:
                throw new IllegalArgumentException("transform " + transform);
        }
        boolean quarterTurn = b != 0;
        int turnedWidth = quarterTurn ? height : width;
        int turnedHeight = quarterTurn ? width : height;
        int left = anchorX(x, turnedWidth, anchor);
        int top = anchorY(y, turnedHeight, anchor);
        matrixValues[Matrix.MSCALE_X] = a;
        matrixValues[Matrix.MSKEW_X] = b;
        matrixValues[Matrix.MTRANS_X] = -a * srcX - b * srcY + tx + left;
        matrixValues[Matrix.MSKEW_Y] = c;
        matrixValues[Matrix.MSCALE_Y] = d;
        matrixValues[Matrix.MTRANS_Y] = -c * srcX - d * srcY + ty + top;
        matrixValues[Matrix.MPERSP_0] = 0f;
        matrixValues[Matrix.MPERSP_1] = 0f;
        matrixValues[Matrix.MPERSP_2] = 1f;
        matrix.setValues(matrixValues);
        int save = canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(bitmap, srcRect, srcRect, imagePaint);
        canvas.restoreToCount(save);
    }

    /**
     * J2ME drawRGB: width by height pixels 0xAARRGGBB from rgb, row i starting at
     * offset + i * scanLength; without processAlpha every pixel is drawn opaque.
     */
    public void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (rgbBitmap == null || rgbBitmap.getWidth() != width || rgbBitmap.getHeight() != height) {
            rgbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rgbPixels = new int[width * height];
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = rgb[offset + row * scanLength + col];
                rgbPixels[row * width + col] = processAlpha ? pixel : pixel | 0xff000000;
            }
        }
        rgbBitmap.setPixels(rgbPixels, 0, width, 0, 0, width, height);
        canvas.drawBitmap(rgbBitmap, x, y, imagePaint);
    }

    /**
     * Replaces the clip with the given rectangle (J2ME setClip).
     */
    public void setClip(int x, int y, int width, int height) {
        if (clipSave >= 0) {
            canvas.restoreToCount(clipSave);
        }
        clipSave = canvas.save();
        // The canvas sorts a reversed rectangle, so an empty clip keeps its size at zero.
        canvas.clipRect(x, y, x + Math.max(width, 0), y + Math.max(height, 0));
        clipX = x;
        clipY = y;
        clipWidth = Math.max(width, 0);
        clipHeight = Math.max(height, 0);
    }

    /**
     * Narrows the clip to its intersection with the given rectangle (J2ME clipRect).
     */
    public void clipRect(int x, int y, int width, int height) {
        int left = Math.max(clipX, x);
        int top = Math.max(clipY, y);
        int right = Math.min(clipX + clipWidth, x + width);
        int bottom = Math.min(clipY + clipHeight, y + height);
        setClip(left, top, right - left, bottom - top);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    private static int anchorX(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private static int anchorY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }
}
