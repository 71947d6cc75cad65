/*
 * Chat OK-button listener: submit copies the edit text into the chat buffer and closes the screen.
 */
package unnamed;

import android.view.View;

class OkClickListener implements View.OnClickListener {
    final ChatHandler handler;

    OkClickListener(ChatHandler handler) {
        this.handler = handler;
    }

    public void onClick(View v) {
        this.handler.screen.submit();
    }
}
