/*
 * Registered with the platform SDK during setup so it is told when the SDK's login page is
 * destroyed; its callback does nothing.
 */
package main;

import com.bridetra.platform.DkProCallbackListener;

class LoginPageListener
    implements DkProCallbackListener.OnLoginPageDestroyedListener
{
    final PlatformHandler handler;

    @Override
    public void onLoginPageDestroyed()
    {
    }

    LoginPageListener(PlatformHandler platformHandler)
    {
        handler = platformHandler;
    }
}
