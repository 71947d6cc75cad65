/*
 * Tracks the cell position and integer error term of a line walk set up by start, moved one cell
 * by advance and stepped back one cell by undo. Each advance moves the major axis. The error term
 * gains twice the minor delta and, once it is positive, moves the minor axis and pays back twice
 * the major delta. remaining counts the steps left, and stepped together with stepMinorX or
 * stepMinorY records what the last advance did so that undo can reverse it.
 */
package unnamed;

// Steps along a line from start to end, one cell at a time (Bresenham).
public final class LineWalker {
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int currentX;
    public int currentY;
    public int stepX;
    public int stepY;
    public int error;
    public int minorStep;
    public int majorStep;
    public int remaining;
    public boolean xMajor;
    public boolean stepMinorX;
    public boolean stepMinorY;
    public boolean stepped;

    public final void undo() {
        // Reverses only the most recent advance; clearing stepped makes a second undo do nothing
        // until the next advance.
        if (this.stepped) {
            if (this.xMajor) {
                this.currentX -= this.stepX;
                this.error -= this.minorStep;
                if (this.stepMinorY) {
                    this.currentY -= this.stepY;
                    this.error += this.majorStep;
                }
            } else {
                this.currentY -= this.stepY;
                this.error -= this.minorStep;
                if (this.stepMinorX) {
                    this.currentX -= this.stepX;
                    this.error += this.majorStep;
                }
            }
            this.remaining++;
            this.stepped = false;
        }
    }

    public final void start(int x1, int y1, int x2, int y2) {
        this.startX = x1;
        this.startY = y1;
        this.currentX = this.startX;
        this.currentY = y1;
        this.endX = x2;
        this.endY = y2;
        int dx = x2 - x1;
        int dy = y2 - y1;
        this.stepX = dx > 0 ? 1 : -1;
        this.stepY = dy > 0 ? 1 : -1;
        int adx = Math.abs(dx) << 1;
        int ady = Math.abs(dy) << 1;
        // Equal deltas make the walk y-major. Doubling the deltas lets error start at minus half
        // the major delta without fractions.
        this.xMajor = adx > ady;
        if (this.xMajor) {
            // A zero-length line gets remaining 0, so hasMore is false at once.
            this.remaining = adx >> 1;
            this.minorStep = ady;
            this.majorStep = adx;
            this.stepMinorX = true;
            this.stepMinorY = false;
        } else {
            this.remaining = ady >> 1;
            this.minorStep = adx;
            this.majorStep = ady;
            this.stepMinorX = false;
            this.stepMinorY = true;
        }
        // For example, (0,0) to (4,2) is x-major with remaining 4, minorStep 4, majorStep 8 and
        // error -4; its four advances visit (1,0), (2,1), (3,1) and (4,2).
        this.error = -this.remaining;
        this.stepped = false;
    }

    public final boolean hasMore() {
        return this.remaining > 0;
    }

    public final void advance() {
        boolean carryX = false;
        if (this.xMajor) {
            this.currentX += this.stepX;
            this.error += this.minorStep;
            boolean carryY = this.error > 0;
            this.stepMinorY = carryY;
            if (carryY) {
                this.currentY += this.stepY;
                this.error -= this.majorStep;
            }
        } else {
            this.currentY += this.stepY;
            this.error += this.minorStep;
            if (this.error > 0) {
                carryX = true;
            }
            this.stepMinorX = carryX;
            if (this.stepMinorX) {
                this.currentX += this.stepX;
                this.error -= this.majorStep;
            }
        }
        this.remaining--;
        this.stepped = true;
    }
}
