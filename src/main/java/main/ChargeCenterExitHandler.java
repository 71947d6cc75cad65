/*
 * Listener that PlatformHandler registers during SDK setup; when the platform reports that the
 * user left its charge center, it shows a long toast with a fixed message on the main activity.
 */
package main;

import android.widget.Toast;

import com.bridetra.platform.DkProCallbackListener;

class ChargeCenterExitHandler
    implements DkProCallbackListener.OnExitChargeCenterListener
{
    final PlatformHandler handler;

    @Override
    public void onPlatformBackground()
    {
        Toast.makeText(Midlet.activity, "\u9000\u51FA\u5145\u503C\u4E2D\u5FC3", Toast.LENGTH_LONG).show();
    }

    ChargeCenterExitHandler(PlatformHandler platformHandler)
    {
        handler = platformHandler;
    }
}
