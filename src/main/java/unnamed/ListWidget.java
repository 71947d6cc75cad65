/*
 * Shows a scrolling list built from groups: each enabled group fills one or more rows, counted
 * from its child actions, and rows are numbered flat across the visible groups. indices maps
 * visible position to group id, counts holds each visible group's rows and total their sum, so
 * rebuildIndices and updateCounts must run before any flat-row mapping. Cell 53 holds the flat
 * selected row, while values 2 and 3 mirror it as group id and row within the group, kept in step
 * by the setValue and setCell overrides. draw animates scrolling toward pendingIndex, paints the
 * strip and renders actions per row; getEventType turns keys, drags and taps into selection
 * changes and event codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public class ListWidget extends Widget {
	/**
	 * Sub-row scroll in pixels; a negative value means one extra row is partly visible, which
	 * hitTest and the draw loops count.
	 */
	public int pixelOffset;
	private int itemCount;
	private int wrapMode;
	private ScrollStrip style;
	private int visibleCount;
	/**
	 * Group ids of the enabled groups in order, valid up to visibleCount.
	 */
	private byte[] indices;
	/**
	 * Rows each visible group fills, indexed by visible position.
	 */
	private byte[] counts;
	private int total;
	private int selected;
	private int maxVisible;
	private int topIndex;
	private boolean[] enabled2;
	private int alignFlags;
	private byte mode;
	public boolean focused;
	private boolean numericKeys = false;
	public int offset[] = new int[2];
	public int bounds[] = new int[4];
	private boolean ready = false;
	/**
	 * Top row that draw animates toward, or -1 when no scroll is under way.
	 */
	private int pendingIndex = -1;

	/**
	 * With 4 rows shown, top 2 and selected 1, top becomes 1; selected 6 gives 2 <= 2, so top
	 * becomes 3.
	 */
	private void clampTop() {
		pixelOffset = 0;
		if (topIndex > selected) {
			topIndex = selected;
		} else if (topIndex <= selected - style.itemCount) {
			topIndex = selected - style.itemCount + 1;
		}
	}

	/**
	 * A kind-8 action of type 1 asks for as many rows as its UI table has, type 20 adds none, and
	 * any other grouped action gives at least one; a 4-row table in group 0 and a label in group 2
	 * give counts [4,1] and total 5.
	 */
	private void updateCounts() {
		int i = 0;
		for (int j = 0; j < visibleCount; j++) {
			counts[j] = 0;
		}
		for (int k = 0; k < actionCount; k++) {
			int l = actions[k].getCell(36);
			if (l == -1 || !enabled2[l])
				continue;
			// map the group id to its position among the visible groups
			for (int pos = 0; pos < visibleCount; pos++) {
				if (indices[pos] != l)
					continue;
				l = pos;
				break;
			}
			switch (actions[k].getCell(38)) {
				case 1: // '\001'
					switch (actions[k].kind) {
						case 8: // '\b'
							int rows = GameMain.uiManager.getValue(((DisplayNode) actions[k]).getValue2(0), ((DisplayNode) actions[k]).getValue2(1));
							if (rows > counts[l]) {
								counts[l] = (byte) rows;
							}
							break;

						default:
							if (counts[l] == 0) {
								counts[l] = 1;
							}
							break;
					}
					break;

				default:
					if (counts[l] == 0) {
						counts[l] = 1;
					}
					break;

				case 20: // '\024'
					break;
			}
		}

		for (total = 0; i < visibleCount; i++) {
			total += counts[i];
		}

		// Sizes the widget along the scroll axis to fit every row.
		switch (style.orientation) {
			case 0: // '\0'
				setCell(4, style.itemWidth * total);
				break;

			case 1: // '\001'
				setCell(3, style.itemHeight * total);
				break;
		}
	}

	/**
	 * The point is made relative to the first cell, the hit area grows along the scroll axis by
	 * the further visible rows, and the position within a row must fall inside one cell; a point
	 * in the last cell's rectangle maps to the last visible row, and -1 means no row.
	 */
	private int hitTest(int i, int j) {
		i -= ScriptManager.toScreenX(bounds[0]);
		j -= ScriptManager.toScreenY(bounds[1]);
		int k = bounds[2];
		int l = bounds[3];
		switch (style.orientation) {
			case 0: // '\0'
				// A negative pixelOffset adds a partly shown row.
				l += (style.itemCount - 1 + (pixelOffset < 0 ? 1 : 0)) * style.itemWidth;
				break;

			case 1: // '\001'
				k += (style.itemCount - 1 + (pixelOffset < 0 ? 1 : 0)) * style.itemHeight;
				break;
		}
		if (Geometry.isInRect(i, j, 0, 0, k, l) && Geometry.isInRect(i % style.itemHeight, j % style.itemWidth, 0, 0, bounds[2], bounds[3])) {
			int row = 0;
			switch (style.orientation) {
				case 0: // '\0'
					row = j / style.itemWidth;
					break;

				case 1: // '\001'
					row = i / style.itemHeight;
					break;
			}
			if (row < style.itemCount + (pixelOffset < 0 ? 1 : 0) && topIndex + row < total) {
				return row + topIndex;
			}
		} else if (Geometry.isInRect(i, j, k - bounds[2], l - bounds[3], bounds[2], bounds[3])) {
			return topIndex + style.itemCount - 1;
		}
		return -1;
	}

	/**
	 * draw moves topIndex to the new pending row.
	 */
	public void pageDown() {
		if (topIndex + style.itemCount < total) {
			pendingIndex = topIndex + 1;
		}
		if (pixelOffset != 0) {
			pixelOffset = 0;
		}
	}

	/**
	 * If partly scrolled, draw settles back on the current top; otherwise top moves up now and the
	 * offset starts one pixel short of a full row so draw slides it in.
	 */
	public void pageUp() {
		if (topIndex > 0) {
			if (pixelOffset < 0) {
				pendingIndex = topIndex;
			} else {
				pendingIndex = --topIndex;
				pixelOffset = -style.itemWidth + 1;
			}
		}
	}

	public void rebuildIndices() {
		visibleCount = 0;
		// Enabled [true,false,true] gives indices [0,2] and visibleCount 2.
		for (byte index = 0; index < itemCount; index++) {
			if (enabled2[index]) {
				indices[visibleCount++] = index;
			}
		}

		updateCounts();
	}

	@Override
	public void update() {
		topIndex = 0;
		setCell(53, 0);
		pixelOffset = 0;
	}

	@Override
	public void setValue(int i, int j) {
		super.setValue(i, j);
		switch (i) {
			// A group id puts the selection on that group's first flat row: with counts [4,1] and
			// indices [0,2], id 2 gives cell 53 = 4; an id not visible leaves cell 53 unchanged.
			case 2: // '\002'
				int k = 0;
				for (int l = 0; l < visibleCount; l++) {
					if (indices[l] == j) {
						setCell(53, k);
						break;
					}
					k += counts[l];
				}

				break;
		}
	}

	@Override
	public void setCell(int i, int j) {
		super.setCell(i, j);
		switch (i) {
			// With counts [4,1], row 4 passes k = 4, then k = 5 > 4 gives group indices[1] and row
			// 4+1-5 = 0; super.setValue keeps the override above from calling setCell again.
			case 53: // '5'
				selected = j;
				int k = 0;
				for (int l = 0; l < visibleCount; l++) {
					if ((k += counts[l]) > selected) {
						super.setValue(2, indices[l]);
						super.setValue(3, selected + counts[l] - k);
						break;
					}
				}

				break;
		}
	}

	/**
	 * -1 applies to every group; an index at or past itemCount changes nothing but still clears
	 * pixelOffset.
	 */
	public void setEnabled(int i, boolean value) {
		if (i == -1) {
			for (int j = 0; j < itemCount; j++) {
				enabled2[j] = value;
			}

			rebuildIndices();
		} else if (i < itemCount) {
			enabled2[i] = value;
			rebuildIndices();
		}
		pixelOffset = 0;
	}

	@Override
	public void readBody(DataInputStream stream) throws IOException {
		style = (ScrollStrip) LayerManager.getInstance().getEntry(stream.readShort());
		style.init();
	}

	/**
	 * Shifts the last painted clip rectangle by the painted cell position.
	 */
	public void applyOffset(int dest[]) {
		ArrayUtils.arraycopy(bounds, 0, dest, 0, 4);
		dest[0] += offset[0];
		dest[1] += offset[1];
	}

	@Override
	public int firstArg() {
		// Bit 1 shifts the x origin left by half the width, bit 8 by the full width; width 40 with
		// bit 8 moves it 40 left.
		int i = (alignFlags & 1) == 0 ? (alignFlags & 8) == 0 ? 0 : 2 : 1;
		return super.firstArg() - i * thirdArg() / 2;
	}

	@Override
	public void draw(Graphics canvas) {
		// animate scrolling towards the pending top row
		if (pendingIndex != -1) {
			// Steps a quarter row per frame, at least one pixel: with rows of 20, pageDown goes
			// -5, -10, -15, -20, then topIndex advances, the offset returns to 0 and the scroll
			// ends.
			if (topIndex >= pendingIndex) {
				pixelOffset += Geometry.max(1, style.itemWidth / 4);
				if (pixelOffset >= 0) {
					pixelOffset = 0;
					pendingIndex = -1;
				}
			} else if (topIndex < pendingIndex) {
				pixelOffset -= Geometry.max(1, style.itemWidth / 4);
				if (pixelOffset <= -style.itemWidth) {
					topIndex++;
					pixelOffset = 0;
				}
				if (pendingIndex == topIndex) {
					pixelOffset = 0;
					pendingIndex = -1;
				}
			}
		}
		updateCounts();
		// Returns to the top when the selection is past the rows, fewer than maxVisible rows lie
		// below top, or everything fits yet the list is scrolled.
		if (selected >= total || total > maxVisible && topIndex > total - maxVisible || topIndex > 0 && total <= maxVisible) {
			selected = 0;
			pixelOffset = 0;
			topIndex = 0;
		}
		focused = false;
		// Mode 0 focuses when this widget is the active one, 1 always, 2 when active and not
		// empty, 3 when not empty.
		switch (mode) {
			case 0: // '\0'
				if (ScriptManager.getCurrent().getCurrent().active == this) {
					focused = true;
				}
				break;

			case 1: // '\001'
				focused = true;
				break;

			case 2: // '\002'
				if (ScriptManager.getCurrent().getCurrent().active == this && total > 0) {
					focused = true;
				}
				break;

			case 3: // '\003'
				if (total > 0) {
					focused = true;
				}
				break;
		}
		// -2 paints no selection while unfocused.
		style.setLayout(focused ? selected : -2, Geometry.min(total, maxVisible), total, topIndex, pixelOffset);
		switch (style.orientation) {
			case 0: // '\0'
				setCell(4, style.getCell(4));
				style.setArgs(firstArg(), secondArg(), thirdArg(), -1);
				break;

			case 1: // '\001'
				setCell(3, style.getCell(3));
				style.setArgs(firstArg(), secondArg(), -1, fourthArg());
				break;
		}
		style.paint(canvas);
		focused = style.selectionDrawn;
		// The strip's clip and cell position are static, so they are copied here for hitTest and
		// applyOffset.
		ArrayUtils.arraycopy(ScrollStrip.clipRect, 0, bounds, 0, 4);
		ArrayUtils.arraycopy(ScrollStrip.cellPos, 0, offset, 0, 2);
		// Saved because rendering group actions rewrites shortValues[2].
		short oop = shortValues[2];
		for (int i = 0; i < actionCount; i++) {
			switch (actions[i].getCell(38)) {
				case 13: // '\r'
					actions[i].setCell(36, selected);
					break;

				case 20: // '\024'
					// Drawn once per visible row, with the 1-based absolute row number.
					for (int j = 0; j < style.itemCount; j++) {
						((DisplayNode) actions[i]).setAlpha(topIndex + j + 1);
						switch (style.orientation) {
							case 0: // '\0'
								actions[i].renderAt(canvas, 0, style.itemWidth * j);
								break;

							case 1: // '\001'
								actions[i].renderAt(canvas, style.itemHeight * j, 0);
								break;
						}
					}

					break;

				// Type 21 shows while rows are scrolled above, type 22 while rows remain below.
				case 21: // '\025'
					if (topIndex > 0) {
						actions[i].render(canvas);
					}
					break;

				case 22: // '\026'
					if (topIndex + style.itemCount < total) {
						actions[i].render(canvas);
					}
					break;

				default:
					// Ungrouped actions are drawn directly; one with a nonzero mode and cell 99 =
					// 1 first moves the selection to the first row of the group in cell 100 and
					// sits on that row.
					if (actions[i].getCell(36) == -1) {
						if (actions[i].mode != 0 && actions[i].getCell(99) == 1) {
							int k = getPositionOf(actions[i].getCell(100));
							setCell(53, k);
							switch (style.orientation) {
								case 0: // '\0'
									actions[i].setOffset(0, (k - topIndex) * style.itemWidth + pixelOffset);
									break;

								case 1: // '\001'
									actions[i].setOffset((k - topIndex) * style.itemHeight + pixelOffset, 0);
									break;
							}
						}
						actions[i].render(canvas);
					}
					break;
			}
		}

		// l is the flat row where the current group starts; a group's actions are skipped when its
		// rows end above topIndex or start past the last visible row.
		int l = 0;
		for (int group = 0; group < visibleCount; group++) {
			for (int a = 0; a < actionCount; a++) {
				shortValues[2] = oop;
				int type = actions[a].getCell(38);
				if ((actions[a].getCell(36) != indices[group] && type != 20) || counts[group] + l <= topIndex || l > topIndex + style.itemCount + (pixelOffset < 0 ? 0 : -1)) {
					continue;
				}
				// Names the group being drawn for its actions.
				shortValues[2] = (short) indices[group];
				switch (type) {
					case 1: // '\001'
						style.beginClip(canvas);
						// Draws one copy per group row inside the window, kind 8 receiving the row
						// within the group.
						for (int n = 0; n < counts[group]; n++) {
							if (l + n - topIndex < 0 || l + n - topIndex >= style.itemCount + (pixelOffset < 0 ? 1 : 0)) {
								continue;
							}
							if (l + n - topIndex >= 0) {
								switch (actions[a].kind) {
									case 8: // '\b'
										((DisplayNode) actions[a]).setAlpha(n);
										break;
								}
								switch (style.orientation) {
									case 0: // '\0'
										actions[a].renderAt(canvas, 0, style.itemWidth * (l + n - topIndex) + pixelOffset);
										break;

									case 1: // '\001'
										actions[a].renderAt(canvas, style.itemHeight * (l + n - topIndex) + pixelOffset, 0);
										break;
								}
							}
						}

						style.endClip(canvas);
						break;

					case 13: // '\r'
						style.beginClip(canvas);
						if (visibleCount > 0 && selected >= -1) {
							if (selected == -1) {
								actions[a].setOffset(0, 0);
							} else {
								switch (style.orientation) {
									case 0: // '\0'
										actions[a].setOffset(0, (selected - topIndex) * style.itemWidth + pixelOffset);
										break;

									case 1: // '\001'
										actions[a].setOffset((selected - topIndex) * style.itemHeight + pixelOffset, 0);
										break;
								}
							}
							actions[a].render(canvas);
							style.endClip(canvas);
						}
						break;

					case 20: // '\024'
					case 21: // '\025'
					case 22: // '\026'
						break;

					default:
						// Type 10 renders only while paused, type 11 only while not.
						if ((type != 10 || ScriptManager.paused) && (type != 11 || !ScriptManager.paused)) {
							style.beginClip(canvas);
							switch (style.orientation) {
								case 0: // '\0'
									actions[a].renderAt(canvas, 0, style.itemWidth * (l - topIndex) + pixelOffset);
									break;

								case 1: // '\001'
									actions[a].renderAt(canvas, style.itemHeight * (l - topIndex) + pixelOffset, 0);
									break;
							}
							style.endClip(canvas);
						}
						break;
				}
			}

			l += counts[group];
		}

		shortValues[2] = oop;
	}

	@Override
	public void read(DataInputStream stream) throws IOException {
		super.read(stream);
		itemCount = getCell(9);
		maxVisible = getCell(70);
		// A non-positive cell 70 means 100 visible rows.
		if (maxVisible <= 0) {
			maxVisible = 100;
		}
		// Rebuilt, all enabled with identity ids, only when the group count changes, so enabled
		// flags survive a re-read with the same count.
		if (enabled2 == null || enabled2.length != itemCount) {
			enabled2 = new boolean[itemCount];
			indices = new byte[itemCount];
			counts = new byte[itemCount];
			for (int i = 0; i < enabled2.length; i++) {
				enabled2[i] = true;
				indices[i] = (byte) i;
			}
		}
		rebuildIndices();
		layoutChanged();
	}

	@Override
	public int secondArg() {
		// Same as firstArg on the y axis, using bits 2 and 0x20 and the height.
		int i = (alignFlags & 2) == 0 ? (alignFlags & 0x20) == 0 ? 0 : 2 : 1;
		return super.secondArg() - i * fourthArg() / 2;
	}

	@Override
	public void init() {
		mode = (byte) getCell(30);
		numericKeys = getCell(46) == 1;
		alignFlags = getCell(7);
		wrapMode = getCell(50);
	}

	/**
	 * Group 2 with indices [0,2] and counts [4,1] gives 4; a hidden or unknown group gives 0.
	 */
	public int getPositionOf(int i) {
		int j = 0;
		for (int k = 0; k < visibleCount; k++) {
			if (indices[k] == i)
				return j;
			j += counts[k];
		}

		return 0;
	}

	@Override
	public int getEventType() {
		// Default result, also kept for flag 65536.
		int i = 1;
		updateCounts();
		style.setLayout(-1, Geometry.min(total, maxVisible), total, topIndex, pixelOffset);
		switch (style.orientation) {
			case 0: // '\0'
				// Orientation 0 wraps when wrapMode is 2 or 3; at an edge without wrap it returns
				// 4 or 5 so navigation passes on. Orientation 1 moves with 4096 and 8192 and wraps
				// with 1 or 3.
				if (GameMain.clearFlag(16384)) {
					if (selected <= 0) {
						switch (wrapMode) {
							case 2: // '\002'
							case 3: // '\003'
								selected = total - 1;
								break;

							default:
								return 4;
						}
					} else {
						selected--;
					}
					clampTop();
				} else if (GameMain.clearFlag(32768)) {
					if (selected >= total - 1) {
						switch (wrapMode) {
							case 2: // '\002'
							case 3: // '\003'
								selected = 0;
								break;

							default:
								return 5;
						}
					} else {
						selected++;
					}
					clampTop();
				} else if (GameMain.clearFlag(4096))
					return 6;
				else if (GameMain.clearFlag(8192))
					return 7;
				break;

			case 1: // '\001'
				if (GameMain.clearFlag(4096)) {
					if (selected <= 0) {
						switch (wrapMode) {
							case 1: // '\001'
							case 3: // '\003'
								selected = total - 1;
								break;

							default:
								return 6;
						}
					} else {
						selected--;
					}
					clampTop();
				} else if (GameMain.clearFlag(8192)) {
					if (selected >= total - 1) {
						switch (wrapMode) {
							case 1: // '\001'
							case 3: // '\003'
								selected = 0;
								break;

							default:
								return 7;
						}
					} else {
						selected++;
					}
					clampTop();
				} else if (GameMain.clearFlag(16384))
					return 4;
				else if (GameMain.clearFlag(32768))
					return 5;
				break;
		}
		int keyHandled = 0;
		// Flags 2 through 512 pick rows 0 to 8 directly when that row exists.
		if (numericKeys) {
			int key = -1;
			if (GameMain.clearFlag(2)) {
				key = 0;
			} else if (GameMain.clearFlag(4)) {
				key = 1;
			} else if (GameMain.clearFlag(8)) {
				key = 2;
			} else if (GameMain.clearFlag(16)) {
				key = 3;
			} else if (GameMain.clearFlag(32)) {
				key = 4;
			} else if (GameMain.clearFlag(64)) {
				key = 5;
			} else if (GameMain.clearFlag(128)) {
				key = 6;
			} else if (GameMain.clearFlag(256)) {
				key = 7;
			} else if (GameMain.clearFlag(512)) {
				key = 8;
			}
			if (key != -1 && key < total) {
				selected = key;
				clampTop();
				keyHandled = 1;
			}
		}
		// Flag 131072 gives 2, 262144 gives 3 and 65536 keeps 1; only with none of them are drags
		// and taps read.
		if (GameMain.clearFlag(131072)) {
			i = 2;
		} else if (GameMain.clearFlag(262144)) {
			i = 3;
		} else if (GameMain.clearFlag(65536)) {
		} else {
			// Drags scroll only when rows outnumber maxVisible.
			if (total > maxVisible && GameMain.consumeAnchorHit(scaledFirst(), scaledSecond(), thirdArg(), fourthArg())) {
				// drag scrolling: convert the pixel offset into whole rows
				int rows = 0;
				switch (style.orientation) {
					case 0: // '\0'
						pixelOffset += GameMain.takeDeltaY();
						// With rows of 20, -45 gives 2 rows and -5; +15 gives 0 rows and remainder
						// 15, which borrows a row back to leave -5.
						rows = -pixelOffset / style.itemWidth;
						pixelOffset %= style.itemWidth;
						if (pixelOffset > 0) {
							topIndex--;
							pixelOffset -= style.itemWidth;
						}
						break;

					case 1: // '\001'
						pixelOffset += GameMain.takeDeltaX();
						rows = -pixelOffset / style.itemHeight;
						pixelOffset %= style.itemHeight;
						if (pixelOffset > 0) {
							topIndex--;
							pixelOffset -= style.itemHeight;
						}
						break;
				}
				topIndex += rows;
				// Clamps topIndex into 0..total-maxVisible, dropping the partial offset at either
				// end.
				if (topIndex < 0) {
					pixelOffset = 0;
					topIndex = 0;
				} else if (topIndex >= total - maxVisible) {
					pixelOffset = 0;
					topIndex = total - maxVisible;
				}
			} else if (GameMain.hasRelease()) {
				// A tap on the already selected row reports 8 only while started is set and bit 0
				// of cell 30 is clear; a tap on another row reports 8 at once.
				int hit = hitTest(GameMain.getReleaseX(), GameMain.getReleaseY());
				if (hit != -1) {
					GameMain.resetStage();
					int previous = selected;
					selected = hit;
					setCell(53, selected);
					if (selected == previous) {
						if (started) {
							started = false;
							if ((getCell(30) & 1) != 1) {
								return 8;
							}
						}
						return i;
					} else {
						started = false;
						return 8;
					}
				}
			} else
				isTap();
			// Syncs values 2 and 3 to the selection; the result is 0 unless a number key picked a
			// row.
			setCell(53, selected);
			if (keyHandled == 0) {
				return 0;
			}
		}
		return i;
	}

	@Override
	public void layoutChanged() {
	}

	@Override
	public void resetActions() {
		style.updateChildren();
		super.resetActions();
	}
}
