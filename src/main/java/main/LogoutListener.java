/*
 * Handles the SDK's user-logout callback by showing a confirmation dialog on the main activity.
 * The dialog's yes and no buttons both report to the same click listener.
 */
package main;

import android.content.DialogInterface;

import com.bridetra.platform.DkProCallbackListener;

class LogoutListener
    implements DkProCallbackListener.OnUserLogoutLister
{
    final PlatformHandler owner;
    /**
     * PlatformHandler supplies a RelaunchDialogListener here, which tells the two buttons apart by
     * their which argument.
     */
    final DialogInterface.OnClickListener clickListener;

    LogoutListener(PlatformHandler platformHandler, DialogInterface.OnClickListener l)
    {
        owner = platformHandler;
        clickListener = l;
    }

    @Override
    public void onUserLogout()
    {
        (new android.app.AlertDialog.Builder(Midlet.activity)).setMessage("\u6CE8\u9500\u8D26\u53F7\u4F1A\u91CD\u542F\u6E38\u620F\uFF0C\u662F\u5426\u7EE7\u7EED\uFF1F").setPositiveButton("\u662F", clickListener).setNegativeButton("\u5426", clickListener).create().show();
    }
}
