package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import main.GameMain;
import main.ScriptRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.GameConfig2;

/**
 * SOUND on the HUD turns sound on: the server is told (1059) and the setting is kept in the record
 * store xxol_config, which the next start loads (GameConfig2.load and applySettings, as LoaderCache
 * does for "xxol_config"). AUTO sets an option column, which the server is told by 1076.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SettingsTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aSettingIsToldAndKeptForTheNextStart() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		assertTrue(host.waitFor(() -> GameMain.uiManager.mainScripts.containsKey("s160.s"), 20000));
		host.waitMs(1000);
		assertFalse(GameConfig2.soundOn);
		host.run("tap 367 24"); // SOUND
		assertTrue(host.waitFor(() -> GameServer.current.last(1059) != null, 10000));
		assertEquals("true", GameServer.current.settings.values().iterator().next().get("0"));
		host.run("tap 247 24"); // AUTO: an option column, told by 1076
		assertTrue(host.waitFor(() -> GameServer.current.last(1076) != null, 10000));
		assertEquals(1, GameServer.current.last(1076).payload[0]);

		// A new start begins with the defaults and loads the kept record.
		GameConfig2.soundOn = false;
		ScriptRunner.variables.setFlag(4, 0, 0, 14, false);
		GameConfig2.load();
		GameConfig2.applySettings();
		assertTrue(GameConfig2.soundOn);
		assertEquals(1, ScriptRunner.variables.getInt(4, 0, 0, 14));
	}
}
