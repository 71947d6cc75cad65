/*
 * Wraps an Android Bitmap for images that are created blank or decoded from a stream, an asset or
 * a byte range, and hands out a Graphics that draws onto it. createGraphics binds a new Canvas to
 * the bitmap, so drawing through the returned Graphics changes this image.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.DataInputStream;
import java.io.IOException;

public class BitmapImage {
	Bitmap bitmap;
	Canvas canvas;	 
	
	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
	
	public static BitmapImage create(int width,int height) {
		BitmapImage b = new BitmapImage();
		b.bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		return b;
	}
	public static BitmapImage decodeStream(DataInputStream is) {
		BitmapImage b = new BitmapImage();
		// If the bytes cannot be decoded, BitmapFactory yields null, so the returned image holds a
		// null bitmap.
		b.bitmap = BitmapFactory.decodeStream(is);
		return b;
	}
	public static BitmapImage loadAsset(String name) throws IOException {
		DataInputStream dataInputStream = new DataInputStream(IoUtil.getResource(name));
	    BitmapImage m = decodeStream(dataInputStream);
	    dataInputStream.close();
	    return m;
	} 
	public static BitmapImage decodeBytes(byte[] b, int offset, int length) {		
		BitmapImage m = new BitmapImage();
        m.bitmap = BitmapFactory.decodeByteArray(b, offset, length);
         return m;
	}
	public Graphics createGraphics() {
		canvas = new Canvas(bitmap);
		Graphics g = new Graphics();
		g.setCanvas(canvas, 1f, 1f);
		g.paint.setAntiAlias(true);
		return g;
	}
}
