package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameMain;
import main.ScriptRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.SceneManager;
import unnamed.WorldMapPanel;
import unnamed.WorldState;

/**
 * The menu's world-map entry opens the map the server describes; a point tapped twice and confirmed
 * warps the player to its scene.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class WorldMapTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aConfirmedPointWarpsToItsScene() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		MenuTest.openMenu(host);
		host.tap(320, 175); // WORLD MAP
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 6 && WorldMapPanel.instance.state == 2, 10000));
		GameServer.Packet ask = GameServer.current.last(1051);
		ask.rewind();
		assertEquals(1, ask.readInt()); // the map of the scene

		host.tap(294, 104); // Town: selected
		host.tap(294, 104); // again: the confirm dialog
		assertTrue(host.waitFor(() -> ScriptRunner.infoScript != null && ScriptRunner.infoScript.isActive(), 5000));
		host.tap(250, 235); // yes
		assertTrue(host.waitFor(() -> WorldState.scene.frameCount == 2 && SceneManager.getInstance().state == 1, 15000));
		GameServer.Packet leave = GameServer.current.last(1052);
		leave.rewind();
		assertEquals(2, leave.readInt());
		assertEquals("Town", GameMain.uiManager.titleText);
	}
}
