/*
 * Shows up to two logo images full screen, one after the other, then hands control to
 * ResourceLoadScreen. reset loads both images and enters state 1. update steps the state down once
 * the frame clock passes the deadline that setState sets. setState skips any state whose image is
 * missing.
 */
package unnamed;

import java.io.IOException;

import main.GameMain;

/**
 * Logo scene that counts down: state 1 shows bridetraLogo and state 0 shows cpLogo. Below 0 the scene
 * moves on to ResourceLoadScreen. Each state lasts 2000 ms of frame time.
 */
public class SplashScreen implements Scene {

    /**
     * GameMain.lastFrameTime value after which update moves to the next lower state.
     */
    private long stateDeadline;

    private int state;

    private BitmapImage cpLogo;

    private BitmapImage extraLogo;

    private BitmapImage bridetraLogo;

    /**
     * Colour id passed to Painter.fillRectColor for the cp screen background; reset sets it to 0,
     * as it does logoId, which colours the bridetra screen.
     */
    private int backgroundId;

    private int logoId;

    private static SplashScreen instance;

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    private SplashScreen() {
    }

    private byte layout;

    private void drawBridetraScreen(Graphics g) {
        Painter.fillRectColor(g, logoId, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        Painter.drawImage(g, bridetraLogo, 0, ScreenSize.halfWidth, ScreenSize.halfHeight, 3);
    }

    private void drawCpScreen(Graphics g) {
        Painter.fillRectColor(g, backgroundId, 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        Painter.drawImage(g, cpLogo, 0, ScreenSize.halfWidth, ScreenSize.halfHeight, 3);
        switch (layout) {
            case 0:
                Painter.drawImage(g, cpLogo, 0, ScreenSize.halfWidth, ScreenSize.halfHeight, 3);
                break;
            case 1:
                Painter.drawImage(g, cpLogo, 0, ScreenSize.halfWidth, ScreenSize.halfHeight, 3);
                Painter.drawImage(g, extraLogo, 0, ScreenSize.screenWidth, 0, 24);
                break;
            case 2:
                Painter.drawImage(g, cpLogo, 0, ScreenSize.halfWidth - 10, ScreenSize.halfHeight, 10);
                Painter.drawImage(g, extraLogo, 0, ScreenSize.halfWidth + 10, ScreenSize.halfHeight, 6);
                break;
        }
    }

    public void setState(int newState) {
        state = newState;
        // Example: entering a state at frame time 10000 gives a deadline of 12000, and the first
        // update with lastFrameTime 12001 calls setState(state - 1).
        stateDeadline = GameMain.lastFrameTime + 2000L;
        switch (newState) {
            case 0:
                // Without cpLogo state 0 has nothing to show, so the scene hands over to
                // ResourceLoadScreen at once.
                if (cpLogo == null) {
                    GameMain.getInstance().requestScene(ResourceLoadScreen.getInstance());
                    return;
                }
                break;
            case 1:
                // A missing bridetraLogo drops straight to state 0; that call resets the deadline
                // and hands over at once if cpLogo is also missing.
                if (bridetraLogo == null) {
                    setState(0);
                    break;
                }
                break;
            default:
                // Any state below 0, reached when update counts down from 0, requests
                // ResourceLoadScreen.
                GameMain.getInstance().requestScene(ResourceLoadScreen.getInstance());
                break;
        }
    }

    @Override
    public void render(Graphics g) {
        switch (state) {
            case 0:
                drawCpScreen(g);
                break;
            case 1:
                drawBridetraScreen(g);
                break;
        }
    }

    @Override
    public void update() {
        if (GameMain.lastFrameTime > stateDeadline) {
            setState(state - 1);
        }
    }

    /**
     * If loading cpLogo throws, bridetraLogo is not loaded either, and setState passes straight
     * through to ResourceLoadScreen.
     */
    @Override
    public void reset() {
        try {
            cpLogo = BitmapImage.loadAsset("logo_cp.png");
            backgroundId = 0;
            logoId = 0;
            bridetraLogo = BitmapImage.loadAsset("logo_bridetra.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        setState(1);
    }

    @Override
    public void cleanup() {
        // Drops the image references when leaving the scene; the next reset loads them again.
        cpLogo = null;
        bridetraLogo = null;
        extraLogo = null;
    }
}
