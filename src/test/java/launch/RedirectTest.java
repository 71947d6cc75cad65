package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameMain;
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
 * After the game's own login, a server picked from the list (s93.s) redirects the client to it
 * (8008): it reconnects, checks its version there and comes back to the intro, now s93.s; ENTER
 * lists the characters (s151.s) and a new one with a typed name enters the world; a restart
 * (script command 1) lists them again and the existing one is chosen.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RedirectTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aServerPickRedirectsAndANewCharacterEntersTheWorld() throws Exception {
		AccountTest.register(host, "ann", "pw2");
		AccountTest.type(host, 320, 88, "pw2");
		host.tap(320, 138);
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.get("s93.s") != null, 10000));

		host.tap(530, 108); // the first server
		int zone = GameServer.current.zonePort;
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance()
				&& GameMain.uiManager.activeScript.script.name.equals("s93.s") && GameServer.current.last(1033).localPort == zone, 60000));
		assertEquals("socket://127.0.0.1:" + zone, PacketHandler.serverUrl);

		host.waitMs(1000);
		host.tap(530, 318); // ENTER on that server: the characters
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.get("s151.s") != null, 10000));
		AccountTest.type(host, 110, 318, "Hero"); // CREATE
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 1, 30000));
		assertEquals("Hero", WorldState.focus.getStringAttr(42));

		host.tap(575, 230); // the HUD's RESTART: script command 1, back to the characters
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance()
				&& GameMain.uiManager.effectScripts.get("s151.s") != null, 10000));
		host.tap(110, 238); // Hero, the existing character
		assertTrue(host.waitFor(() -> GameServer.current.last(1085) != null
				&& GameMain.getInstance().currentScene == SceneManager.getInstance() && SceneManager.getInstance().state == 1, 30000));
		assertEquals("Hero", WorldState.focus.getStringAttr(42));
	}
}
