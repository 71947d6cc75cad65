/*
 * Click listener for the connection-failure dialog: the positive button (which == -1,
 * DialogInterface.BUTTON_POSITIVE) puts ResourceLoadScreen back into state 9 to check the network
 * again, and any other button exits the game.
 */
package unnamed;

import android.content.DialogInterface;

import main.GameMain;

class RetryDialogListener implements DialogInterface.OnClickListener {

    final ResourceLoadScreen owner;

    RetryDialogListener(ResourceLoadScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case -1:
                owner.setState(9);
                break;
            default:
                GameMain.getInstance().exitGame();
                break;
        }
    }
}
