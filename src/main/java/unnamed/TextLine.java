/*
 * Keeps a bounded list of TextRun entries for one level. When the list is full, add drops the
 * oldest run. Each stored run is pushed with this level and popped when it is removed, so a run is
 * released once no level holds it. Widths come from getItemCount(mode), and their sum is cached in
 * totalWidth, which add, setMode and clear keep current. draw finds the first run reaching x and
 * draws runs from there until end is passed.
 */
package unnamed;

public class TextLine {
	private TextRun[] runs;
	private int mode;
	private int count;
	private int totalWidth;
	private byte[] allowedChannels;
	private byte level;
	
	public int capacity = 20;
	
	public TextLine(int level) {
		totalWidth = 0;
		runs = new TextRun[capacity];
		this.level = (byte) level;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCapacity(int capacity) {
		this.capacity = capacity;
		// Replaces the array with an empty one of the new size.
		runs = new TextRun[this.capacity];
	}
	
	public void draw(Graphics graphics, int x, int width, int lineHeight, int color, int y) {
		main.ScriptRunner.variables.setInt(1, 11, 0, 14, 0);
		int end = x + width - 1;
		int offsetX = 0;
		int index = 0;
		// Finds the first run that reaches the first visible line
		while (true) {
			if (index >= count) {
				index = -1;
				break;
			}
			offsetX += runs[index].getItemCount(mode);
			if (offsetX >= x) {
				offsetX -= runs[index].getItemCount(mode);
				break;
			}
			index++;
		}
		if (index != -1) {
			BitmapFont.setLineHeight(lineHeight);
			
			for (; index < count; ++index) {
				// skipped is the part of the run that lies before x. It is 0 for every run after
				// the first drawn.
				int skipped = x - offsetX;
				if (skipped <= 0) {
					skipped = 0;
				}
				runs[index].draw(graphics, skipped, end - offsetX - skipped + 1, mode, color, lineHeight / 2 + y - 7);
				offsetX += runs[index].getItemCount(mode);
				if (offsetX > end) {
					break;
				}
				y += (runs[index].getItemCount(mode) - skipped) * lineHeight;
			}
			BitmapFont.resetLineHeight();
		}
	}
	
	public void add(TextRun run) {
		run.push(level);
		// When the list is full, the oldest run is popped, its width is subtracted and the rest
		// shift left. With capacity 20, a 21st add moves runs 1 to 19 down and stores the new run
		// at 19.
		if (count < runs.length) {
			++count;
		} else {
			count = runs.length;
			
			if (runs[0] != null) {
				totalWidth -= runs[0].getItemCount(mode);
				runs[0].pop(level);
				runs[0] = null;
			}
			
			System.arraycopy(runs, 1, runs, 0, count - 1);
		}
		runs[count - 1] = run;
		totalWidth += run.getItemCount(mode);
	}
	
	public void setAllowed(byte[] allowed) {
		allowedChannels = allowed;
	}
	
	public int getTotalWidth() {
		return totalWidth;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
		// totalWidth is rebuilt, because widths depend on the mode.
		totalWidth = 0;
		
		for (int index = 0; index < count; ++index) {
			totalWidth += runs[index].getItemCount(mode);
		}
	}
	
	public void addIfAllowed(TextRun run) {
		// Without an allowed list every run is added
		if (allowedChannels != null) {
			// Returns without adding only when the last entry was checked without a match. A match
			// ends the loop early and the run is added.
			for (byte index = 0; index < allowedChannels.length && allowedChannels[index] != run.channelType; index++) {
				if (index == allowedChannels.length - 1) {
					return;
				}
			}
		}
		add(run);
	}
	
	public int widthBefore(int index) {
		int width = 0;
		
		for (int k = 0; k < index; ++k) {
			width += runs[k].getItemCount(mode);
		}
		return width;
	}
	
	public int indexOf(TextRun run) {
		for (int index = 0; index < count; ++index) {
			if (runs[index] == run) {
				return index;
			}
		}
		return -1;
	}
	
	public void clear() {
		for (int index = 0; index < runs.length; ++index) {
			if (runs[index] != null) {
				runs[index].pop(level);
				runs[index] = null;
			}
		}
		count = 0;
		totalWidth = 0;
	}
	
	public int getWidthAt(int index) {
		return index >= 0 && index < count ? runs[index].getItemCount(mode) : 0;
	}
	
	public int findRunAt(int x) {
		int index = 0;
		int sum = 0;
		for (; index < count; ++index) {
			sum += runs[index].getItemCount(mode);
			if (sum > x) {
				return index;
			}
		}
		return 0;
	}
	
	public TextRun getRun(int index) {
		return index >= 0 && index < count ? runs[index] : null;
	}
}
