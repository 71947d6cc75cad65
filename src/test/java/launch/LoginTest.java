package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.ui.DKLoginActivity;
import main.GameMain;
import main.Midlet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.GameServer;
import unnamed.ConnectionManager;
import unnamed.IntroScreen;
import unnamed.SceneManager;
import unnamed.WorldState;

/**
 * From the intro, the SDK login page logs in with a name and password and the player enters the
 * world; a logout from the SDK leads back to the login.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class LoginTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void loginFromTheIntroEntersTheWorld() throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 60000));
		host.waitMs(1000);
		host.tap(320, 250); // the intro's LOGIN control
		assertTrue(host.waitFor(() -> host.top() instanceof DKLoginActivity, 10000));

		host.tap(320, 72);
		host.text("alice");
		host.tap(320, 168); // no password: the page stays
		assertTrue(host.top() instanceof DKLoginActivity);
		assertNull(GameServer.current.last(1074));

		host.tap(320, 120);
		host.text("secret");
		host.tap(320, 168);
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 1, 30000));

		GameServer.Packet account = GameServer.current.last(1074);
		account.rewind();
		account.readInt();
		assertEquals("alice", account.readString());
		assertEquals(DkPlatform.getInstance().dkGetSessionId(), account.readString());
		assertTrue(GameMain.getInstance().currentScene == SceneManager.getInstance());
		assertEquals("map1.ogm", WorldState.scene.level.name);
		assertEquals("alice", WorldState.focus.getStringAttr(42));

		// A logout from the SDK asks to relaunch; yes disconnects and opens a new login.
		assertTrue(host.top() instanceof Midlet);
		LoginManager.getInstance().logout(host.top());
		AlertDialog relaunch = (AlertDialog) ShadowDialog.getLatestDialog();
		relaunch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof DKLoginActivity, 10000));
		assertFalse(ConnectionManager.getInstance().isConnected());
	}
}
