/*
 * Base for elements on a Screen2: created from a type code, read from a stream, and holding a list
 * of GameObject actions plus four value slots, each of which can be bound to another widget or
 * screen. Position comes from the inherited args plus the owner's offset and a scale shift, or
 * from the layout object when one is set. Input goes through hitTest and tryClick, which check
 * actions from last to first and then the widget's own rectangle; focusSelf then makes the widget
 * active. Events reach the current script's VM through fireEvent, keyed by the owner's layer id,
 * this widget's index and an event code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import main.GameMain;

public abstract class Widget extends ScriptNode implements ValueStore {
    public byte type;
    public Screen2 owner;
    public byte index;
    /**
     * Set from cell 96 when the widget is read.
     */
    public boolean clipped;
    public GameObject[] actions;
    /**
     * Allocated only when cell 94 is 1; holds the colours saved by applyBounds and restored by
     * restoreBounds.
     */
    private int[] cachedData;
    public int actionCount = 0;
    public boolean enabled = true;
    /**
     * Percentage of the widget's extent shown while painting; 100 means no scaling. Modes 10 and
     * 11 use it as a pixel shift instead.
     */
    public short scale;
    public byte scaleMode;
    /**
     * When set, position comes from this object, and the owner skips the widget in paint and in
     * the input walk.
     */
    public ReferenceObject layout;
    public boolean suspended;
    public boolean dead;
    public short[] shortValues;
    public ValueStore[] bindings;
    /**
     * Offsets added to position: set by applyBounds in modes 6 to 9, cleared by restoreBounds, and
     * kept for modes 10 and 11.
     */
    private int shiftX;
    private int shiftY;
    public boolean started;

    public Widget() {
        scale = 100;
        scaleMode = 0;
        suspended = false;
        dead = false;
        shortValues = new short[4];
        bindings = new ValueStore[4];
        shiftX = 0;
        shiftY = 0;
        started = false;
        setParent(this);
    }

    /**
     * Packs 9, 7 and 8 bits; for example pack(1, 2, 3) = 32768 + 512 + 3 = 33283.
     */
    public static int pack(int high, int middle, int low) {
        return (high & 511) << 15 | (middle & 127) << 8 | low & 255;
    }

    public static Widget createByType(int widgetType) {
        Widget widget;
        // Unlisted codes, including 0, give an ActionMenu; the code is stored as given, and only
        // type 0 is cast to ActionMenu elsewhere.
        switch (widgetType) {
            case 1:
                widget = new GridPane();
                break;
            case 2:
                widget = new PagedListWidget();
                break;
            case 3:
                widget = new ScrollList();
                break;
            case 4:
                widget = new ListWidget();
                break;
            case 5:
                widget = new ScrollList2();
                break;
            case 6:
                widget = new ChoiceBox();
                break;
            case 7:
                widget = new ChoiceWidget();
                break;
            case 8:
                widget = new TargetSelector();
                break;
            default:
                widget = new ActionMenu();
        }

        widget.type = (byte) widgetType;
        return widget;
    }

    @Override
    public int getValue2(int index) {
        return bindings[index] == null ? shortValues[index] : bindings[index].getValue2(index);
    }

    @Override
    public void update() {
    }

    @Override
    public void setValue(int slot, int value) {
        // Acts only when the stored short changes: it relayouts, then resets the scroll of kind-8
        // actions and the counter of kind-10 actions.
        if (shortValues[slot] != value) {
            shortValues[slot] = (short) value;
            layoutChanged();

            for (int i = 0; i < actionCount; ++i) {
                switch (actions[i].kind) {
                    case 2:
                    case 6:
                    case 7:
                    case 9:
                    default:
                        break;
                    case 8:
                        ((DisplayNode) actions[i]).resetScroll();
                        break;
                    case 10:
                        ((TextObject) actions[i]).resetCounter();
                }
            }
        }

    }

    public void setActionVisible(int index, boolean visible) {
        // An index of -1 applies the setting to all actions; an index at or beyond actionCount is
        // ignored.
        if (index != -1) {
            if (index < actionCount) {
                actions[index].setHidden(!visible);
            }
        } else {
            for (int i = 0; i < actionCount; ++i) {
                actions[i].setHidden(!visible);
            }
        }

    }

    public void applyBounds(Graphics g) {
        // At full scale, clipping happens only when colours are cached, and in that case
        // restoreBounds puts back the colours only.
        if (scale == 100) {
            if (cachedData != null) {
                cachedData = Painter.getColors(g, cachedData);
                g.clipRect(scaledFirst(), scaledSecond(), thirdArg(), fourthArg());
            }

        } else {
            // Saves the current clip so restoreBounds can undo the narrower clip set below.
            owner.intValues[0] = g.getClipX();
            owner.intValues[1] = g.getClipY();
            owner.intValues[2] = g.getClipWidth();
            owner.intValues[3] = g.getClipHeight();

            int shift;
            // Example: width 200 at scale 75. Mode 2 gives shift = 200*25/100 = 50 and clips from
            // x+50 with width 150. Mode 4 gives shift = 25 and keeps the centred 150.
            switch (scaleMode) {
                case 0:
                case 6:
                    g.clipRect(scaledFirst(), scaledSecond(), thirdArg() * scale / 100, fourthArg());
                    break;
                case 1:
                case 8:
                    g.clipRect(scaledFirst(), scaledSecond(), thirdArg(), fourthArg() * scale / 100);
                    break;
                case 2:
                case 7:
                    shift = thirdArg() * (100 - scale) / 100;
                    g.clipRect(scaledFirst() + shift, scaledSecond(), thirdArg() - shift, fourthArg());
                    break;
                case 3:
                case 9:
                    shift = fourthArg() * (100 - scale) / 100;
                    g.clipRect(scaledFirst(), scaledSecond() + shift, thirdArg(), fourthArg() - shift);
                    break;
                case 4:
                    shift = thirdArg() * (100 - scale) / 200;
                    g.clipRect(scaledFirst() + shift, scaledSecond(), thirdArg() - shift * 2, fourthArg());
                    break;
                case 5:
                    shift = fourthArg() * (100 - scale) / 200;
                    g.clipRect(scaledFirst(), scaledSecond() + shift, thirdArg(), fourthArg() - shift * 2);
            }

            // Modes 6 to 9 also move the widget. Example: mode 6 at scale 75 with width 200 gives
            // shiftX = 200*(75-100)/100 = -50.
            switch (scaleMode) {
                case 6:
                    shiftX = thirdArg() * (scale - 100) / 100;
                    break;
                case 7:
                    shiftX = thirdArg() * (100 - scale) / 100;
                    break;
                case 8:
                    shiftY = fourthArg() * (scale - 100) / 100;
                    break;
                case 9:
                    shiftY = fourthArg() * (100 - scale) / 100;
            }

        }
    }

    public void addAction(GameObject action) {
        // actions must already be allocated, which read ensures; capacity grows five at a time.
        if (actionCount >= actions.length) {
            GameObject[] grown = new GameObject[actions.length + 5];
            System.arraycopy(actions, 0, grown, 0, actions.length);
            actions = grown;
        }

        actions[actionCount] = action;
        ++actionCount;
    }

    public void setLayout(ReferenceObject layout) {
        this.layout = layout;
    }

    public void setOwner(Screen2 owner) {
        this.owner = owner;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean containsPoint(int[] point) {
        // Edges are inclusive, so a point exactly at x + width still counts as inside.
        return point[0] >= scaledFirst() && point[0] <= scaledFirst() + thirdArg()
                && point[1] >= scaledSecond() && point[1] <= scaledSecond() + fourthArg();
    }

    @Override
    public byte getType() {
        return 1;
    }

    public void restoreBounds(Graphics g) {
        // Must follow applyBounds for the same widget, since it relies on the clip saved in the
        // owner.
        if (scale == 100) {
            if (cachedData != null) {
                Painter.setColors(g, cachedData);
            }

        } else {
            // Shifts are cleared so positions revert once painting ends, except the direct pixel
            // shift that modes 10 and 11 set in setScale.
            if (scaleMode != 10) {
                shiftX = 0;
            }
            if (scaleMode != 11) {
                shiftY = 0;
            }
            g.setClip(owner.intValues[0],
                    owner.intValues[1],
                    owner.intValues[2],
                    owner.intValues[3]);
        }
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    public int firstArg() {
        int x;
        if (layout == null) {
            // A locked owner uses the negated screen x of the origin in place of its own offset.
            x = super.firstArg() + (owner.locked ? -ScriptManager.toScreenX(0) : owner.offsetX) + shiftX;
        } else {
            x = layout.firstArg();
        }

        return x;
    }

    public abstract void draw(Graphics g);

    public void read(DataInputStream in) throws IOException {
        // Order matters: the inherited fields, then the subclass body, then the action list, then
        // the flags taken from cells 94 and 96.
        load(in);
        readBody(in);
        actions = new GameObject[in.readShort()];
        actionCount = 0;

        for (int i = 0; i < actions.length; ++i) {
            addAction(GameObject.read(in, this));
        }

        if (getCell(94) == 1) {
            cachedData = new int[4];
        }

        clipped = getCell(96) == 1 ? true : false;
    }

    @Override
    public int secondArg() {
        int y;
        if (layout == null) {
            y = super.secondArg() + (owner.locked ? -ScriptManager.toScreenY(0) : owner.offsetY) + shiftY;
        } else {
            y = layout.secondArg();
        }

        return y;
    }

    public void setScale(int value, int type) {
        // Value 0 disables the widget unless the mode is 10 or 11. Otherwise shifts are cleared,
        // and modes 10 and 11 use the value directly as a pixel shift.
        if (value == 0 && type != 10 && type != 11) {
            enabled = false;
        } else {
            enabled = true;
            scale = (short) value;
            scaleMode = (byte) type;
            shiftX = 0;
            shiftY = 0;
            switch (scaleMode) {
                case 10:
                    shiftX = scale;
                    break;
                case 11:
                    shiftY = scale;
            }

        }
    }

    @Override
    public int getCell(int index) {
        int value;
        // Cells 18 to 21 map to value slots 0 to 3, so bound values are read through to their
        // source.
        switch (index) {
            case 18:
            case 19:
            case 20:
            case 21:
                value = getValue2(index - 18);
                break;
            default:
                value = super.getCell(index);
        }

        return value;
    }

    @Override
    public abstract void init();

    public boolean fireEvent(int event) {
        Script script = ScriptManager.getCurrent();
        // Returns false with no current script or VM. Codes used here: 10 when focus changes, -1
        // on detach, -2 on reload, -3 when dead and 0 when suspended.
        return script != null && script.vm != null ? ScriptManager.getCurrent().vm.seekFrame(owner.layerId, index, event) : false;
    }

    public boolean isActive() {
        return enabled && !dead;
    }

    public void detach() {
        updateBindings();
        fireEvent(-1);
    }

    public boolean hitTest() {
        if (isActive()) {
            // Any action that can trigger counts as a hit before the widget's own area is tested.
            for (int i = actionCount - 1; i >= 0; --i) {
                if (actions[i].canTrigger()) {
                    return true;
                }
            }

            // A tap or release anywhere counts, as does a release point inside the scaled
            // rectangle.
            return isTap() || isRelease() || Geometry.isInRect(GameMain.getReleaseX(), GameMain.getReleaseY(), scaledFirst(), scaledSecond(), thirdArg(), fourthArg());
        } else {
            return false;
        }
    }

    /**
     * Returns true to let the owner's walk go on to the next child, and false to stop it. Inactive
     * widgets and clicks outside pass; an executing action stops the walk.
     */
    public boolean tryClick() {
        if (!isActive()) {
            return true;
        } else {
            for (int i = actionCount - 1; i >= 0; --i) {
                if (actions[i].execute()) {
                    return false;
                }
            }

            if (!suspended && (isTap() || isRelease() || Geometry.isInRect(GameMain.getReleaseX(), GameMain.getReleaseY(), scaledFirst(), scaledSecond(), thirdArg(), fourthArg()))) {
                // Non-menu widgets take focus and stop the walk. An active ActionMenu with a panel
                // gives the click to that panel and returns the panel's result.
                if (type != 0) {
                    focusSelf();
                    return false;
                } else if (((ActionMenu) this).panel != null && ((ActionMenu) this).active) {
                    boolean handled = ((ActionMenu) this).panel.processInput();
                    focusSelf();
                    return handled;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    public void focusSelf() {
        // Does nothing if this widget is already active. Without a layout it sends event 10 to the
        // frame's current active widget, activates this one, requests a reset and commits, which
        // runs this widget's event.
        if (owner.active != this) {
            if (layout == null) {
                ScriptManager.getCurrent().currentFrame.active.fireEvent(10);
                started = true;
                owner.activate(index);
                GameMain.requestReset();
                owner.commit();
            } else {
                // run the event as if this widget were active, then restore the previous state
                Widget previousActive = owner.active;
                Widget previousFocused = Screen2.focused;
                owner.active = this;
                Screen2.focused = this;
                runEvent();
                owner.active = previousActive;
                Screen2.focused = previousFocused;
            }

        }
    }

    public void runEvent() {
        // dead takes priority over suspended, which takes priority over the subclass event type.
        if (dead) {
            fireEvent(-3);
        } else if (suspended) {
            fireEvent(0);
        } else {
            fireEvent(getEventType());
        }

    }

    public abstract int getEventType();

    public void loadBindings() {
        for (byte slot = 0; slot < shortValues.length; ++slot) {
            // Each slot's raw value comes from cells 18 to 21.
            int ref = getValue(18 + slot);
            // a top byte of 0x80 marks a reference to another widget or screen instead of a literal value
            if ((ref & -16777216) == -2147483648) {
                // Bit 21 means another screen with id in bits 9 to 20, and bit 8 picks a child of
                // it by the low byte. Example: 0x80200305 gives screen 1, child 5. Without bit 21,
                // the low byte picks a sibling in the owner.
                if ((ref & 2097152) != 0) {
                    if ((ref & 256) != 0) {
                        bindings[slot] = ScriptManager.scripts.loadScreen(ref >> 9 & 4095).children[ref & 255];
                    } else {
                        bindings[slot] = ScriptManager.scripts.loadScreen(ref >> 9 & 4095);
                    }
                } else {
                    bindings[slot] = owner.children[ref & 255];
                }
            } else {
                bindings[slot] = null;
                // Literal values are truncated to short.
                shortValues[slot] = (short) ref;
            }
        }

        layoutChanged();

        for (int i = 0; i < actionCount; ++i) {
            switch (actions[i].kind) {
                case 2:
                case 6:
                case 7:
                case 9:
                default:
                    break;
                // Kind-8 actions rebuild their children and kind-10 actions reset their counters
                // after bindings change.
                case 8:
                    ((DisplayNode) actions[i]).setupChildren();
                    break;
                case 10:
                    ((TextObject) actions[i]).resetCounter();
            }
        }

    }

    /**
     * Copies each bound value into its local short and relayouts only when at least one changed;
     * detach calls this in every input cycle.
     */
    public void updateBindings() {
        boolean changed = false;

        for (byte slot = 0; slot < shortValues.length; ++slot) {
            if (bindings[slot] != null) {
                short previous = shortValues[slot];
                shortValues[slot] = (short) bindings[slot].getValue2(slot);
                if (previous != shortValues[slot]) {
                    changed = true;
                }
            }
        }

        if (changed) {
            layoutChanged();
        }

    }

    public abstract void layoutChanged();

    public void resetActions() {
        for (int i = 0; i < actionCount; ++i) {
            actions[i].onActivate();
        }

    }

    /**
     * Relayouts before firing event -2, so the script sees the updated layout.
     */
    public void reload() {
        layoutChanged();
        fireEvent(-2);
    }
}
