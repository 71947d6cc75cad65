/*
 * A Unit set to mode 4 on creation. Its register also acquires a copy of the quest arrow animation
 * parented to it. It mirrors only when direction is 1 and ignores playState. It reports itself
 * off-screen when bit 0x80 of attribute 12 is set, and inactive when bit 0x10 is set.
 */
package unnamed;

import main.GameMain;

public class Monster extends Unit {
    public Monster(final int id) {
        super(id);
        this.mode = 4;
    }

    @Override
    public void playState(final int state, final boolean b) {
    }

    @Override
    public void register() {
        super.register();
        ObjectPool.getInstance().acquire(GameMain.questArrowAnim.copy().withParent(this));
    }

    @Override
    public void updateMirror() {
        this.mirror = ((this.direction == 1) ? 1 : 0);
    }

    @Override
    public void updateDisplayMode() {
        this.setAttr(49, 1);
    }

    public boolean hasFlag2(final int flag) {
        return (this.getAttr(12) & flag) != 0x0;
    }

    @Override
    public boolean isOnScreen() {
        return super.isOnScreen() && (this.getAttr(12) & 0x80) == 0x0;
    }

    @Override
    public boolean isActive() {
        return super.isActive() && (this.getAttr(12) & 0x10) == 0x0;
    }
}
