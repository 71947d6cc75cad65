/*
 * Drives the platform's login, auto-login, exchange and account-manager flows in Robolectric, with
 * a bare Activity playing the game that launches the platform's pages. Each test first logs in as
 * alice, then runs queued main-looper work with idle() and checks four things: the codes the login
 * listener received, the activity started next, the latest toast, and the stored current user.
 * setUp initialises the singleton platform with a test app id and landscape orientation before
 * every test. tearDown resets the exchange error code held by the NetworkManager singleton, so a
 * code set in one test does not carry into the next.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bridetra.platform.login.LoginManager;
import com.bridetra.platform.net.NetworkManager;
import com.bridetra.platform.storage.UserStore;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.DKAccountManagerActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.ui.ExchangeActivity;
import com.bridetra.platform.ui.TradeResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformFlowTest {
    private Application app;
    private Activity game;
    /**
     * Every state code passed to the login listener, in arrival order; tests compare the whole
     * list, so a missing or extra call fails them.
     */
    private final List<Integer> loginStates = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() creates, starts and resumes the activity; the platform starts its pages from it,
        // and nextStartedActivity reads them back.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        DkPlatformSettings settings = new DkPlatformSettings();
        settings.setmAppid("test");
        DkPlatform.getInstance().init(game, settings);
        DkPlatform.getInstance().dkSetScreenOrientation(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @After
    public void tearDown() {
        // The exchange test sets the code to 0 to get a success answer; putting back a nonzero
        // code keeps later tests on the failing answer they expect.
        NetworkManager.getInstance().setExchangeErrorCode(1017);
    }

    private void idle() {
        // Login answers and page starts are posted to the main looper, so assertions made before
        // this runs would see nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resources are looked up by name at runtime; getIdentifier returns 0 when no resource of that
     * name and type exists.
     */
    private int id(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private String string(String name) {
        return app.getString(id(name, "string"));
    }

    /**
     * Pops the next intent the game activity started, so a null result proves nothing was started
     * since the last read.
     */
    private String nextStartedActivity() {
        Intent next = shadowOf(game).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void loginAlice() {
        LoginManager.getInstance().login(game, loginStates::add, "alice", "secret", true);
        idle();
    }

    @Test
    public void loginWithPasswordMakesTheAccountCurrentEmptyPasswordOpensLoginPageWrongOneIsRefused() {
        loginAlice();
        assertEquals(List.of(1021), loginStates);
        // The stored uid is the login name with a "dk_" prefix.
        assertEquals("dk_alice", UserStore.getInstance().getUserByType(UserStore.USER_CURRENT).getUid());
        assertEquals("alice", DkPlatform.getInstance().dkGetLoginUserName());
        assertEquals(UserStore.getInstance().getAccount("dk_alice").getSessionId(), DkPlatform.getInstance().dkGetSessionId());

        // An empty password makes no listener call; it opens the login page instead and clears the
        // logged-in name.
        LoginManager.getInstance().login(game, loginStates::add, "alice", "", true);
        idle();
        assertEquals(DKLoginActivity.class.getName(), nextStartedActivity());
        assertEquals(List.of(1021), loginStates);
        assertNull(DkPlatform.getInstance().dkGetLoginUserName());

        // The server refuses another password for the name: the listener gets the refusal's code.
        LoginManager.getInstance().login(game, loginStates::add, "alice", "wrong", true);
        idle();
        assertEquals(List.of(1021, 1102), loginStates);
        assertNull(DkPlatform.getInstance().dkGetSessionId());
    }

    @Test
    public void autoLoginLogsTheRememberedAccountInBySession() {
        loginAlice();
        String session = DkPlatform.getInstance().dkGetSessionId();
        loginStates.clear();

        // Auto-login clears the session at once and restores the same id only after the looper
        // runs, without opening the login page.
        DkPlatform.getInstance().dkLogin(game, loginStates::add);
        assertNull(DkPlatform.getInstance().dkGetSessionId());
        idle();
        assertEquals(List.of(1021), loginStates);
        assertEquals(session, DkPlatform.getInstance().dkGetSessionId());
        assertNull(nextStartedActivity());
    }

    /**
     * ExchangeActivity reads the balance as a string from a Bundle nested in the intent under the
     * key "ChargeCenterActivity".
     */
    private ExchangeActivity openExchange(String balance) {
        Bundle bundle = new Bundle();
        bundle.putString("remainKubi", balance);
        Intent intent = new Intent(app, ExchangeActivity.class).putExtra("ChargeCenterActivity", bundle);
        return Robolectric.buildActivity(ExchangeActivity.class, intent).setup().get();
    }

    /**
     * Each call opens a fresh exchange page with balance 100, submits the amount, and returns the
     * info text of the TradeResultActivity built from the intent that the exchange page started.
     */
    private String exchange(String amount) {
        ExchangeActivity exchange = openExchange("100");
        ((EditText) exchange.findViewById(id("exchange_amount", "id"))).setText(amount);
        exchange.findViewById(id("exchange_button", "id")).performClick();
        idle();
        Intent result = shadowOf(exchange).getNextStartedActivity();
        assertEquals(TradeResultActivity.class.getName(), result.getComponent().getClassName());
        TradeResultActivity trade = Robolectric.buildActivity(TradeResultActivity.class, result).setup().get();
        return ((TextView) trade.findViewById(id("traderesult_info", "id"))).getText().toString();
    }

    @Test
    public void exchangeClampsRefusesEmptyAndShowsTheServerAnswer() {
        loginAlice();
        // While an account is logged in, paying for coin opens the charge center.
        DkPlatform.getInstance().dkUniPayForCoin(game, "5000", "\u7075\u77f3", "order-1", "10", "");
        assertEquals(ChargeCenterActivity.class.getName(), nextStartedActivity());
        ExchangeActivity exchange = openExchange("100");
        EditText amount = exchange.findViewById(id("exchange_amount", "id"));
        // 500 exceeds the balance of 100, so the field is clamped to 100 and its frame switches to
        // the "wrong" drawable.
        amount.setText("500");
        assertEquals("100", amount.getText().toString());
        assertEquals(id("dk_editview_account_wrong", "drawable"),
                shadowOf(exchange.findViewById(id("exchange_edit_linear", "id")).getBackground()).getCreatedFromResId());
        amount.setText("."); // a lone point, as a decimal is begun, is no amount yet
        assertEquals(".", amount.getText().toString());

        // An empty amount only raises a toast; no result page starts.
        amount.setText("");
        exchange.findViewById(id("exchange_button", "id")).performClick();
        assertEquals(string("dk_input_exchange_money"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(exchange).getNextStartedActivity());

        // With a nonzero error code, the answer joins dk_exchange, the unit string that was passed
        // to dkUniPayForCoin, and dk_failure_choose.
        assertEquals(string("dk_exchange") + "\u7075\u77f3" + string("dk_failure_choose"), exchange("10"));
        NetworkManager.getInstance().setExchangeErrorCode(0);
        assertEquals(string("dk_traderesult_tipinfo"), exchange("10"));
    }

    @Test
    public void accountManagerOpensForAnAccountAndRefusesAGuest() {
        loginAlice();
        DkPlatform.getInstance().dkAccountManager(game);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(DKAccountManagerActivity.class.getName(), next.getComponent().getClassName());
        // The manager receives the login name as the user_name extra.
        assertEquals("alice", next.getStringExtra("user_name"));

        // After this guest record is saved, the account manager starts nothing and answers with a
        // toast instead.
        UserStore.getInstance().saveUser("guest-1", "guest", "s1", 1, null);
        DkPlatform.getInstance().dkAccountManager(game);
        assertNull(nextStartedActivity());
        assertEquals("\u5f53\u524d\u5e10\u6237\u4e0d\u652f\u6301\u5e10\u6237\u7ba1\u7406\u529f\u80fd\uff0c\u8bf7\u6ce8\u518c\u6216\u767b\u5f55\u6b63\u5f0f\u5e10\u6237", ShadowToast.getTextOfLatestToast());
    }
}
