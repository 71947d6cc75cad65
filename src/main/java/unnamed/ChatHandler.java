/*
 * Builds the native text-entry view for ChatScreen on this handler's looper thread, in response to
 * the what-0 message that ChatScreen.onShow posts. It swaps in the textinput layout and stores the
 * edit text and both buttons back on the screen, where submit reads them. OK and editor actions
 * are wired to submit, and cancel to detach. The field is then seeded from the chat input buffer
 * and the soft keyboard is raised.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import hytx.xxol.DK.R;

import javax.microedition.midlet.MIDlet;

import main.Midlet;

class ChatHandler extends Handler {
    final ChatScreen screen;

    ChatHandler(ChatScreen screen) {
        this.screen = screen;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                ScreenManager.getInstance(null).view = null;
                Midlet.activity.setContentView(R.layout.textinput);
                this.screen.editText = ((EditText) Midlet.activity.findViewById(R.id.editText1));
                this.screen.okButton = ((Button) Midlet.activity.findViewById(R.id.button1));
                // Non-focusable buttons leave focus with the edit text, which requests it below.
                this.screen.okButton.setFocusable(false);
                this.screen.cancelButton = ((Button) Midlet.activity.findViewById(R.id.button2));
                this.screen.cancelButton.setFocusable(false);
                this.screen.okButton.setOnClickListener(new OkClickListener(this));
                this.screen.cancelButton.setOnClickListener(new CancelClickListener(this));
                this.screen.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                // 0x20001 is Android's multi-line text input type; the 40-character filter above
                // matches the 40 given to inputField's constructor.
                this.screen.editText.setInputType(0x20001);
                this.screen.editText.setText(this.screen.inputField.getText());
                this.screen.editText.setOnEditorActionListener(new EditorActionListener(this));
                this.screen.editText.requestFocus();
                ((InputMethodManager) MIDlet.activity.getSystemService("input_method")).showSoftInput(this.screen.editText, 2);
                break;
            }
        }
    }
}
