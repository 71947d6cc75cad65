/*
 * MessageHandler with a label constructor and a setter whose bodies are empty.
 */
package unnamed;

public class SimpleLabel extends MessageHandler {
	public SimpleLabel(String name, String text) {
		
	}
	public void setLabel(String label) {
		
	}
}
