package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.IntroScreen;
import unnamed.Screen2;
import unnamed.ScriptManager;
import unnamed.TextObject;
import unnamed.Widget;

/**
 * The screens that the Java code opens by id load from the UI bundle with the children it reads:
 * a child sized and placed on the 640 x 360 screen, its value slots naming the cell it shows.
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
		onScreen(child(34, 0, 0, 0, false));      // chat box: drawMessages reads x, y, width, height
		onScreen(child(38, 0, 1, 0, true));       // 8002 kind 2: the text of (1,0,0,57)
		child(48, 0, 1, 0, true);                 // centred notice: sized by the code, text of (1,0,0,57)
		assertTrue(child(61, 0, 10, 3, true).thirdArg() > 0); // cast bar: percent and skill name of (10,3,0)
		assertTrue(child(119, 0, 11, 5, false).fourthArg() > 0); // target plates over the unit's attributes (11,5,0)
		assertTrue(child(120, 0, 11, 5, false).fourthArg() > 0);
		for (int i = 0; i < 3; i++) {             // confirm dialog of s45.s: panel, yes, no on (1,2,0)
			onScreen(child(45, i, 1, 2, true));
		}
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
