/*
 * Drives a group of scripts on one canvas. Each script is registered once in a growing array and
 * one of them is current. Suspended scripts sit on a stack and are drawn beneath the current one,
 * and a queue of names feeds handleCommand. A state byte runs a small machine: 0 updates the
 * script, 1 waits for a UI manager id before resuming saved code, 2 holds a dialog briefly, 3
 * animates the screen offset and 4 serves only flagged widgets. update advances it each tick and
 * render draws to match.
 */
package unnamed;

import main.GameMain;
import main.LayerGrid;

public class ScriptPlayer {

    /**
     * Id from uiManager.writeState; state 1 polls it and state 2 releases it.
     */
    private int transitionId;
    /**
     * frame and frameIndex form a resume point: the interpreter and the pc after the running one,
     * continued by state 1 or by the end of state 3.
     */
    private int frameIndex;
    private ScriptInterpreter frame;
    private byte mode;
    private byte alignment;
    private short duration;
    private short speedX;
    private short speedY;
    private long lastTime;
    public StringStack actionQueue = new StringStack(3);
    public byte state = 0;
    /**
     * Ticks spent in the current state; setStateCode zeroes it for states 1, 2 and 3.
     */
    private int elapsed = 0;
    public int posX;
    public int posY;
    public Script script;
    private Script[] scripts = new Script[3];
    private int count = 0;
    private ObjectList stack = new ObjectList();
    public boolean captured = false;
    /**
     * Bounds from computeBounds; after start, entries 2 and 3 hold end coordinates.
     */
    private short[] bounds = new short[4];
    public LayerGrid canvas;

    /**
     * Leaves canvas null, so scripts that open creates later get a null canvas.
     */
    public ScriptPlayer() {
    }

    public ScriptPlayer(Script script) {
        this.canvas = script.canvas;
        this.addScript(script);
        this.setCurrent(script);
    }

    /**
     * Code 1 also resets GameMain state and falls through; states 0 and 4 keep the elapsed count.
     */
    private void setStateCode(byte code) {
        switch (code) {
            case 1:
                GameMain.resetState();
            case 2:
            case 3:
                this.elapsed = 0;
        }

        this.state = code;
    }

    public void enqueueCurrent() {
        this.actionQueue.push(this.script.name);
    }

    /**
     * Commands 0 and 2 wait in state 1 for the id written at the end. Command 2 first pops to the
     * previous script but keeps the popped script's resume point, which popScript may clear.
     * Commands 1 and 3 resume the code at once, and command 3 writes state at most once a second
     * and returns early otherwise. Example: with lastTime 5000, a call at 5800 returns and one at
     * 6100 writes.
     */
    public void transition(byte command, ChunkedByteStream buffer) {
        this.frame = this.script.vm;
        this.frameIndex = this.frame.pc + 1;
        switch (command) {
            case 2:
                ScriptInterpreter savedFrame = this.frame;
                this.popScript();
                this.frame = savedFrame;
                // falls through to the waiting state
            case 0:
                this.setStateCode((byte) 1);
                break;
            case 1:
            case 3:
                ScriptManager.setCurrent(this.script);
                this.frame.seek(this.frameIndex);
                this.frame.runOnce();
                this.frame = null;
                if (command == 3) {
                    if (GameMain.lastFrameTime - this.lastTime > 1000L) {
                        this.lastTime = GameMain.lastFrameTime;
                        break;
                    }

                    return;
                }
                break;
        }

        this.transitionId = GameMain.uiManager.writeState(command, buffer);
    }

    /**
     * A null name from the queue pops back instead. For command 1, a name equal to the current
     * script's name returns to state 0; a registered script is enabled and updated without
     * restarting; an unknown name is built with the current script's manager and started, so a
     * current script must exist then. Other commands only consume the name.
     */
    public void handleCommand(int cmd) {
        String name = this.actionQueue.pop();
        if (name != null) {
            switch (cmd) {
                case 0:
                    this.open(name);
                    break;
                case 1:
                    GameMain.clearFlag(-1);
                    if (this.script != null && name.equals(this.script.name)) {
                        this.setStateCode((byte) 0);
                        this.frame = null;
                    } else {
                        int idx;
                        for (idx = 0; idx < this.count; ++idx) {
                            if (this.scripts[idx].name.equals(name)) {
                                break;
                            }
                        }

                        int i = idx == this.count ? -1 : idx;
                        boolean created;
                        if (i == -1) {
                            i = this.addScript(new Script(this.script.getManager(), name, this.canvas));
                            created = true;
                        } else {
                            created = false;
                        }

                        this.script = this.scripts[i];
                        this.setStateCode((byte) 0);
                        this.frame = null;
                        if (created) {
                            this.script.start();
                        } else {
                            this.script.enable();
                            this.script.update();
                        }
                    }
            }
        } else {
            this.popScript();
        }

    }

