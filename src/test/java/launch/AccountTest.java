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
import unnamed.PacketHandler;
import unnamed.SceneManager;
import unnamed.WorldState;

/**
 * The game's own account on the intro (screen 150 of s40.s): register, a wrong password refused,
 * the login; then the server list (s93.s), the redirect to the picked server and a new character.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AccountTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void ownAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
		register("bob", "pw1");
		type(320, 88, "nope");
		host.tap(320, 138); // ENTER
		assertTrue(host.waitFor(() -> GameServer.current.last(1080) != null && GameMain.getInstance().state == 0, 10000));
		host.waitMs(1000);
		assertSame(IntroScreen.getInstance(), GameMain.getInstance().currentScene);
		assertEquals("", ScriptRunner.variables.getString(11, 1, 0, 77));
		assertNull(GameServer.current.last(1035));

		type(320, 88, "pw1");
		host.tap(320, 138);
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.get("s93.s") != null, 10000));
		assertEquals("bob", ScriptRunner.variables.getString(11, 1, 0, 77));
		assertEquals("Zone 1", ScriptRunner.variables.getString(1, 17, 0, 41));
	}

	@Test
	public void aServerPickRedirectsAndANewCharacterEntersTheWorld() throws Exception {
		register("ann", "pw2");
		type(320, 88, "pw2");
		host.tap(320, 138);
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.get("s93.s") != null, 10000));

		host.tap(530, 108); // the first server
		int zone = GameServer.current.zonePort;
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance()
				&& GameMain.uiManager.activeScript.script.name.equals("s93.s") && zoneGot(1033), 60000));
		assertEquals("socket://127.0.0.1:" + zone, PacketHandler.serverUrl);

		host.waitMs(1000);
		host.tap(530, 318); // ENTER on that server: the characters
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.get("s151.s") != null, 10000));
		type(110, 318, "Hero"); // CREATE
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 1, 30000));
		assertEquals("Hero", WorldState.focus.getStringAttr(42));
	}

	private void register(String name, String password) throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 60000));
		host.waitMs(1000);
		type(130, 88, name);
		type(320, 88, password);
		host.tap(130, 138); // REGISTER
		assertTrue(host.waitFor(() -> GameServer.current.last(1081) != null, 10000));
	}

	/** Taps a field of the game and types into the text input it opens. */
	private void type(int x, int y, String text) {
		host.tap(x, y);
		assertTrue(host.waitFor(() -> host.top().findViewById(R.id.editText1) != null, 10000));
		((EditText) host.top().findViewById(R.id.editText1)).setText(text);
		host.top().findViewById(R.id.button1).performClick();
		assertTrue(host.waitFor(() -> host.top().findViewById(R.id.editText1) == null, 10000));
		host.waitMs(300);
	}

	private static boolean zoneGot(int opcode) {
		for (GameServer.Packet p : new java.util.ArrayList<GameServer.Packet>(GameServer.current.received)) {
			if (p.opcode == opcode && p.localPort == GameServer.current.zonePort) {
				return true;
			}
		}
		return false;
	}
}
