/*
 * Paints a grid of columns by rows cells with one selection highlight, scrolled by whole rows
 * (rowOffset) and a pixel shift (scrollOffset). setState supplies the selection, item count and
 * both scrolls; init reads sizes, columns (cell 8) and rows (cell 9), and setOffsets with -1
 * restores the values readBody saved. Each child's cell 17 picks its role: 1 tiles every cell, 6
 * only filled cells, 7 only trailing empty ones, 2 is the highlight, 3 and 5 are scrollbar parts,
 * 12 and 13 page numbers, 10 and 11 follow ScriptManager.paused. A highlight whose cell 87 is
 * nonzero is deferred: paint marks it 1 and paintSelected draws it and marks it 2.
 */
package unnamed;

import java.io.DataInputStream;

public final class SelectionGrid extends Group {
	public boolean active;
	private int scrollOffset;
	public boolean selectionDrawn;
	public int cellWidth;
	public int cellHeight;
	public int columns;
	public int rows;
	private int defaultX;
	private int defaultY;
	public int selectedIndex;
	public int itemCount;
	public int rowOffset;
	public int spacing;
	public static int[] cellPos = new int[2];
	public static int[] clipRect = new int[4];

	public SelectionGrid() {
		selectedIndex = 2;
		itemCount = 20;
	}

	public void setOffsets(int x, int y) {
		if (x != -1) {
			setCell(8, x);
		} else {
			setCell(8, this.defaultX);
		}
		if (y != -1) {
			setCell(9, y);
		} else {
			setCell(9, this.defaultY);
		}
		init();
	}

