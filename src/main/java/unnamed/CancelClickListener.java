/*
 * Cancel-button listener for the chat text entry: it closes the chat screen through detach and
 * leaves the chat buffer unchanged.
 */
package unnamed;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ChatHandler handler;

    CancelClickListener(ChatHandler handler) {
        this.handler = handler;
    }

    public void onClick(View v) {
        this.handler.screen.detach();
    }
}
