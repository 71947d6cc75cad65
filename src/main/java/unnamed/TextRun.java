/*
 * Holds one text entry. load reads the channel type, optional header fields and per-item arrays
 * from the stream, mirrors them into list cells (34, slot, 0) and (17, slot, index) of
 * ScriptRunner.variables, and ends with the display string in combinedName. Each TextLine that
 * stores the run pushes its level bit, and pop calls release when no bit is left, which clears
 * both cells. Widths and drawing go through TextCodec with currentRun set to this run for the
 * call.
 */
package unnamed;

public final class TextRun {
	public int offset;
	public int channelType;
	public int secondaryOffset;
	public byte kind;
	public String channelName;
	public String label;
	public String extraLabel;
	public int slot;
	public String combinedName;
	public byte[] idBytes;
	public int[] idInts;
	public String[] names;
	public String[] aliases;
	public int[] sizes;
	public int count = 0;
	private BitSet buffer = new BitSet();
	private int cachedPos;
	private int cachedValue;
	
	public TextRun(int slot) {
		this.slot = slot;
	}
	
	public static String encode(String s) {
		return TextCodec.parseMarkupStrict(s);
	}
	
	public int getLength(int index) {
		return main.GameMain.uiManager.getNumber(34, slot, 0, index);
	}
	
	public String getString(int index, int code) {
		String result = "";
		if (index < count) {
			switch (code) {
			case 54:
				result = aliases[index];
				break;
			case 42:
				result = names[index];
			}
		}
		return result;
	}
	
	public void reset() {}
	
	public void draw(Graphics graphics, int x, int width, int mode, int color, int y) {
		TextCodec.currentRun = this;
		TextCodec.drawPlain(graphics, combinedName, 0, color, y, mode, x, x + width);
		TextCodec.currentRun = null;
	}
	
	protected void load(ChunkedByteStream stream) {
		channelType = stream.readByte();
		channelName = ResourceLoader.getString(("channelName" + channelType).hashCode());
		IntMap props = main.ScriptRunner.variables.ensureList(34, slot, 0);
		props.put(112, channelType);
		props.putObject(114, channelName);
		// Types 1, 2 and 10 to 13 have no header or items. Only type 8 adds a second offset and
		// label.
		switch (channelType) {
		case 1:
		case 2:
		case 10:
		case 11:
		case 12:
		case 13:
			break;
		default:
			offset = stream.readInt();
			kind = stream.readByte();
			label = stream.readString();
			if (channelType == 8) {
				secondaryOffset = stream.readInt();
				extraLabel = stream.readString();
				props.put(113, secondaryOffset);
				props.putObject(115, extraLabel);
			}
			props.put(74, kind);
			props.put(41, offset);
			props.putObject(42, label);
			int index = 0;
			count = stream.readByte();
			// A negative count leaves the arrays unset, and the item loop does not run.
			if (count >= 0) {
				idBytes = new byte[count];
				idInts = new int[count];
				names = new String[count];
				aliases = new String[count];
				sizes = new int[count];
			}
			main.ScriptRunner.variables.clearCell(17, slot);
			while (index < count) {
				idBytes[index] = stream.readByte();
				idInts[index] = stream.readInt();
				names[index] = stream.readString();
				aliases[index] = stream.readString();
				sizes[index] = stream.readInt();
				IntMap props2 = main.ScriptRunner.variables.ensureList(17, slot, index);
				props2.put(14, idBytes[index]);
				props2.put(41, idInts[index]);
				props2.putObject(42, names[index]);
				props2.putObject(54, aliases[index]);
				props2.put(145, sizes[index]);
				index++;
			}
		}
		// The trailing string is read last for every channel type and becomes the text that is
		// measured and drawn.
		combinedName = TextCodec.toCharCode((byte) 21) + "\uc100" + stream.readString();
	}
	
	public int computeWidth() {
		TextCodec.currentRun = this;
		int result = TextCodec.measureMaxWidth(combinedName);
		TextCodec.currentRun = null;
		return result;
	}
	
	public String getLabel(int index) {
		return main.GameMain.uiManager.getText(34, slot, 0, index);
	}
	
	public int getItemCount(int index) {
		// The width is measured at line height 18, so dividing by 18 gives lines. For example, a
		// width of 54 gives 3.
		return getCachedValue(index) / 18;
	}
	
	public void release() {
		main.ScriptRunner.variables.clearCell(34, slot);
		main.ScriptRunner.variables.clearCell(17, slot);
		idBytes = null;
		idInts = null;
		names = null;
		aliases = null;
		sizes = null;
		buffer = null;
	}
	
	public int getCachedValue(int pos) {
		int value;
		// Only the last position and result are kept. Asking for a new position measures again and
		// replaces them.
		if (cachedPos == pos) {
			value = cachedValue;
		} else {
			BitmapFont.setLineHeight(18);
			TextCodec.currentRun = this;
			cachedValue = TextCodec.measureWidth(combinedName, pos);
			TextCodec.currentRun = null;
			cachedPos = pos;
			BitmapFont.resetLineHeight();
			value = cachedValue;
		}
		return value;
	}
	
	public void push(int index) {
		buffer.set(index);
	}
	
	public void pop(int index) {
		buffer.unset(index);
		// Once no level holds this run, its variable cells and arrays are released.
		if (buffer.isEmpty()) {
			release();
		}
	}
}
