/*
 * Chat edit-text action listener: any editor action submits the chat screen, and returning false
 * leaves the event unconsumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
    final ChatHandler handler;

    EditorActionListener(ChatHandler handler) {
        this.handler = handler;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        this.handler.screen.submit();
        return false;
    }
}
