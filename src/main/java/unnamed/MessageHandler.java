/*
 * Base class whose onMessage does nothing unless a subclass overrides it.
 */
package unnamed;

public abstract class MessageHandler {
	public void onMessage(String name) {}
}
