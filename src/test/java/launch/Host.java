package launch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import main.GameMain;
import main.Midlet;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import standin.GameServer;
import unnamed.GameView;

/**
 * Does the Android host's part for the game: starts the game-server stand-in, points the client at
 * it, launches main.Midlet, runs the main looper while the game thread runs, and passes taps, keys
 * and screenshots from script lines (tap X Y, key CODE, wait MS, shot FILE.png).
 */
public class Host {
	public ActivityController<Midlet> controller;
	public GameView view;

	public void start() throws IOException {
		int port = GameServer.start(0, new File("stubs/standin/data"));
		System.setProperty("dk.server", "socket://127.0.0.1:" + port);
		controller = Robolectric.buildActivity(Midlet.class).setup();
		view = GameMain.getInstance();
		// Android creates the surface once the view is shown.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, GameView.screenWidth, GameView.screenHeight);
	}

	/**
	 * Stops the stand-in. The game thread runs on until the JVM ends: the game's own exit kills
	 * the process first, which a Robolectric host cannot do.
	 */
	public void stop() {
		GameServer.current.stop();
	}

	/** Runs the main looper for ms milliseconds while the game thread runs. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until done holds or ms milliseconds have passed. */
	public boolean waitFor(java.util.function.BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			waitMs(20);
		}
		return true;
	}

	public void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		waitMs(200);
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
		waitMs(200);
	}

	public void key(int code) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitMs(200);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitMs(200);
	}

	/** Saves the frame that GameView draws each frame into. */
	public void shot(String file) throws Exception {
		Field level = GameView.class.getDeclaredField("level");
		level.setAccessible(true);
		Field bitmap = unnamed.BitmapImage.class.getDeclaredField("bitmap");
		bitmap.setAccessible(true);
		Bitmap frame = (Bitmap) bitmap.get(level.get(view));
		File out = new File(file);
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		try (OutputStream os = new FileOutputStream(out)) {
			frame.copy(Bitmap.Config.ARGB_8888, false).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	/** Runs one script line. */
	public void run(String line) throws Exception {
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
		case "tap":
			tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "key":
			key(Integer.parseInt(w[1]));
			break;
		case "wait":
			waitMs(Long.parseLong(w[1]));
			break;
		case "shot":
			shot(w[1]);
			break;
		default:
			break;
		}
	}
}
