package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.List;

import main.GameMain;
import main.Midlet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import standin.GameServer;
import unnamed.GameView;

/**
 * Does the Android host's part for the game: starts the game-server stand-in, points the client at
 * it, launches main.Midlet, runs the main looper while the game thread runs, and passes taps, keys
 * text and screenshots from script lines (tap X Y, text WORDS, key CODE, wait MS, shot FILE.png,
 * dialog N, send OPCODE FIELD..., drop: the stand-in drops its connections).
 */
public class Host {
	public GameView view;
	/** The activities on screen, the top one last. */
	public final List<Activity> activities = new ArrayList<Activity>();
	private int lastX;
	private int lastY;
	private boolean gameFinished;

	/** Where the app's storage is kept between runs (-Ddevice=DIR), as a device keeps it; null for none. */
	private final String device = System.getProperty("device");

	public void start() throws IOException {
		if (device != null) {
			copy(new File(device), RuntimeEnvironment.getApplication().getDataDir());
		}
		int port = GameServer.start(0, new File("stubs/standin/data"));
		System.setProperty("dk.server", "socket://127.0.0.1:" + port);
		activities.add(Robolectric.buildActivity(Midlet.class).setup().get());
		view = GameMain.getInstance();
		// Robolectric's activity reports as its focus only what the host sets: the game view, which
		// takes the focus when shown (Midlet.startApp, KeyboardHandler).
		shadowOf(activities.get(0)).setCurrentFocus(view);
		// Android creates the surface once the view is shown.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, GameView.screenWidth, GameView.screenHeight);
	}

	/**
	 * Stops the stand-in. The game thread runs on until the JVM ends: the game's own exit kills
	 * the process first, which a Robolectric host cannot do.
	 */
	public void stop() throws IOException {
		GameServer.current.stop();
		if (device != null) {
			waitMs(100);
			copy(RuntimeEnvironment.getApplication().getDataDir(), new File(device));
		}
	}

