/*
 * MessageHandler that holds text, starting empty, which setText replaces and appendText extends;
 * getIndex always returns 0.
 */
package unnamed;

public class TextBuffer extends MessageHandler {

	public TextBuffer(String label,String initialText,int maxSize,int options) {
		
	}

	private String text="";
	
	public String getText() {
		return text;
	}

	public int getIndex() {
		return 0;
	}

	public void setText(String value) {
		text = value;
	}

	public void appendText(String suffix) {
		text = text+suffix;
	}

}
