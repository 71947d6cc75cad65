/*
 * Keeps the one current script as shared static state. toScreenX and toScreenY add its offsets, or
 * pass values through when none is set, and setCurrent also points the UI manager's overlay store
 * at the script's canvas, or at null.
 */
package unnamed;

import main.GameMain;

public final class ScriptManager {

    public static QuickBar quickBar = new QuickBar();
    public static ScreenArchive scripts;
    private static Script current;
    public static boolean paused = false;

    public static int toScreenX(int scriptX) {
        return current != null ? current.toLocalX(scriptX) : scriptX;
    }

    public static Script getCurrent() {
        return current;
    }

    public static void setCurrent(Script script) {
        current = script;
        if (script == null) {
            GameMain.uiManager.setOverlayStore(null);
        } else {
            GameMain.uiManager.setOverlayStore(current.canvas);
        }
    }

    public static int toScreenY(int scriptY) {
        return current != null ? current.toLocalY(scriptY) : scriptY;
    }
}
