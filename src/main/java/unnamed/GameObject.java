/*
 * Base for drawable elements inside a widget, built from a stream and gated by script cells. read
 * picks a subclass from a leading type byte, then runs setParent, load, readBody and init in that
 * order. Positions add this node's args to the parent's, plus a temporary offset that renderAt
 * sets around one render call. isSkipped and execute both filter on hidden, cell 105, mode and
 * actionType; execute then runs the touch action chosen by actionType and resets the stage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public abstract class GameObject extends ScriptNode {
    /**
     * Shared buffer that subclasses use to save and restore the graphics colors around a clipped
     * draw; being static, every instance writes the same array.
     */
    protected static int[] scratch = new int[4];
    /**
     * Set by each subclass constructor to the same number read uses to build it, e.g. 10 for
     * TextObject and 12 for ReferenceObject.
     */
    public byte kind;

    public boolean hidden;
    public int offsetX;
    public int offsetY;
    public byte actionType;
    public byte mode;
    /**
     * While true, firstArg and secondArg add offsetX and offsetY; renderAt sets it for one render
     * and clears it afterwards.
     */
    private boolean offsetSet = false;

    /**
     * A type byte with no case here (such as 0, 6, 7 or above 14) leaves obj2 null, and the
     * setParent call then throws NullPointerException.
     */
    public static GameObject read(DataInputStream stream, ScriptNode obj) throws IOException {
        GameObject obj2 = null;
        switch (stream.readByte()) {
            case 1: {
                obj2 = new TiledImageObject();
                break;
            }
            case 2: {
                obj2 = new AnimationElement();
                break;
            }
            case 3: {
                obj2 = new NumberElement();
                break;
            }
            case 4: {
                obj2 = new GradientElement();
                break;
            }
            case 5: {
                obj2 = new TiledElement();
                break;
            }
            case 8: {
                obj2 = new DisplayNode();
                break;
            }
            case 10: {
                obj2 = new TextObject();
                break;
            }
            case 13: {
                obj2 = new ActionElement();
                break;
            }
            case 14: {
                obj2 = new VisibilityElement();
                break;
            }
            case 9: {
                obj2 = new BorderElement();
                break;
            }
            case 11: {
                obj2 = new SpriteElement();
                break;
            }
            case 12: {
                obj2 = new ReferenceObject();
                break;
            }
        }
        // Order matters: the parent is attached first, load and readBody then consume the stream,
        // and init reads cells only after both have run.
        obj2.setParent(obj);
        obj2.load(stream);
        obj2.readBody(stream);
        obj2.init();
        return obj2;
    }

    public abstract void render(Graphics graphics);

    /**
     * Draws once shifted by x and y; the offset lives only for this render call, so later plain
     * render calls use the unshifted position.
     */
    public void renderAt(Graphics graphics, int x, int y) {
        setOffset(x, y);
        render(graphics);
        clearOffset();
    }

    public void setHidden(boolean bl) {
        this.hidden = bl;
    }

    @Override
    public byte getType() {
        return 3;
    }

    @Override
    public abstract void readBody(DataInputStream stream) throws IOException;

    @Override
    public int firstArg() {
        // Absolute coordinate built up the parent chain: own value plus parent's, plus offsetX
        // while set. E.g. own 10, parent 40, offset 5 gives 55.
        return super.firstArg() + parent.firstArg() + (offsetSet ? offsetX : 0);
    }

    @Override
    public int secondArg() {
        // Same sum on the second axis, with offsetY.
        return super.secondArg() + parent.secondArg() + (offsetSet ? offsetY : 0);
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetSet = true;
    }

    @Override
    public void init() {
        // actionType and mode are cached as bytes here, so later changes to cells 88 and 97 are
        // not seen by isSkipped or execute until init runs again.
        this.actionType = (byte)getCell(88);
        this.mode = (byte)getCell(97);
    }

    @Override
    public boolean isHold() {
        // Under a type 4 parent widget the hit test uses the scaled position plus offsetX and
        // offsetY, even when no offset is active, with thirdArg and fourthArg as size.
        if (((Widget)parent).type == 4) {
            return GameMain.isReleaseHit(scaledFirst() + offsetX, scaledSecond() + offsetY, thirdArg(), fourthArg());
        }
        return super.isHold();
    }

    /**
     * Only modes 1 to 3 can pass, and only while the touch stage is enabled. Mode 3 passes at once.
     * Modes 1 and 2 need query slot 19 or 41 to equal cell 98, then slot 122 to equal cell 101.
     * Every pass clears pendingKey.
     */
    public boolean checkCondition() {
        boolean bl = false;
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                // With the touch stage disabled, bl stays false and every mode returns false
                // without touching pendingKey.
                if (!GameMain.currentStage.enabled) break;
                switch (mode) {
                    case 1: {
                        int cell = getCell(98);
                        if (GameMain.uiManager.getNumber(51, 0, 0, 19) != cell) {
                            return bl;
                        }
                        break;
                    }
                    case 2: {
                        int cell = getCell(98);
                        if (GameMain.uiManager.getNumber(51, 0, 0, 41) != cell) {
                            return bl;
                        }
                        break;
                    }
                    case 3: {
                        GameMain.pendingKey = 0;
                        bl = true;
                        return bl;
                    }
                }
                if (GameMain.uiManager.getNumber(51, 0, 0, 122) == getCell(101)) {
                    GameMain.pendingKey = 0;
                    bl = true;
                }
                break;
            }
        }
        return bl;
    }

    public void reset() {
    }

    /**
     * Returns true when this object is currently inactive and has to be skipped.
     */
    public boolean isSkipped() {
        if (hidden) {
            return true;
        }
        // A positive cell 105 skips the object before any other check runs.
        if (getCell(105) > 0) {
            return true;
        }
        // Cell 106 ties visibility to pause: 1 shows only while paused, 2 only while not paused,
        // and other values ignore pause.
        switch (getCell(106)) {
            case 1: {
                if (ScriptManager.paused) break;
                return true;
            }
            case 2: {
                if (!ScriptManager.paused) break;
                return true;
            }
        }
        // A non-zero mode also needs checkCondition, which can clear pendingKey as a side effect.
        if (mode != 0 && !checkCondition()) {
            return true;
        }
        // Type 2 is skipped unless focused and type 3 unless unfocused. Type 4 with cell 89 of 2
        // or 3 is skipped while the matching quick bar timer count is zero or less.
        switch (actionType) {
            case 2: {
                if (isFocused()) break;
                return true;
            }
            case 3: {
                if (!isFocused()) break;
                return true;
            }
            case 4: {
                int item = getCell(89);
                switch (item) {
                    case 2: 
                    case 3: {
                        // Item 2 maps to timers[0] and item 3 to timers[1].
                        return ScriptManager.quickBar.timers[item - 2].size <= 0;
                    }
                }
                break;
            }
        }
        return false;
    }

    public void clearOffset() {
        offsetSet = false;
    }

    /**
     * True while the parent widget is the active widget of its screen.
     */
    public boolean isFocused() {
        return ((Widget)parent).owner.active == parent;
    }

    public void onActivate() {
    }

    /**
     * Unlike isSkipped this ignores mode, cell 106 and focus: only hidden, cell 105 and actionType
     * 0 block, then the last release point must fall inside the scaled rect.
     */
    public boolean canTrigger() {
        if (hidden) {
            return false;
        }
        if (getCell(105) > 0) {
            return false;
        }
        if (actionType == 0) {
            return false;
        }
        return Geometry.isInRect(GameMain.getReleaseX(), GameMain.getReleaseY(), scaledFirst(), scaledSecond(), thirdArg(), fourthArg());
    }

    /**
     * Returns true only when an action ran on a hold. Checks run as hidden, cell 105, mode
     * condition, actionType, so checkCondition may clear pendingKey even when actionType is 0 and
     * nothing acts.
     */
    public boolean execute() {
        if (hidden) {
            return false;
        }
        if (getCell(105) > 0) {
            return false;
        }
        if ((mode != 0) && !checkCondition()) {
            return false;
        }
        if (actionType == 0) {
            return false;
        }
        // actionType 5 never acts itself: with a non-zero mode it hands its scaled rect to
        // setPendingTouch and still returns false, so the stage is not reset.
        if (actionType == 5) {
            if (mode != 0) {
                GameMain.setPendingTouch(scaledFirst(), scaledSecond(), thirdArg(), fourthArg());
            }
            return false;
        }
        if (isHold()) {
            switch(actionType) {
                // Every actionType other than 4 and 7 lands here, since 0 and 5 returned earlier.
                default: {
                    // Cell 77 scopes the action: 0 needs the parent to be the active widget of
                    // getCurrent().getCurrent(), 1 needs the parent's owner to be that screen, 3
                    // always refuses, and other values check nothing.
                    switch(getCell(77)) {
                        case 0: {
                            if (ScriptManager.getCurrent().getCurrent().active != parent) {
                                return false;
                            }
                            break;
                        }
                        case 1: {
                            if (ScriptManager.getCurrent().getCurrent() != ((Widget)parent).owner) {
                                return false;
                            }
                            break;
                        }
                        case 3: {
                            return false;
                        }
                    }
                    // When the owner is the current frame but another widget is active, focus
                    // moves to the parent first; started is true only while select, requestReset
                    // and commit run.
                    if ((((Widget)parent).owner == ScriptManager.getCurrent().currentFrame) && ScriptManager.getCurrent().currentFrame.active != (Widget)parent) {
                        ((Widget)parent).started = true;
                        ScriptManager.getCurrent().currentFrame.select(((Widget)parent).index);
                        GameMain.requestReset();
                        ScriptManager.getCurrent().currentFrame.commit();
                        ((Widget)parent).started = false;
                    }
                    // Cell 78 picks the effect: 0 selects index cell 66 in the owner, 1 fires
                    // level event cell 79, 2 jumps to label cell 80 and runs once, 3 jumps by this
                    // action's slot in the parent.
                    switch(getCell(78)) {
                        case 0: {
                            ((Widget)parent).owner.select(getCell(66));
                            break;
                        }
                        case 1: {
                            GameMain.uiManager.onLevelEvent(getCell(79));
                            break;
                        }
                        case 2: {
                            if (ScriptManager.getCurrent().vm.jumpToLabel(getCell(80))) {
                                ScriptManager.getCurrent().vm.runOnce();
                            }
                            break;
                        }
                        case 3: {
                            Widget widget = (Widget)parent;
                            // Finds this object's slot among the parent's actions; the slot index
                            // with the owner's layer id and widget index selects the script entry,
                            // and only the first match is used.
                            for (int i = 0; i < widget.actionCount; ++i) {
                                if (widget.actions[i] != this) continue;
                                if (ScriptManager.getCurrent().vm.jumpIfMatch(widget.owner.layerId, widget.index, i)) {
                                    ScriptManager.getCurrent().vm.runOnce();
                                }
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    // Cell 89 of 0 enters state 4 and shows the stage when refused. 1 enters
                    // state 3. 2 and 3 enter states 5 and 6 only with a positive count, else they
                    // return false before the stage reset.
                    switch (getCell(89)) {
                        case 0: {
                            if (!ScriptManager.quickBar.activate(4)) {
                                GameMain.setStageVisible(true);
                            }
                            break;
                        }
                        case 1: {
                            ScriptManager.quickBar.activate(3);
                            break;
                        }
                        case 2: {
                            if (ScriptManager.quickBar.timers[0].size <= 0) {
                                return false;
                            }
                            ScriptManager.quickBar.activate(5);
                            break;
                        }
                        case 3: {
                            if (ScriptManager.quickBar.timers[1].size <= 0) {
                                return false;
                            }
                            ScriptManager.quickBar.activate(6);
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    if (parent instanceof ListWidget) {
                        switch (getCell(38)) {
                            case 21: {
                                ((ListWidget)parent).pageUp();
                                break;
                            }
                            case 22: {
                                ((ListWidget)parent).pageDown();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // Reached by every action branch that did not return early, so each handled hold
            // resets the stage once and reports true.
            GameMain.resetStage();
            return true;
        }
        return false;
    }
}
