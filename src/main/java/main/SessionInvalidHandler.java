/*
 * When the SDK reports that the session id is no longer valid, shows a long toast on the main
 * activity and posts a fresh login request through PlatformManager.
 */
package main;

import android.widget.Toast;

import com.bridetra.platform.DkProCallbackListener;

class SessionInvalidHandler
    implements DkProCallbackListener.OnSessionInvalidListener
{
    final PlatformHandler handler;

    @Override
    public void onSessionInvalid()
    {
        Toast.makeText(Midlet.activity, "sessionid\u5931\u6548\u901A\u77E5", Toast.LENGTH_LONG).show();
        handler.owner.requestLogin();
    }

    SessionInvalidHandler(PlatformHandler platformHandler)
    {
        handler = platformHandler;
    }
}
