package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.IntroScreen;
import unnamed.Script;

/** The start: Midlet -> splash -> loading (against the stand-in) -> the intro running s40.s. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class StartTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void startReachesTheIntroWithItsScript() throws Exception {
		host.start();
		// The game thread enters the intro and then opens its script: wait for both.
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance()
				&& GameMain.uiManager.activeScript != null && GameMain.uiManager.activeScript.script.currentFrame != null, 60000));
		Script script = GameMain.uiManager.activeScript.script;
		assertEquals("s40.s", script.name);
		assertNotNull(script.vm);
		assertTrue(script.isRunning());
		// The client checked its version and fetched the script from the server.
		assertTrue(GameServer.current.opcodes().contains(1033));
		assertEquals("s40.s", requested(1037, "s40.s"));

		// Each pass of the game loop, at least 80 ms long, updates the game once.
		long t0 = System.currentTimeMillis();
		int frames = GameMain.frameCount;
		host.waitMs(2000);
		assertTrue(GameMain.frameCount - frames <= (System.currentTimeMillis() - t0) / 80 + 2);

		// The D-pad, its centre and the menu key reach the game as the flags keyToFlag's callers test.
		java.lang.reflect.Field flags = GameMain.class.getDeclaredField("pendingFlags");
		flags.setAccessible(true);
		int[][] keys = {{KeyEvent.KEYCODE_DPAD_UP, 0x4000}, {KeyEvent.KEYCODE_DPAD_DOWN, 0x8000}, {KeyEvent.KEYCODE_DPAD_LEFT, 0x1000}, {KeyEvent.KEYCODE_DPAD_RIGHT, 0x2000}, {KeyEvent.KEYCODE_DPAD_CENTER, 0x10000}, {KeyEvent.KEYCODE_MENU, 0x20000}};
		for (int[] k : keys) {
			host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k[0]));
			assertEquals(k[1], flags.getInt(null) & k[1]);
			host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k[0]));
			assertEquals(0, flags.getInt(null) & k[1]);
		}
	}

	private static String requested(int opcode, String name) {
		for (GameServer.Packet p : GameServer.current.received) {
			p.rewind();
			if (p.opcode == opcode && name.equals(p.readString())) {
				return name;
			}
		}
		return null;
	}
}