    public void setOrigin(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setSpeed(int sx, int sy, int dur) {
        this.mode = 2;
        this.duration = (short) dur;
        this.speedX = (short) sx;
        this.speedY = (short) sy;
    }

    /**
     * Stacked scripts are drawn first at the player origin, beneath the current one.
     */
    public void render(Graphics g) {
        int i = 0;
        int count = this.stack.size();
        int dx = 0;
        int dy = 0;

        int propertyId;
        for (propertyId = 0; propertyId < count; ++propertyId) {
            ((Script) this.stack.get(propertyId)).setOffset(this.posX, this.posY);
            ((Script) this.stack.get(propertyId)).draw(g);
        }

        switch (this.state) {
            case 3:
                // The zero-duration guard avoids dividing by zero and leaves dx and dy at 0.
                // Example: bounds[2] 200, duration 10, elapsed 4: modes 0 and 3 give 200 * 6 / 10
                // = 120, falling toward 0; mode 1 gives -120; mode 4 gives 80, rising toward 200.
                if (this.duration != 0) {
                    switch (this.mode) {
                        case 0:
                        case 3:
                            dx = this.bounds[2] * (this.duration - this.elapsed) / this.duration;
                            dy = this.bounds[3] * (this.duration - this.elapsed) / this.duration;
                            break;
                        case 1:
                            dx = -this.bounds[2] * (this.duration - this.elapsed) / this.duration;
                            dy = -this.bounds[3] * (this.duration - this.elapsed) / this.duration;
                            break;
                        case 2:
                            dx = this.elapsed * this.speedX;
                            dy = this.elapsed * this.speedY;
                            break;
                        case 4:
                            dx = -this.bounds[2] * (this.duration - this.elapsed) / this.duration + this.bounds[2];
                            dy = -this.bounds[3] * (this.duration - this.elapsed) / this.duration + this.bounds[3];
                    }
                }

                switch (this.mode) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        // Alignment picks the axis and sign: 0 shifts down by dy, 1 left by dx, 2
                        // up by dy, 3 right by dx.
                        switch (this.alignment) {
                            case 0:
                                this.script.setOffset(this.posX, this.posY + dy);
                                break;
                            case 1:
                                this.script.setOffset(this.posX - dx, this.posY);
                                break;
                            case 2:
                                this.script.setOffset(this.posX, this.posY - dy);
                                break;
                            case 3:
                                this.script.setOffset(this.posX + dx, this.posY);
                        }
                        break;
                    case 2:
                        this.script.setOffset(this.posX + this.speedX * this.elapsed, this.posY + this.speedY * this.elapsed);
                }

                this.script.draw(g);
                // The offset is reset before widgets of type 0 with cell 90 set to 1 are drawn
                // again, unshifted, over the moving screen.
                this.script.setOffset(0, 0);

                for (Widget[] w = this.script.currentFrame.children; i < w.length; ++i) {
                    if (w[i].type == 0 && w[i].getCell(90) == 1) {
                        ScriptManager.setCurrent(this.script);
                        w[i].draw(g);
                    }
                }
                break;
            case 4:
                Widget[] w = this.script.currentFrame.children;

                for (propertyId = 0; propertyId < w.length; ++propertyId) {
                    if (w[propertyId].type == 0 && w[propertyId].getCell(90) == 1) {
                        ScriptManager.setCurrent(this.script);
                        w[propertyId].draw(g);
                    }
                }
                break;
            default:
                // States 0, 1 and 2 draw the script at the origin; 1 and 2 also pass the state to
                // GameMain as the dialog type.
                if (this.script == null) {
                    return;
                }

                this.script.setOffset(this.posX, this.posY);
                this.script.draw(g);
                switch (this.state) {
                    case 1:
                    case 2:
                        GameMain.getInstance().setDialogType(this.state);
                }
        }

    }

    /**
     * start runs even for a script that is already registered, so choosing it again reruns its
     * entry code.
     */
    public void setCurrent(Script script) {
        GameMain.clearFlag(-1);
        this.script = script;
        this.setStateCode((byte) 0);
        this.frame = null;
        script.start();
    }

    /**
     * The current script is kept on the stack beneath the new one, and popScript returns to it.
     */
    public void loadScript(String script) {
        if (this.script != null) {
            this.stack.add(this.script);
        }

        this.open(script);
    }

    /**
     * Grows the array by 3 when full and returns the new index. Duplicates are not checked here,
     * so callers search by name first.
     */
    public int addScript(Script script) {
        if (this.count >= this.scripts.length) {
            Script[] tmp = new Script[this.scripts.length + 3];
            System.arraycopy(this.scripts, 0, tmp, 0, this.count);
            this.scripts = tmp;
        }

        script.setPlayer(this);
        this.scripts[this.count] = script;
        ++this.count;
        return this.count - 1;
    }

