/*
 * Shows a grid of items whose count comes from GameMain.uiManager, laid out by a GridLayer that
 * readBody looks up. measure() is the shared step: it copies the widget's cells 8 and 9 into the
 * grid, refreshes totalSize, and sets either the grid's cell 9 (mode 0) or pageCount (mode 1).
 * draw, getEventType and layoutChanged each call it first, so they work from a fresh count. Key
 * flags move the cursor one row or return an event code, and vertical drags move offset. draw then
 * starts the visible rows at the cursor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public final class PagedListWidget extends Widget {
    /**
     * Selects how measure publishes paging: 0 writes the row count into the grid, 1 stores it in
     * pageCount; other values only refresh totalSize.
     */
    private int mode;
    /**
     * Drag pixels not yet turned into whole rows; after each drag step it stays between
     * -cellHeight and 0.
     */
    private int scrollRemainder;
    private int level;
    private GridLayer layout4;
    private int offset;
    private int cursor;
    private int totalSize;
    private int pageCount;

    public int measure() {
        int minimum = 1;
        switch (mode) {
            case 0:
                if (getCell(8) > 0) {
                    layout4.setCell(8, getCell(8));
                }

                break;
            case 1:
                if (getCell(8) > 0) {
                    layout4.setCell(8, getCell(8));
                }

                if (getCell(9) > 0) {
                    layout4.setCell(9, getCell(9));
                    this.setCell(4, this.layout4.getCell(4));
                }
        }

        totalSize = GameMain.uiManager.getCount(getValue2(0), getValue2(1), getValue2(2), this.level);
        int pages;
        switch (this.mode) {
            case 0:
                // Rows needed for every item, rounded up: 23 items at 4 columns gives (23 + 3) / 4
                // = 6.
                pages = (this.totalSize + this.layout4.columns - 1) / this.layout4.columns;
                this.layout4.setCell(9, pages);
                // With no items the widget's cell 4 is zeroed instead of copied from the grid.
                if (pages == 0) {
                    this.setCell(4, 0);
                } else {
                    this.setCell(4, this.layout4.getValue(4));
                }
                break;
            case 1:
                // Rows beyond one screenful: 23 items, 4 columns and 3 visible rows give 6 - 3 =
                // 3; a list that fits (0 or less) still gets 1.
                this.pageCount = (this.totalSize + this.layout4.columns - 1) / this.layout4.columns - this.layout4.rows;
                this.pageCount = this.pageCount > 0 ? this.pageCount : minimum;
        }

        this.layout4.setArgs(this.firstArg(), this.secondArg(), this.thirdArg(), -1);
        return this.totalSize;
    }

    @Override
    public void update() {
        // Clears cursor, offset and the drag carry, returning the list to its first row.
        this.offset = 0;
        this.cursor = 0;
        this.scrollRemainder = 0;
    }

    @Override
    public void readBody(DataInputStream stream) throws IOException {
        // The short read from the stream is a LayerManager id; the entry is cast, so it must be a
        // GridLayer.
        this.layout4 = (GridLayer) LayerManager.getInstance().getEntry(stream.readShort());
    }

    @Override
    public void draw(Graphics graphics) {
        measure();
        // Nothing is drawn while fourthArg() is 0, though measure has already run.
        if (fourthArg() != 0) {
            // The first visible row follows the cursor, so rows cursor through cursor + rows - 1
            // are shown.
            this.offset = this.cursor;

            this.layout4.configure(this.cursor, this.totalSize, this.offset);
            this.layout4.paint(graphics);

            for (int row = 0; row < this.layout4.rows; ++row) {
                for (int col = 0; col < this.layout4.columns; ++col) {
                    for (int index = 0; index < this.actionCount; ++index) {
                        switch (this.actions[index].kind) {
                            case 8:
                                // Items are numbered row-major: with 4 columns, offset 3, row 1
                                // and column 2 give item (3 + 1) * 4 + 2 = 18.
                                if ((this.offset + row) * this.layout4.columns + col < this.totalSize) {
                                    ((DisplayNode) this.actions[index]).setValue(3,
                                            GameMain.uiManager.getVariable(getValue2(0), getValue2(1), this.getValue2(2),
                                                    this.level, ((this.offset + row) * this.layout4.columns + col)));
                                    // This break leaves only the switch, so the node is rendered
                                    // below with its new value.
                                    break;
                                }
                                // cells past the last item are not drawn
                                continue;
                            default:
                                break;
                        }

                        // Every action is drawn once per cell, shifted to that cell's pixel origin
                        // in the grid.
                        this.actions[index].renderAt(graphics, this.layout4.cellWidth * col, this.layout4.cellHeight * row);
                    }
                }
            }
        }
    }

    @Override
    public void init() {
        this.level = getCell(25);
        // level must be set before layoutChanged, since measure passes it to getCount.
        layoutChanged();
    }

    @Override
    public int getEventType() {
        int result = 0;
        measure();
        // At most one key flag is consumed per call, tested in this order; 16384 moves up a row,
        // or returns 4 when already at the top.
        if (GameMain.clearFlag(16384)) {
            if (this.cursor <= 0) {
                return 4;
            }

            --this.cursor;
        } else if (GameMain.clearFlag(32768)) {
            // Moving down stops at the smaller of pageCount and the rows beyond one screenful,
            // returning 5 at that limit.
            if (this.cursor >= Math.min(this.pageCount, (this.totalSize + this.layout4.columns - 1) / this.layout4.columns - this.layout4.rows)) {
                return 5;
            } else {
                ++this.cursor;
            }
        } else if (GameMain.clearFlag(4096)) {
            return 6;
        } else if (GameMain.clearFlag(8192)) {
            return 7;
        } else if (GameMain.clearFlag(131072)) {
            return 2;
        } else if (GameMain.clearFlag(262144)) {
            return 3;
        } else if (GameMain.clearFlag(65536)) {
            return 1;
        }

        // Drags scroll only when pageCount exceeds the visible rows and GameMain.consumeAnchorHit
        // reports a hit on this widget's scaled position and other args.
        if (this.pageCount > this.layout4.rows && GameMain.consumeAnchorHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg())) {
            this.scrollRemainder += GameMain.takeDeltaY();
            // Carry example: cellHeight 20 and a drag of +45 give scrollRows -2 and remainder 5;
            // since 5 > 0 one more row is taken off and -15 is carried, so -3 rows apply.
            int scrollRows = -this.scrollRemainder / this.layout4.cellHeight;
            this.scrollRemainder %= this.layout4.cellHeight;
            if (this.scrollRemainder > 0) {
                --this.offset;
                this.scrollRemainder -= this.layout4.cellHeight;
            }

            this.offset = scrollRows + this.offset;
            // Offset is held to 0 through pageCount - rows; reaching either end drops the carried
            // pixels.
            if (this.offset < 0) {
                this.scrollRemainder = 0;
                this.offset = 0;
            } else if (this.offset >= this.pageCount - this.layout4.rows) {
                this.scrollRemainder = 0;
                this.offset = this.pageCount - this.layout4.rows;
            }
        }

        // Keeps the cursor within pageCount after a recount has shrunk it.
        if (this.cursor > this.pageCount) {
            this.cursor = this.pageCount;
        }

        return result;
    }

    @Override
    public void layoutChanged() {
        this.offset = 0;
        this.measure();
    }

    @Override
    public void resetActions() {
        this.layout4.updateChildren();
        super.resetActions();
    }
}
