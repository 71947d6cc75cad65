/*
 * Runs platform SDK calls on the looper it is built with, dispatching on the message codes that
 * PlatformManager posts. Code -1 initializes the SDK and registers the session, exit, logout and
 * login-page listeners. Code 0 checks for an app update, 1 starts login, 2 starts a payment and 3
 * opens account management. Messages are handled in posting order, and PlatformManager posts -1
 * before any other code.
 */
package main;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;

class PlatformHandler extends Handler
{
    final PlatformManager owner;

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        case -1:
        {
            DkPlatformSettings setting = new DkPlatformSettings();
            setting.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
            setting.setmAppid("YOUR_APP_ID");
            setting.setmAppkey("YOUR_APP_KEY");
            setting.setmApp_secret("YOUR_APP_SECRET");
            DkPlatform.getInstance().init(Midlet.activity, setting);
            DkPlatform.getInstance().dkSetScreenOrientation(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
            DkPlatform.getInstance().dkSetSessionInvalideListener(new SessionInvalidHandler(this));
            DkPlatform.getInstance().dkSetExitPlatformListener(new ChargeCenterExitHandler(this));
            // A single RelaunchDialogListener serves both buttons of the logout dialog.
            RelaunchDialogListener listener = new RelaunchDialogListener(this);
            DkPlatform.getInstance().dkSetOnUserLogoutListener(new LogoutListener(this, listener));
            DkPlatform.getInstance().dkSetOnLoginPageDestroyedListener(new LoginPageListener(this));
            break;
        }
        case 0:
            DkPlatform.getInstance().dkAppVersionUpdate(Midlet.activity, new VersionUpdateListener(this));
            break;
        case 1:
            DkPlatform.getInstance().dkLogin(Midlet.activity, new LoginProcessListener(this));
            break;
        case 2:
        {
            // arg1 carries the coin amount and obj carries the order id, as set by
            // PlatformManager.requestPay; the amount is passed to the SDK as a decimal string.
            int coin = msg.arg1;
            String orderId = (String)msg.obj;
            DkPlatform.getInstance().dkUniPayForCoin(Midlet.activity, "5000", "\u7075\u77F3", orderId, "" + coin, "");
            break;
        }
        case 3:
            DkPlatform.getInstance().dkAccountManager(Midlet.activity);
            break;
        default:
            break;
        }
    }

    PlatformHandler(PlatformManager manager, Looper looper)
    {
        super(looper);
        owner = manager;
    }
}
