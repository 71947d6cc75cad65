/*
 * Paints a one-line strip of repeated item cells, stepping by itemWidth along y when orientation
 * (cell 45) is 0 and by itemHeight along x when 1, all shifted by scrollOffset. setLayout supplies
 * the selection, item count, capacity, first shown index (offset) and the shift; init reads sizes
 * from cells. Each child's cell 35 picks its role: 1 and 20 repeat a template per item, 2 is the
 * selection highlight, 18 and 19 are markers shown while itemCount is below capacity, and 10 and
 * 11 follow ScriptManager.paused. Clipping to the strip happens only while scrollOffset is
 * nonzero.
 */
package unnamed;

public class ScrollStrip extends Group {
	public int itemWidth, itemHeight, itemCount, orientation, capacity, offset;
	private int scrollOffset;
	public int selectedIndex;
	public boolean selectionDrawn;
	public static int[] cellPos = new int[2];
	public static int[] clipRect = new int[4];

	public ScrollStrip() {
		selectedIndex = 2;
	}

	public void setLayout(int selectedIndex, int itemCount, int capacity,
			int offset, int scrollOffset) {
		this.selectedIndex = selectedIndex;
		setCell(13, selectedIndex);
		this.scrollOffset = scrollOffset;
		setCell(9, itemCount);
		this.itemCount = itemCount;
		this.offset = offset;
		this.capacity = capacity;
	}

	@Override
	public void paint(Graphics g) {
		for (int i = 0; i < childCount; ++i) {
			int cell = children[i].getCell(35);
			switch (cell) {
			case 0:
				children[i].render(g);
				break;
			case 20:
			case 1:
				clipRect[0] = children[i].firstArg();
				clipRect[1] = children[i].secondArg();
				clipRect[2] = children[i].thirdArg();
				clipRect[3] = children[i].fourthArg();

				switch (orientation) {
				case 0:
					clipRect[1] += scrollOffset;
					break;
				case 1:
					clipRect[0] += scrollOffset;
					break;
				}

				beginClip(g);

				int extraItem = 0;
				// A negative shift exposes part of one more item, e.g. 4 items with scrollOffset
				// -8 draw 5.
				if (scrollOffset < 0) {
					++extraItem;
				}
				int total = itemCount + extraItem;
				for (int item = 0; item < total; ++item) {
					// Role 20 leaves out the slot of the selected item.
					if (!(cell == 20 && item == selectedIndex
							- offset)) {
						switch (orientation) {
						case 0:
							children[i].setOffset(0, itemWidth * item
									+ scrollOffset);
							break;
						case 1:
							children[i].setOffset(itemHeight * item
									+ scrollOffset, 0);
							break;
						}

						children[i].render(g);
						children[i].clearOffset();
					}
				}
				endClip(g);
				break;
			case 2:
				selectionDrawn = false;

				beginClip(g);
				if (itemCount > 0 && selectedIndex >= -1
						&& selectedIndex >= offset) {
					int extraSlot = scrollOffset < 0 ? 1 : 0;
					if (selectedIndex < itemCount + offset + extraSlot) {
						if (selectedIndex == -1) {
							children[i].setOffset(0, 0);
						} else {
							switch (orientation) {
							case 0:
								cellPos[0] = 0;
								cellPos[1] = (selectedIndex - offset)
										* itemWidth + scrollOffset;
								children[i].setOffset(
										0,
										((selectedIndex - offset) * itemWidth)
												+ scrollOffset);
								break;
							case 1:
								cellPos[0] = (selectedIndex - offset)
										* itemHeight + scrollOffset;
								cellPos[1] = 0;
								children[i]
										.setOffset(
												((selectedIndex - offset) * itemHeight)
														+ scrollOffset, 0);
								break;
							}
							selectionDrawn = true;
						}
						children[i].render(g);
						// The break below leaves the outer switch, so this path skips the endClip
						// after it and the clip is restored once.
						endClip(g);
						break;
					}
				}
				endClip(g);

				break;
			case 18:
				// 18 needs items before offset; 19 needs room after offset + itemCount.
				if (itemCount < capacity && offset > 0) {
					children[i].render(g);
				}
				break;
			case 19:
				if (itemCount < capacity && offset + itemCount < capacity) {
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
				break;
			}
		}
	}

	public void beginClip(Graphics g) {
		if (scrollOffset != 0) {
			Painter.saveAndSet(g, scaledFirst(), scaledSecond(), thirdArg(),
					fourthArg());
		}
	}

	public void endClip(Graphics g) {
		if (scrollOffset != 0) {
			Painter.restore(g);
		}
	}

	@Override
	public void init() {
		itemWidth = getCell(11);
		itemCount = getCell(9);
		itemHeight = getCell(10);
		orientation = getCell(45);
	}
}
