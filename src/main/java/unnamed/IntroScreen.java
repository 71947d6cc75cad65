/*
 * Singleton scene that runs a UI effect script once resources have settled. Entering state 0 loads
 * one of two scripts, depending on whether ResourceLoadScreen has server text. update advances the
 * scripts every frame, while render draws them only when ResourceManager reports quiescent. State
 * -1 waits for ConnectionManager.connected before switching to 0.
 */
package unnamed;

import main.GameMain;
import main.PlatformManager;

public class IntroScreen implements Scene {

    public int state;

    private boolean skipRequested = false;

    private static IntroScreen instance;

    private IntroScreen() {
    }

    public static IntroScreen getInstance() {
        if (instance == null) {
            instance = new IntroScreen();
        }
        return instance;
    }

    public void requestSkip() {
        skipRequested = true;
    }

    public void setState(int newState) {
        switch (newState) {
            case 0:
                if (ResourceLoadScreen.getInstance().hasServerText()) {
                    GameMain.uiManager.loadScript("s93.s");
                } else {
                    GameMain.uiManager.loadScript("s40.s");
                }
                break;
        }
        state = newState;
    }

    @Override
    public void render(Graphics g) {
        switch (state) {
            case 0:
                if (ResourceManager.getInstance().isQuiescent()) {
                    GameMain.uiManager.drawEffectScripts(g);
                }
                break;
        }
    }

    @Override
    public void update() {
        switch (state) {
            case 0:
                GameMain.uiManager.updateEffectScripts();
                break;
            case -1:
                try {
                    // Sleeps 3 s on the calling thread on each update in state -1, so the
                    // connection is polled about every three seconds rather than every frame.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (ConnectionManager.connected) {
                    PlatformManager.getInstance().isPayReady();
                    // Assigns state directly instead of calling setState, so no script is loaded
                    // on this path.
                    state = 0;
                }
                break;
        }
    }

    @Override
    public void reset() {
        // A skip covers one reset only: clearing the flag leaves the current state alone, and the
        // next reset reloads defaults and re-enters state 0.
        if (!skipRequested) {
            GameMain.sceneHandler.loadDefaults();
            setState(0);
        } else {
            skipRequested = false;
        }
    }

    @Override
    public void cleanup() {
        GameMain.uiManager.releaseScripts();
        ResourceManager.getInstance().clearAll();
        GameMain.collectGarbage();
    }
}
