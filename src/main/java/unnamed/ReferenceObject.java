/*
 * Element that acts through another widget of the same owner, chosen by index cell 49, drawing and
 * updating that widget in its own place. resolveTarget binds the target once, copies its cells 3
 * and 4 and registers this object as one of its actions; render and update register it again on
 * each call. Only a mode cell 47 of 0 has behavior.
 */
package unnamed;

import java.io.DataInputStream;

public class ReferenceObject extends GameObject {
    private int mode3;
    private int refIndex;
    private Widget target;
    public boolean reversed;

    public ReferenceObject() {
        this.kind = 12;
        this.reversed = false;
    }

    /**
     * Binds once: an out-of-range index leaves target null, so each later call tries again.
     */
    private void resolveTarget() {
        if (this.target == null) {
            Widget[] arrwidget = ((Widget)this.parent).owner.children;
            if (this.refIndex >= 0 && this.refIndex < arrwidget.length) {
                this.target = arrwidget[this.refIndex];
                this.setCell(3, this.target.getCell(3));
                this.setCell(4, this.target.getCell(4));
                arrwidget[this.refIndex].addAction(this);
            }
        }
    }

    public int getValue2(int n) {
        int count;
        switch (mode3) {
            default: {
                count = 0;
                break;
            }
            case 0: {
                this.resolveTarget();
                if (this.target == null) return 0;
                if (!this.target.isActive()) return 0;
                // Ceiling division of the target's cell 4 by n, e.g. 25 with n 10 gives 3; an n of
                // 0 throws ArithmeticException.
                count = (this.target.getCell(4) + n - 1) / n;
                break;
            }
        }
        return count;
    }

    @Override
    public void render(Graphics gfx) {
        if (this.isSkipped()) {
            return;
        }
        switch (this.mode3) {
            case 0: {
                this.resolveTarget();
                if (this.target != null && this.target.isActive()) {
                    this.target.addAction(this);
                    this.target.draw(gfx);
                }
            }
        }
    }

    /**
     * Returns true whether or not a target was found and active.
     */
    public boolean update() {
        this.resolveTarget();
        if (this.target != null && this.target.isActive()) {
            this.target.addAction(this);
            this.target.tryClick();
            this.target.getEventType();
            return true;
        }
        return true;
    }

    @Override
    public void readBody(DataInputStream stream) {
    }

    @Override
    public void init() {
        super.init();
        this.mode3 = this.getCell(47);
        this.refIndex = this.getCell(49);
    }
}
