package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridetra.platform.DkPlatform;
import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.ConnectionManager;
import unnamed.IntroScreen;
import unnamed.SceneManager;

/**
 * In the world the server goes away: the game's own watch finds the connection lost (no time packet
 * for 30 s: its heartbeat 1012 fails to go out; else lost after 60 s), a tap goes back to the intro
 * on a new connection, and LOGIN by the remembered session enters the world again.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class LostConnectionTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aLostConnectionGoesBackIntoTheWorld() throws Exception {
		host.start();
		assertTrue(host.login("erin", "secret"));
		String session = DkPlatform.getInstance().dkGetSessionId();
		// The world's files are in and its watch restarted: a heartbeat after the last file request,
		// answered by a time packet; nothing else is due.
		assertTrue(host.waitFor(() -> GameServer.current.opcodes().lastIndexOf(1012) > GameServer.current.opcodes().lastIndexOf(1037), 10000));
		host.waitMs(500);
		long dropped = System.currentTimeMillis();
		GameServer.current.drop();
		// The watch: state 2 when the heartbeat's write fails, 4 when 60 s pass; not before its 30 s.
		assertTrue(host.waitFor(() -> GameMain.getInstance().state == 2 || GameMain.getInstance().state == 4, 90000));
		assertTrue(System.currentTimeMillis() - dropped > 25000);
		assertFalse(ConnectionManager.getInstance().isConnected());

		host.tap(320, 180);
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance() && ConnectionManager.getInstance().isConnected()
				&& GameMain.uiManager.activeScript != null && GameMain.uiManager.activeScript.script.currentFrame != null, 30000));
		host.waitMs(1000);
		host.tap(320, 250); // LOGIN: the SDK logs in by its remembered session, without its page
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == SceneManager.getInstance() && SceneManager.getInstance().state == 1, 30000));
		assertEquals(2, GameServer.current.opcodes().stream().filter(op -> op == 1074).count());
		GameServer.Packet account = GameServer.current.last(1074);
		account.rewind();
		account.readInt();
		assertEquals("erin", account.readString());
		assertEquals(session, account.readString());
	}
}
