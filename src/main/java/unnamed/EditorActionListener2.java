/*
 * Submits the InputHandler's screen on any editor action from the text field, whatever the action
 * id or key event.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorActionListener2
implements TextView.OnEditorActionListener {
    final InputHandler handler;

    EditorActionListener2(InputHandler inputHandler) {
        this.handler = inputHandler;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        this.handler.screen.submit();
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }
}
