/*
 * Fixes the screen at 640 by 360 and derives its halves by shifting (320 and 180) and a
 * full-screen rectangle at the origin.
 */
package unnamed;

// 屏幕尺寸
public final class ScreenSize {
	public static short screenWidth;
	public static short screenHeight;
	public static short halfWidth;
	public static short halfHeight;
	public static short[] screenRect;

	static {
		ScreenSize.screenWidth = 640;
		ScreenSize.screenHeight = 360;
		ScreenSize.halfWidth = (short) (ScreenSize.screenWidth >> 1);
		ScreenSize.halfHeight = (short) (ScreenSize.screenHeight >> 1);
		screenRect = new short[] { 0, 0, ScreenSize.screenWidth,
				ScreenSize.screenHeight };
	}
}
