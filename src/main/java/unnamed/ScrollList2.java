/*
 * Shows a vertical list of line-based items inside a frame drawn by a Pager renderer. The items
 * are actions of kinds 8, 10 and 12, each spanning one or more lines of itemSize pixels.
 * updateLayout runs at the start of every draw and event check: it totals the lines, derives
 * maxScroll and rereads the selection from value 2. When the renderer's trailing value is 0 the
 * list scrolls line by line with keys or drag, keeping a sub-line pixel remainder; when it is 1,
 * selectedIndex counts pages of visibleCount lines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public class ScrollList2
        extends Widget {
    /**
     * Index of the first visible line.
     */
    private int scrollOffset;
    private int startOffset;
    private int itemSize;
    private int offsetX;
    private int offsetY;
    private int[] savedState;
    /**
     * Sub-line drag offset in pixels, kept in the range (-itemSize, 0] after each drag.
     */
    private int pixelRemainder;
    private Pager renderer;
    private byte flag;
    private int contentSize;
    private int maxScroll;
    /**
     * Selected line in mode 0 or page in mode 1; reread from value 2 by every updateLayout.
     */
    private int selectedIndex;


    /**
     * Key moves put the selected line at the top and drop any partial drag offset.
     */
    private void resetScroll() {
        this.pixelRemainder = 0;
        this.scrollOffset = this.selectedIndex;
    }


    public int updateLayout() {
        // Cells 8 and 9 are passed to the renderer only when positive, so 0 keeps the renderer's
        // own values.
        int value = this.getCell(8);
        if (value > 0) {
            this.renderer.setCell(8, value);
        }
        if ((value = this.getCell(9)) > 0) {
            this.renderer.setCell(9, value);
        }
        this.renderer.setArgs(this.firstArg(), this.secondArg(), this.thirdArg(), this.fourthArg());
        this.selectedIndex = this.getValue2(2);
        this.contentSize = 0;
        for (int i = 0; i < this.actionCount; ++i) {
            switch (this.actions[i].kind) {
                case 8: {
                    this.contentSize += ((DisplayNode) this.actions[i]).countLines(this.itemSize);
                    break;
                }
                case 10: {
                    this.contentSize += ((TextObject) this.actions[i]).getValue2(this.itemSize);
                    break;
                }
                case 12: {
                    this.contentSize += ((ReferenceObject) this.actions[i]).getValue2(this.itemSize);
                    break;
                }
            }
        }
        // maxScroll counts the possible first-line positions and never drops below 1: 10 lines
        // with 4 visible give 7 (offsets 0 to 6), and 3 lines with 4 visible give 1.
        this.maxScroll = this.contentSize - this.renderer.visibleCount + 1;
        this.maxScroll = this.maxScroll <= 0 ? 1 : this.maxScroll;
        // An offset past the end, or content that fits, resets the selection, the offset and the
        // drag remainder to 0.
        if (this.scrollOffset >= this.maxScroll || this.maxScroll <= 1) {
            this.setValue(2, this.selectedIndex = 0);
            this.scrollOffset = 0;
            this.pixelRemainder = 0;
        }
        return this.contentSize;
    }


    @Override
    public void update() {
        // Only value 2 and the offset are cleared here; selectedIndex follows on the next
        // updateLayout, which rereads value 2.
        this.setValue(2, this.scrollOffset = 0);
        this.pixelRemainder = 0;
    }


    @Override
    public void readBody(DataInputStream reader) throws IOException {
        this.renderer = (Pager) LayerManager.getInstance().getEntry(reader.readShort());
        this.renderer.init();
    }


    @Override
    public void draw(Graphics g) {
        int itemLines;
        this.updateLayout();
        switch (this.renderer.trailing) {
            case 1: {
                this.scrollOffset = this.selectedIndex * this.renderer.visibleCount;
                break;
            }
        }
        this.renderer.setState(this.flag == 1 || ScriptManager.getCurrent().getCurrent().active == this, this.selectedIndex, this.contentSize, this.scrollOffset, this.startOffset);
        this.renderer.paint(g);
        this.savedState = Painter.getColors(g, this.savedState);
        // Clip height is renderer cell 11, the same value as itemSize, times renderer cell 9.
        g.setClip(this.scaledFirst() + this.offsetX, this.scaledSecond() + this.offsetY, this.renderer.getCell(10), this.renderer.getCell(11) * this.renderer.getCell(9));
        int position = 0;
        boolean done = false;
        int lastVisible = this.scrollOffset + this.renderer.getCell(9);
        // A negative drag remainder shifts the rows up, so one extra line becomes partly visible
        // at the bottom.
        if (this.pixelRemainder < 0) ++lastVisible;
        for (int i = 0; i < this.actionCount; ++i) {
            switch (this.actions[i].kind) {
                case 8:
                case 10:
                case 12: {
                    if (done) break;
                    switch (this.actions[i].kind) {
                        case 8: {
                            itemLines = ((DisplayNode) this.actions[i]).countLines(this.itemSize);
                            break;
                        }
                        case 10: {
                            itemLines = ((TextObject) this.actions[i]).getValue2(this.itemSize);
                            break;
                        }
                        case 12: {
                            itemLines = ((ReferenceObject) this.actions[i]).getValue2(this.itemSize);
                            break;
                        }
                        default: {
                            itemLines = 0;
                            break;
                        }
                    }
                    // Items wholly above the offset are skipped. Once an item starts past the last
                    // visible line, later list items are skipped too, but other actions still
                    // render.
                    if (position > lastVisible || (position + itemLines) < this.scrollOffset) {
                        if (position > lastVisible) {
                            done = true;
                        }
                    } else {
                        // Item y is its line distance from the offset in pixels plus the offsets:
                        // position 5, offset 3, itemSize 12, offsetY 4 and remainder -6 give 24 +
                        // 4 - 6 = 22.
                        this.actions[i].setCell(2, (position - this.scrollOffset) * this.itemSize + this.offsetY + this.pixelRemainder);
                        this.actions[i].render(g);
                    }
                    position += itemLines;
                    break;
                }
                default: {
                    this.actions[i].render(g);
                }
            }
        }
        Painter.setColors(g, this.savedState);
    }


    @Override
    public void init() {
        // Must run after readBody, because every value here comes from the renderer loaded there.
        this.itemSize = this.renderer.getCell(11);
        this.flag = (byte) this.getCell(30);
        this.offsetX = this.renderer.getCell(32);
        this.offsetY = this.renderer.getCell(33);
        this.layoutChanged();
    }


    @Override
    public int getEventType() {
        this.updateLayout();
        switch (this.renderer.trailing) {
            case 0: {
                if (GameMain.clearFlag(16384)) {
                    // At the first line the move is reported as event 4 instead, and at the last
                    // offset as event 5.
                    if (this.selectedIndex <= 0) {
                        return 4;
                    }
                    --this.selectedIndex;
                    this.resetScroll();
                    break;
                }
                if (GameMain.clearFlag(32768)) {
                    if (this.selectedIndex >= this.maxScroll - 1) {
                        return 5;
                    }
                    ++this.selectedIndex;
                    this.resetScroll();
                    break;
                }
                if (GameMain.clearFlag(4096)) {
                    return 6;
                }
                if (GameMain.clearFlag(8192)) {
                    return 7;
                }
                // This flag is cleared only when the selection lies within the content; otherwise
                // it stays set and the call goes on to the flags below.
                if (GameMain.isFlagSet(65536)) {
                    if (this.selectedIndex < this.contentSize) {
                        GameMain.clearFlag(65536);
                        return 1;
                    }
                    break;
                }
                if (this.maxScroll > 0) {
                    int n;
                    if (GameMain.consumeAnchorHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg())) {
                        // Drag deltas accumulate: whole lines move the offset and the rest stays
                        // as a remainder in (-itemSize, 0]. With itemSize 12, a delta of -30 adds
                        // 2 to the offset and leaves -6. A delta of +5 subtracts 1 and leaves -7.
                        this.pixelRemainder += GameMain.takeDeltaY();
                        n = -this.pixelRemainder / this.itemSize;
                        this.pixelRemainder %= this.itemSize;
                        if (this.pixelRemainder > 0) {
                            --this.scrollOffset;
                            this.pixelRemainder -= this.itemSize;
                        }
                        this.scrollOffset += n;
                        // Clamping at either end drops the remainder, so the list rests exactly on
                        // a line.
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = this.pixelRemainder = 0;
                        } else if (this.scrollOffset >= this.maxScroll - 1) {
                            this.scrollOffset = this.maxScroll - 1;
                            this.pixelRemainder = 0;
                        }
                        this.selectedIndex = this.scrollOffset;
                    } else if (this.isTap() || GameMain.hasRelease() && Geometry.isInRect(GameMain.getReleaseX(), GameMain.getReleaseY(), this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg())) {
                        for (n = this.actionCount; n-- > 0; ) {
                            switch (this.actions[n].kind) {
                                case 12: {
                                    ((ReferenceObject) this.actions[n]).update();
                                }
                            }
                        }
                    }
                    if (this.selectedIndex >= this.maxScroll) {
                        this.selectedIndex = this.maxScroll - 1;
                    }
                }
                break;
            }
            case 1: {
                // In page mode the first two flags only report events 4 and 5; the other two turn
                // pages and report 6 or 7 at the first or last page.
                if (GameMain.clearFlag(16384)) {
                    return 4;
                }
                if (GameMain.clearFlag(32768)) {
                    return 5;
                }
                if (GameMain.clearFlag(4096)) {
                    if (this.selectedIndex <= 0) {
                        return 6;
                    }
                    --this.selectedIndex;
                } else if (GameMain.clearFlag(8192)) {
                    // Page count is contentSize / visibleCount rounded up, so 5 / 4 gives 2.
                    if (this.selectedIndex >= (this.contentSize + this.renderer.visibleCount - 1) / this.renderer.visibleCount - 1) {
                        return 7;
                    }
                    ++this.selectedIndex;
                } else if (GameMain.clearFlag(65536) && this.selectedIndex < (this.contentSize + this.renderer.visibleCount - 1) / this.renderer.visibleCount) {
                    return 1;
                }
                // Clamps to the last page; with no content the page count is 0, the index becomes
                // -1 and the check below lifts it to 0.
                if (this.selectedIndex < (this.contentSize + this.renderer.visibleCount - 1) / this.renderer.visibleCount) break;
                this.selectedIndex = (this.contentSize + this.renderer.visibleCount - 1) / this.renderer.visibleCount - 1;
            }
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        }
        if (GameMain.clearFlag(131072)) {
            return 2;
        }
        if (GameMain.clearFlag(262144)) {
            return 3;
        }
        // Only a call that returns 0 stores the selection back into value 2.
        this.setValue(2, this.selectedIndex);
        return 0;
    }


    @Override
    public void layoutChanged() {
        this.updateLayout();
    }


    @Override
    public void resetActions() {
        this.renderer.updateChildren();
        super.resetActions();
    }


    @Override
    public void reload() {
        // Reload starts at the top with no drag offset, before the base reload runs.
        this.setValue(2, 0);
        this.scrollOffset = 0;
        this.pixelRemainder = 0;
        super.reload();
    }
}
