/*
 * Click listener for the WLAN prompt: the positive button (which == -1,
 * DialogInterface.BUTTON_POSITIVE) calls GameMain.sceneHandler.sendVersion(), and any other button
 * exits the game.
 */
package unnamed;

import android.content.DialogInterface;

import main.GameMain;

class ExitDialogListener implements DialogInterface.OnClickListener {

    final ResourceLoadScreen owner;

    ExitDialogListener(ResourceLoadScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case -1:
                GameMain.sceneHandler.sendVersion();
                break;
            default:
                GameMain.getInstance().exitGame();
                break;
        }
    }
}
