package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.Unit;

/** A skill cast from a key goes out as 1008 and its answer takes the skill's power off the monster's HP. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class FightTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aSkillCastFromAKeyTakesItsPowerOffTheMonstersHp() throws Exception {
		host.start();
		assertTrue(host.login("alice", "secret"));
		host.run("send 5006 i:3001 h:20517 s:mob.ani h:20522 s:Wolf h:12408 i:240 h:12409 i:340 h:12291 i:100 h:12290 i:100 h:-1 b:-1 i:-1");
		host.waitMs(1000);
		// Key 1 (shortcut slot 0: Fire, power 55) at the nearest monster; the hit lands while the key
		// is held, before the chain of strikes the cast starts goes on.
		Unit wolf = GameMain.viewport.getObject(3001);
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		assertTrue(host.waitFor(() -> wolf.getAttr(2) == 45, 5000));
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
		GameServer.Packet cast;
		synchronized (GameServer.current) {
			cast = GameServer.current.received.stream().filter(p -> p.opcode == 1008).findFirst().get();
		}
		cast.rewind();
		assertEquals(3001, cast.readInt());
		assertEquals(102, cast.readInt());
	}
}
