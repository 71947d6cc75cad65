/*
 * Manages overlay script players: four fixed slots, a growable extraSlots array, and two name
 * stacks that save and restore the scripts of slots 0 and 1. open places a script according to a
 * group code, activate closes or restores by group code, and compact advances live players and
 * sets the static active flag. draw paints a dimmed snapshot of the scene, rebuilt only after
 * active changes, then each live player in draw order. compact walks that order in reverse, so the
 * topmost player updates first, and updateOrientation picks which of slots 0 and 1 is on top.
 */
package unnamed;

import main.GameMain;
import main.ScriptRunner;

public class QuickBar {
    /**
     * Set by compact to whether any player updated on that call; draw does nothing while it is
     * false.
     */
    public static boolean active;
    private BitmapImage surface;
    /**
     * Raised when active changes so that the next draw rebuilds the snapshot.
     */
    private boolean dirty;
    /**
     * Slots 0 and 1 are a pair at origins (32, 33) and (halfWidth + 6, 33); slots 2 and 3 sit at
     * (0, 0).
     */
    private ScriptPlayer[] slots;
    /**
     * For each pair slot, holds a script name displaced by groups 7 and 8; activate reopens it.
     */
    public StringStack[] timers;
    /**
     * Entries are created lazily by open group 5, and the array grows by two when all are busy.
     */
    private ScriptPlayer[] extraSlots;
    /**
     * When true, slot 0 is drawn above slot 1 and updated before it.
     */
    private boolean reversed;

    public QuickBar() {
        this.slots = new ScriptPlayer[4];
        this.extraSlots = new ScriptPlayer[2];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new ScriptPlayer();
        }

        this.slots[0].setOrigin(32, 33);
        this.slots[1].setOrigin(ScreenSize.halfWidth + 6, 33);
        this.slots[2].setOrigin(0, 0);
        this.slots[3].setOrigin(0, 0);
        this.timers = new StringStack[2];
        for (int i = 0; i < this.timers.length; i++) {
            this.timers[i] = new StringStack(1);
        }

