/*
 * Callback base with empty handlers, so subclasses override only the events they need.
 */
package unnamed;

public abstract class Listener implements Callback {
	public void onMessageObject(Message2 m) {}
	public void onCommand(Descriptor command) {}
	public void onText(String text) {}
}
