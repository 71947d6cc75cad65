package com.bridetra.platform.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message, shown while a login request runs.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public void showMessage(String msg) {
        setMessage(msg);
        show();
    }
}
