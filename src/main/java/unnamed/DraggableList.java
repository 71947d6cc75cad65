/*
 * Draws a dragged, clipped list whose item count comes from GameMain.uiManager through two values
 * of a ChoiceWidget model, and turns drags and releases into scroll and selection changes on that
 * model. paint picks each child's role from its cell 68, draws it, and stores the drawn row count
 * in cell 72. It also fills the static cellRect that handleTouch reads, so a release is only
 * hit-tested correctly after a paint. model.top is the first shown item and model.pixelOffset the
 * sub-row shift, which handleTouch keeps at zero or negative. Cell 70 holds the visible row limit.
 */
package unnamed;

import java.io.DataInputStream;
import main.GameMain;

public class DraggableList extends Group {
	private ChoiceWidget model;
	private int savedValue;
	/**
	 * Shared by every instance: the size of the last row template painted, which handleTouch uses
	 * as the tappable area inside each row.
	 */
	public static int[] cellRect = new int[4];

	/**
	 * -1 restores the limit that readBody kept at load time.
	 */
	public void setVisibleCount(int maxSize) {
		if (maxSize == -1) {
			setCell(70, savedValue);
		} else {
			setCell(70, maxSize);
		}
	}

	@Override
	public void paint(Graphics g) {
		int maxSize = getCell(70);
		int itemCount = GameMain.uiManager.getValue(model.getValue2(0),
				model.getValue2(1));
		int lineCount;
		// One extra line shows while pixelOffset is negative, e.g. 5 visible of 8 gives 6. Stored in
		// cell 72 for handleTouch.
		if (itemCount > maxSize) {
			if (model.pixelOffset < 0) {
				lineCount = maxSize + 1;
			} else {
				lineCount = maxSize;
			}
		} else {
			lineCount = itemCount;
		}
		setCell(72, lineCount);

		boolean passive = false;
		// While not paused, or when the model's cell 69 is 1, only the roles 10, 11, 14 and 0
		// draw; every other child is skipped by the default branch.
		if (!ScriptManager.paused || model.getCell(69) == 1) {
			passive = true;
		}

		int stroffset = getCell(71);
		int accelerationOffset = 0;
		// When model cell 67 is nonzero, moving children are pulled up by this group's height plus
		// cell 71, e.g. height 100 and cell 71 of 40 give -140.
		if (model.getCell(67) == 0) {
			accelerationOffset = 0;
		} else {
			accelerationOffset = -fourthArg() - stroffset;
		}
		int spacing = getCell(14);
		int actualSelectedIndex = model.getValue2(2);
		int itemHeight = getCell(11);

		for (int i = 0; i < childCount; i++) {
			int cell = children[i].getCell(68);
			switch (cell) {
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
			case 14:
				children[i].setString(24, model.getSelectedName());
				// falls through to render
			case 0:
				children[i].render(g);
				break;
			default:
				if (passive)
					continue;
				// The shift is undone after the inner switch so it does not carry over to the next
				// frame.
				children[i].setOffset(0, accelerationOffset);
				switch (cell) {
				case 17:
					if (itemCount > maxSize) {
						children[i].render(g);
					}
					break;
				case 16:
					children[i].render(g);
					break;
				case 5:
					if (itemCount > maxSize) {
						// Thumb length is lineCount*spacing/(2*itemCount-lineCount), e.g. 5 lines,
						// 10 items and spacing 150 give 50; at the last scroll position it is
						// pinned to the track end instead of computed.
						if (model.top == itemCount - lineCount) {
							children[i].setCell(4, lineCount * spacing
									/ (itemCount + itemCount - lineCount));
							children[i].offsetY += spacing
									- children[i].fourthArg() + 1;
						} else {
							children[i].setCell(4, lineCount * spacing
									/ (itemCount + itemCount - lineCount));
							children[i].offsetY += model.top * spacing
									/ (itemCount + itemCount - lineCount);
						}
						children[i].render(g);
					}
					break;
				case 1:
					cellRect[0] = children[i].firstArg();
					cellRect[1] = children[i].secondArg() + model.pixelOffset;
					cellRect[2] = children[i].thirdArg();
					cellRect[3] = children[i].fourthArg();
					// Clips to a band of height cell 71 that starts one group height below this
					// group's top, plus the shift; Painter.restore below undoes it.
					Painter.saveAndSet(g, scaledFirst(), scaledSecond()
							+ fourthArg() + accelerationOffset, thirdArg(),
							stroffset);
					children[i].offsetY += model.pixelOffset;
					// The same child is drawn once per line, stepping down itemHeight each time.
					for (int u = 0; u < lineCount; u++) {
						children[i].render(g);

						children[i].offsetY += itemHeight;
					}
					Painter.restore(g);
					break;
				case 2:
					Painter.saveAndSet(g, scaledFirst(), scaledSecond()
							+ fourthArg() + accelerationOffset, thirdArg(),
							stroffset);
					children[i].offsetY += model.pixelOffset;
					// Places the highlight on the selected row relative to top, e.g. selected 7,
					// top 5 and height 20 put it 40 pixels below the shifted first row.
					children[i].offsetY += (actualSelectedIndex - model.top)
							* itemHeight;
					children[i].render(g);
					Painter.restore(g);
					break;
				case 15:
					Painter.saveAndSet(g, scaledFirst(), scaledSecond()
							+ fourthArg() + accelerationOffset, thirdArg(),
							stroffset);

					children[i].offsetY += model.pixelOffset;

					for (int u = 0; u < lineCount; u++) {
						children[i].setString(24, model.getNameAt(model.top + u));

						children[i].render(g);

						children[i].offsetY += itemHeight;
					}
					Painter.restore(g);
					break;
				}
				children[i].setOffset(0, 0);
				break;
			}
		}
	}

