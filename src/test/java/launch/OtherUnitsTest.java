/*
 * After the @Before login, the test builds server packets from typed fields with host.send and
 * polls the viewport by unit id until the game thread has applied them. The ids 2 and 3 set by the
 * two arrival packets are the keys that the later path and removal packets use.
 */
package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameMain;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.Unit;

/** Other units that the server sends arrive, move along the paths it sends, and go when removed. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class OtherUnitsTest {
	private final Host host = new Host();

	@Before
	public void enterWorld() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		host.waitMs(1000);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void otherUnitsArriveMoveAndGo() throws Exception {
		host.send(5028, "i:2", "h:" + (0x5000 | 37), "s:hero.ani", "h:" + (0x3000 | 21), "i:4", "h:" + (0x3000 | 120), "i:240", "h:" + (0x3000 | 121), "i:300", "h:-1", "b:-1");
		host.send(5006, "i:3", "h:" + (0x5000 | 37), "s:mob.ani", "h:" + (0x3000 | 21), "i:4", "h:" + (0x3000 | 120), "i:420", "h:" + (0x3000 | 121), "i:340", "h:-1", "b:-1", "i:-1");
		assertTrue(host.waitFor(() -> GameMain.viewport.getObject(2) != null && GameMain.viewport.getObject(3) != null, 5000));
		Unit player = GameMain.viewport.getObject(2);
		Unit monster = GameMain.viewport.getObject(3);
		// Their first paths: the player's from where it stands (facing 3), then left (facing 1).
		host.send(5077, "i:1", "i:2", "h:2", "i:" + Unit.encodeDirection(240 << 16 | 300, 3), "i:" + Unit.encodeDirection(160 << 16 | 300, 1), "i:-1");
		host.send(6001, "i:1", "i:3", "i:1", "h:1", "i:" + (500 << 16 | 340), "i:-1");
		// Positions pack x in the high 16 bits and y in the low 16, as these assertions bear out:
		// 160 << 16 | 300 is 10485760 + 300 = 10486060, the player's last point, so posX reaching
		// 160 means the path was followed to its end.
		assertTrue(host.waitFor(() -> player.posX == 160 && monster.posX == 500, 5000));
		assertEquals(300, player.posY);
		host.send(5029, "i:2");
		// 5029 carries only the unit id, and getObject(2) returning null shows that the unit left
		// the viewport.
		assertTrue(host.waitFor(() -> GameMain.viewport.getObject(2) == null, 5000));
	}
}