	@Override
	public void paint(Graphics g) {
		// E.g. index 7, 3 columns, width 40, height 30 and rowOffset 1 give (40, 30).
		cellPos[0] = (selectedIndex % columns) * cellWidth;
		cellPos[1] = ((selectedIndex / columns) - rowOffset) * cellHeight;
		for (int i = 0; i < childCount; ++i) {
			int cell = children[i].getCell(17);
			switch (cell) {
			case 0:
				children[i].render(g);
				break;
			case 1:
				clipRect[0] = children[i].firstArg();
				clipRect[1] = children[i].secondArg() + scrollOffset;
				clipRect[2] = children[i].thirdArg();
				clipRect[3] = children[i].fourthArg();
				beginClip(g);
				for (int py = 0; py < rows; ++py) {
					for (int px = 0; px < columns; ++px) {
						children[i].setOffset(cellWidth * px, cellHeight * py
								+ scrollOffset);

						children[i].render(g);
						children[i].clearOffset();
					}
				}
				endClip(g);
				break;
			case 2:
				selectionDrawn = false;
				// Drawn only when the selection lies in the shown rows, e.g. rowOffset 2, 3
				// columns and 4 rows allow 6 to 17.
				if (columns > 0 && rows > 0
						&& selectedIndex >= -1
						&& selectedIndex >= rowOffset * columns
						&& selectedIndex < (rowOffset + rows) * columns
						&& active) {
					beginClip(g);
					if (selectedIndex == -1) {
						children[i].setOffset(0, 0);
					} else {
						children[i].setOffset((selectedIndex % columns)
								* cellWidth, (selectedIndex / columns - rowOffset)
								* cellHeight + scrollOffset);
					}
					if (children[i].getCell(87) == 0) {
						children[i].render(g);
					} else {
						children[i].setCell(87, 1);
					}
					endClip(g);
					selectionDrawn = true;
				}
				break;
			case 3:
			case 5:
				int gridRows = getCell(9);
				if ((itemCount + columns - 1) / columns <= gridRows) {
				} else {
					int val;
					if (rowOffset >= 0) {
						val = rowOffset;
					} else {
						val = 0;
					}

					// Rows of items beyond the grid, e.g. 20 items in 4 columns make 5 rows, so a
					// grid of 3 hides 2; the thumb is then spacing*3/5 long and is pinned to the
					// track end at the last row.
					int hiddenRows = (itemCount + columns - 1) / columns - gridRows;
					if (hiddenRows > 0) {
						switch (cell) {
						case 3:
							children[i].setOffset(0, spacing * val / hiddenRows);
							children[i].render(g);
							break;
						case 5:
							if (val == hiddenRows) {
								children[i].setCell(4, spacing * gridRows
										/ (gridRows + hiddenRows));
								children[i].setOffset(0, spacing - children[i].fourthArg() + 1);
							} else {
								children[i].setOffset(0, spacing * val / (hiddenRows + gridRows));
								children[i].setCell(4, spacing * gridRows
										/ (gridRows + hiddenRows));
							}
							children[i].render(g);
							break;
						}
					}
				}
				break;
			case 6:
				clipRect[0] = children[i].firstArg();
				clipRect[1] = children[i].secondArg() + scrollOffset;
				clipRect[2] = children[i].thirdArg();
				clipRect[3] = children[i].fourthArg();

				beginClip(g);

				// Items from the first shown row, capped at the grid, e.g. 20 items, rowOffset 3
				// and 4 columns leave 8.
				int visibleItems = itemCount - rowOffset * columns;
				if (visibleItems > columns * rows) {
					visibleItems = columns * rows;
				}
				for (int slot = 0; slot < visibleItems; ++slot) {
					children[i].setOffset((slot % columns) * cellWidth, (slot
							/ columns)
							* cellHeight + scrollOffset);
					children[i].render(g);
					children[i].clearOffset();
				}
				endClip(g);
				break;
			case 7:
				beginClip(g);
				int lastItem = itemCount - rowOffset * columns - 1;
				// Walks back from the last cell to just after the last item, e.g. 8 items in 12
				// cells fill cells 11 down to 8.
				for (int slot = rows * columns - 1; slot > lastItem; --slot) {
					children[i].setOffset((slot % columns) * cellWidth,
							(slot / columns) * cellHeight + scrollOffset);
					children[i].render(g);
					children[i].clearOffset();
				}
				endClip(g);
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
			case 12:
				gridRows = getCell(9);
				((NumberElement) children[i]).setCell(57, (rowOffset / gridRows) + 1);
				((NumberElement) children[i]).render(g);
				break;
			case 13:
				gridRows = getCell(9);
				// Rounds up twice, e.g. 20 items in 4 columns make 5 rows, giving 2 pages of 3; at
				// least 1 is shown.
				int pageCount = (((itemCount + columns - 1) / columns) + gridRows - 1) / gridRows;
				if (pageCount == 0) {
					pageCount = 1;
				}
				((NumberElement) children[i]).setCell(57, pageCount);
				((NumberElement) children[i]).render(g);
				break;
			}
		}
	}

	public void setState(boolean active, int selectedIndex, int itemCount,
			int rowOffset, int scrollOffset) {
		this.active = active;
		this.selectedIndex = selectedIndex;
		setCell(13, selectedIndex);
		this.itemCount = itemCount;
		this.rowOffset = rowOffset;
		this.scrollOffset = scrollOffset;
		// a negative offset exposes one extra partial row
		rows = getCell(9);
		if (scrollOffset < 0) {
			++rows;
		}
	}

	public void paintSelected(Graphics g) {
		for (int i = 0; i < childCount; ++i) {
			if (children[i].getCell(87) == 1) {
				beginClip(g);
				children[i].render(g);
				children[i].setCell(87, 2);
				endClip(g);
			}
		}
	}

	@Override
	public void readBody(DataInputStream in) {
		super.readBody(in);
		// Kept so setOffsets(-1, -1) can return to the loaded column and row counts.
		this.defaultY = getValue(9);
		this.defaultX = getValue(8);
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
		cellWidth = getCell(10);
		cellHeight = getCell(11);
		columns = getCell(8);
		rows = getCell(9);
		spacing = getCell(14);
	}
}
