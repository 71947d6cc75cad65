/*
 * Passed to the SDK login call. When the login flow reports state 1021, it takes the SDK's user
 * name and session id and hands them to PlatformManager, which sends them to the game server.
 */
package main;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkProCallbackListener;

class LoginProcessListener
    implements DkProCallbackListener.OnLoginProcessListener
{
    final PlatformHandler handler;

    @Override
    public void onLoginProcess(int loginState)
    {
        switch(loginState)
        {
        case 1021: 
            handler.owner.sendAccountRequest(DkPlatform.getInstance().dkGetLoginUserName(), DkPlatform.getInstance().dkGetSessionId());
            break;
        default:
            break;
        }
    }

    LoginProcessListener(PlatformHandler platformHandler)
    {
        handler = platformHandler;
    }
}
