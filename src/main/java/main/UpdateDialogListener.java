/*
 * Click handler for the forced-update dialog that VersionUpdateListener shows; any button press
 * exits the game through GameMain.
 */
package main;

import android.content.DialogInterface;

class UpdateDialogListener
    implements android.content.DialogInterface.OnClickListener
{
    final VersionUpdateListener owner;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        GameMain.getInstance().exitGame();
    }

    UpdateDialogListener(VersionUpdateListener listener)
    {
        owner = listener;
    }
}
