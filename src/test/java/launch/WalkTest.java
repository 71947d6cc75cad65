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
import standin.GameServer;
import unnamed.Geometry;
import unnamed.Unit;
import unnamed.WorldState;

/** In the world, a tap walks the player there and the server hears the path (1007). */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class WalkTest {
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
	public void tapWalksThereAndSendsThePath() throws Exception {
		Unit me = WorldState.focus;
		// The expected end point is the tapped screen point plus WorldState.getWidth() and
		// getHeight().
		int x = 420 + WorldState.getWidth();
		int y = 140 + WorldState.getHeight();
		host.tap(420, 140);
		// The 16 px tolerance lets the unit stop near, not exactly on, the target, and hasFlag(5)
		// being false is taken here as the walk being over.
		assertTrue(host.waitFor(() -> Math.abs(me.posX - x) < 16 && Math.abs(me.posY - y) < 16 && !me.hasFlag(5), 10000));
		// Gives the client time to send the path before the packet is read.
		host.waitMs(500);
		GameServer.Packet path = GameServer.current.last(1007);
		// The path's final step is the payload's last 4 bytes, and one int carries x, y and
		// direction, each unpacked separately below.
		int last = path.intAt(path.payload.length - 4);
		assertEquals(me.posX, Geometry.unpackX(last));
		assertEquals(me.posY, Geometry.unpackY(last));
		assertEquals(me.direction, Unit.decodeDirection(last));

		// The D-pad walks too, past the HUD's controls, and the server hears that path.
		int before = me.posX;
		// Sent to the top activity, the route a device key takes.
		host.top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(host.waitFor(() -> me.posX > before + 8, 5000));
		host.top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
		// The lambda rereads last(1007) on each poll, so the D-pad walk's newer packet replaces
		// the tap's one.
		assertTrue(host.waitFor(() -> Unit.decodeDirection(GameServer.current.last(1007).intAt(GameServer.current.last(1007).payload.length - 4)) == 3, 5000));
	}
}
