/*
 * Wraps one script program. The constructor makes sure the name ends in ".s" and copies the loaded
 * code into a private interpreter. start runs the entry code and enters the first screen, and
 * update then swaps in requested screens and passes input to the current one. Screens asked for
 * with switchTo wait in pendingFrame until the next update. A static state byte shared by every
 * Script gates draw and update, which act only in state 0, and static pending values go to
 * whichever script starts next.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import main.GameMain;
import main.LayerGrid;
import main.Midlet;

public final class Script {

    public static Screen screen;
    private static byte state = 0;
    private static int[] pendingValues;
    private static Handler handler;
    private static int pendingCount;
    public Screen2 currentFrame;
    private Screen2 previousFrame;
    private ScriptManager manager;
    public ScriptInterpreter vm;
    public String name;
    public Screen2 pendingFrame;
    private int startIndex = 0;
    public int offsetX;
    public LayerGrid canvas;
    public int offsetY;
    private boolean running = true;
    public int frames;
    public ScriptPlayer player;

    public Script(ScriptManager manager, String script, LayerGrid canvas) {
        if (!script.endsWith(".s")) {
            script = script + ".s";
        }
        this.manager = manager;
        this.name = script;
        this.canvas = canvas;
        this.loadScript(script);
    }

    /**
     * Posting to a handler on the main looper runs the view change on the UI thread; the handler
     * is made once, the first time state 0 is entered. GameMain.resetState runs on every call,
     * even when the state does not change.
     */
    public static void setState(byte newState) {
        if (state != newState) {
            state = newState;
            switch (state) {
                case 0:
                    if (handler == null) {
                        Looper looper = Midlet.activity.getMainLooper();
                        handler = new KeyboardHandler(looper);
                    }
                    handler.sendEmptyMessage(0);
                    break;
            }
        }
        GameMain.resetState();
    }

    private void loadScript(String script) {
        ScriptInterpreter interpreter = ResourceManager.getDataTable(script.endsWith(".s") ? script : script + ".s");
        if (interpreter == null) {
            // The code is still loading: the script waits, and update starts it once the code has come.
        } else {
            if (this.vm == null) {
                this.vm = new ScriptInterpreter();
            }
            this.vm.clearVars();
            this.vm.copyFrom(interpreter);
            this.startIndex = this.vm.startIndex;
        }
    }

    /**
     * The array reference itself is stored. start reads its first count entries into parameters 1
     * to count and then drops it, so only the next script to start receives them.
     */
    public static void setPending(int[] values, int count) {
        pendingValues = values;
        pendingCount = count;
    }

    public ScriptManager getManager() {
        return this.manager;
    }

    /**
     * With -1, the remembered frame becomes pending and the record is cleared, so only one step
     * back is kept. Otherwise the frame being replaced is remembered (a still-pending one ahead of
     * the current one) and screen i is loaded as pending for update to swap in. Example: with
     * current A, switchTo(5) then switchTo(-1) leaves A pending again.
     */
    public void switchTo(int i) {
        if (i == -1) {
            if (this.previousFrame != null) {
                this.pendingFrame = this.previousFrame;
                this.previousFrame = null;
            }

        } else {
            if (this.pendingFrame != null) {
                this.previousFrame = this.pendingFrame;
            } else {
                this.previousFrame = this.currentFrame;
            }

            this.pendingFrame = ScriptManager.scripts.loadScreen(i);
            if (this.pendingFrame != null) {
                this.pendingFrame.select(this.pendingFrame.secondaryId);
                this.pendingFrame.resetAll();
            }
        }
    }

    public void setLocation(int v0, int v1) {
        this.vm.setVariable(v0, v1);
    }

    public void draw(Graphics g) {
        if (this.running) {
            switch (state) {
                case 0:
                    if (this.currentFrame != null) {
                        ScriptManager.setCurrent(this);
                        this.currentFrame.paint(g);
                    }
            }

        }
    }

    public void setPlayer(ScriptPlayer player) {
        this.player = player;
    }

    public void start() {
        if (this.vm == null) {
            this.loadScript(this.name);
        }
        // With no code yet the script is only enabled, so each update comes back here.
        if (this.vm == null) {
            this.enable();
        } else {
            if (pendingValues != null) {
                for (int i = 0; i < pendingCount; ++i) {
                    this.vm.setParameter(i + 1, pendingValues[i]);
                }
                pendingValues = null;
            }
            this.enable();
            ScriptManager.setCurrent(this);
            this.enter(this.startIndex);
            ScriptManager.setCurrent(this);
            // A result other than 1234567890 is used as a label position: pc is set one below it
            // and advanced before runOnce, with currentObject pointed at the active widget for
            // that run and restored afterwards. Otherwise runOnce is called with pc as it stands.
            int label = this.vm.findLabel(10, 0);
            if (label != 1234567890) {
                Widget prevObject = ScriptInterpreter.currentObject;
                ScriptInterpreter.currentObject = this.currentFrame.active;
                this.vm.pc = label - 1;
                this.vm.advancePc();
                this.vm.runOnce();
                ScriptInterpreter.currentObject = prevObject;
            } else {
                this.vm.runOnce();
            }

            // The frame count at start is the baseline ScriptNode subtracts when it answers cell
            // 76.
            this.frames = GameMain.frameCount;
            GameMain.setStageVisible(false);
            this.update();
        }
    }

    /**
     * Loads screen flags as the current frame at once and drops any pending one; it expects
     * loadScreen to return a screen, and it takes the child at secondaryId as the active widget.
     */
    public void enter(int flags) {
        this.pendingFrame = null;
        this.currentFrame = ScriptManager.scripts.loadScreen(flags);
        this.currentFrame.active = this.currentFrame.children[this.currentFrame.secondaryId];
        this.currentFrame.resetAll();
        this.currentFrame.update();
        this.currentFrame.active.reload();
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Example: with offsetX 40, screen x 5 maps to 45.
     */
    public int toLocalX(int screenX) {
        return this.offsetX + screenX;
    }

    public void update() {
        if (this.running) {
            switch (state) {
                case 0:
                    if (this.vm == null) {
                        this.start();
                        return;
                    }
                    ScriptManager.setCurrent(this);
                    if (this.pendingFrame != null) {
                        this.currentFrame = this.pendingFrame;
                        // The loop repeats while a reload leaves another widget pending.
                        while (this.currentFrame.pending != null) {
                            this.currentFrame.active = this.currentFrame.pending;
                            this.currentFrame.pending = null;
                            this.currentFrame.active.reload();
                        }

                        this.pendingFrame = null;
                    }

                    if (this.currentFrame != null) {
                        // A result of -1 drops the current frame, and after that draw and this
                        // method skip it.
                        switch (this.currentFrame.handleInput()) {
                            case -1:
                                this.currentFrame = null;
                            default:
                        }
                    }
                default:
            }
        }
    }

    public int toLocalY(int screenY) {
        return this.offsetY + screenY;
    }

    public void dispose() {
        // vm is left null, so a later start loads the code again. A script whose code is still
        // loading has none yet.
        if (this.vm != null) {
            this.vm.reset();
        }
        this.vm = null;
    }

    public Screen2 getCurrent() {
        return this.currentFrame;
    }

    public Screen2 getPending() {
        return this.pendingFrame;
    }

    public void disable() {
        this.running = false;
    }

    public void enable() {
        this.running = true;
    }

    public boolean isRunning() {
        return this.running;
    }
}