    public void update() {
        int i = 0;
        switch (this.state) {
            case 0:
                if (this.script != null) {
                    this.captured = GameMain.touchFlushed;
                    this.script.update();
                }
                break;
            case 1:
                // When the id is free, the saved code resumes with the active widget as focus and
                // current object, and the script is updated in the same tick. After 250 waiting
                // ticks the player moves on to state 2.
                if (GameMain.uiManager.isIdFree(this.transitionId)) {
                    ScriptManager.setCurrent(this.script);
                    Screen2.focused = ScriptInterpreter.currentObject = this.script.currentFrame.active;
                    this.frame.seek(this.frameIndex);
                    this.frame.runOnce();
                    this.frame = null;
                    this.setStateCode((byte) 0);
                    if (this.script != null) {
                        this.script.update();
                    }
                } else {
                    ++this.elapsed;
                    GameMain.setStageVisible(false);
                    if (this.elapsed >= 250) {
                        this.elapsed = 0;
                        this.setStateCode((byte) 2);
                    }
                }
                break;
            case 2:
                // The hold ends when clearFlag(458752) returns true, the pointer is down or more
                // than 75 ticks have passed; the id is then released.
                if (!GameMain.clearFlag(458752) && !GameMain.isPointerDown() && this.elapsed <= 75) {
                    ++this.elapsed;
                } else {
                    GameMain.uiManager.releaseId(this.transitionId);
                    this.setStateCode((byte) 0);
                }
                break;
            case 3:
                ++this.elapsed;
                // Ending runs any saved resume point. Mode 4 then stays on its flagged widgets in
                // state 4, and other modes return to 0. Raising frames by one makes cell 76 read
                // one lower.
                if (this.elapsed > this.duration) {
                    if (this.frame != null) {
                        ScriptManager.setCurrent(this.script);
                        this.frame.seek(this.frameIndex);
                        this.frame.runOnce();
                        this.frame = null;
                    }

                    switch (this.mode) {
                        case 4:
                            this.setStateCode((byte) 4);
                            break;
                        default:
                            this.setStateCode((byte) 0);
                    }

                    ++this.script.frames;
                    this.script.update();
                }
                break;
            case 4:
                // In state 4, tryClick goes only to widgets of type 0 whose cell 90 equals 1.
                Widget[] w = this.script.currentFrame.children;

                for (; i < w.length; ++i) {
                    if (w[i].type == 0 && w[i].getCell(90) == 1) {
                        ScriptManager.setCurrent(this.script);
                        w[i].tryClick();
                    }
                }
        }

    }

    /**
     * Modes 3 and 4 with direction -1 get duration 0, so the animation ends on the first update.
     * The resume point is saved only when the interpreter's mode is 0.
     */
    public void start(int animation, int direction, int duration) {
        this.duration = (short) duration;
        switch (animation) {
            case 3:
            case 4:
                if (direction == -1) {
                    this.duration = 0;
                }
                break;
            default:
                break;
        }
        this.mode = (byte) animation;
        this.alignment = (byte) direction;
        if (this.script.vm.mode == 0) {
            this.frame = this.script.vm;
            this.frameIndex = this.frame.pc + 1;
        } else {
            this.frame = null;
        }

        this.bounds = this.script.currentFrame.computeBounds(this.bounds);
        // Adding entries 0 and 1 turns entries 2 and 3 into end coordinates: 10 and 100 give 110.
        this.bounds[2] += this.bounds[0];
        this.bounds[3] += this.bounds[1];
        this.setStateCode((byte) 3);
    }

    /**
     * A name that matches the current script restarts it. Otherwise a registered script of that
     * name is used, or a new one is built with uiManager.engine as its manager.
     */
    public void open(String script) {
        if (this.script == null || !script.equals(this.script.name)) {
            int idx;
            for (idx = 0; idx < this.count; ++idx) {
                if (this.scripts[idx].name.equals(script)) {
                    break;
                }
            }

            int i = idx == this.count ? -1 : idx;
            if (i == -1) {
                i = this.addScript(new Script(GameMain.uiManager.engine, script, this.canvas));
            }

            this.setCurrent(this.scripts[i]);
        } else {
            this.setCurrent(this.script);
        }
    }

    /**
     * With an empty stack, it clears the name queue and disables the current script instead of
     * switching.
     */
    public void popScript() {
        if (this.stack.size() > 0) {
            this.setCurrent((Script) this.stack.removeLast());
        } else {
            this.actionQueue.clear();
            if (this.script != null) {
                this.script.disable();
            }

        }
    }

    public void resume() {
        this.script.enable();
    }

    public boolean isActive() {
        return this.script != null && this.script.isRunning();
    }

    /**
     * Disposes every registered script so a later start reloads its code, then empties the stack,
     * the queue and the canvas.
     */
    public void reset() {
        if (this.script != null) {
            this.script.disable();
        }

        for (int i = 0; i < this.count; ++i) {
            if (this.scripts[i] != null) {
                this.scripts[i].dispose();
                this.scripts[i] = null;
            }
        }

        this.script = null;
        this.stack.clear();
        this.actionQueue.clear();
        if (this.canvas != null) {
            this.canvas.clear();
        }

        this.count = 0;
    }

    public boolean isEmpty() {
        return this.count <= 0;
    }

    public boolean isIdle() {
        return this.script == null || !this.script.isRunning();
    }
}
