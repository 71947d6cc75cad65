/*
 * Logs in, presses BACK, and waits for game state 3 with the info script active, which is the exit
 * confirm. It then taps the confirm's yes and expects the game activity to finish and the
 * connection to close.
 */
package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import main.GameMain;
import main.ScriptRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import unnamed.ConnectionManager;

/** In the world, BACK asks whether to leave the game; yes ends the game thread and the activity. */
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
		assertTrue(host.login("dave", "secret"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.waitFor(() -> GameMain.getInstance().state == 3 && ScriptRunner.infoScript.isActive(), 5000));
		host.tap(YES_X, YES_Y); // the confirm's yes
		assertTrue(host.waitFor(() -> host.activities.get(0).isFinishing(), 10000));
		assertFalse(ConnectionManager.getInstance().isConnected());
	}

	private static final int YES_X = 250;
	private static final int YES_Y = 235;
}
