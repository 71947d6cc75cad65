/*
 * Click handler that cancels by detaching the screen held by its InputHandler on any tap.
 */
package unnamed;

import android.view.View;

class CancelClickListener2
implements View.OnClickListener {
    final InputHandler handler;

    CancelClickListener2(InputHandler inputHandler) {
        this.handler = inputHandler;
    }

    @Override
    public void onClick(View view) {
        this.handler.screen.detach();
    }
}
