/*
 * Builds the native text-entry view for InputScreen whenever a message arrives, whatever its what
 * code. InputScreen.onMessage posts the argument count in arg1 and the int array in obj. The
 * handler swaps in the textinput layout and stores the edit text and buttons on the screen. It
 * then starts from an empty field with a hint, applies the arguments and raises the soft keyboard.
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

class InputHandler extends Handler {
    final InputScreen screen;

    InputHandler(InputScreen screen) {
        this.screen = screen;
    }

    public void handleMessage(Message msg) {
        ScreenManager.getInstance(null).view = null;
        Midlet.activity.setContentView(R.layout.textinput);
        this.screen.editText = ((EditText) Midlet.activity.findViewById(R.id.editText1));
        this.screen.okButton = ((Button) Midlet.activity.findViewById(R.id.button1));
        // Non-focusable buttons leave focus with the edit text.
        this.screen.okButton.setFocusable(false);
        this.screen.cancelButton = ((Button) Midlet.activity.findViewById(R.id.button2));
        this.screen.cancelButton.setFocusable(false);
        this.screen.okButton.setOnClickListener(new ConfirmClickListener(this));
        this.screen.cancelButton.setOnClickListener(new CancelClickListener2(this));
        // The text is cleared on every message, unlike the chat view, which is seeded from its
        // buffer.
        this.screen.editText.setText("");
        this.screen.editText.setHint("\u8bf7\u8f93\u5165");
        // obj must be the int[] posted by onMessage, with at least arg1 entries.
        int[] params = (int[]) msg.obj;
        int count = msg.arg1;
        int i;
        // count limits which params apply: [0] is the length limit, [1] submitLabel and [2] the
        // input type. Without [2], inputType keeps its previous value.
        for (i = 0; i < count; ++i) {
            switch (i) {
                case 0: {
                    this.screen.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(params[i])});
                    break;
                }
                case 1: {
                    this.screen.submitLabel = params[i];
                    break;
                }
                case 2: {
                    this.screen.inputType = params[i];
                    // These are Android input types: 0 is multi-line text, 1 is a signed number
                    // and 2 is password text. Any other value keeps the field's previous type but
                    // is still stored, so InputScreen.submit then saves nothing.
                    switch (this.screen.inputType) {
                        case 0: {
                            this.screen.editText.setInputType(0x20001);
                            break;
                        }
                        case 1: {
                            this.screen.editText.setInputType(0x1002);
                            break;
                        }
                        case 2: {
                            this.screen.editText.setInputType(129);
                            break;
                        }
                    }
                }
            }
        }

        this.screen.editText.setOnEditorActionListener(new EditorActionListener2(this));
        this.screen.editText.requestFocus();
        ((InputMethodManager) MIDlet.activity.getSystemService("input_method")).showSoftInput(this.screen.editText, 2);
    }
}
