/*
 * A GameView whose refresh calls render; the constructor takes a flag.
 */
package unnamed;

public class FlagWidget extends GameView {

	public FlagWidget(boolean flag) {
		
	}

	public void refresh() {
		render();
	}
	
}
