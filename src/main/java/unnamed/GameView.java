/*
 * Draws the game through an offscreen bitmap sized to a logical view (640 by 360 unless the screen
 * is larger), and turns Android key and touch events into the codes and view coordinates the hook
 * methods receive. The surface callbacks measure the display and call resize, which rebuilds the
 * bitmap and its Graphics. render then lets onSceneChanged draw into that Graphics, locks the
 * surface, scales by scaleX and scaleY and draws the bitmap. Subclasses supply behaviour by
 * overriding the empty hooks such as onKeyAction, onPointerDown and update.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import javax.microedition.midlet.MIDlet;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, Callback {
    /**
     * Holds the same value as scaleX after each resize, and is published for other classes.
     */
    public static float scale;
    public static int screenWidth;
    public static int screenHeight;
    public static Rect screenRect;
    private static Display display;

    public static boolean paused = false;

    /**
     * Logical drawing size; surfaceChanged puts it back to 640 by 360 before each resize, and
     * resize may enlarge it to the screen size.
     */
    public static int viewWidth = 640;
    public static int viewHeight = 360;

    /**
     * The subclass draws into scene before the surface is locked. A null canvas, which lockCanvas
     * returns when the surface is not ready, skips the frame, and the finally block unlocks only
     * when canvas is not null.
     */
    public void render() {
        try {
            onSceneChanged(scene);
            canvas = surfaceHolder.lockCanvas(screenRect);
            if (canvas == null) {
                return;
            }

            // The scale is handed to renderer and also applied to the canvas itself, so the bitmap
            // drawn at 0, 0 is stretched to the screen.
            renderer.setCanvas(canvas, scaleX, scaleY);
            canvas.scale(scaleX, scaleY);
            canvas.setDrawFilter(drawFilter);
            renderer.drawImage(level, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private BitmapImage level;
    private Graphics scene;
    private SurfaceHolder surfaceHolder;
    private Canvas canvas;

    private boolean running = true;

    Graphics renderer = new Graphics();
    
    /**
     * Adds bitmap filtering and anti-aliasing to the paints used on the canvas, which smooths the
     * scaled bitmap.
     */
    private PaintFlagsDrawFilter drawFilter;
    
    private final int frameMillis = 40;

    WindowManager windowManager;
    float scaleX;
    float scaleY;

    /**
     * The view is made focusable in both modes so that it keeps receiving key events after a
     * touch.
     */
    public GameView(Context context) {
        super(context);

        this.drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        this.surfaceHolder = this.getHolder();
        this.surfaceHolder.addCallback(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    public GameView() {
        this(ScreenManager.midlet);
    }

    @Override
    protected void onDraw(Canvas canvas) {}

    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    protected void onKeyAction(int keyCode) { }
    protected void onKeyReleased(int keyCode) { }
    public void onPointerDown(int n, int n2, int n3) { }
    public void onPointerUp(int n, int n2, int n3) { }

    // Process user input
    public void update() {}

    // Hook to draw the next frame into the scene before it is posted
    protected void onSceneChanged(Graphics graphics) {}

    // On surface resized
    public void resize() {
        // The scale factors use the view size before it is enlarged. A 1280 by 720 screen against
        // 640 by 360 gives 2.0 and 2.0, after which the view, the bitmap and screenRect all become
        // 1280 by 720.
        scaleX = (float) screenWidth / viewWidth;
        scale = scaleX;

        scaleY = (float) screenHeight / viewHeight;
        if (screenWidth > viewWidth) {
            viewWidth = screenWidth;
        }

        if (screenHeight > viewHeight) {
            viewHeight = screenHeight;
        }

        this.level = BitmapImage.create(viewWidth, viewHeight);
        this.scene = this.level.createGraphics();
        screenRect = new Rect(0, 0, viewWidth, viewHeight);
    }

    protected void onResize() { }
    public Graphics getScene() {
        return this.scene;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean valid = true;
        switch (keyCode) {
            case 19:
                this.onKeyAction(-1);
                break;

            case 22:
                this.onKeyAction(-4);
                break;

            case 20:
                this.onKeyAction(-2);
                break;

            case 23:
            case 66:
                this.onKeyAction(-5);
                break;

            case 21:
                this.onKeyAction(-3);
                break;

            case 82:
                this.onKeyAction(-6);
                break;

            case 7:
                this.onKeyAction(48);
                break;

            case 8:
                this.onKeyAction(49);
                break;

            case 9:
                this.onKeyAction(50);
                break;

            case 10:
                this.onKeyAction(51);
                break;

            case 11:
                this.onKeyAction(52);
                break;

            case 12:
                this.onKeyAction(53);
                break;

            case 13:
                this.onKeyAction(54);
                break;

            case 14:
                this.onKeyAction(55);
                break;

            case 15:
                this.onKeyAction(56);
                break;

            case 16:
                this.onKeyAction(57);
                break;

            default:
                valid = false;
                break;
        }
        return valid;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean valid = true;
        switch (keyCode) {
            case 19:
                this.onKeyReleased(-1);
                break;

            case 22:
                this.onKeyReleased(-4);
                break;

            case 20:
                this.onKeyReleased(-2);
                break;

            case 23:
            case 66:
                this.onKeyReleased(-5);
                break;

            case 21:
                this.onKeyReleased(-3);
                break;

            case 82:
                this.onKeyReleased(-6);
                break;

            case 7:
                this.onKeyReleased(48);
                break;

            case 8:
                this.onKeyReleased(49);
                break;

            case 9:
                this.onKeyReleased(50);
                break;

            case 10:
                this.onKeyReleased(51);
                break;

            case 11:
                this.onKeyReleased(52);
                break;

            case 12:
                this.onKeyReleased(53);
                break;

            case 13:
                this.onKeyReleased(54);
                break;

            case 14:
                this.onKeyReleased(55);
                break;

            case 15:
                this.onKeyReleased(56);
                break;

            case 16:
                this.onKeyReleased(57);
                break;
            default:
                valid = false;
                break;
        }

        return valid;
    }

    /**
     * Zero-length array used only as the monitor for the wait in onTouchEvent.
     */
    byte[] inputLock = new byte[0];
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every pointer is reported as down on every event, moves included, with screen
        // coordinates divided by the scale into view units. At a scale of 2.0, a touch at x 300
        // reaches onPointerDown as 150.
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            int pointerId = event.getPointerId(i);
            this.onPointerDown(pointerId, (int)(event.getX(i) / scaleX), (int) (event.getY(i) / scaleY));
        }
   
        switch (event.getAction()) {
            // Action 1 is ACTION_UP; the up is reported only when a single pointer remains, using
            // pointer index 0.
            case 1:
               if (event.getPointerCount() == 1) {
                   int pointerId = event.getPointerId(0);
                   this.onPointerUp(pointerId, (int)(event.getX(0) / scaleX), (int)(event.getY(0) / scaleY));
               }
               break;
            default:
        }
   
        // After update, the event thread waits up to 40 ms on inputLock, which paces touch
        // handling to about one event per frame unless the lock is notified.
        this.update();
        synchronized (inputLock) {
            try {
                inputLock.wait(40L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Resets the logical size first so the scale is always computed against 640 by 360;
        // without the reset, an earlier enlargement to the screen size would give a scale of 1.
        viewWidth = 640;
        viewHeight = 360;
        windowManager = MIDlet.activity.getWindowManager();
        display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        resize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Takes the same measurement as surfaceChanged but without the reset, and any failure is
        // ignored, leaving level and scene as they were.
        try {
            windowManager = MIDlet.activity.getWindowManager();
            display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            resize();
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
}
