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
import unnamed.ScriptPlayer;

/** Tapping an NPC walks up to it and asks what it offers; the menu the server names opens, and its entry goes out. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class TalkTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/**
	 * Looked up afresh on every call, so it gives null until the script is registered under
	 * s130.s.
	 */
	private static ScriptPlayer menu() {
		return (ScriptPlayer) GameMain.uiManager.effectScripts.get("s130.s");
	}

	@Test
	public void talkingToAnNpcOpensItsMenuAndSendsTheEntry() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		// The leading i:2001 is the id that the talk packet has to echo back below.
		host.run("send 5007 i:2001 h:20517 s:hero.ani h:20522 s:Elder h:12408 i:400 h:12409 i:300 h:-1 b:-1 i:-1");
		host.waitMs(1000);
		host.tap(400, 160); // the Elder
		assertTrue(host.waitFor(() -> menu() != null && menu().isActive(), 10000));
		GameServer.Packet talk = GameServer.current.last(1016);
		talk.rewind();
		assertEquals(2001, talk.readInt());

		host.waitMs(1000);
		host.tap(320, 155); // the menu's entry
		assertTrue(host.waitFor(() -> GameServer.current.last(1017) != null, 5000));
		assertEquals(1, GameServer.current.last(1017).payload[0]);
		// Removal of the script and deactivation both count as closed.
		assertTrue(host.waitFor(() -> menu() == null || !menu().isActive(), 5000));
	}
}
