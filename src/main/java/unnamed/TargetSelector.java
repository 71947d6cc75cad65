/*
 * Lets the user pick one of a set of targets laid out on a tile layer. A target is an action of
 * kind 14 whose cell 86 is not -1, and its cell 20 is the id stored in value 2 when it is chosen.
 * draw hands every target to the TileLayer renderer, puts the cursor on the chosen one, and copies
 * the layer's origin and cursor into bounds and offset, which ChoiceBox reads through applyOffset.
 * getEventType moves the choice with direction flags through selectNeighbor, or by touch through
 * findTargetAt, and reports results as event codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public class TargetSelector
        extends Widget {
    private TileLayer renderer;
    /**
     * Current target; layoutChanged and reload bring it in step with value 2.
     */
    private GameObject target;
    /**
     * Cursor position copied from TileLayer.cursor after each paint.
     */
    public int[] offset = new int[2];
    /**
     * Rectangle copied from TileLayer.origin after each paint.
     */
    public int[] bounds = new int[4];
    /**
     * Set when a hold slid onto a different target, so the following release reports event 8 even
     * on that same target.
     */
    private boolean moved = false;


    /**
     * Returns the first target in action order whose scaled rectangle holds the point, or null.
     */
    private GameObject findTargetAt(int x, int y) {
        for (int i = 0; i < this.actionCount; ++i) {
            if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1 || !Geometry.isInRect(x, y, this.actions[i].scaledFirst(), this.actions[i].scaledSecond(), this.actions[i].thirdArg(), this.actions[i].fourthArg()))
                continue;
            return this.actions[i];
        }
        return null;
    }


    @Override
    public void readBody(DataInputStream reader) throws IOException {
        this.renderer = (TileLayer) LayerManager.getInstance().getEntry(reader.readShort());
    }


    /**
     * Writes the bounds rectangle into out, with the first two values shifted by the cursor
     * offset, so out needs at least four slots: bounds (10, 20, 40, 40) with offset (8, 4) gives
     * (18, 24, 40, 40).
     */
    public void applyOffset(int[] out) {
        ArrayUtils.arraycopy(this.bounds, 0, out, 0, 4);
        out[0] = out[0] + this.offset[0];
        out[1] = out[1] + this.offset[1];
    }


    @Override
    public void draw(Graphics g) {
        int highlight;
        int focusMode = this.getCell(85);
        // Cell 85 = 1 always highlights, 0 highlights only while this is the current frame's
        // active child, and other values never highlight.
        if (focusMode == 1 || focusMode == 0 && ScriptManager.getCurrent().getCurrent().active == this) {
            highlight = 1;
        } else {
            highlight = 0;
        }
        this.renderer.reset();
        int cellIndex = 0;
        for (int i = 0; i < this.actionCount; ++i) {
            if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1) continue;
            // cellIndex counts only the targets passed to the renderer, so it follows the
            // renderer's cell order for setCursorIndex.
            this.renderer.setCell(this.actions[i].getCell(1), this.actions[i].getCell(2), this.actions[i].getCell(86), this.actions[i].getCell(20));
            if (highlight != 0 && this.actions[i].getCell(20) == this.getValue2(2)) {
                this.renderer.setCursorIndex(cellIndex);
            }
            ++cellIndex;
        }
        this.renderer.setArgs(this.firstArg(), this.secondArg(), this.thirdArg(), this.fourthArg());
        this.renderer.paint(g);
        // Copied after paint, so they reflect the layer as just drawn.
        ArrayUtils.arraycopy(TileLayer.origin, 0, this.bounds, 0, 4);
        ArrayUtils.arraycopy(TileLayer.cursor, 0, this.offset, 0, 2);
        for (int i = 0; i < this.actionCount; ++i) {
            if (this.actions[i].kind == 14) continue;
            // Other actions are placed by cell 84: 1 once per layer cell, 2 at the cursor, 10 only
            // while scripts are paused, 11 only while they are not, and anything else normally.
            switch (this.actions[i].getCell(84)) {
                case 1: {
                    // draw the action once per cell, relative to the first cell
                    if (!this.renderer.cells.isEmpty()) {
                        int first = this.renderer.cells.get(0);
                        // Each cell packs x in its high 16 bits and y in its low 16 bits, both
                        // signed through the short cast. Drawing is relative to the first cell, so
                        // a first cell (10, 20) and a cell (34, 20) draw the action at (24, 0).
                        short firstX = (short) (first >> 16 & 0xFFFF);
                        short firstY = (short) (first & 0xFFFF);
                        // shortValues[2] takes each cell's state while that cell is drawn and is
                        // restored afterwards; cells whose flag is -1 are skipped.
                        short savedValue = this.shortValues[2];
                        int count = this.renderer.cells.size();
                        for (int j = 0; j < count; ++j) {
                            this.shortValues[2] = (short) this.renderer.cellStates.get(j);
                            if (this.renderer.cellFlags.get(j) == -1) continue;
                            if (this.actions[i].kind == 8) {
                                ((DisplayNode) this.actions[i]).setValue(2, this.renderer.cellStates.get(j));
                            }
                            int packed = this.renderer.cells.get(j);
                            this.actions[i].renderAt(g, (short) (packed >> 16 & 0xFFFF) - firstX, (short) (packed & 0xFFFF) - firstY);
                        }
                        this.shortValues[2] = (short) savedValue;
                    }
                    break;
                }
                case 2: {
                    if (!this.renderer.cells.isEmpty()) {
                        this.actions[i].renderAt(g, this.offset[0], this.offset[1]);
                    }
                    break;
                }
                case 10: {
                    if (!ScriptManager.paused) break;
                    this.actions[i].render(g);
                    break;
                }
                case 11: {
                    if (ScriptManager.paused) break;
                    this.actions[i].render(g);
                    break;
                }
                default: {
                    this.actions[i].render(g);
                }
            }
        }
        // Filtered layer content is drawn last, over the actions.
        this.renderer.drawFiltered(g);
    }


    @Override
    public void init() {
    }


    /**
     * Finds the nearest target strictly on the given side of the current one, doubling the
     * cross-axis difference to favour targets in line. Targets are scanned from last to first.
     * With no current target, the first eligible one scanned becomes both target and reference
     * point. Scores of 30000 or more never win.
     */
    public int selectNeighbor(int direction) {
        GameObject current = this.target;
        switch (direction) {
            case 0: {
                int best = 30000;
                for (int i = this.actionCount; i-- > 0; ) {
                    if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1) continue;
                    if (this.target == null) {
                        current = this.target = this.actions[i];
                        continue;
                    }
                    if (current == this.actions[i] || this.actions[i].secondArg() <= current.secondArg()) continue;
                    int distance = Geometry.approxDistance((this.actions[i].firstArg() - current.firstArg()) * 2, this.actions[i].secondArg() - current.secondArg());
                    if (distance < best) {
                        this.target = this.actions[i];
                    } else {
                        distance = best;
                    }
                    // Together with the else branch, this keeps best as the smallest score so far.
                    best = distance;
                }
                break;
            }
            case 1: {
                int best = 30000;
                for (int i = this.actionCount; i-- > 0; ) {
                    if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1) continue;
                    if (this.target == null) {
                        current = this.target = this.actions[i];
                        continue;
                    }
                    if (current == this.actions[i] || this.actions[i].firstArg() >= current.firstArg()) continue;
                    int distance = Geometry.approxDistance(this.actions[i].firstArg() - current.firstArg(), (this.actions[i].secondArg() - current.secondArg()) * 2);
                    if (distance < best) {
                        this.target = this.actions[i];
                    } else {
                        distance = best;
                    }
                    best = distance;
                }
                break;
            }
            case 2: {
                int best = 30000;
                for (int i = this.actionCount; i-- > 0; ) {
                    if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1) continue;
                    if (this.target == null) {
                        current = this.target = this.actions[i];
                        continue;
                    }
                    if (current == this.actions[i] || this.actions[i].secondArg() >= current.secondArg()) continue;
                    int distance = Geometry.approxDistance((this.actions[i].firstArg() - current.firstArg()) * 2, this.actions[i].secondArg() - current.secondArg());
                    if (distance < best) {
                        this.target = this.actions[i];
                    } else {
                        distance = best;
                    }
                    best = distance;
                }
                break;
            }
            case 3: {
                int best = 30000;
                for (int i = this.actionCount; i-- > 0; ) {
                    if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1) continue;
                    if (this.target == null) {
                        current = this.target = this.actions[i];
                        continue;
                    }
                    if (current == this.actions[i] || this.actions[i].firstArg() <= current.firstArg()) continue;
                    int distance = Geometry.approxDistance(this.actions[i].firstArg() - current.firstArg(), (this.actions[i].secondArg() - current.secondArg()) * 2);
                    if (distance < best) {
                        this.target = this.actions[i];
                    } else {
                        distance = best;
                    }
                    best = distance;
                }
            }
        }
        // With no eligible target at all, the selection becomes -1.
        if (this.target == null) {
            this.setValue(2, -1);
            return 0;
        }
        // With no target on that side an edge code is returned, matching the code the same flag
        // gives in the other list widgets; direction 0 comes from flag 32768 and gives 5.
        if (this.target == current) {
            switch (direction) {
                case 0: {
                    return 5;
                }
                case 1: {
                    return 6;
                }
                case 2: {
                    return 4;
                }
                case 3: {
                    return 7;
                }
            }
            return 0;
        }
        // A move stores the new target's id and reports 0.
        this.setValue(2, this.target.getCell(20));
        return 0;
    }


    @Override
    public int getEventType() {
        // Returned when a release lands again on the unchanged target while started is false.
        int result = 1;
        if (GameMain.clearFlag(16384)) {
            return this.selectNeighbor(2);
        }
        if (GameMain.clearFlag(32768)) {
            return this.selectNeighbor(0);
        }
        if (GameMain.clearFlag(4096)) {
            return this.selectNeighbor(1);
        }
        if (GameMain.clearFlag(8192)) {
            return this.selectNeighbor(3);
        }
        if (GameMain.clearFlag(65536)) {
            return 1;
        }
        if (GameMain.clearFlag(131072)) {
            return 2;
        }
        if (GameMain.clearFlag(262144)) {
            return 3;
        }
        GameObject hit;
        // A release on a target stores its id and resets the stage. It reports 8 when the target
        // changed or a hold moved onto it, and otherwise 8 only if started was set, else 1. A
        // release on no target ends with 0.
        if (GameMain.hasRelease()) {
            if ((hit = this.findTargetAt(GameMain.getReleaseX(), GameMain.getReleaseY())) != null) {
                GameMain.resetStage();
                this.setValue(2, hit.getCell(20));
                if (hit != this.target || this.moved) {
                    this.target = hit;
                    this.moved = false;
                    this.started = false;
                    return 8;
                }
                if (!this.started) return result;
                this.started = false;
                return 8;
            }
        } else if (this.isHold()) {
            if ((hit = this.findTargetAt(GameMain.getPressX(), GameMain.getPressY())) == null) return 0;
            this.setValue(2, hit.getCell(20));
            if (hit != this.target) {
                this.moved = true;
                this.target = hit;
            }
            return 12;
        } else {
            // With no release and no hold, an anchor hit inside the widget is consumed.
            GameMain.consumeAnchorHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
        }
        return 0;
    }


    @Override
    public void layoutChanged() {
        // Matches value 2 against cell 20 of kind 14 actions; if none matches, the old target
        // stays.
        if (this.getValue2(2) >= 0) {
            for (int i = 0; i < this.actionCount; ++i) {
                if (this.actions[i].kind != 14 || this.actions[i].getCell(20) != this.getValue2(2))
                    continue;
                this.target = this.actions[i];
                break;
            }
        } else {
            this.target = null;
        }
    }


    @Override
    public void resetActions() {
        // The renderer is cleared before the actions reset.
        this.renderer.reset();
        super.resetActions();
    }


    @Override
    public void reload() {
        super.reload();
        // After the base reload, a negative value clears the target; a missing target is replaced
        // by the first eligible action, whose id is then stored.
        if (this.getValue2(2) < 0) {
            this.target = null;
        } else if (this.target == null) {
            for (int i = 0; i < this.actionCount; ++i) {
                if (this.actions[i].kind != 14 || this.actions[i].getCell(86) == -1) continue;
                this.target = this.actions[i];
                this.setValue(2, this.actions[i].getCell(20));
                break;
            }
        }
    }
}
