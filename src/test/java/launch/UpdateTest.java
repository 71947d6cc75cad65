package launch;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.bridetra.platform.net.NetClient;
import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import unnamed.ResourceLoadScreen;

/**
 * The SDK's update check at the loading screen: when the update server holds a newer version
 * than the app's, the game asks for the update and its button ends the game.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class UpdateTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void aRequiredUpdateEndsTheGame() throws Exception {
		NetClient.getInstance().setNewestVersion(2); // the app is version 1
		host.start();
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(update.isShowing());
		// The loading screen waits for the answer and goes no further.
		assertTrue(GameMain.getInstance().currentScene == ResourceLoadScreen.getInstance());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> host.activities.get(0).isFinishing(), 10000));
	}
}
