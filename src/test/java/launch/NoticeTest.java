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

/**
 * A notice from the server shows; a prompt the server opens (script s161.s) sends the typed answer
 * back as a text command with a request id, which the server's notice carrying that id answers.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class NoticeTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aNoticeShowsAndThePromptsAnswerGoesBack() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		host.run("send 8003 i:-1 b:18 s:Welcome_to_the_field");
		assertTrue(host.waitFor(() -> "Welcome to the field".equals(ScriptRunner.variables.getString(1, 0, 0, 57)), 10000));

		host.run("send 6500 i:-1 i:" + "s161.s".hashCode() + " z:true b:-1");
		ChatTest.enter(host, "yes");
		assertTrue(host.waitFor(() -> GameServer.current.last(1018) != null, 10000));
		GameServer.Packet answer = GameServer.current.last(1018);
		answer.rewind();
		assertEquals("yes", answer.readString());
		int request = answer.readInt();
		assertTrue(request >= 1000);
		// The server's notice carrying that id answers the request.
		assertTrue(host.waitFor(() -> GameMain.uiManager.isIdFree(request), 10000));
	}
}
