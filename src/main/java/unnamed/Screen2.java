/*
 * Holds one screen's widgets in an ordered array filled from a stream, paints them in array order
 * and routes input to them from last to first. It tracks which child is active, which is pending
 * and which was previous. The static focused field names the child whose code is running during
 * painting or event handling, and is set around each per-child call. handleInput runs
 * processInput, then commit, which promotes pending to active and runs its event, then cleanup,
 * which detaches every child. As a ValueStore it has four short slots, and each can be redirected
 * to a bound store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public final class Screen2 extends ScriptNode implements ValueStore {
    /**
     * Set to the child being painted, clicked, detached or activated, and cleared to null when
     * paint, commit and cleanup finish.
     */
    public static Widget focused;

    public Widget[] children;
    public int childCount;
    public int layerId;
    public int secondaryId;
    /**
     * The widget whose event runs in commit; commit requires it to be non-null.
     */
    public Widget active;
    public Widget previous;
    /**
     * A child queued by select; it becomes active only at the next commit.
     */
    public Widget pending;
    /**
     * Added to each unlocked child's position; a locked screen uses the script screen origin
     * instead.
     */
    public int offsetX;
    public int offsetY;
    public boolean locked;
    /**
     * Clip rectangle saved by a scaled child's applyBounds and restored by its restoreBounds; all
     * children share it, which works because they paint one after another.
     */
    public int[] intValues;
    public short[] shortValues;
    public ValueStore[] bindings;

    public Screen2() {
        children = null;
        childCount = 0;
        offsetX = 0;
        offsetY = 0;
        intValues = new int[4];
        shortValues = new short[4];
        bindings = new ValueStore[4];
    }

    @Override
    public int getValue2(int slot) {
        // A bound slot delegates to the binding with the same slot index; setValue writes only the
        // local short, so it has no visible effect on a bound slot.
        return bindings[slot] == null ? shortValues[slot] : bindings[slot].getValue2(slot);
    }

    @Override
    public void update() {
        for (int i = 0; i < childCount; ++i) {
            children[i].update();
        }
    }

    @Override
    public void setValue(int slot, int value) {
        shortValues[slot] = (short) value;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < childCount; ++i) {
            // Children with a layout are skipped here, as are disabled or dead ones.
            if (children[i].isActive() && children[i].layout == null) {
                children[i].applyBounds(g);
                focused = children[i];
                // Pause is on only while the active child of the current script's frame screen is
                // drawing.
                ScriptManager.paused = ScriptManager.getCurrent() != null && this == ScriptManager.getCurrent().currentFrame && children[i] == active;
                children[i].draw(g);
                children[i].restoreBounds(g);
            }
        }

        focused = null;
    }

    public void paintAt(Graphics g, int x, int y) {
        setOffset(x, y);
        paint(g);
        resetOffset();
    }

    public void addChild(Widget child) {
        if (childCount >= children.length) {
            // Capacity grows five at a time; children must already be allocated, which load3 and
            // ScreenArchive ensure.
            Widget[] grown = new Widget[children.length + 5];
            System.arraycopy(children, 0, grown, 0, children.length);
            children = grown;
        }

        // The stored index is what activate, loadBindings and fireEvent use to refer to this
        // child.
        child.index = (byte) childCount;
        child.setOwner(this);
        children[childCount] = child;
        ++childCount;
    }

    /**
     * Fills bounds as min x, min y, max x, max y. The sentinels make the first active child's
     * rectangle win; with no active child, min stays above max.
     */
    public short[] computeBounds(short[] bounds) {
        bounds[0] = 30000;
        bounds[1] = 30000;
        bounds[2] = -30000;
        bounds[3] = -30000;

        for (int i = 0; i < childCount; ++i) {
            if (children[i].isActive()) {
                Geometry.unionRect(bounds, children[i].firstArg(), children[i].secondArg(), children[i].firstArg() + children[i].thirdArg(), children[i].secondArg() + children[i].fourthArg());
            }
        }

        return bounds;
    }

    @Override
    public byte getType() {
        return 0;
    }

    @Override
    public void setCell(int cell, int value) {
        // findOpcode gives -3 for cells that go into args from index 4 (cell 20 goes to args[6]),
        // -2 for cells stored at args[cell - 1], -1 for cells left to ScriptNode, and otherwise an
        // index into values.
        int opcode = findOpcode(cell);
        switch (opcode) {
            case -3:
                if (args == null) {
                    args = new int[8];
                } else if (args.length < 8) {
                    args = ArrayUtils.grow(args, 4);
                }

                args[cell - 18 + 4] = value;
                break;
            case -2:
                if (args == null) {
                    args = new int[4];
                }

                args[cell - 1] = value;
                break;
            case -1:
                super.setCell(cell, value);
                break;
            default:
                values[opcode] = value;
        }

    }

    @Override
    public void readBody(DataInputStream is) {
    }

    /**
     * Reads layer id, secondary id, child count, then each child as a type byte followed by its
     * body.
     */
    public void load3(DataInputStream in) throws IOException {
        layerId = in.readShort();
        secondaryId = in.readShort();
        children = new Widget[in.readShort()];
        // Resetting the count makes addChild fill the freshly sized array from index 0 without
        // growing it.
        childCount = 0;

        for (int i = 0; i < children.length; ++i) {
            children[i] = Widget.createByType(in.readByte());
            // The child is attached before it is read, so its owner and index are already set
            // while it loads.
            this.addChild(children[i]);
            children[i].read(in);
        }

    }

    /**
     * An index of -1 swaps previous back in as pending. Otherwise the current pending, or else
     * active, becomes previous and the chosen child is queued; active itself is not changed until
     * commit.
     */
    public void select(int index) {
        if (index == -1 && previous != null) {
            pending = previous;
            previous = null;
        } else {
            if (pending != null) {
                previous = pending;
            } else {
                previous = active;
            }

            pending = children[index];
        }

    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    @Override
    public void init() {
    }

    /**
     * Unlike select, this switches active immediately and drops any pending child. focused is set
     * before reload, so the reload event can find the widget.
     */
    public void activate(int index) {
        if (pending != null) {
            previous = pending;
            pending = null;
        } else {
            previous = active;
        }

        active = children[index];
        Screen2.focused = active;
        active.reload();
        Screen2.focused = active;
    }

    public void resetAll() {
        for (int i = 0; i < childCount; ++i) {
            children[i].resetActions();
        }

    }

    public void resetOffset() {
        offsetX = 0;
        offsetY = 0;
    }

    public int handleInput() {
        // hasInput is true when a child consumed the click or any child reported a hit, and then
        // the stage is hidden.
        boolean hasInput = !processInput();
        commit();
        cleanup();
        if (hasInput) {
            GameMain.setStageVisible(false);
        }

        return 0;
    }

    public void commit() {
        // Promoting pending here means a selection made during input takes effect in the same
        // cycle.
        if (pending != null) {
            active = pending;
            pending = null;
            Screen2.focused = active;
            active.reload();
        }

        Screen2.focused = active;
        active.runEvent();
        Screen2.focused = null;
    }

    public void cleanup() {
        // Detaching pulls bound values and fires event -1 for each child, from last to first.
        for (int i = childCount - 1; i >= 0; --i) {
            Screen2.focused = children[i];
            children[i].detach();
        }

        Screen2.focused = null;
    }

    public boolean processInput() {
        boolean hit = false;

        // On a release that the active widget does not hit, if it is alive and a script frame
        // exists for event 10, the stage is reset.
        if (GameMain.hasRelease() && active != null && !active.hitTest() && !active.dead && active.fireEvent(10)) {
            GameMain.resetStage();
        }

        // topmost children first; a child that takes the click stops the walk
        for (int i = childCount - 1; i >= 0; --i) {
            Screen2.focused = children[i];
            if (children[i].layout == null) {
                if (!hit) {
                    hit = children[i].hitTest();
                }

                if (!children[i].tryClick()) {
                    return false;
                }
            }
        }

        // Returns true only when every child passed the click on and none reported a hit.
        hit = !hit;
        return hit;
    }

    public void initAll() {
        // This walks the whole array; after load3 its length equals childCount.
        for (int i = 0; i < children.length; ++i) {
            children[i].init();
        }

    }

    public Widget getActive() {
        return active;
    }

    public void refreshAll() {
        for (int i = 0; i < childCount; ++i) {
            children[i].loadBindings();
        }

    }

    public void updateLinks() {
        for (int i = 0; i < childCount; ++i) {
            // Type 0 children are ActionMenu, and their panels are updated recursively.
            if (children[i].type == 0 && ((ActionMenu) children[i]).panel != null) {
                ((ActionMenu) children[i]).panel.updateLinks();
            }

            for (int j = 0; j < children[i].actionCount; ++j) {
                GameObject action = children[i].actions[j];
                // Only actions of kinds 1, 5 and 11 are reset; all other kinds are left as they
                // are.
                switch (action.kind) {
                    case 1:
                    case 5:
                    case 11:
                        action.reset();
                }
            }
        }

    }
}
