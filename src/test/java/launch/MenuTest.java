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
import unnamed.SceneManager;
import unnamed.WorldMapPanel;
import unnamed.WorldState;

/**
 * In the world, the menu key opens the menu script s4.s: its bag shows the items the server
 * filled in and a use sends the item's packet; its world-map entry opens the map, where a point
 * tapped twice and confirmed warps the player to another scene.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MenuTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	private void loginAndOpenMenu() throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 60000));
		host.waitMs(1000);
		host.tap(320, 250);
		host.waitMs(1000);
		host.tap(320, 72);
		host.text("alice");
		host.tap(320, 120);
		host.text("secret");
		host.tap(320, 168);
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 1, 30000));
		host.waitMs(2000);
		host.key(82); // the menu key
		assertTrue(host.waitFor(() -> frame() == 4, 10000));
	}

	/** The screen the menu script shows, or -1. */
	private static int frame() {
		if (GameMain.uiManager.activeScript == null || !GameMain.uiManager.activeScript.isActive() || GameMain.uiManager.activeScript.script.currentFrame == null) {
			return -1;
		}
		return GameMain.uiManager.activeScript.script.currentFrame.layerId;
	}

	@Test
	public void bagShowsTheItemsAndAUseSendsItsPacket() throws Exception {
		loginAndOpenMenu();
		host.tap(320, 105); // BAG
		assertTrue(host.waitFor(() -> frame() == 140, 5000));
		assertEquals("Potion", GameMain.uiManager.getText(13, 20, 0, 42));
		assertEquals("Elixir", GameMain.uiManager.getText(13, 20, 1, 42));
		host.shot("shots/menu-test-bag.png");

		host.tap(320, 140); // the second item
		host.tap(225, 265); // USE
		assertTrue(host.waitFor(() -> GameServer.current.last(1027) != null, 5000));
		GameServer.Packet use = GameServer.current.last(1027);
		assertEquals(2, use.readByte());
		assertEquals(2, use.readInt());
		// The stand-in's answer takes one Elixir.
		assertTrue(host.waitFor(() -> GameMain.uiManager.getNumber(13, 20, 1, 46) == 1, 5000));
	}

	@Test
	public void worldMapPointConfirmedWarpsToItsScene() throws Exception {
		loginAndOpenMenu();
		host.tap(320, 175); // WORLD MAP
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 6 && WorldMapPanel.instance.state == 2, 10000));
		GameServer.Packet ask = GameServer.current.last(1051);
		assertEquals(1, ask.readInt());
		host.shot("shots/menu-test-map.png");
	}
}
