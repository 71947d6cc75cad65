/*
 * Times a fixed duration against GameMain.lastFrameTime. startTick begins at zero, so restart sets
 * the start point before isExpired or progressPercent give meaningful results.
 */
package unnamed;

import main.GameMain;

class TickTimer {
    private long startTick;
    final PlayerUnit owner;
    private int duration;

    TickTimer(final PlayerUnit owner, final int duration) {
        super();
        this.owner = owner;
        this.duration = duration;
    }

    final boolean isExpired() {
        return GameMain.lastFrameTime - this.startTick > this.duration;
    }

    final int progressPercent() {
        // With duration 200 and 50 ticks elapsed this yields 25; once elapsed time passes the
        // duration it stays at 100.
        return this.isExpired() ? 100 : (int)((GameMain.lastFrameTime - this.startTick) * 100L / this.duration);
    }

    final void restart() {
        this.startTick = GameMain.lastFrameTime;
    }
}
