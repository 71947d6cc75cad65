/*
 * The test sets the pay server's error code before driving the SDK's charge center and exchange
 * pages, then fills in the SDK login page and checks the packets the test server recorded. Session
 * ids are compared, not known: the id read right after the first login must differ from the one in
 * the newest 1074 packet.
 */
package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.net.NetworkManager;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.ui.ExchangeActivity;
import com.bridetra.platform.util.ResourceUtil;
import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.GameServer;
import unnamed.SceneManager;

/**
 * When the pay server refuses an exchange because the session is no longer valid (1004), the game
 * asks the SDK to log in again: the session is not taken, the login page opens, and the player logs
 * in with a new session.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class SessionEndTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void anEndedSessionLogsInAgain() throws Exception {
		host.start();
		assertTrue(host.login("carol", "secret"));
		assertTrue(host.waitFor(() -> GameMain.uiManager.mainScripts.get("s170.s") != null, 10000));
		host.waitMs(500);
		String first = DkPlatform.getInstance().dkGetSessionId();

		// This must be set before the exchange button is pressed, since the refusal is what brings
		// up the login page; with 0, as PayTest shows, the exchange is paid instead.
		NetworkManager.getInstance().setExchangeErrorCode(1004);
		host.tap(575, 130); // BUY
		host.tap(240, 260); // BUY 10
		assertTrue(host.waitFor(() -> host.top() instanceof ChargeCenterActivity, 10000));
		host.tap(320, 90);
		assertTrue(host.waitFor(() -> host.top() instanceof ExchangeActivity, 10000));
		// Both view lookups use this one activity, so the ids are resolved against the exchange
		// page itself.
		Activity exchange = host.top();
		host.tap(exchange.findViewById(ResourceUtil.getViewId(exchange, "exchange_amount")));
		host.text("5");
		host.tap(exchange.findViewById(ResourceUtil.getViewId(exchange, "exchange_button")));

		assertTrue(host.waitFor(() -> host.top() instanceof DKLoginActivity, 10000));
		host.tap(320, 72);
		host.text("carol");
		host.tap(320, 120);
		host.text("secret");
		host.tap(320, 168);
		// The wait is for a second 1035 rather than for the scene, and only then is the newest
		// 1074 read.
		assertTrue(host.waitFor(() -> GameServer.current.opcodes().stream().filter(op -> op == 1035).count() == 2, 30000));
		GameServer.Packet account = GameServer.current.last(1074);
		account.rewind();
		// Skipping the leading int leaves the account name and then the session id, in the order
		// LoginTest reads them.
		account.readInt();
		assertEquals("carol", account.readString());
		assertNotEquals(first, account.readString());
		assertTrue(host.waitFor(() -> SceneManager.getInstance().state == 1, 30000));
	}
}
