/*
 * Click handler for the logout confirmation dialog. The positive button drops the game server
 * connection and asks PlatformManager for a new SDK login, and the negative button does nothing
 * here.
 */
package main;

import android.content.DialogInterface;

class RelaunchDialogListener
    implements android.content.DialogInterface.OnClickListener
{
    final PlatformHandler handler;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button disconnects and logs in again.
        if(which == DialogInterface.BUTTON_POSITIVE)
        {
            GameMain.sceneHandler.disconnect();
            handler.owner.requestLogin();
        }
    }

    RelaunchDialogListener(PlatformHandler platformHandler)
    {
        handler = platformHandler;
    }
}
