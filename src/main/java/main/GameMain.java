/*
 * Runs the game as a fullscreen view whose own thread drives a fixed-rate loop. Input callbacks
 * write pointer events into per-pointer PointerTracker objects in stages, and key events into
 * pendingFlags and pendingKey. Each loop pass copies pendingFlags into activeFlags, advances
 * resources and network receipt, snapshots the trackers, runs the connection and scene state
 * machine in updateState, and draws through refreshScene. Static helpers let other code query the
 * current tracker and this frame's key bits. getInstance must run before the loop starts, because
 * it creates the services the loop uses.
 */
package main;

import android.view.KeyEvent;
import android.webkit.WebView;

import unnamed.ChatScreen;
import unnamed.ConnectionManager;
import unnamed.FlagWidget;
import unnamed.GameConfig;
import unnamed.Graphics;
import unnamed.IntMap;
import unnamed.InputScreen;
import unnamed.LayerManager;
import unnamed.PacketHandler;
import unnamed.Painter;
import unnamed.PlayerUnit;
import unnamed.ResourceLoadScreen;
import unnamed.ResourceLoader;
import unnamed.ResourceManager;
import unnamed.ScreenManager;
import unnamed.ScreenSize;
import unnamed.ScriptManager;
import unnamed.ScriptedSprite;
import unnamed.Scene;
import unnamed.Screen2;
import unnamed.SplashScreen;
import unnamed.Sprite2;
import unnamed.TextCodec;
import unnamed.Animator;
import unnamed.BufferPool;
import unnamed.CacheHandle;
import unnamed.Geometry;
import unnamed.Widget;
import unnamed.WorldState;

public final class GameMain extends FlagWidget implements Runnable {

	/**
	 * Set together with resetRequested by requestReset; the next refreshScene then draws nothing
	 * and clears both.
	 */
	public static boolean exitRequested = false;
	public String userAgent;
	/**
	 * Set alone by requestSkip, so refreshScene draws the frame but does not present it.
	 */
	public static boolean resetRequested = false;
	private static GameMain instance;

	public static PacketHandler sceneHandler;
	public static ScriptRunner uiManager;
	public static ResourceManager resourceManager;
	public static WorldState viewport;
	public static ScreenManager screenManager;
	public static PointerTracker currentStage;
	/**
	 * Holds one PointerTracker per pointer id. Pointer 0 is created in the static block; getStage
	 * adds other ids as their events arrive.
	 */
	public static IntMap stages;
	/**
	 * Key bits for the current frame, copied from pendingFlags at the top of each loop pass so
	 * that queries give the same answer for the whole frame.
	 */
	public static int activeFlags;
	/**
	 * Set by key-down callbacks and cleared by key-up; read only through activeFlags.
	 */
	private static int pendingFlags;
	public static boolean touchFlushed;
	/**
	 * Holds x, y, w, h; a width of -1 means no touch region is pending.
	 */
	private static short[] pendingTouch;
	/**
	 * Same layout as pendingTouch; a width of -1 means no border is drawn this frame.
	 */
	private static short[] borderRect;
	private static int borderColor;
	public static int pendingKey;
	/**
	 * Time in milliseconds after which pendingKey no longer counts as pending.
	 */
	public static long pendingKeyExpiry;
	public static ScriptedSprite selectorAnim;
	public static ScriptedSprite questArrowAnim;
	public static ScriptedSprite blankAnim;
	public static long lastFrameTime;
	public static int frameCount;
	/**
	 * Approximate milliseconds since the last forced GC, advanced by 80 on each frame.
	 */
	private static long gcTimer;
	/**
	 * 0 means no overlay, 1 a timed message and 2 a dialog that stays until dismissed; see
	 * updateMode.
	 */
	private static byte mode;
	private static int modeStartFrame;
	public static String emptyText;
	public static volatile boolean loopRunning;

	private Graphics graphics;
	/**
	 * Connection state read by updateState: 0 running, 1 connecting, 2 and 4 failed, 3 exit
	 * confirmation, 5 waiting on pendingState.
	 */
	public int state;
	public int idleTicks;
	public int retryCount;
	private boolean introActive;
	private CacheHandle introAnim;
	private int introIndex;
	private int introSpeed;
	private int introStep;
	public int pendingState;
	public long stateStartTime;
	public Scene currentScene;
	private IntMap messages;
	private int dialogType;
	public Scene nextScene;
	private CacheHandle sprites[];
	private Sprite2 cursorAnim;
	/**
	 * Frame number at which the cursor animation ends; 0 means the cursor is inactive.
	 */
	private int cursorTimer;
	private int cursorX;
	private int cursorY;
	/**
	 * When true, cursorX and cursorY are stored offset by WorldState's width and height, which
	 * drawCursor subtracts again.
	 */
	private boolean cursorFollowing;

