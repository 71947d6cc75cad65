/*
 * A unit variant in mode 3 that shows a marked title instead of its normal name while a task in
 * the shared script variables matches its attribute 11. Action 66 clears its path, flags, effects
 * and neighbours, and while in state 66 it neither updates nor counts as on screen. Registering it
 * also launches a copy of the blank animation parented to it.
 */
package unnamed;

import main.ScriptRunner;
import main.GameMain;

public class TaskMonsterNpc extends Unit {

    String title;


    public TaskMonsterNpc(int uid) {
        super(uid);
        this.mode = 3;
        this.viewWidth = 1000;
    }

    /**
     * Scans cell (18, 1) for maps whose field 14 is 4, then scans each one's cell (19, field 55)
     * for a state whose field 11 is nonzero and equals this unit's attribute 11. For example, 7
     * matches 7, but 0 never matches.
     */
    private boolean hasOpenTask() {
        //Check child paths for a Task path that is open and started by this group.
        IntMap group = ScriptRunner.variables.getCell(
                18, 1
        );
        if(group == null) return false;
        int ms = group.size();
        for(int i = 0; i < ms; i++) {
            IntMap map = (IntMap) group.objectAt(i);
            if(map.getInt(14) == 4) {
                //Is a task path!
                IntMap sub = ScriptRunner.variables.getCell(19, map.getInt(55));
                if(sub != null) {
                    int subs = sub.size();
                    IntMap state;
                    for(int j = 0; j < subs; j++) {
                        state = (IntMap) sub.objectAt(j);
                        if(state.getInt(11) != 0 && state.getInt(11) == getAttr(11)) return true;
                    }
                }
            }
        }
        return false;
    }

    private static StringBuffer titleSuffix;

    static{
        // The suffix is a TextCodec char, then the hash split into its high and low 16-bit chars,
        // then a fixed char.
        int hc = "ui_MONSTER_TASK".hashCode();
        titleSuffix = new StringBuffer().append(TextCodec.toCharCode((byte) 0x20))
                .append((char)(hc >>> 16))
                .append((char)hc)
                .append('\uc100');
    }

    public void setAnimationName(int p, String k) {
        // Only key 42 rebuilds the title, appending the shared suffix to the given text.
        if(p == 42) {
            title = new StringBuffer(k).append(titleSuffix).toString();
        }
        super.setAnimationName(p, k);
    }

    @Override
    public int drawName(Graphics g, int x, int y) {
        if(this.hasOpenTask()) {
            Painter.drawTextAligned(g, title, -1, x, y, 33);
            // Reports one font line height as the height used.
            return BitmapFont.lineHeight;
        }else{
            return super.drawName(g, x, y);
        }
    }

    public void setAction(int action) {
        if (currentAction == 66) {}
        switch(action) {
            case 66:
                this.resetPath();
                this.flagSet.clear();
                this.clearEffects();
                this.pathQueue.clear();
                this.neighbors.clear();
                break;
        }
        super.setAction(action);
    }

    public void register() {
        super.register();
        ObjectPool.getInstance().acquire(GameMain.blankAnim.copy().withParent(this));
    }

    public void updateRecovery() {
        // Only clears flag 4; the base recovery isn't called.
        this.setFlag(4, false);
    }

    public void updateDisplayMode() {
        // Attribute 49 becomes 1 when attribute 33 matches the focus unit's, else 0.
        this.setAttr(49, this.sameAttrAs(33,
                WorldState.focus) ? 1
                : 0);
    }

    public boolean isOnScreen() {
        return super.isOnScreen() && !isInState(66);
    }

    public void update() {
        if(!isInState(66))
            super.update();
    }
}
