package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import hytx.xxol.DK.R;
import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.ChannelManager;
import unnamed.TextLine;

/**
 * In the world, the HUD's CHAT opens the chat entry, SEND sends the line, and the line comes back
 * shown; WHISPER answers a whisper to the player it came from.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ChatTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	/** Types a line into the text entry the game put up (the field on top, then OK). */
	static void enter(Host host, String text) throws Exception {
		assertTrue(host.waitFor(() -> host.top().findViewById(R.id.editText1) != null, 10000));
		((EditText) host.top().findViewById(R.id.editText1)).setText(text);
		host.top().findViewById(R.id.button1).performClick();
		host.waitMs(500);
	}

	@Test
	public void aLineSentIsShown() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		assertTrue(host.waitFor(() -> GameMain.uiManager.mainScripts.containsKey("s160.s"), 20000));
		host.waitMs(1000);
		host.run("tap 485 24"); // CHAT
		enter(host, "hello all");
		host.run("tap 581 24"); // SEND
		assertTrue(host.waitFor(() -> GameServer.current.last(1041) != null, 10000));

		TextLine all = ChannelManager.getInstance().getSlot(0);
		assertTrue(host.waitFor(() -> all.getCount() == 1, 10000));
		assertTrue(all.getRun(0).combinedName.endsWith("hello all"));
		assertEquals("[World]", all.getRun(0).channelName);
		assertEquals("alice", all.getRun(0).label);

		// A whisper from bob (unit 77); WHISPER answers it: the target is bob, by id and name.
		host.run("send 5020 b:8 i:77 b:0 s:bob i:1 s:alice b:0 s:are_you_there?");
		assertTrue(host.waitFor(() -> all.getCount() == 2, 10000));
		host.run("tap 149 24"); // WHISPER
		enter(host, "yes");
		host.run("tap 581 24"); // SEND
		assertTrue(host.waitFor(() -> GameServer.current.last(1041).payload[0] == 8, 10000));
		GameServer.Packet whisper = GameServer.current.last(1041);
		whisper.rewind();
		whisper.readByte(); // channel
		whisper.readInt(); // sender
		whisper.readByte();
		whisper.readString();
		assertEquals(77, whisper.readInt());
		assertEquals("bob", whisper.readString());
	}
}