	static {
		// Pointer 0 exists from the start, so currentStage is never null before the first touch.
		currentStage = new PointerTracker(0);
		stages = new IntMap(3);
		stages.putObject(0, currentStage);
		emptyText = "";
		loopRunning = true;
		exitRequested = false;
		resetRequested = false;
		mode = 0;
		modeStartFrame = 0;
		touchFlushed = false;
		pendingTouch = (new short[] { -1, -1, -1, -1 });
		borderRect = (new short[] { -1, -1, -1, -1 });
	}

	/**
	 * Private, because getInstance must also run initServices on the new object.
	 */
	private GameMain() {
		super(false);
		messages = new IntMap(3);
		dialogType = 0;
		state = 0;
		idleTicks = 0;
		retryCount = 0;
		introActive = false;
		setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN);
		graphics = getScene();
	}

	/**
	 * Creates the singletons the loop relies on and starts on the splash scene. The WebView is
	 * built only to read the platform user-agent string.
	 */
	private void initServices() {
		InputScreen.getInstance();
		ChatScreen.getInstance();
		ResourceLoader.loadAppVersion();
		sceneHandler = PacketHandler.getInstance();
		resourceManager = ResourceManager.getInstance();
		screenManager = ScreenManager.getInstance(Midlet.activity);
		uiManager = new ScriptRunner();
		viewport = new WorldState();
		lastFrameTime = System.currentTimeMillis();
		setScene(SplashScreen.getInstance());
		GameConfig.stateMain = ResourceManager.getResource("14_common.f").createHandle();
		GameConfig.stateExtra = ResourceManager.getResource("newFightUI.umm").createHandle();
		GameConfig.stateSub = ResourceManager.getResource("newFightUT.utm").createHandle();
		userAgent = new WebView(Midlet.activity).getSettings().getUserAgentString();
	}

	/**
	 * Draws one frame in this order: scene, intro, overlays, state message, extra UI, cursor and
	 * border. It then presents the frame unless a skip was requested. An exit request drops the
	 * whole frame.
	 */
	private void refreshScene() {
		// Turns input back on for the current tracker. Mode 2 turns it off in updateMode so that
		// currentScene.update ignores pointer input while the dialog is open.
		setStageVisible(true);
		graphics = getScene();
		if (graphics == null) {
			return;
		}
		if (exitRequested) {
			exitRequested = false;
			resetRequested = false;
		} else {
			currentScene.render(graphics);
			drawIntro(graphics);
			draw(graphics);
			// showMessage restarts mode 1 on every frame, so the message stays up for as long as
			// the state lasts.
			switch (state) {
			case 1:
				showMessage((new StringBuilder()).append("\u8FDE\u63A5\u4E2D\uFF0C\u8FDE\u63A5\u6B21\u6570")
						.append(retryCount).append("").toString());
				break;
			case 2:
				showMessage("");
				break;
			case 4:
				showMessage("");
				break;
			default:
				break;
			}

			uiManager.drawExtra(graphics);
			drawCursor(graphics);
			drawBorder(graphics);
			// A skip request suppresses presenting this frame.
			if (resetRequested) {
				resetRequested = false;
			} else {
				render();
			}
		}
	}

	/**
	 * Makes the first tracker in stages current and freezes each tracker's input for this frame.
	 * If PlayerUnit flagged a drag, another tracker becomes current.
	 */
	private void processStages() {
		if (stages.size() > 0) {
			currentStage = getStage(stages.keyAt(0));
		}
		for (int i = 0; i < stages.size(); i++) {
			PointerTracker stage = getStage(stages.keyAt(i));
			stage.snapshot();
		}

		if (PlayerUnit.dragActive) {
			PlayerUnit.dragActive = false;
			switchStage(PlayerUnit.dragHandle);
		}
	}

	/**
	 * Applies to a single frame only: drawBorder clears the request after drawing, so callers must
	 * set the border again on every frame.
	 */
	public static void setBorder(int color, int x, int y, int w, int h) {
		borderColor = color;
		borderRect[0] = (short) x;
		borderRect[1] = (short) y;
		borderRect[2] = (short) w;
		borderRect[3] = (short) h;
	}

	public static void setStageVisible(boolean visible) {
		currentStage.setEnabled(visible);
	}

	public static boolean isPressHit(int x, int y, int w, int h) {
		return currentStage.isPressHit(x, y, w, h);
	}

	public static boolean consumeReleaseHit(int x, int y, int w, int h) {
		return currentStage.consumeReleaseHit(x, y, w, h);
	}

	public static boolean isReleaseHit(int x, int y, int w, int h) {
		return currentStage.isReleaseHit(x, y, w, h);
	}

	public static boolean consumeAnchorHit(int x, int y, int w, int h) {
		return currentStage.consumeAnchorHit(x, y, w, h);
	}

	public static void setPendingTouch(int x, int y, int w, int h) {
		pendingTouch[0] = (short) x;
		pendingTouch[1] = (short) y;
		pendingTouch[2] = (short) w;
		pendingTouch[3] = (short) h;
	}

	/**
	 * Plays sequence 0 once. The elapsed frame is frameCount + length - cursorTimer. With length
	 * 10 started at frame 100, cursorTimer is 110, so frame 105 draws step 5 and frame 111 turns
	 * the cursor off.
	 */
	private void drawCursor(Graphics graphics1) {
		if (cursorTimer != 0 && cursorAnim.isReady()) {
			if (cursorTimer < frameCount) {
				cursorTimer = 0;
			} else if (cursorFollowing) {
				cursorAnim.drawSequenceWithLayer(graphics1, 0, null,
						cursorX - WorldState.getWidth(),
						cursorY - WorldState.getHeight(), 0,
						(frameCount + cursorAnim.getFrameLength(0)) - cursorTimer);
			} else {
				cursorAnim.drawSequenceWithLayer(graphics1, 0, null, cursorX,
						cursorY, 0,
						(frameCount + cursorAnim.getFrameLength(0)) - cursorTimer);
			}
		}
	}

	/**
	 * Reads activeFlags, the snapshot for this frame, not the live pendingFlags.
	 */
	public static boolean isFlagSet(int i) {
		return (activeFlags & i) != 0;
	}

	/**
	 * Creates the singleton lazily and runs initServices on the first call only.
	 */
	public static GameMain getInstance() {
		if (instance == null) {
			instance = new GameMain();
			instance.initServices();
		}
		return instance;
	}

	/**
	 * Fills four bands around the rectangle. For a 480x320 screen and the rectangle
	 * (40,20,400,280), the bands are top 0,0,480,20, left 0,20,40,280, right 440,20,40,280 and
	 * bottom 0,300,480,20.
	 */
	private static void drawBorder(Graphics graphics) {
		if (borderRect[2] != -1) {
			Painter.fillRectColor(graphics, borderColor, 0, 0, ScreenSize.screenWidth, borderRect[1]);
			Painter.fillRectColor(graphics, borderColor, 0, borderRect[1], borderRect[0], borderRect[3]);
			Painter.fillRectColor(graphics, borderColor, borderRect[0] + borderRect[2], borderRect[1], ScreenSize.screenWidth - borderRect[0] - borderRect[2], borderRect[3]);
			Painter.fillRectColor(graphics, borderColor, 0, borderRect[1] + borderRect[3], ScreenSize.screenWidth,
					ScreenSize.screenHeight - borderRect[1] - borderRect[3]);

			borderRect[2] = -1;
		}
	}

	/**
	 * Removes the bits from both masks, so the press is not seen again this frame or the next.
	 * With -1, any set bit counts and every bit is cleared.
	 */
	public static boolean clearFlag(int i) {
		boolean flag = false;
		if (isFlagSet(i)) {
			activeFlags &= ~i;
			pendingFlags &= ~i;
			flag = true;
		}
		return flag;
	}

	/**
	 * True only while the most recent key maps to exactly i and its 2000 ms window is still open.
	 */
	public static final boolean isKeyPending(int i) {
		return pendingKey == i && pendingKeyExpiry >= System.currentTimeMillis();
	}

	public static boolean consumeKey(int i) {
		boolean flag = false;
		if (isKeyPending(i)) {
			pendingKey = 0;
			pendingKeyExpiry = 0L;
			flag = true;
		}
		return flag;
	}

	/**
	 * Requires the bit to be set in this frame's snapshot and also still pending.
	 */
	public static boolean isKeyHeld(int i) {
		return isFlagSet(i) && isKeyPending(i);
	}

	public static void requestReset() {
		exitRequested = true;
		resetRequested = true;
	}

	public static void requestSkip() {
		resetRequested = true;
	}

	// Maps a key code to its bit in the key flag mask; unknown keys map to 0.
	private static int keyToFlag(int i) {
		int j = 0;
		switch (i) {
		case -1:
			j = 0x4000;
			break;
		case -2:
			j = 0x8000;
			break;
		case -3:
			j = 0x1000;
			break;
		case -4:
			j = 0x2000;
			break;
		case -5:
			j = 0x10000;
			break;
		case -6:
			j = 0x20000;
			break;
		case -7:
			j = 0x40000;
			break;
		// Key codes 48 to 57 are the digits '0' to '9' and map to bits 1 to 512; '#' (35) maps to
		// 1024 and '*' (42) to 2048.
		case 48:
			j = 1;
			break;
		case 49:
			j = 2;
			break;
		case 50:
			j = 4;
			break;
		case 51:
			j = 8;
			break;
		case 52:
			j = 16;
			break;
		case 53:
			j = 32;
			break;
		case 54:
			j = 64;
			break;
		case 55:
			j = 128;
			break;
		case 56:
			j = 256;
			break;
		case 57:
			j = 512;
			break;
		case 35:
			j = 1024;
			break;
		case 42:
			j = 2048;
			break;
		// The cases already catch -6 and -7, so this branch only maps +6 and +7 to the same bits.
		default:
			if (Math.abs(i) == Math.abs(-6)) {
				j = 0x20000;
			} else if (Math.abs(i) == Math.abs(-7)) {
				j = 0x40000;
			}
			break;
		}
		return j;
	}

	public static void collectGarbage() {
		System.gc();
		gcTimer = 0L;
	}

	public static int getPressX() {
		return currentStage.getSavedPressX();
	}

	/**
	 * Creates and stores a tracker for an id that has not been seen yet, so the result is never
	 * null.
	 */
	private PointerTracker getStage(int i) {
		PointerTracker stage = (PointerTracker) stages.getObject(i);
		if (stage == null) {
			stage = new PointerTracker(i);
			stages.putObject(i, stage);
		}
		return stage;
	}

	public static int getPressY() {
		return currentStage.getSavedPressY();
	}

	public static int getReleaseX() {
		return currentStage.getSavedReleaseX();
	}

	public static int getReleaseY() {
		return currentStage.getSavedReleaseY();
	}

	public static boolean hasRelease() {
		return currentStage.hasRelease();
	}

	public static int takeDeltaX() {
		return currentStage.takeDeltaX();
	}

	public static int takeDeltaY() {
		return currentStage.takeDeltaY();
	}

	public static final boolean isPointerDown() {
		return currentStage.isPressed();
	}

	public static void resetStage() {
		currentStage.reset();
	}

	/**
	 * Drops the current tracker's input and every key bit, both this frame's and pending.
	 */
	public static void resetState() {
		resetStage();
		activeFlags = 0;
		pendingFlags = 0;
	}

	public void updatePopup() {
		if (ScriptRunner.infoScript != null && ScriptRunner.infoScript.isActive()) {
			ScriptRunner.infoScript.update();
		}
	}

	/**
	 * The loop finishes its current pass, and run then destroys the app.
	 */
	public void exitGame() {
		loopRunning = false;
		sceneHandler.connection.disconnect();
	}

	/**
	 * Keeps this frame's pointer input only if it lies in the pending rectangle. The press must be
	 * inside it with no release and no anchor hit, or the release must be inside it. Otherwise the
	 * tracker is reset. consumeAnchorHit runs only when the earlier tests have not already decided
	 * the result.
	 */
	public void flushPendingTouch() {
		if (pendingTouch[2] != -1) {
			if (!isPressHit(pendingTouch[0], pendingTouch[1], pendingTouch[2], pendingTouch[3]) || hasRelease()
					|| consumeAnchorHit(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight)) {
				if (!isReleaseHit(pendingTouch[0], pendingTouch[1], pendingTouch[2], pendingTouch[3])) {
					resetStage();
				}
			}
			pendingTouch[2] = -1;
		}
		touchFlushed = true;
	}

	/**
	 * Returns the first tracker whose saved press lies in the rectangle, or null if none does.
	 */
	public PointerTracker findStageAt(int x, int y, int w, int h) {
		for (int i = 0; i < stages.size(); i++) {
			PointerTracker stage = getStage(stages.keyAt(i));
			if (Geometry.isInRect(stage.getSavedPressX(), stage.getSavedPressY(), x, y, w, h)) {
				return stage;
			}
		}

		return null;
	}

	@Override
	public void onKeyAction(int i) {
		pendingKey = keyToFlag(i);
		pendingFlags |= pendingKey;
		pendingKeyExpiry = System.currentTimeMillis() + 2000L;
	}

	/**
	 * If cursor.ani is not ready yet, the call does nothing and the cursor stays off.
	 */
	public void startCursor(int x, int y) {
		cursorFollowing = false;
		if (cursorAnim == null) {
			cursorAnim = ResourceManager.acquireAnimation("cursor.ani").asAnimation();
		}
		if (cursorAnim.isReady()) {
			cursorTimer = frameCount + cursorAnim.getFrameLength(0);
			cursorX = x;
			cursorY = y;
		}
	}

	@Override
	public void onPointerDown(int i, int j, int k) {
		PointerTracker stage = getStage(i);
		stage.touched = true;
		if (stage.displayX == -1 && stage.displayY == -1) {
			stage.setPress(j, k);
		} else if (stage.displayX != j || stage.displayY != k) {
			stage.setMove(j, k);
		}
	}

	/**
	 * The animation runs for frameLength(i) * j frames. With length 12 and speed 2, drawIntro
	 * draws steps 0 to 23, then stops.
	 */
	public void startIntro(String name, int i, int j) {
		introAnim = ResourceManager.acquireAnimation(name);
		introIndex = i;
		introSpeed = j;
		introActive = true;
		introStep = 0;
	}

	/**
	 * Switches at once without cleaning up the old scene, unlike requestScene.
	 */
	public void setScene(Scene nextScene) {
		currentScene = nextScene;
		currentScene.reset();
	}

	/**
	 * Entries are keyed by the string's hash, so adding the same text again restarts its 50-frame
	 * life.
	 */
	public void addMessage(String s) {
		messages.putObject(s.hashCode(), s);
		messages.put(s.hashCode(), 50);
	}

	/**
	 * Picks the first tracker that is not the given one. If no other tracker exists, currentStage
	 * stays as it was.
	 */
	public void switchStage(PointerTracker stage) {
		for (int i = 0; i < stages.size(); i++) {
			PointerTracker stage1 = getStage(stages.keyAt(i));
			if (stage1 != stage) {
				currentStage = stage1;
				break;
			}
		}

	}

	@Override
	public void update() {
		PointerTracker stage;
		int size = stages.size();
		for (int i = 0; i < size; i++) {
			Object obj = stages.getObject(stages.keyAt(i));
			if (obj != null) {
				stage = (PointerTracker) obj;
				if (stage.touched)
					stage.touched = false;
				else if (stage.displayX != -1 || stage.displayY != -1)
					stage.setRelease(stage.displayX, stage.displayY);
			}
		}

	}

	@Override
	public void onKeyReleased(int i) {
		pendingFlags &= ~keyToFlag(i);
	}

	@Override
	public void onPointerUp(int i, int j, int k) {
		PointerTracker stage = getStage(i);
		stage.setRelease(j, k);
	}

	public void drawIntro(Graphics graphics) {
		if (introActive && introAnim.isReady()) {
			if (introStep >= introAnim.asAnimation().getFrameLength(introIndex) * introSpeed) {
				introActive = false;
			} else {
				introAnim.asAnimation().drawSequenceWithLayer(graphics, introIndex, null,
						ScreenSize.halfWidth, ScreenSize.halfHeight, 0, introStep);

				introStep++;
			}
		}
	}

	/**
	 * Deferred: in state 0, updateState cleans up the old scene and resets the new one. Input is
	 * cleared so it does not carry over between scenes.
	 */
	public void requestScene(Scene scene) {
		if (currentScene != scene) {
			nextScene = scene;
			resetState();
		}
	}

	/**
	 * Mode 1 lasts 30 frames plus one per character. A 10-character message shown at frame 200
	 * ends at frame 241.
	 */
	public void showMessage(String s) {
		setMode(1);
		modeStartFrame += s.length();
		ScriptRunner.variables.setValue(1, 0, 0, 57, s);
		uiManager.inputField.setLabel(s);
	}

	@Override
	protected void onResize() {
		resetState();
	}

	/**
	 * Stays in mode 2 until a key or a release dismisses it in updateMode.
	 */
	public void showDialog(String s) {
		setMode(2);
		ScriptRunner.variables.setValue(1, 0, 0, 57, s);
		uiManager.inputField.setLabel(s);
	}

	/**
	 * Stacks the messages upward from y = 80, each in a centered box two-thirds of the screen
	 * wide. Palette 3 is set to six times the frames left, so a fresh message uses 300 and a
	 * half-expired one uses 150.
	 */
	public void drawMessages(Graphics graphics) {
		int l = 80;
		int k = (ScreenSize.screenWidth * 2) / 3;
		for (int i = messages.size(); i-- > 0;) {
			String s = (String) messages.objectAt(i);
			l -= TextCodec.measureWidth(s, k);
			Painter.setPalette(3, (messages.valueAt(i) * 300) / 50);
			Painter.drawStyledText(graphics, s, -1, ScreenSize.halfWidth - k / 2, l, k, 0, 1);
		}
	}

	/**
	 * State 4 falls through to case 2, so it both reports the error and resets retryCount.
	 */
	public void setState(int i) {
		switch (i) {
		case 1:
			idleTicks = 0;
			break;
		case 4:
			ConnectionManager.getInstance().onError();
			
		case 2:
			retryCount = 0;
			break;

		default:}

		state = i;
	}

	/**
	 * Mode 1 sizes the first child of screen 48 around the text: width is the widest line plus 20,
	 * capped at halfWidth. On a 480-wide screen a 300-pixel line is capped to 240, and the box
	 * starts at x = 120.
	 */
	public void draw(Graphics graphics) {
		ScriptManager.setCurrent(null);
		switch (mode) {
		case 1:
			if (ScriptManager.scripts != null) {
				Screen2 component = ScriptManager.scripts.loadScreen(48);
				if (component != null) {
					Widget stateText = component.children[0];
					int y1 = TextCodec.measureMaxWidth(ScriptRunner.variables.getString(1, 0, 0, 57));
					y1 += 20;
					if (y1 > ScreenSize.halfWidth)
						y1 = ScreenSize.halfWidth;
					int y2 = TextCodec.measureWidth(ScriptRunner.variables.getString(1, 0, 0,
							57), y1 - 20);
					y2 += 20;
					stateText.setArgs((ScreenSize.screenWidth - y1) / 2,
							ScreenSize.halfHeight - y2 / 2, y1, y2);

					stateText.setCell(4, TextCodec.measureWidth(ScriptRunner.variables.getString(1, 0, 0, 57), stateText.thirdArg() - 10) + 10);
					ScriptManager.setCurrent(null);
					ScriptManager.scripts.loadScreen(48).paint(graphics);
				}
			}
			break;
		case 2:
			ScriptManager.scripts.loadScreen(38).paint(graphics);
			break;

		}
		if (ScriptRunner.infoScript != null && ScriptRunner.infoScript.isActive()) {
			ScriptRunner.infoScript.render(graphics);
		}
		drawStatus(graphics);
		drawMessages(graphics);
	}

	/**
	 * A true result from platformRequest ends the game, a false one only resets input, and
	 * exceptions are ignored.
	 */
	public void tryConnect(String url) {
		try {
			if (!Midlet.activity.platformRequest(url)) {
				onResize();
			} else {
				exitGame();
			}
		} catch (Exception exception) {
		}
	}

	public boolean isTimeoutMs(int i) {
		return System.currentTimeMillis() - lastFrameTime > i;
	}

	/**
	 * Same as onKeyAction, except that i is already a flag bit rather than a key code.
	 */
	public void setKeyPending(int i) {
		pendingKey = i;
		pendingFlags |= pendingKey;
		pendingKeyExpiry = System.currentTimeMillis() + 2000L;
	}

	/**
	 * dialogType is reset after each draw, so the status box shows only while a caller sets it on
	 * every frame, as state 5 does.
	 */
	public void drawStatus(Graphics graphics) {
		switch (dialogType) {
		case 1:
		case 2:
			ScriptManager.setCurrent(null);
			LayerManager.getInstance().drawEntry(graphics, 36, uiManager.getScreen() / 2 - 100,
					uiManager.getHeight() / 2 - 80, 200, 160);
			break;
		}
		switch (dialogType) {
		case 1:
			Painter.drawTextBoxed(graphics, "\u6570\u636E\u8BFB\u53D6\u4E2D\u3002\u3002",
					17, uiManager.getScreen() / 2, uiManager.getHeight() / 2, 200, 0, 3);
			break;
		case 2:
			Painter.drawTextBoxed(graphics, "\u8FDE\u63A5\u8D85\u65F6\uFF01\uFF01",
					17, uiManager.getScreen() / 2, uiManager.getHeight() / 2, 200, 0, 3);
			break;
		default:
			break;
		}

		dialogType = 0;
	}

	public void loadResources() {
		ScriptRunner.variables.setInt(1, 20, 0, 0, 1);
		ScriptRunner.variables.setInt(1, 20, 0, 1, GameConfig.serverPort);
		sprites = new CacheHandle[GameConfig.configFileNames.length];
		for (int i = 0; i < GameConfig.configFileNames.length; i++) {
			sprites[i] = ResourceManager.getResource(GameConfig.configFileNames[i]).createHandle();
		}
		selectorAnim = ScriptedSprite.create(null, Animator
				.create("selector.ani", new byte[] {0, 0}, -10),
				new short[] {0, 0, 0, 0}, 1, 10000);
		questArrowAnim = ScriptedSprite.create(null, Animator
				.create("quest_arrow.ani", new byte[] {0, 0}, 100),
				new short[] {0, 0, 0, 0}, 1, 10000);
		blankAnim = ScriptedSprite.create(null, Animator.create("", new byte[] {0, 0}, 100),
				new short[] {0, 0, 0, 0}, 1, 10000);
	}

	// Runs one frame about every 80 ms until loopRunning is cleared.
	public void gameLoop() {
		lastFrameTime = System.currentTimeMillis();
		long l = lastFrameTime;
		long l1 = 0L;
		long l2 = 0L;
		int i = 0;
		while (loopRunning) {
			activeFlags = pendingFlags;
			// Subtracting the old frame time and adding the new one adds this pass's elapsed
			// milliseconds to both accumulators.
			l1 -= lastFrameTime;
			l2 -= lastFrameTime;
			lastFrameTime = System.currentTimeMillis();
			l1 += lastFrameTime;
			l2 += lastFrameTime;
			// Whole seconds go into one counter variable and whole 10 ms units into another, and
			// the remainder carries over. For example, 1250 ms adds 1 and leaves 250.
			if (l1 > 1000L) {
				ScriptRunner.variables.setInt(1, 1, 0, 46, ScriptRunner.variables.getInt(1, 1, 0,
						46) + (int) l1 / 1000);
				l1 %= 1000L;
			}
			if (l2 > 10L) {
				ScriptRunner.variables.setInt(1, 1, 1, 46, ScriptRunner.variables.getInt(1, 1, 1,
						46) + (int) l2 / 10);
				l2 %= 10L;
			}
			resourceManager.update();
			sceneHandler.receive(ConnectionManager.recvBuffer);
			processStages();
			updateState();
			refreshScene();
			BufferPool.trimIfNeeded();
			i++;
			long l3 = System.currentTimeMillis();
			if (l3 - l >= 1000L) {
				l = l3;
			}
			// l4 is the time this pass took. The sleep pads the pass to 80 ms. A pass of 80 ms or
			// more, or a negative value, skips both the sleep and the GC check.
			long l4 = l3 - lastFrameTime;
			gcTimer = gcTimer + 80L;
			if (l4 < 80L && l4 >= 0L) {
				long l5 = 80L - l4;
				if (gcTimer > 30000L && Runtime.getRuntime().freeMemory() < 50000000L) {
					collectGarbage();
				}
				try {
					Thread.sleep(l5);
				} catch (Exception exception) {
				}
			}
		}
	}

	/**
	 * Re-enables every tracker and applies the pending touch region before the state step. Scene
	 * changes and scene updates happen only in state 0.
	 */
	public void updateState() {
		for (int i = 0; i < stages.size(); i++) {
			PointerTracker stage = getStage(stages.keyAt(i));
			stage.setEnabled(true);
		}

		flushPendingTouch();
		frameCount++;
		switch (state) {
		case 0:
			if (nextScene != null) {
				if (currentScene == nextScene) {
					nextScene = null;
				} else {
					if (currentScene != null) {
						currentScene.cleanup();
						currentScene = null;
					}
					currentScene = nextScene;
					nextScene = null;
					currentScene.reset();
				}
			}
			updateMode();
			updatePopup();
			currentScene.update();
			if (ConnectionManager.failed) {
				setState(2);
			}
			break;

		case 1:
			if (ConnectionManager.connected) {
				setState(0);
				if (currentScene == ResourceLoadScreen.getInstance()) {
					sceneHandler.reset();
				}
			} else {
				idleTicks++;
				// After more than 200 frames (about 16 s at 80 ms per frame), the connection is
				// retried. Once retryCount exceeds 3, which means after four retries, the state
				// moves to 2.
				if (idleTicks > 200) {
					if (retryCount > 3) {
						setState(2);
					} else {
						if (currentScene == ResourceLoadScreen.getInstance()) {
							sceneHandler
									.connect(PacketHandler.serverUrl, 0);
						} else {
							sceneHandler
									.connect(PacketHandler.serverUrl, 2);
						}

						// setState(1) resets idleTicks but not retryCount, so the count is raised
						// here afterwards.
						setState(1);
						retryCount++;
					}
				}
			}
			break;

		case 2:
		case 4:
			// clearFlag(-1) consumes any key press. On the resource-loading screen, the retry
			// starts without waiting for input.
			if (clearFlag(-1) || currentScene == ResourceLoadScreen.getInstance() || isPointerDown()) {
				if (currentScene == ResourceLoadScreen.getInstance()) {
					sceneHandler.connect(PacketHandler.serverUrl, 0);
				} else {
					sceneHandler.startGame();
				}
				setState(1);
				resetStage();
			}
			break;

		case 3:
			// The dialog is reopened on every frame. The two ScriptRunner flags report which
			// answer was chosen.
			uiManager.openDialog("", "\u662F\u5426\u9000\u51FA\u6E38\u620F?", "", "");
			updatePopup();
			if (ScriptRunner.takeFlagOne()) {
				exitGame();
			} else if (ScriptRunner.takeFlagTwo()) {
				setState(0);
			}
			break;

		case 5:
			// After 4000 ms in this state, the timeout box shows and a tap returns to state 0.
			// Until then, the loading box shows until pendingState becomes free.
			if (lastFrameTime - stateStartTime > 4000L) {
				setDialogType(2);
				if (isPointerDown()) {
					resetStage();
					setState(0);
				}
			} else if (uiManager.isIdFree(pendingState)) {
				setState(0);
			} else {
				setDialogType(1);
			}
			break;

		default:
			break;
		}
		uiManager.onInit();
	}

	public void setMode(int i) {
		mode = (byte) i;
		switch (mode) {
		case 1:
			modeStartFrame = frameCount;
			break;
		}
	}

	public void setDialogType(int i) {
		dialogType = i;
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
		boolean flag = false;
		if (i == KeyEvent.KEYCODE_BACK) {
			requestFocus();
			Midlet.activity.pauseApp();
			flag = true;
		} else {
			flag = super.onKeyDown(i, keyevent);
		}
		return flag;
	}

	/**
	 * Adds WorldState's width and height only on the first call, so drawCursor's subtraction makes
	 * the cursor shift as those values change.
	 */
	public void resetPendingTouch() {
		if (!cursorFollowing) {
			cursorX += WorldState.getWidth();
			cursorY += WorldState.getHeight();
		}
		cursorFollowing = true;
	}

	@Override
	public void run() {
		gameLoop();
		final javax.microedition.midlet.MIDlet midlet = Midlet.activity;
		// destroyApp changes the activity's views, which only the main thread may do.
		midlet.runOnUiThread(new Runnable() {
			public void run() {
				midlet.destroyApp(true);
			}
		});
		Midlet.activity = null;
	}

	/**
	 * Lowers each message's counter by one per frame and removes the message once it is at 0, so a
	 * new message lasts 51 calls.
	 */
	public void compactMessages() {
		
		int j1 = messages.size();
		while (j1-- > 0) {
			int i = messages.keyAt(j1);
			int s = messages.getInt(i);
			if (s <= 0) {
				messages.remove(i);
			} else {
				messages.put(i, --s);
			}
		}
	}

	/**
	 * Also ages the messages on every frame, whatever the mode.
	 */
	public void updateMode() {
		switch (mode) {
		case 1:
			if (frameCount > modeStartFrame + 30) {
				setMode(0);
			}
			break;
		case 2:
			if (clearFlag(-1) || hasRelease()) {
				setMode(0);
				resetStage();
			}
			setStageVisible(false);
			break;

		default:
			break;
		}
		compactMessages();
	}

}
