package main;

import android.content.DialogInterface;

class RelaunchDialogListener
    implements android.content.DialogInterface.OnClickListener
{
    final PlatformHandler handler;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // -1 is DialogInterface.BUTTON_POSITIVE. Only that button disconnects and logs in again.
        if(which == -1)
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