	public void setModel(ChoiceWidget options) {
		model = options;
	}

	@Override
	public void init() {
	}

	@Override
	public void readBody(DataInputStream in) {
		super.readBody(in);
		savedValue = getValue(70);
	}

	/**
	 * Returns 8 when a release selects an item, otherwise 0; a drag is only taken when the list
	 * overflows and the touch band is hit, and a release is only checked when that drag branch was
	 * not taken.
	 */
	public int handleTouch() {
		int retval = 0;
		int maxSize = getCell(70);
		int stroffset = getCell(71);
		int accelerationOffset = 0;
		if (model.getCell(67) == 0) {
			accelerationOffset = fourthArg();
		} else {
			accelerationOffset = -getCell(71);
		}
		int itemCount = GameMain.uiManager.getValue(model.getValue2(0),
				model.getValue2(1));
		int itemHeight = getCell(11);
		if (itemCount > maxSize
				&& GameMain.consumeAnchorHit(scaledFirst(), scaledSecond()
						+ accelerationOffset, thirdArg(), stroffset)) {
			if (itemCount > maxSize) {
				model.pixelOffset += GameMain.takeDeltaY();
				// Whole item heights become top changes and the remainder stays in pixelOffset, e.g.
				// pixelOffset -45 with height 20 gives 2 rows and -5.
				int newTop = -model.pixelOffset / itemHeight;
				model.pixelOffset = model.pixelOffset % itemHeight;
				// Java's % keeps the dividend's sign, so a positive remainder is turned into one
				// row less and a negative remainder, e.g. pixelOffset 15 with height 20 gives
				// top-1 and -5.
				if (model.pixelOffset > 0) {
					--model.top;
					model.pixelOffset -= itemHeight;
				}
				model.top += newTop;
				// top stays within 0 to itemCount-maxSize; pixelOffset is zeroed at either end.
				if (model.top < 0) {
					model.pixelOffset = 0;
					model.top = 0;
				} else if (model.top >= itemCount - maxSize) {
					model.pixelOffset = 0;
					model.top = itemCount - maxSize;
				}
			} else {
				model.pixelOffset = 0;
				model.top = 0;
			}
		} else if (GameMain.hasRelease()) {
			int acmx = GameMain.getReleaseX()
					- ScriptManager.toScreenX(model.bounds[0]);
			int acmy = GameMain.getReleaseY()
					- ScriptManager.toScreenY(model.bounds[1]);
			int itemWidth = getCell(10);
			int lineCount = getCell(72);
			// Position inside one cell, tested against cellRect; the row is acmy/itemHeight, e.g.
			// acmy 65 with height 20 gives row 3 at 5 pixels in.
			int midx = acmx % itemWidth;
			int midy = acmy % itemHeight;
			if (Geometry
					.isInRect(midx, midy, 0, 0, cellRect[2], cellRect[3])) {
				int lclIdx = acmy / itemHeight;
				if (lclIdx < lineCount) {

					// The row must be one that paint drew and must map to an existing item before
					// the selection moves.
					if (model.top + lclIdx < itemCount) {
						model.selectedIndex = lclIdx
								+ model.top;
						GameMain.resetStage();
						model.clampSelected();
						retval = 8;
					}
				}
			}
		}

		return retval;
	}
}
