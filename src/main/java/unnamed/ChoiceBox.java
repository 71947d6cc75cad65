/*
 * Draws a popup effect beside the sibling named by cell 63. The sibling must be the active child
 * of an owner that is the current frame. The popup stays up for at most timeout after that
 * sibling's rectangle last changed. Each draw asks the target for its rectangle, compares it with
 * the previous one, lays out the popup within offsets and stores the popup's resulting position in
 * cells 1 and 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public class ChoiceBox
        extends Widget {
    private long lastChangeTime;
    private int timeout;
    private Popup effect;
    private int[] result;
    /**
     * prevState holds the target rectangle of this draw and curState the one from the draw before;
     * the copy at the top of draw shifts them along.
     */
    private int[] prevState = new int[4];
    private int[] curState = new int[4];
    /**
     * Area the popup may use: the full screen unless init finds an action with cell 60 = 2.
     */
    private int[] offsets = new int[]{0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight};


    @Override
    public void readBody(DataInputStream reader) throws IOException {
        this.effect = (Popup) LayerManager.getInstance().getEntry(reader.readShort());
        this.lastChangeTime = GameMain.lastFrameTime;
        this.timeout = this.getCell(104);
    }


    @Override
    public void draw(Graphics g) {
        int i;
        int targetIndex = this.getCell(63);
        Widget target = null;
        if (targetIndex >= 0 && targetIndex < this.owner.children.length) {
            target = this.owner.children[targetIndex];
        }
        if (target == null || this.owner != ScriptManager.getCurrent().currentFrame || target != this.owner.active || target == this) {
            return;
        }
        // Saving the old rectangle before the target writes the new one lets the loop below detect
        // movement; a target of any other type leaves the rectangle unchanged.
        ArrayUtils.arraycopy(this.prevState, 0, this.curState, 0, 4);
        switch (target.type) {
            case 1: {
                if (!((GridPane) target).focused) {
                    return;
                }
                ((GridPane) target).applyOffset(this.prevState);
                break;
            }
            case 4: {
                if (!((ListWidget) target).focused) {
                    return;
                }
                ((ListWidget) target).applyOffset(this.prevState);
                break;
            }
            case 8: {
                ((TargetSelector) target).applyOffset(this.prevState);
                break;
            }
        }
        for (i = 0; i < this.prevState.length; ++i) {
            if (this.prevState[i] == this.curState[i]) continue;
            this.lastChangeTime = GameMain.lastFrameTime;
            break;
        }
        // A timeout of 0 keeps the popup up; otherwise it is hidden once the rectangle has been
        // still longer than timeout, so with timeout 2000 it goes 2001 units after the last
        // change.
        if (this.timeout != 0 && GameMain.lastFrameTime - this.lastChangeTime > this.timeout) {
            return;
        }
        i = this.getCell(64);
        this.effect.setCell(64, i);
        this.effect.setArgs(0, 0, this.thirdArg(), this.fourthArg());
        this.result = this.effect.layoutPopup(g, i, this.prevState, this.offsets);
        this.setCell(1, this.result[0]);
        this.setCell(2, this.result[1]);
        i = 0;
        // Only actions with cell 60 = 0 are drawn; an action with cell 60 = 2 only supplies the
        // layout area.
        while (i < this.actionCount) {
            switch (this.actions[i].getCell(60)) {
                case 0: {
                    this.actions[i].render(g);
                }
            }
            ++i;
        }
    }


    @Override
    public void init() {
        for (int i = 0; i < this.actionCount; ++i) {
            switch (this.actions[i].getCell(60)) {
                case 2: {
                    this.offsets[0] = this.actions[i].getCell(1);
                    this.offsets[1] = this.actions[i].getCell(2);
                    this.offsets[2] = this.actions[i].thirdArg();
                    this.offsets[3] = this.actions[i].fourthArg();
                    return;
                }
            }
        }
    }


    @Override
    public boolean isActive() {
        // While the widget is inactive the change time keeps being reset, so the timeout counts
        // from the moment it becomes active.
        boolean active = super.isActive();
        if (!active) {
            this.lastChangeTime = GameMain.lastFrameTime;
        }
        return active;
    }


    @Override
    public boolean tryClick() {
        return true;
    }


    @Override
    public int getEventType() {
        int result = 0;
        // Only the first set flag in this order is cleared and mapped.
        if (GameMain.clearFlag(262144)) {
            result = 3;
        } else if (GameMain.clearFlag(65536)) {
            result = 1;
        } else if (GameMain.clearFlag(131072)) {
            result = 2;
        } else if (GameMain.clearFlag(16384)) {
            result = 4;
        } else if (GameMain.clearFlag(32768)) {
            result = 5;
        } else if (GameMain.clearFlag(4096)) {
            result = 6;
        } else if (GameMain.clearFlag(8192)) {
            result = 7;
        }
        return result;
    }


    @Override
    public void layoutChanged() {
    }


    @Override
    public void resetActions() {
        // The popup's children are refreshed before this widget's own actions reset.
        this.effect.updateChildren();
        super.resetActions();
    }
}