        this.reversed = false;
    }

    /**
     * The snapshot is allocated once at screen size and redrawn on each rebuild. Scripts are drawn
     * into it only while ScriptRunner.needsRefresh is false, and open sets it false.
     */
    public void buildSurface() {
        if (this.surface == null) {
            this.surface = BitmapImage.create(ScreenSize.screenWidth, ScreenSize.screenHeight);
        }

        Graphics graphics = this.surface.createGraphics();
        GameMain.viewport.render(graphics);
        if (!ScriptRunner.needsRefresh) {
            GameMain.uiManager.drawAllScripts(graphics);
        }

        // dim the captured scene with a translucent black overlay
        Painter.fillRectColor(this.surface.createGraphics(), 0x55000000, 0, 0,
                ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    public void draw(Graphics g) {
        int start = 2;
        if (!QuickBar.active) {
            return;
        }

        if (this.dirty) {
            this.buildSurface();
            this.dirty = false;
        }

        g.drawImage(this.surface, 0, 0, 0);
        int i;
        // Later draws paint over earlier ones: reversed draws slot 1 then slot 0, so slot 0 is on
        // top; otherwise slot 1 is on top.
        if (this.reversed) {
            for (i = 1; i >= 0; i--) {
                if (!this.slots[i].isIdle()) {
                    this.slots[i].render(g);
                }
            }
        } else {
            for (i = 0; i < 2; i++) {
                if (!this.slots[i].isIdle()) {
                    this.slots[i].render(g);
                }
            }
        }

        for (i = start; i < this.slots.length; ++i) {
            if (!this.slots[i].isIdle()) {
                this.slots[i].render(g);
            }
        }

        for (i = 0; i < this.extraSlots.length; i++) {
            if (this.extraSlots[i] != null && !this.extraSlots[i].isIdle()) {
                this.extraSlots[i].render(g);
            }
        }

    }

    /**
     * Resets every active slot and extra slot running the named script. For slots 0 and 1, the
     * saved name stack is cleared first, and the code then falls through to the reset.
     */
    public void release(String script) {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null && this.slots[i].isActive()
                    && this.slots[i].script.name.equals(script)) {
                switch (i) {
                    case 0:
                    case 1:
                        this.timers[i].clear();
                    default:
                        this.slots[i].reset();
                }
            }

        }

        for (int i = 0; i < this.extraSlots.length; i++) {
            if (this.extraSlots[i] != null && this.extraSlots[i].isActive()
                    && this.extraSlots[i].script.name.equals(script)) {
                this.extraSlots[i].reset();
            }
        }

    }

    /**
     * Group codes: 0 and 1 clear that pair slot and slot 2, then open and start the script there.
     * 2 and 3 clear both pair slots and open it in slot 2 without starting it. 4 places a script
     * that is not already running, and 5 uses an extra slot. 6 clears everything and starts slot
     * 3. 7 and 8 open it in slot 0 or 1 after saving the running name. Other codes only clear
     * needsRefresh.
     */
    public void open(String scriptId, int group) {
        ScriptRunner.needsRefresh = false;
        int idx;
        switch (group) {
            case 0:
            case 1:
                this.activate(group);
                this.activate(2);
                this.slots[group].open(scriptId);
                this.slots[group].start(0, (group == 0) ? 1 : 3, 10);
                return;
            case 2:
            case 3:
                this.activate(0);
                this.activate(1);
                this.slots[2].open(scriptId);
                return;
            case 4:
                for (int i = 0; i < this.slots.length; i++) {
                    if (this.slots[i].isActive()) {
                        if (scriptId.equals(this.slots[i].script.name)) {
                            return;
                        }
                    }
                }

                // Slot 2's script is dropped, then the first idle pair slot is filled; if both are
                // busy, slot 0's script is replaced.
                if (this.slots[2].isActive()) {
                    this.slots[2].popScript();
                }

                if (!this.slots[0].isActive()) {
                    this.slots[0].open(scriptId);
                    this.slots[0].start(0, 1, 10);
                } else if (!this.slots[1].isActive()) {
                    this.slots[1].open(scriptId);
                    this.slots[1].start(0, 3, 10);
                } else {
                    this.slots[0].popScript();
                    this.slots[0].open(scriptId);
                    this.slots[0].start(0, 1, 10);
                }

                break;
            case 5:
                for (idx = 0; idx < this.extraSlots.length; idx++) {
                    if (this.extraSlots[idx] == null) {
                        this.extraSlots[idx] = new ScriptPlayer();
                    }

                    if (!this.extraSlots[idx].isActive()) {
                        this.extraSlots[idx].open(scriptId);
                        return;
                    }
                }

                // When all extras are busy, the array grows by two and the call retries, creating
                // a player at the first new index: length 2 becomes 4 and the script lands at
                // index 2.
                ScriptPlayer[] players = new ScriptPlayer[this.extraSlots.length + 2];
                System.arraycopy(this.extraSlots, 0, players, 0,
                        this.extraSlots.length);
                this.extraSlots = players;
                this.open(scriptId, group);
                break;

            case 6:
                this.activate(3);
                this.slots[3].open(scriptId);
                this.slots[3].start(0, 2, 10);
                break;

            case 7:
            case 8: {
                int i = group - 7;
                // Only one name is saved; if the stack already holds one, the running script is
                // reset without being pushed.
                if (this.slots[i].isActive() && this.timers[i].size == 0) {
                    this.timers[i].push(this.slots[i].script.name);
                }

                if (!this.slots[i].isEmpty()) {
                    this.slots[i].reset();
                }

                this.activate(2);
                this.slots[i].open(scriptId);
                break;
            }
        }

    }

    /**
     * Returns true when the group is handled. Codes 7, 8 and unknown codes return false, and 4
     * returns false when the current script owns no slot.
     */
    public boolean activate(int group) {
        boolean handled = false;
        switch (group) {
            case 0:
            // Groups 0 and 1 clear their saved name and fall through to reset that slot; group 2
            // resets slot 2 only.
            case 1:
                this.timers[group].clear();
            case 2:
                if (!this.slots[group].isEmpty()) {
                    this.slots[group].reset();
                }

                handled = true;
                break;

            case 3:
                this.timers[0].clear();
                this.timers[1].clear();
                for (int i = 0; i < this.slots.length; i++) {
                    this.slots[i].reset();
                }

                for (int i = 0; i < this.extraSlots.length; i++) {
                    if (this.extraSlots[i] != null) {
                        this.extraSlots[i].reset();
                    }
                }

                handled = true;
                break;

            // Closes the player the current script runs in, checking extras first; for a pair
            // slot, the saved name, if any, is reopened in its place.
            case 4:
                for (int i = 0; i < this.extraSlots.length; i++) {
                    if (this.extraSlots[i] != null
                            && this.extraSlots[i] == ScriptManager.getCurrent().player) {
                        this.extraSlots[i].reset();
                        handled = true;
                        return handled;
                    }
                }

                for (int i = 0; i < this.slots.length; i++) {
                    if (this.slots[i] == ScriptManager.getCurrent().player) {
                        this.slots[i].reset();
                        switch (i) {
                            case 0:
                            case 1:
                                if (this.timers[i].size > 0) {
                                    this.slots[i].open(this.timers[i].pop());
                                }

                            default:
                                handled = true;
                        }

                        break;
                    }
                }

                break;

            case 5:
            // Groups 5 and 6 close slot 0 or 1 and reopen its saved script; groups 7 and 8 only
            // reopen it.
            case 6: {
                int i = group - 5;
                this.slots[i].reset();
                switch (i) {
                    case 0:
                    case 1:
                        if (this.timers[i].size > 0) {
                            this.slots[i].open(this.timers[i].pop());
                        }
                    default:
                        handled = true;
                    }
                break;
            }
            case 7:
            case 8:
                int i = group - 7;
                if (this.timers[i].size > 0) {
                    this.slots[i].open(this.timers[i].pop());
                }
                break;

            case 9:
                this.reset();
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Has the same effect as activate(3), but skips null fixed slots.
     */
    public void reset() {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null) {
                this.slots[i].reset();
            }
        }

        for (int i = 0; i < this.extraSlots.length; i++) {
            if (this.extraSlots[i] != null) {
                this.extraSlots[i].reset();
            }
        }

        this.timers[0].clear();
        this.timers[1].clear();
    }

    /**
     * Advances live players topmost first, in reverse of draw order. If any extra slot updates,
     * the fixed slots are skipped and the stage is hidden; otherwise slots 3 and 2 update, then
     * the pair. Example: with no live players, active becomes false, and dirty is raised if active
     * had been true.
     */
    public boolean compact() {
        int first = 0;
        boolean updated = false;
        int index;
        for (index = this.extraSlots.length; index > 0; ) {
            index--;
            if (this.extraSlots[index] != null && !this.extraSlots[index].isIdle()) {
                this.extraSlots[index].update();
                updated = true;
            }
        }

        if (!updated) {
            for (index = this.slots.length; index > 2; ) {
                index--;
                if (this.slots[index].isIdle()) {
                    continue;
                }

                this.slots[index].update();
                updated = true;
            }

            if (this.reversed) {
                for (index = first; index < 2; index++) {
                    if (this.slots[index].isIdle()) {
                        continue;
                    }

                    this.slots[index].update();
                    updated = true;
                }
            } else {
                for (index = 1; index >= 0; index--) {
                    if (this.slots[index].isIdle()) {
                        continue;
                    }

                    this.slots[index].update();
                    updated = true;
                }
            }
        } else {
            GameMain.setStageVisible(false);
        }

        if (QuickBar.active != updated) {
            QuickBar.active = updated;
            this.dirty = true;
        }

        return updated;
    }

    /**
     * Uses the current script's player: slot 0 moves slot 0 on top, slot 1 moves slot 1 on top,
     * and any other player leaves the order unchanged.
     */
    public void updateOrientation() {
        ScriptPlayer owner = ScriptManager.getCurrent().player;
        if (owner == this.slots[0]) {
            this.reversed = true;
        } else if (owner == this.slots[1]) {
            this.reversed = false;
        }

    }

}
