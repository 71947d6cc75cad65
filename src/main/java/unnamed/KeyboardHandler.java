/*
 * Runs on the looper it is built with, so Script.setState can post to it; message 0 puts GameMain
 * back as the activity's view, gives it focus and hides the soft keyboard for the focused window.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import main.GameMain;
import main.Midlet;

final class KeyboardHandler extends Handler {
    KeyboardHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message inputState) {
        switch (inputState.what) {
            case 0:
                ScreenManager.getInstance(Midlet.activity).setView(GameMain.getInstance());
                GameMain.getInstance().requestFocus();
                ((InputMethodManager) Midlet.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(Midlet.activity.getCurrentFocus().getWindowToken(), 0);
            default:
        }
    }
}
