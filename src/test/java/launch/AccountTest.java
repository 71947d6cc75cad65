/*
 * Runs the game against the local GameServer through Host, through the intro's own account fields.
 * register starts the host, waits for the intro, types a name at (130,88) and a password at
 * (320,88), taps REGISTER and waits until the server has received 1081. The test then logs in with
 * a wrong password and then the right one.
 */
package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import hytx.xxol.DK.R;
import main.GameMain;
import main.ScriptRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.IntroScreen;

/**
 * The game's own account on the intro (screen 150 of s40.s): register, a wrong password refused
 * (a notice answers the login and the intro stays), then the login and the server list (s93.s).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AccountTest {
	/**
	 * A new Host per test; tearDown stops its server.
	 */
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void ownAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
		register(host, "bob", "pw1");
		// Only the password is retyped; the name typed during register stays in its field.
		type(host, 320, 88, "nope");
		host.tap(320, 138); // ENTER
		// The refusal is seen as a received 1080 with the game back in state 0; the extra second
		// lets any scene change happen before the intro is checked.
		assertTrue(host.waitFor(() -> GameServer.current.last(1080) != null && GameMain.getInstance().state == 0, 10000));
		host.waitMs(1000);
		assertSame(IntroScreen.getInstance(), GameMain.getInstance().currentScene);
		// This script variable holds the name once login succeeds; here it is still empty, and no
		// 1035 was sent.
		assertEquals("", ScriptRunner.variables.getString(11, 1, 0, 77));
		assertNull(GameServer.current.last(1035));

		type(host, 320, 88, "pw1");
		host.tap(320, 138);
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.get("s93.s") != null, 10000));
		assertEquals("bob", ScriptRunner.variables.getString(11, 1, 0, 77));
		assertEquals("Zone 1", ScriptRunner.variables.getString(1, 17, 0, 41));
	}

	static void register(Host host, String name, String password) throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 60000));
		host.waitMs(1000);
		type(host, 130, 88, name);
		type(host, 320, 88, password);
		host.tap(130, 138); // REGISTER
		assertTrue(host.waitFor(() -> GameServer.current.last(1081) != null, 10000));
	}

	/** Taps a field of the game and types into the text input it opens. */
	static void type(Host host, int x, int y, String text) {
		// The tap opens the game's text-entry activity; the helper waits for its field, fills it,
		// presses OK, and waits until the field is gone.
		host.tap(x, y);
		assertTrue(host.waitFor(() -> host.top().findViewById(R.id.editText1) != null, 10000));
		((EditText) host.top().findViewById(R.id.editText1)).setText(text);
		host.top().findViewById(R.id.button1).performClick();
		assertTrue(host.waitFor(() -> host.top().findViewById(R.id.editText1) == null, 10000));
		host.waitMs(300);
	}
}
