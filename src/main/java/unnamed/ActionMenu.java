/*
 * Implements a menu widget that can host a nested screen (the panel) plus a set of child actions,
 * and that can move focus among its owner's other children. init loads the panel from cell 29 and
 * the mode from cell 90. draw paints the panel and then the actions; while this menu is the
 * owner's active child, the panel is made the script manager's current frame. getEventType turns
 * pending input flags into event codes or focus moves. In mode 1, tryClick starts player states
 * from held actions.
 */
package unnamed;

import java.io.DataInputStream;
import main.GameMain;

public final class ActionMenu
        extends Widget {
    /**
     * Nested screen loaded by setItem; null when cell 29 is negative, and each method that uses it
     * checks for null first.
     */
    public Screen2 panel;
    /**
     * Read from cell 90 in init; 1 enables action show/hide in draw and player-state switching in
     * tryClick, 0 only draws the actions, and other values draw no actions.
     */
    private byte mode;
    /**
     * Set from cell 55 when a panel is loaded; while true, getEventType hands control to the panel
     * and returns before reading any input flag.
     */
    public boolean active = false;


    @Override
    public void readBody(DataInputStream reader) {
    }


    @Override
    public void draw(Graphics g) {
        if (this.panel != null) {
            Screen2 previous = null;
            // The panel becomes the current frame only while it paints, and only when this menu is
            // the owner's active child; the previous frame is restored right after painting.
            if (this.owner.active == this) {
                previous = ScriptManager.getCurrent().currentFrame;
                ScriptManager.getCurrent().currentFrame = this.panel;
            }
            // Cell 81 picks the placement: 0 at the origin, 1 at this widget's own position, 2
            // shifted by the negated screen coordinates of point 0.
            switch (this.getCell(81)) {
                case 0: {
                    this.panel.paintAt(g, 0, 0);
                    break;
                }
                case 1: {
                    this.panel.setOffset(this.firstArg(), this.secondArg());
                    this.panel.paint(g);
                    break;
                }
                case 2: {
                    this.panel.paintAt(g, -ScriptManager.toScreenX(0), -ScriptManager.toScreenY(0));
                }
            }
            if (this.owner.active == this) {
                ScriptManager.getCurrent().currentFrame = previous;
            }
        }
        switch (this.mode) {
            case 1: {
                // Mode 1 shows only the actions whose cell 93 is 2 while the player state is 4,
                // and only the others otherwise; with state 4, an action whose cell 93 is 1 is
                // hidden.
                int editing = ScriptManager.getCurrent().player.state == 4 ? 1 : 0;
                for (int i = 0; i < this.actionCount; ++i) {
                    if (editing == (this.actions[i].getCell(93) == 2 ? 1 : 0)) {
                        this.actions[i].setHidden(false);
                    } else {
                        this.actions[i].setHidden(true);
                    }
                }
            }
            // mode 1 also draws the actions
            case 0: {
                for (int i = 0; i < this.actionCount; ++i) {
                    this.actions[i].render(g);
                }
                break;
            }
        }
    }


    @Override
    public void init() {
        this.setItem(this.getCell(29));
        this.mode = (byte) this.getCell(90);
    }


    /**
     * A negative id clears the panel but leaves active as it was.
     */
    public void setItem(int id) {
        if (id >= 0) {
            this.panel = ScriptManager.scripts.loadScreen(id);
            this.active = this.getCell(55) == 1;
        } else {
            this.panel = null;
        }
    }


    /**
     * Moves the owner's focus to the nearest child of type 0 with cell 82 = 1 that lies strictly
     * on the requested side. The cross-axis difference is tripled so children in line win: dx 10
     * and dy 20 in direction 0 score approxDistance(30, 20). Scores of 30000 or more never win,
     * and nothing changes if no child qualifies.
     */
    public void moveTo(int direction) {
        int found = -1;
        int best = 30000;
        switch (direction) {
            case 0: {
                // Direction 0 accepts only children with a larger second coordinate, 1 a smaller
                // first, 2 a smaller second, 3 a larger first. The scan runs from the last child
                // down, so on a tie the higher index is kept.
                for (int index = this.owner.children.length; index-- > 0; ) {
                    if (this.owner.children[index].type != 0 || this.owner.children[index] == this || this.owner.children[index].getCell(82) != 1 || this.owner.children[index].secondArg() <= this.secondArg())
                        continue;
                    int distance = Geometry.approxDistance((this.owner.children[index].firstArg() - this.firstArg()) * 3, this.owner.children[index].secondArg() - this.secondArg());
                    if (distance < best) {
                        best = distance;
                        found = index;
                    }
                }
                break;
            }
            case 1: {
                for (int index = this.owner.children.length; index-- > 0; ) {
                    if (this.owner.children[index].type != 0 || this.owner.children[index] == this || this.owner.children[index].getCell(82) != 1 || this.owner.children[index].firstArg() >= this.firstArg())
                        continue;
                    int distance = Geometry.approxDistance(this.owner.children[index].firstArg() - this.firstArg(), (this.owner.children[index].secondArg() - this.secondArg()) * 3);
                    if (distance < best) {
                        best = distance;
                        found = index;
                    }
                }
                break;
            }
            case 2: {
                for (int index = this.owner.children.length; index-- > 0; ) {
                    if (this.owner.children[index].type != 0 || this.owner.children[index] == this || this.owner.children[index].getCell(82) != 1 || this.owner.children[index].secondArg() >= this.secondArg())
                        continue;
                    int distance = Geometry.approxDistance((this.owner.children[index].firstArg() - this.firstArg()) * 3, this.owner.children[index].secondArg() - this.secondArg());
                    if (distance < best) {
                        best = distance;
                        found = index;
                    }
                }
                break;
            }
            case 3: {
                for (int index = this.owner.children.length; index-- > 0; ) {
                    if (this.owner.children[index].type != 0 || this.owner.children[index] == this || this.owner.children[index].getCell(82) != 1 || this.owner.children[index].firstArg() <= this.firstArg())
                        continue;
                    int distance = Geometry.approxDistance(this.owner.children[index].firstArg() - this.firstArg(), (this.owner.children[index].secondArg() - this.secondArg()) * 3);
                    if (distance < best) {
                        best = distance;
                        found = index;
                    }
                }
            }
        }
        if (found != -1) {
            this.owner.select(found);
        }
    }


    /**
     * The panel is cleaned up after the base detach.
     */
    @Override
    public void detach() {
        super.detach();
        if (this.panel != null) {
            this.panel.cleanup();
        }
    }


    @Override
    public boolean tryClick() {
        // Runs only in mode 1, when the widget is active and the base class did not take the
        // click. Actions are scanned from last to first and the first held one that matches wins.
        // Cell 93 = 1 starts state 4 when the player is not in it; cell 93 = 2 starts state 3 when
        // the player is in state 4. Both pass cells 91 and 92 as arguments.
        if (this.isActive() && !super.tryClick() && this.mode == 1) {
            for (int index = this.actionCount; index-- > 0; ) {
                switch (this.actions[index].getCell(93)) {
                    case 1: {
                        if (ScriptManager.getCurrent().player.state == 4) continue;
                        if (!this.actions[index].isHold()) continue;
                        ScriptManager.getCurrent().player.start(4, this.getCell(91), this.getCell(92));
                        GameMain.resetStage();
                        // False is returned only after a state was started and the stage reset;
                        // every other path returns true.
                        return false;
                    }
                    case 2: {
                        if (ScriptManager.getCurrent().player.state != 4) continue;
                        if (!this.actions[index].isHold()) continue;
                        ScriptManager.getCurrent().player.start(3, this.getCell(91), this.getCell(92));
                        GameMain.resetStage();
                        return false;
                    }
                }
            }
        }
        return true;
    }


    @Override
    public int getEventType() {
        int result = 0;
        if (this.panel != null) {
            // With no focused child yet, the panel's secondaryId child is selected first.
            if (this.panel.active == null) {
                this.panel.select(this.panel.secondaryId);
            }
            // An active panel commits, and this returns 0 while the current script runs and -4
            // once it has stopped. The return comes before any flag check, so the flags stay set.
            if (this.active) {
                this.panel.commit();
                if (ScriptManager.getCurrent().isRunning()) {
                    return 0;
                }
                return -4;
            }
        }
        // Only the first set flag in this fixed order is cleared per call.
        if (GameMain.clearFlag(262144)) {
            return 3;
        }
        if (GameMain.clearFlag(65536)) {
            return 1;
        }
        if (GameMain.clearFlag(131072)) {
            return 2;
        }
        // With cell 82 = 1 the four flags move focus among the owner's children and the call still
        // returns 0; otherwise they become event codes 4 to 7.
        if (this.getCell(82) == 1) {
            if (GameMain.clearFlag(16384)) {
                this.moveTo(2);
            } else if (GameMain.clearFlag(32768)) {
                this.moveTo(0);
            } else if (GameMain.clearFlag(4096)) {
                this.moveTo(1);
            } else if (GameMain.clearFlag(8192)) {
                this.moveTo(3);
            }
        } else {
            if (GameMain.clearFlag(16384)) {
                return 4;
            }
            if (GameMain.clearFlag(32768)) {
                return 5;
            }
            if (GameMain.clearFlag(4096)) {
                return 6;
            }
            if (GameMain.clearFlag(8192)) {
                return 7;
            }
        }
        // Reached only when no flag above produced an event; an anchor hit inside this widget's
        // rectangle is consumed and its result is ignored.
        GameMain.consumeAnchorHit(this.scaledFirst(), this.scaledSecond(), this.thirdArg(), this.fourthArg());
        return result;
    }


    @Override
    public void layoutChanged() {
    }


    /**
     * The panel's state is reset together with the actions.
     */
    @Override
    public void resetActions() {
        super.resetActions();
        if (this.panel != null) {
            this.panel.resetAll();
        }
    }
}
