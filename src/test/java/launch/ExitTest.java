package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.ConnectionManager;
import unnamed.IntroScreen;

/** BACK asks whether to leave the game; yes ends the game thread and the activity. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class ExitTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void backAndYesEndTheActivity() throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 60000));
		host.waitMs(1000);
		host.key(KeyEvent.KEYCODE_BACK);
		host.waitMs(1000);
		assertFalse(host.activities.get(0).isFinishing());
		host.tap(YES_X, YES_Y); // the confirm's yes
		assertTrue(host.waitFor(() -> host.activities.get(0).isFinishing(), 10000));
		assertFalse(ConnectionManager.getInstance().isConnected());
	}

	private static final int YES_X = 250;
	private static final int YES_Y = 235;
}
