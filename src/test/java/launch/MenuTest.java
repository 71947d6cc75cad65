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

/**
 * In the world, the menu key opens the menu script s4.s (also after an effect script has ended); its
 * bag shows the items the server filled in, and a use sends the item's packet, whose answer leaves
 * one fewer; its skills screen lists the skills, and a quest update reaches the quest's objective.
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

	/** Opens the menu with its key. */
	static void openMenu(Host host) throws Exception {
		host.key(android.view.KeyEvent.KEYCODE_MENU);
		assertTrue(host.waitFor(() -> screen() == 4, 10000));
	}

	/** The screen the menu script shows, or -1. */
	static int screen() {
		if (GameMain.uiManager.activeScript == null || !GameMain.uiManager.activeScript.isActive() || GameMain.uiManager.activeScript.script.currentFrame == null) {
			return -1;
		}
		return GameMain.uiManager.activeScript.script.currentFrame.layerId;
	}

	@Test
	public void theBagShowsTheItemsAndAUseSendsItsPacket() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		// An effect script that has ended (the dialog answered) no longer keeps the menu shut.
		host.send(6500, "i:-1", "i:" + "s45.s".hashCode(), "z:true", "b:-1");
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.size() == 1, 5000));
		host.tap(250, 235); // yes
		assertTrue(host.waitFor(() -> GameMain.uiManager.effectScripts.size() == 0, 5000));
		openMenu(host);
		host.tap(400, 105); // SKILLS: the skill list the server filled in
		assertTrue(host.waitFor(() -> screen() == 141, 5000));
		assertEquals("Fire", GameMain.uiManager.getText(22, 1, 1, 42));
		host.tap(415, 297); // BACK
		assertTrue(host.waitFor(() -> screen() == 4, 5000));
		host.tap(240, 105); // BAG
		assertTrue(host.waitFor(() -> screen() == 140, 5000));
		assertEquals("Potion", GameMain.uiManager.getText(13, 20, 0, 42));
		assertEquals("Elixir", GameMain.uiManager.getText(13, 20, 1, 42));

		host.tap(320, 140); // the second item
		host.tap(225, 265); // USE
		assertTrue(host.waitFor(() -> GameServer.current.last(1027) != null, 5000));
		GameServer.Packet use = GameServer.current.last(1027);
		use.rewind();
		assertEquals(2, use.readByte());
		assertEquals(2, use.readInt());
		assertTrue(host.waitFor(() -> GameMain.uiManager.getNumber(13, 20, 1, 46) == 1, 5000));

		// A quest update (5021: quest 1, objective slot 0 now 2) lands in the row of layer 19 that the quest names.
		host.send(5021, "i:1", "b:1", "b:0", "h:" + (0x3000 | 43), "i:2", "h:-1");
		assertTrue(host.waitFor(() -> GameMain.uiManager.getNumber(19, 1, 0, 43) == 2, 5000));
	}
}
