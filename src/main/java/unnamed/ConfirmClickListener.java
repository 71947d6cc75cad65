/*
 * Click handler that confirms by submitting the screen held by its InputHandler on any tap.
 */
package unnamed;

import android.view.View;

class ConfirmClickListener
implements View.OnClickListener {
    final InputHandler handler;

    ConfirmClickListener(InputHandler inputHandler) {
        this.handler = inputHandler;
    }

    @Override
    public void onClick(View view) {
        this.handler.screen.submit();
    }
}
