package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.lang.reflect.Field;

import main.GameMain;
import main.ScriptRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.BitmapImage;
import unnamed.GameView;
import unnamed.IntroScreen;
import unnamed.Screen2;
import unnamed.ScriptManager;
import unnamed.TextObject;
import unnamed.Widget;

/**
 * The screens that the Java code opens by id load from the UI bundle with the children it reads:
 * a child sized and placed on the 640 x 360 screen, its value slots naming the cell it shows. In
 * the world, the server's notices show their text on them, and the confirm dialog (s45.s) answers.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ScreensTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void screensOpenedByIdHoldWhatTheCodeReads() throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 60000));
		// Loaded here, at the intro, where the game thread opens none of them.
		onScreen(child(34, 0, 0, 0, false));      // chat box: drawMessages reads x, y, width, height
		onScreen(child(38, 0, 1, 0, true));       // 8002 kind 2: the text of (1,0,0,57)
		child(48, 0, 1, 0, true);                 // centred notice: sized by the code, text of (1,0,0,57)
		assertTrue(child(61, 0, 10, 3, true).thirdArg() > 0); // cast bar: percent and skill name of (10,3,0)
		assertTrue(child(119, 0, 11, 5, false).fourthArg() > 0); // target plates over the unit's attributes (11,5,0)
		assertTrue(child(120, 0, 11, 5, false).fourthArg() > 0);
		for (int i = 0; i < 3; i++) {             // confirm dialog of s45.s: panel, yes, no on (1,2,0)
			onScreen(child(45, i, 1, 2, true));
		}

		assertTrue(host.login("alice", "secret"));
		host.send(8003, "i:-1", "b:18", "s:WWWWWWWW");    // notice: screen 48, centred, sized to the text
		assertTrue(host.waitFor(() -> count(0x303030, 250, 170, 140, 20) > 100 && count(0xffffff, 250, 170, 140, 20) > 20, 3000));
		host.send(8002, "b:2", "b:1", "i:0", "s:WWWWWWWW", "b:-1", "i:-1"); // kind 2: the box of screen 38
		assertTrue(host.waitFor(() -> count(0x203848, 140, 120, 360, 120) > 1000 && count(0xffffff, 140, 120, 360, 120) > 20, 3000));
		host.tap(320, 320);                                // a tap closes it
		assertTrue(host.waitFor(() -> count(0x203848, 140, 120, 360, 120) == 0, 3000));

		host.key(android.view.KeyEvent.KEYCODE_BACK);      // BACK asks whether to leave: s45.s on screen 45
		assertTrue(host.waitFor(() -> GameMain.getInstance().state == 3 && count(0x2E7D32, 200, 220, 100, 30) > 1000, 5000));
		host.tap(390, 235);                                // no: (1,2,0,14) = 2, the game goes on
		assertTrue(host.waitFor(() -> GameMain.getInstance().state == 0 && !ScriptRunner.infoScript.isActive(), 3000));
	}

	/** The pixels of the color in the box (x, y, w, h) of the frame the game draws. */
	private int count(int color, int x, int y, int w, int h) {
		Bitmap frame;
		try {
			Field level = GameView.class.getDeclaredField("level");
			level.setAccessible(true);
			Field bitmap = BitmapImage.class.getDeclaredField("bitmap");
			bitmap.setAccessible(true);
			frame = (Bitmap) bitmap.get(level.get(host.view));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		int n = 0;
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				n += frame.getPixel(i, j) == (0xff000000 | color) ? 1 : 0;
			}
		}
		return n;
	}

	/** Child i of screen id, whose value slots are (layer, row, 0), with a text object if text. */
	private static Widget child(int id, int i, int layer, int row, boolean text) {
		Screen2 screen = ScriptManager.scripts.loadScreen(id);
		assertNotNull("screen " + id, screen);
		Widget w = screen.children[i];
		String at = "screen " + id + " child " + i;
		assertEquals(at, layer, w.getValue2(0));
		assertEquals(at, row, w.getValue2(1));
		assertEquals(at, 0, w.getValue2(2));
		boolean hasText = false;
		for (int a = 0; a < w.actionCount; a++) {
			hasText |= w.actions[a] instanceof TextObject;
		}
		assertEquals(at + " text", text, hasText);
		return w;
	}

	private static void onScreen(Widget w) {
		assertTrue(w.thirdArg() > 0 && w.fourthArg() > 0);
		assertTrue(w.firstArg() >= 0 && w.firstArg() + w.thirdArg() <= 640);
		assertTrue(w.secondArg() >= 0 && w.secondArg() + w.fourthArg() <= 360);
	}
}
