/*
 * Paints a list whose selection highlight and scrollbar follow values given to setRange, with
 * geometry read from cells in init. Each child's cell 31 picks its role: 0 always draws, 2 is the
 * highlight, 3 and 5 are scrollbar parts drawn when items overflow, and 10 and 11 follow
 * ScriptManager.paused.
 */
package unnamed;

public class Scroller extends Group {
	public int cellWidth, cellHeight, visibleCount, spacing, startIndex,
			pageCount, offsetX, offsetY;
	public int selectedIndex, itemCount;
	private int baseOffset;
	private byte anchor;
	private int[] savedClip;

	public Scroller() {
		anchor = 0;
		selectedIndex = 2;
		itemCount = 20;
	}

	public void setAnchor(int value) {
		anchor = (byte) value;
	}

	public void setRange(int selectedIndex, int itemCount, int startIndex,
			int pageCount, int baseOffset) {
		this.selectedIndex = selectedIndex;
		this.itemCount = itemCount;
		this.startIndex = startIndex;
		this.pageCount = pageCount;
		this.baseOffset = baseOffset;
	}

	@Override
	public void paint(Graphics g) {
		for (int i = 0; i < childCount; ++i) {
			int cell = children[i].getCell(31);
			switch (cell) {
			case 0:
				children[i].render(g);
				break;
			case 2:
				if (visibleCount > 0 && selectedIndex >= 0 && pageCount > 0) {
					// The highlight is clipped to visibleCount cells at offsetX and offsetY, one
					// pixel larger on each side, and the saved state is restored afterwards.
					savedClip = Painter.getColors(g, savedClip);
					g.setClip(scaledFirst() + offsetX - 1, scaledSecond()
							+ offsetY - 1, cellWidth + 2, cellHeight
							* visibleCount + 2);

					int oldY = 0;
					if (pageCount > 1) {
						oldY = children[i].getValue(4);
						// Each extra page adds one cellHeight, e.g. height 20, cellHeight 30 and 3
						// pages give 80; the old value is put back after drawing.
						children[i].setCell(4, children[i].fourthArg()
								+ cellHeight * (pageCount - 1));
					}
					children[i].renderAt(g, 0, (selectedIndex - startIndex)
							* cellHeight + baseOffset);
					if (pageCount > 1) {
						children[i].setCell(4, oldY);
					}
					Painter.setColors(g, savedClip);
				}
				break;
			case 3:
			case 5:
				if (selectedIndex >= 0 && itemCount > visibleCount) {
					switch (cell) {
					case 3:
						children[i].setOffset(0, selectedIndex * spacing
								/ (itemCount - 1));
						break;
					case 5:
						// Thumb length is visibleCount*spacing/itemCount, e.g. 4 of 10 with
						// spacing 100 gives 40, offset by startIndex*10.
						children[i].setOffset(0, startIndex * spacing
								/ itemCount);
						children[i].setCell(4, visibleCount * spacing
								/ itemCount);
						break;
					}
					children[i].render(g);
				}
				break;
			case 10:
				if (ScriptManager.paused) {
					children[i].render(g);
				}
				break;
			case 11:
				if (!ScriptManager.paused) {
					children[i].render(g);
				}
			}
		}
	}

	@Override
	public void init() {
		cellWidth = getCell(10);
		cellHeight = getCell(11);
		visibleCount = getCell(9);
		offsetX = getCell(32);
		offsetY = getCell(33);
		spacing = getCell(14);
	}
}
