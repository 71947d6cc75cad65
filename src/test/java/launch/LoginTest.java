package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.ui.DKAccountManagerActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import standin.GameServer;
import unnamed.IntroScreen;
import unnamed.SceneManager;
import unnamed.WorldState;

/**
 * From the intro, the SDK login page logs in with a name and password and the player enters the
 * world; a logout in the SDK's account manager, opened from the world, relaunches the game and the
 * player logs in again into the world.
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

		// The HUD's ACCOUNT control opens the SDK's account manager, whose logout asks to relaunch;
		// yes goes back to the intro on a new connection and opens the login, which enters the
		// world again.
		assertTrue(host.waitFor(() -> GameMain.uiManager.mainScripts.get("s170.s") != null, 10000));
		host.waitMs(500);
		host.tap(575, 80);
		assertTrue(host.waitFor(() -> host.top() instanceof DKAccountManagerActivity, 10000));
		host.tap(320, 90); // logout
		AlertDialog relaunch = (AlertDialog) ShadowDialog.getLatestDialog();
		relaunch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof DKLoginActivity, 10000));
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == IntroScreen.getInstance(), 10000));
		host.tap(320, 72);
		host.text("alice");
		host.tap(320, 120);
		host.text("secret");
		host.tap(320, 168);
		assertTrue(host.waitFor(() -> GameMain.getInstance().currentScene == SceneManager.getInstance() && SceneManager.getInstance().state == 1, 30000));
		assertEquals(2, GameServer.current.opcodes().stream().filter(op -> op == 1074).count());
		assertEquals("alice", WorldState.focus.getStringAttr(42));
	}
}