	/**
	 * Runs the main looper for ms milliseconds while the game thread runs, bringing up the
	 * activities that the app starts and dropping those that finish.
	 */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric hands back the last started first: launch them in the order they came.
			List<Intent> started = new ArrayList<Intent>();
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				started.add(0, i);
			}
			for (Intent i : started) {
				launch(i);
			}
			for (int i = activities.size() - 1; i > 0; i--) {
				if (activities.get(i).isFinishing()) {
					activities.remove(i);
				}
			}
			if (!gameFinished && activities.get(0).isFinishing()) {
				gameFinished = true;
				System.out.println("  finished " + activities.get(0).getClass().getName());
			}
			SystemClock.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private void launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (type == Midlet.class) {
				// Back to the game: the activities above it are closed.
				while (activities.size() > 1) {
					activities.remove(activities.size() - 1).finish();
				}
			} else {
				activities.add(Robolectric.buildActivity(type, intent).setup().get());
				System.out.println("  started " + type.getName());
			}
		} catch (ClassNotFoundException | NullPointerException e) {
			// Not one of the app's activities (a browser, the dialer): nothing to show.
		}
	}

	/** From the intro, logs in on the SDK's login page; true once the player is in the world. */
	public boolean login(String name, String password) {
		if (!waitFor(() -> GameMain.getInstance().currentScene == unnamed.IntroScreen.getInstance()
				&& GameMain.uiManager.activeScript != null && GameMain.uiManager.activeScript.script.currentFrame != null, 60000)) {
			return false;
		}
		waitMs(1000);
		tap(320, 250); // the intro's LOGIN control
		if (!waitFor(() -> top() instanceof com.bridetra.platform.ui.DKLoginActivity, 20000)) {
			return false;
		}
		tap(320, 72);
		text(name);
		tap(320, 120);
		text(password);
		tap(320, 168);
		return waitFor(() -> unnamed.SceneManager.getInstance().state == 1, 60000);
	}

	public Activity top() {
		return activities.get(activities.size() - 1);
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

	/** A touch on the top activity's window. */
	public void tap(int x, int y) {
		lastX = x;
		lastY = y;
		android.view.View window = top().getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		waitMs(200);
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
		waitMs(200);
	}

	/** A touch on the middle of a view of the top activity, where the user would touch it. */
	public void tap(android.view.View v) {
		android.graphics.Rect r = new android.graphics.Rect();
		v.getGlobalVisibleRect(r);
		tap(r.centerX(), r.centerY());
	}

	public void key(int code) {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitMs(200);
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitMs(200);
	}

	/** Text typed into the field last tapped in the top activity, as the keyboard would. */
	public void text(String value) {
		android.view.View field = fieldAt(top().getWindow().getDecorView(), lastX, lastY);
		if (field != null) {
			((android.widget.EditText) field).getText().append(value);
		}
		waitMs(100);
	}

	private static android.view.View fieldAt(android.view.View v, int x, int y) {
		android.graphics.Rect r = new android.graphics.Rect();
		if (!v.getGlobalVisibleRect(r) || !r.contains(x, y)) {
			return null;
		}
		if (v instanceof android.widget.EditText) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.view.View found = fieldAt(group.getChildAt(i), x, y);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Saves the frame that GameView draws each frame into, or, while another activity or view is on
	 * top, that window.
	 */
	public void shot(String file) throws Exception {
		Bitmap frame;
		if (top() instanceof Midlet && view.getParent() != null) {
			Field level = GameView.class.getDeclaredField("level");
			level.setAccessible(true);
			Field bitmap = unnamed.BitmapImage.class.getDeclaredField("bitmap");
			bitmap.setAccessible(true);
			frame = (Bitmap) bitmap.get(level.get(view));
		} else {
			android.view.View window = top().getWindow().getDecorView();
			frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new android.graphics.Canvas(frame));
		}
		File out = new File(file);
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		try (OutputStream os = new FileOutputStream(out)) {
			frame.copy(Bitmap.Config.ARGB_8888, false).compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	private static void copy(File from, File to) throws IOException {
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File f : files) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				copy(f, target);
			} else {
				java.nio.file.Files.copy(f.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Presses button N (1 positive, 2 negative, 3 neutral) of the Android dialog on top. */
	public void dialog(int n) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(-n).performClick();
		waitMs(200);
	}

	/**
	 * Has the stand-in send a packet to the client. Fields: b:N byte, z:BOOL, h:N short, i:N int,
	 * l:N long, s:TEXT string (a _ in TEXT is a space).
	 */
	public void send(int opcode, String... fields) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		for (String f : fields) {
			String v = f.substring(2);
			switch (f.charAt(0)) {
			case 'b':
				out.writeByte(Integer.parseInt(v));
				break;
			case 'z':
				out.writeBoolean(Boolean.parseBoolean(v));
				break;
			case 'h':
				out.writeShort(Integer.parseInt(v));
				break;
			case 'i':
				out.writeInt(Integer.parseInt(v));
				break;
			case 'l':
				out.writeLong(Long.parseLong(v));
				break;
			case 's':
				byte[] b = v.replace('_', ' ').getBytes(java.nio.charset.StandardCharsets.UTF_8);
				out.writeShort(b.length);
				out.write(b);
				break;
			default:
				throw new IllegalArgumentException(f);
			}
		}
		GameServer.current.push(opcode, bytes.toByteArray());
		waitMs(200);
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
		case "text":
			text(line.trim().substring(4).trim());
			break;
		case "wait":
			waitMs(Long.parseLong(w[1]));
			break;
		case "shot":
			shot(w[1]);
			break;
		case "dialog":
			dialog(Integer.parseInt(w[1]));
			break;
		case "send":
			send(Integer.parseInt(w[1]), java.util.Arrays.copyOfRange(w, 2, w.length));
			break;
		case "drop":
			GameServer.current.drop();
			break;
		default:
			break;
		}
	}
}
