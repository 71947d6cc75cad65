package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.net.NetworkManager;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.ExchangeActivity;
import com.bridetra.platform.ui.TradeResultActivity;
import com.bridetra.platform.util.ResourceUtil;
import main.Midlet;
import main.GameMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import standin.GameServer;

/**
 * The HUD's BUY control asks the server for an order (1091); its answer (8006) opens the SDK's
 * charge center, whose exchange the pay server refuses (unpaid) and the result page returns to the
 * game; once the test's own call makes the pay server pay, the same buy ends on the success page.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PayTest {
	private final Host host = new Host();

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void theBuyIsRefusedUnpaidAndPaidByTheTestsCall() throws Exception {
		host.start();
		assertTrue(host.login("bob", "secret"));
		assertTrue(host.waitFor(() -> GameMain.uiManager.mainScripts.get("s170.s") != null, 10000));
		host.waitMs(500);

		assertEquals("button_othermethod", buy()); // exchange refused
		assertEquals(1, GameServer.current.opcodes().stream().filter(op -> op == 1091).count());
		GameServer.Packet order = GameServer.current.last(1091);
		order.rewind();
		assertEquals(0, order.readInt());
		assertEquals(10, order.readInt());
		assertEquals("10", LoginManager.getInstance().getPayAmount());
		assertEquals("order-" + GameServer.current.zonePort + "-" + order.readInt(), LoginManager.getInstance().getCpOrderId());
		host.tap(view("button_othermethod"));
		assertTrue(host.waitFor(() -> host.top() instanceof Midlet, 10000));
		assertEquals("\u9000\u51FA\u5145\u503C\u4E2D\u5FC3", ShadowToast.getTextOfLatestToast());

		NetworkManager.getInstance().setExchangeErrorCode(0);
		assertEquals("button_back2game", buy()); // paid
		host.tap(view("button_back2game"));
		assertTrue(host.waitFor(() -> host.top() instanceof Midlet, 10000));
	}

	/** BUY 10, the charge center's exchange of 5 kubi: returns the button the result page shows. */
	private String buy() {
		host.tap(575, 130);
		host.tap(240, 260); // the offer's BUY 10
		assertTrue(host.waitFor(() -> host.top() instanceof ChargeCenterActivity, 10000));
		host.tap(320, 90);
		assertTrue(host.waitFor(() -> host.top() instanceof ExchangeActivity, 10000));
		host.tap(view("exchange_amount"));
		host.text("5");
		host.tap(view("exchange_button"));
		assertTrue(host.waitFor(() -> host.top() instanceof TradeResultActivity, 10000));
		return view("button_othermethod").getVisibility() == View.VISIBLE ? "button_othermethod" : "button_back2game";
	}

	private View view(String id) {
		Activity top = host.top();
		return top.findViewById(ResourceUtil.getViewId(top, id));
	}
}
