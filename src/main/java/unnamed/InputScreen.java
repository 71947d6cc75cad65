/*
 * Singleton generic text prompt whose native view InputHandler builds when a script calls
 * onMessage. submit stores the typed text through uiManager with arguments 1, 5, 0, 62, closes the
 * screen and can resume the controller script at a label. onCommand sets or appends the prompt
 * text and sets the title, taking a vm string or a number literal.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import main.GameMain;

public class InputScreen extends Screen {
    private static InputScreen instance;
    EditText editText;
    Button okButton;
    Button cancelButton;
    int submitLabel;
    int inputType;
    TextBuffer prompt;
    Descriptor okAction;
    Descriptor cancelAction;
    private Handler handler;

    private InputScreen() {
        this.prompt = new TextBuffer("\u8f93\u5165\uff1a", "", 100, 2);
        this.okAction = new Descriptor("\u786e\u5b9a", 7, 0);
        this.cancelAction = new Descriptor("\u8fd4\u56de", 4, 7);
        this.handler = new InputHandler(this);
    }

    public static InputScreen getInstance() {
        if (InputScreen.instance == null) {
            InputScreen.instance = new InputScreen();
            InputScreen.instance.initButtons();
        }

        return InputScreen.instance;
    }

    /**
     * Type 1 falls through: the parsed number is set with notification, then the raw string is set
     * as well. Any inputType other than 0, 1 or 2 stores nothing, but the screen still closes.
     */
    final void submit() {
        switch (this.inputType) {
            case 1:
                GameMain.uiManager.setVariableAndNotify(1, 5, 0, 62, DataUtil
                        .parseInt(this.editText.getText().toString()));
            case 0:
            case 2:
                GameMain.uiManager.setVariable(1, 5, 0, 62, this.editText.getText().toString());
                break;
            default:
        }

        // Detaching first clears Script.screen and resets the script state before any label code
        // runs.
        this.detach();
        // submitLabel holds the second parameter. When it is in the controller's vm, that script
        // becomes current and its vm is released.
        if (this.submitLabel != -1 && this.controller.vm.jumpToLabel(this.submitLabel)) {
            ScriptManager.setCurrent(this.controller);
            this.controller.vm.runOnce();
        }
    }

    /**
     * Empty because the view is built when onMessage posts to InputHandler, not when Screen.open
     * shows the screen.
     */
    public void onShow() {
    }

    public void onMessage(int argc, int[] args) {
        // Reset so that a label from an earlier prompt is not reused when argc is below 2.
        this.submitLabel = -1;
        Message message = new Message();
        message.what = 1;
        message.arg1 = argc;
        message.obj = args;
        this.handler.sendMessage(message);
    }

    /**
     * Codes 10, 11 and 12 set the prompt, pass title text to the input, and append to the prompt.
     * Slot references resolve through the current script's vm; other values become number
     * literals.
     */
    public void onCommand(int[] args) {
        switch (args[0]) {
            case 10: {
                if (Evaluator.isSlotRef(args[1])) {
                    this.prompt.setText(ScriptManager.getCurrent().vm.getString(args[1]));
                } else {
                    this.prompt.setText(String.valueOf(args[1]));
                }
                break;
            }
            case 11: {
                if (Evaluator.isSlotRef(args[1])) {
                    this.input.onText(ScriptManager.getCurrent().vm.getString(args[1]));
                } else {
                    this.input.onText(String.valueOf(args[1]));
                }
                break;
            }

            case 12: {
                if (Evaluator.isSlotRef(args[1])) {
                    this.prompt.appendText(ScriptManager.getCurrent().vm.getString(args[1]));
                } else {
                    this.prompt.appendText(String.valueOf(args[1]));
                }
                break;
            }
        }

    }

    public void initButtons() {
        this.input.onText("\u8f93\u5165");
        this.input.onCommand(this.okAction);
        this.input.onCommand(this.cancelAction);
        this.input.onMessageObject(this);
        this.input.handleInput(this.prompt);
    }
}
