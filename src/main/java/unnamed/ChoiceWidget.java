/*
 * Drives a drop-down choice whose cell 69 holds its state: 0 for the closed field, 1 for the open
 * list painted through a DraggableList. readSelection pulls the current row from value 2 and the
 * row count from the UI manager, and both draw and the open branch of getEventType call it before
 * using the list. Opening looks up the row matching the stored number, arrow flags move the
 * selection with wrapping, and select closes the list and writes that row's number back through
 * the UI manager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public class ChoiceWidget extends Widget {
	public int itemCount;
	private DraggableList style;
	public int selectedIndex;
	public int top;
	public int bounds[] = new int[4];
	public int pixelOffset = 0;

	/**
	 * Keeps selectedIndex inside the window of style.getCell(70) rows starting at top; with 5
	 * rows, top 0 and selection 7, 0 <= 2 so top becomes 3.
	 */
	private void clampTop() {
		pixelOffset = 0;
		if (top > selectedIndex) {
			top = selectedIndex;
		} else if (top <= selectedIndex - style.getCell(70)) {
			top = selectedIndex - style.getCell(70) + 1;
		}
	}

	/**
	 * With itemCount 0 the first test gives -1 and the second lifts it back to 0.
	 */
	public void clampSelected() {
		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		setValue(2, selectedIndex);
	}

	public void readSelection() {
		selectedIndex = getValue2(2);
		itemCount = GameMain.uiManager.getValue(getValue2(0), getValue2(1));
	}

	/**
	 * Returns the first row among 0..getCell(9)-1 whose column getCell(73) equals the number
	 * stored at row 0, column 124, or -1.
	 */
	public int findIndex() {
		int i = GameMain.uiManager
				.getNumber(shortValues[0], shortValues[1], 0, 124);
		int j = getCell(73);
		int k = getCell(9);

		for (int l = 0; l < k; l++) {
			if (i == GameMain.uiManager.getNumber(shortValues[0], shortValues[1], l, j))
				return l;
		}

		return -1;
	}

	public String getSelectedName() {
		int i = findIndex();
		return i == -1 ? getString(75) : GameMain.uiManager.getText(shortValues[0],
				shortValues[1], i, getCell(74));
	}

	@Override
	public void update() {
		top = 0;
		setValue(2, 0);
		pixelOffset = 0;
	}

	@Override
	public void readBody(DataInputStream stream) throws IOException {
		style = (DraggableList) LayerManager.getInstance().getEntry(
				stream.readShort());
	}

	@Override
	public void draw(Graphics canvas) {
		// Outside a pause, drawing forces the state to 1 and resets the offset.
		if (!ScriptManager.paused && getCell(69) == 0) {
			setCell(69, 1);
			pixelOffset = 0;
		}
		readSelection();
		style.setModel(this);
		style.setVisibleCount(getCell(70));
		style.setArgs(firstArg(), secondArg(), thirdArg(), fourthArg());
		style.paint(canvas);
		// DraggableList.cellRect is static, so the painted cell is copied before another painter
		// overwrites it.
		ArrayUtils.arraycopy(DraggableList.cellRect, 0, bounds, 0, 4);

		for (int i = 0; i < actionCount; i++) {
			actions[i].render(canvas);
		}

	}

	@Override
	public void init() {
		layoutChanged();
	}

	public String getNameAt(int i) {
		return GameMain.uiManager.getText(shortValues[0], shortValues[1], i,
				getCell(74));
	}

	@Override
	public int getEventType() {
		int i = 0;
		
		switch (getCell(69)) {
		case 0: // '\0'
			// closed: open the list on select or touch, otherwise pass navigation on
			if (GameMain.clearFlag(65536)
					|| GameMain.consumeReleaseHit(scaledFirst(), scaledSecond(), thirdArg(), fourthArg())) {
				setCell(69, 1);
				pixelOffset = 0;
				int j = findIndex();
				setValue(2, j == -1 ? 0 : j);
			} else if (GameMain.clearFlag(4096))
				i = 6;
			else if (GameMain.clearFlag(8192))
				i = 7;
			else if (GameMain.clearFlag(16384))
				i = 4;
			else if (GameMain.clearFlag(32768))
				i = 5;
			else if (GameMain.clearFlag(131072))
				i = 2;
			else if (GameMain.clearFlag(262144))
				i = 3;
			break;

		case 1: // '\001'
			
			readSelection();
			style.setModel(this);
			if (GameMain.clearFlag(65536)) {
				// close the list and store the chosen value
				setCell(69, 0);
				GameMain.uiManager.setVariableAndNotify(getValue2(0), getValue2(1), 0, 124,
						GameMain.uiManager.getNumber(getValue2(0), getValue2(1),
								selectedIndex, getCell(73)));
			} else if (GameMain.clearFlag(16384)) {
				// Up from row 0 wraps to the last row; down from the last wraps to 0.
				if (selectedIndex <= 0)
					selectedIndex = itemCount - 1;
				else
					selectedIndex--;
				clampTop();
			} else if (GameMain.clearFlag(32768)) {
				if (selectedIndex >= itemCount - 1)
					selectedIndex = 0;
				else
					selectedIndex++;
				clampTop();
			} else {
				// The break skips clampSelected for input the list handles itself.
				i = style.handleTouch();
				break;
			}
			clampSelected();
			break;

		default:
			
			break;
		}
		return i;
	}

	@Override
	public void layoutChanged() {
		readSelection();
	}

	@Override
	public void resetActions() {
		style.updateChildren();
		super.resetActions();
	}
}
