/*
 * Drives the whole game from one full-screen canvas: the constructor builds fonts, images, scenes
 * and helpers, and then a worker thread calls tick(), which repaints, so each paint runs
 * updateFrame() on the current scene. Key and pointer events arrive asynchronously and only set
 * static buffers; advanceInputFrame() copies them once per frame into snapshots that the static
 * query methods read, so every scene sees one stable input state per frame. showNotify() and
 * hideNotify() start and stop the loop and pause sound or gameplay. Static helpers supply
 * table-based random numbers, big-endian byte decoding and string-table lookup.
 */
package unnamed;

import frame.ChenZhenMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Set by requestExit(); tick() checks it after each repaint and then destroys the MIDlet.
     */
    private static boolean exitRequested = false;
    private static Random random = new Random();
    private static boolean paused;
    public static Font largeFont;
    public static Font smallFont;
    public static Font defaultFont;
    public static int smallFontHeight;
    public static int largeFontHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static ChenZhenMIDlet midlet;
    public Thread thread = null;
    public static Graphics graphics;
    public GameBase currentScene;
    public GameScene gameScene;
    public GameplayScene gameplayScene;
    public SplashScreen splashScreen;
    public LoadingScreen loadingScreen;
    public StageIntroScreen introScreen;
    public TitleScreen titleScreen;
    public TileMap tileMap = null;
    public SceneManager resourceLoader;
    public ImageLoader imageLoader;
    InputController inputController;
    public Image[] normalImages = new Image[16];
    public Image[] redImages = new Image[16];
    public Image sliderImage;
    public Image sliderImageVertical;
    /**
     * Written by the key and pointer callbacks between frames; bits are set on press and cleared
     * on release or pointer release.
     */
    private static int holdBuffer;
    private static int pressBuffer;
    private static int releaseBuffer;
    /**
     * Snapshot of holdBuffer taken once per frame by advanceInputFrame(); the query methods read
     * it and the two snapshots below, never the buffers.
     */
    public static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Reset to 0 on every key press and increased once per frame, so it counts frames since the
     * last press and drives auto-repeat.
     */
    private static int repeatCounter = 0;
    /**
     * Keys pressed in two separate frames less than 6 frames apart; holds for one frame only.
     */
    private static int tappedKeys;
    private static int lastPressedKeys;
    private static int tapTimer;
    /**
     * When false, only masks sharing a bit with keyMask get through isKeyEnabled(); any other key
     * event clears all key buffers.
     */
    private static boolean keysEnabled = true;
    private static int keyMask;
    /**
     * Pointer position of the previous frame, or -1 when no press landed then; isPointerInRect()
     * tests against this pair.
     */
    private static int lastPointerX;
    private static int lastPointerY;
    private static int pointerX = -1;
    private static int pointerY = -1;
    private static boolean pointerDownPrev;
    private static boolean pointerDownNow;
    private static boolean pointerHeldPrev;
    private static boolean pointerHeld;
    private static boolean pointerDraggedPrev;
    private static boolean pointerDragging;
    private static int lastDragX;
    private static int lastDragY;
    private static int dragX = -1;
    private static int dragY = -1;
    public static int frameCount;
    public static int randomSeed;
    public static int visibleRowCount = 3;
    static String platform;
    /**
     * Timing fields shared with run(); currentFrameRate is used as a per-frame budget in
     * milliseconds, not as frames per second.
     */
    static long frameStartTime;
    static long frameDuration;
    static long sleepTime;
    static int currentFrameRate;
    static int targetFrameRate;
    /**
     * Shared scratch space for readInt(), readShort() and readLong(), so a result must be used
     * before the next such call.
     */
    private static byte[] scratchBytes = new byte[8];
    private String[] strings;

    /**
     * The steps run in order: fonts and frame timing first, then images, then scenes, since
     * createScenes() builds the loadingScreen that switchScene() at the end needs. Screen size is
     * not read here; initScreen() sets it later.
     */
    public GameCanvas(ChenZhenMIDlet c_midlet) {
        this.setFullScreenMode(true);
        GameCanvas.midlet = c_midlet;
        this.loadFonts();
        // Passing false sets both the current and target budgets to 60, so the loop starts with no
        // easing.
        GameCanvas.setDefaultFrameRate(false);
        this.imageLoader = new ImageLoader(this);
        this.imageLoader.load();
        this.createScenes();
        this.resourceLoader = new SceneManager(this);
        this.resourceLoader.initSprites();
        this.tileMap = new TileMap(this);
        this.inputController = new InputController(this);
        this.loadStrings("/font.bin");
        this.switchScene(null, this.splashScreen, false);
    }

    /**
     * Builds fade images in plain and red tint and two red gradient sliders. Screens at least 240
     * wide get a slider thickness of 20, others 16, so a 240-wide screen gets a 100×20 horizontal
     * and a 20×100 vertical slider.
     */
    public void loadImages() {
        this.normalImages = ImageLoader.createFadeImages(0);
        this.redImages = ImageLoader.createFadeImages(0xFF0000);
        int sliderSize = screenWidth >= 240 ? 20 : 16;
        this.sliderImage = ImageLoader.createGradient(0xFF0000, 100, sliderSize, true);
        this.sliderImageVertical = ImageLoader.createGradient(0xFF0000, sliderSize, 100, false);
    }

    public void onStart() {
    }

    public void drawExtras(Graphics g) {
    }

    /**
     * All scene changes go through loadingScreen, which must already exist, so this cannot be
     * called before createScenes().
     */
    public void switchScene(GameBase c_fromScene, GameBase c_toScene, boolean c_fade) {
        this.loadingScreen.openPage(c_fromScene, c_toScene, c_fade);
    }

    private void createScenes() {
        this.gameScene = new GameScene(this);
        this.gameplayScene = new GameplayScene(this);
        this.splashScreen = new SplashScreen(this);
        this.loadingScreen = new LoadingScreen(this);
        this.introScreen = new StageIntroScreen(this);
        this.titleScreen = new TitleScreen(this);
    }

    private void loadFonts() {
        // MIDP constants: proportional face, plain style; size 16 is large and size 8 is small.
        GameCanvas.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameCanvas.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.defaultFont = Font.getDefaultFont();
        GameCanvas.smallFontHeight = smallFont.getHeight();
        GameCanvas.largeFontHeight = largeFont.getHeight();
    }

    /**
     * Reads the device platform property and keeps only the part before the first '/' (character
     * 47) with spaces replaced by underscores. A '/' at index 0 is kept, and a missing or
     * unreadable property falls back to a fixed model name.
     */
    private static void detectPlatform() {
        try {
            platform = System.getProperty("microedition.platform");
        }
        catch (Exception e) {
            platform = null;
        }
        if (platform == null) {
            platform = "Nokia7610";
        } else {
            int slash = platform.indexOf(47);
            if (slash > 0) {
                platform = platform.substring(0, slash);
            }
        }
        platform = platform.replace(' ', '_');
    }

    /**
     * Must run once the canvas has its real size, because width, height, centre and every
     * dependent view size are taken from it here.
     */
    public void initScreen() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        GameCanvas.detectPlatform();
        // One platform gets a fixed screen height of 260 whatever the canvas reports.
        if (platform.indexOf("S3650") != -1) {
            screenHeight = 260;
        }
        // One row per 20 pixels less three, so a height of 320 gives 13 visible rows.
        visibleRowCount = screenHeight / 20 - 3;
        this.updateCenter();
        this.syncSceneBounds();
        this.inputController.computeMetrics();
    }

    public void updateCenter() {
        // Halving by shift: a 240×320 screen gives a centre of 120, 160.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        TileMap.setViewSize(screenWidth, screenHeight);
        DrawUtil.updateScreenSize();
    }

    public void syncSceneBounds() {
        GameBase.viewWidth = screenWidth;
        GameBase.viewHeight = screenHeight;
        GameBase.offsetX = centerX;
        GameBase.offsetY = centerY;
    }

    public static void requestExit() {
        exitRequested = true;
    }

    /**
     * Requests garbage collection, then blocks the calling thread for c_ms milliseconds; an
     * interrupt only logs and prints the trace.
     */
    public static void gcAndSleep(int c_ms) {
        System.gc();
        try {
            Thread.sleep(c_ms);
        }
        catch (InterruptedException e) {
            GameCanvas.logMessage("releasePage  sleep error");
            e.printStackTrace();
        }
    }

    /**
     * Picks one of the first 90 entries of DrawUtil.sinTable from the generator plus randomSeed,
     * then folds it into the inclusive range: with c_min 3 and c_max 7 the entry is taken modulo 5
     * and shifted by 3. Spread depends on the table values, not on the generator alone.
     */
    public static int randomInRange(int c_min, int c_max) {
        int r = Math.abs(random.nextInt() + randomSeed);
        int result = DrawUtil.sinTable[r % 90];
        result = result % (c_max + 1 - c_min) + c_min;
        // Moving the seed by 123 per call changes the next index even when the generator repeats
        // itself.
        randomSeed += 123;
        return result;
    }

    /**
     * Same table lookup as randomInRange() but reduced modulo c_limit; a c_limit of 0 throws
     * ArithmeticException.
     */
    public static int randomBelow(int c_limit) {
        int r = Math.abs(random.nextInt() + randomSeed) % 90;
        int result = DrawUtil.sinTable[r];
        randomSeed += 123;
        return result % c_limit;
    }

    /**
     * True when a table-based value below c_max falls under c_threshold, so randomChance(30, 100)
     * is roughly a 30-in-100 chance if the table spreads evenly.
     */
    public static boolean randomChance(int c_threshold, int c_max) {
        int v = GameCanvas.randomBelow(c_max);
        if (v < c_threshold) {
            return true;
        }
        return false;
    }

    /**
     * Skipped entirely while RuntimeFlags.suspended is set. Queued sound resumes only outside the
     * menu and gameplay scenes, which keep themselves quiet until they resume on their own.
     */
    public void showNotify() {
        if (RuntimeFlags.suspended) {
            return;
        }
        if (paused) {
            if (this.currentScene != this.gameScene && this.currentScene != this.gameplayScene) {
                SoundManager.playQueued();
            }
            paused = false;
        }
        // Drops keys held while hidden so no press carries over into the restarted loop.
        GameCanvas.clearKeyBuffers();
        this.startThread();
    }

    /**
     * Pauses once per hide: the game scene gets onHide(), the menus stop sound and are switched to
     * state 12 unless it is already there, and any other scene just stops sound. The thread is
     * then told to stop.
     */
    public void hideNotify() {
        if (RuntimeFlags.suspended) {
            return;
        }
        if (!paused) {
            if (this.currentScene == this.gameScene) {
                this.gameScene.onHide();
            } else if (this.currentScene == this.gameplayScene) {
                SoundManager.stopAll();
                if (GameplayScene.state != 12) {
                    this.gameplayScene.setState((byte)12);
                }
            } else {
                SoundManager.stopAll();
            }
            paused = true;
        }
        GameCanvas.clearKeyBuffers();
        this.stopThread();
    }

    @Override
    protected void paint(Graphics g) {
        this.renderFrame(g);
    }

    /**
     * Publishes the graphics context to the static fields that scenes draw with, then updates
     * input and logic before the scene draws, so each paint both advances and renders one frame.
     */
    protected void renderFrame(Graphics g) {
        GameCanvas.graphics = g;
        GameBase.screen = g;
        this.updateFrame();
        this.currentScene.onTouch();
        this.currentScene.drawCursor(g);
    }

    /**
     * Latches input first so every handler below sees the same frame. Key input goes to the input
     * controller when it is open and then to the scene; pointer input dispatches a press to
     * onExit(), otherwise a drag to onResume(), and a held pointer also to onPause(). onRender()
     * runs every frame, and frameCount counts calls.
     */
    public void updateFrame() {
        GameCanvas.advanceInputFrame();
        SoundManager.flushQueued();
        if (GameCanvas.hasKeyInput()) {
            if (this.inputController.isOpen()) {
                this.inputController.handleInput();
            }
            this.currentScene.onEnter();
        }
        if (GameCanvas.isPointerHeld()) {
            this.currentScene.onExit();
        } else if (GameCanvas.wasPointerDragged()) {
            this.currentScene.onResume();
        }
        if (GameCanvas.wasPointerHeld()) {
            this.currentScene.onPause();
        }
        this.currentScene.onRender();
        ++frameCount;
    }

    /**
     * Starts a new loop thread only when none is recorded, so repeated showNotify() calls do not
     * start a second one.
     */
    public void startThread() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Clearing the field is the stop signal: run() checks it at the top of every loop and leaves
     * once the field no longer holds its own thread, so a loop replaced by a quick restart ends too.
     */
    public void stopThread() {
        this.thread = null;
    }

    /**
     * Sets the target budget; unless c_skipSync is true the current budget jumps to it at once,
     * otherwise run() eases toward it. c_slow overrides the target with 60.
     */
    public static void setFrameRate(int c_frameRate, boolean c_skipSync, boolean c_slow) {
        targetFrameRate = c_frameRate;
        if (!c_skipSync) {
            currentFrameRate = c_frameRate;
        }
        if (c_slow) {
            targetFrameRate = 60;
        }
    }

    public static void setDefaultFrameRate(boolean c_skipSync) {
        GameCanvas.setFrameRate(60, c_skipSync, false);
    }

    /**
     * Frame loop: time tick(), sleep for what is left of currentFrameRate milliseconds, then move
     * the budget toward the target. With a budget of 60 and a 15 ms tick the thread sleeps 45 ms;
     * a tick over budget gets no sleep.
     */
    public void run() {
        try {
            while (this.thread == Thread.currentThread()) {
                GameCanvas.frameStartTime = System.currentTimeMillis();
                this.tick();
                GameCanvas.frameDuration = System.currentTimeMillis() - GameCanvas.frameStartTime;
                GameCanvas.sleepTime = currentFrameRate - GameCanvas.frameDuration;
                if (GameCanvas.sleepTime > 0L) {
                    Thread.sleep(GameCanvas.sleepTime);
                }
                if (currentFrameRate == targetFrameRate) continue;
                // Eases the budget by DrawUtil.moveToward() instead of jumping, so a change of
                // speed takes several frames.
                currentFrameRate = DrawUtil.moveToward(currentFrameRate, targetFrameRate, 2, 4, 8);
            }
        }
        catch (InterruptedException e) {
            GameCanvas.printError(e);
        }
    }

    /**
     * repaint() only queues a paint, so the frame itself runs later on the UI thread; the exit
     * check comes after it so the last queued frame is still requested.
     */
    public void tick() {
        this.repaint();
        if (exitRequested) {
            this.stopThread();
            try {
                // Stops the loop first so no further tick starts while the MIDlet is being
                // destroyed; a state-change refusal is ignored.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            catch (MIDletStateChangeException e) {
                // empty catch block
            }
        }
    }

    /**
     * Raw key codes become bit masks before buffering; keys that map to nothing give 0 and set no
     * bit.
     */
    protected final void keyPressed(int c_keyCode) {
        if (RuntimeFlags.suspended) {
            return;
        }
        GameCanvas.queueKeyHold(this.mapKeyCode(c_keyCode));
    }

    protected final void keyReleased(int c_keyCode) {
        if (RuntimeFlags.suspended) {
            return;
        }
        GameCanvas.queueKeyRelease(this.mapKeyCode(c_keyCode));
    }

    /**
     * A blocked key does not just get dropped: it clears every buffer and snapshot, so keys
     * already held are forgotten too.
     */
    public static void queueKeyPress(int c_keyMask) {
        if (!GameCanvas.isKeyEnabled(c_keyMask)) {
            GameCanvas.clearKeyBuffers();
            return;
        }
        pressBuffer|=c_keyMask;
        holdBuffer|=c_keyMask;
        repeatCounter = 0;
    }

    /**
     * Everything passes while keys are enabled; when disabled, a mask passes only if it shares a
     * bit with keyMask, and a mask of 0 never passes.
     */
    public static final boolean isKeyEnabled(int c_keyMask) {
        if (!keysEnabled && (keyMask & c_keyMask) == 0) {
            return false;
        }
        return true;
    }

    public static final boolean areKeysEnabled() {
        return keysEnabled;
    }

    public static void queueKeyHold(int c_keyMask) {
        if (!GameCanvas.isKeyEnabled(c_keyMask)) {
            GameCanvas.clearKeyBuffers();
            return;
        }
        pressBuffer|=c_keyMask;
        holdBuffer|=c_keyMask;
        repeatCounter = 0;
    }

    /**
     * Release is recorded for one frame and clears the hold bit, so isHeld() turns false from the
     * next snapshot.
     */
    public static void queueKeyRelease(int c_keyMask) {
        if (!GameCanvas.isKeyEnabled(c_keyMask)) {
            GameCanvas.clearKeyBuffers();
            return;
        }
        releaseBuffer|=c_keyMask;
        holdBuffer&=~c_keyMask;
    }

    /**
     * Disables keys but adds c_keyMask to the exceptions that still get through; the exceptions
     * accumulate until enableKeys().
     */
    public static final void blockKeys(int c_keyMask) {
        keysEnabled = false;
        keyMask|=c_keyMask;
    }

    /**
     * Passing 0 disables keys without adding exceptions; earlier exceptions stay in keyMask.
     */
    public static final void blockAllKeys() {
        GameCanvas.blockKeys(0);
    }

    public static void enableKeys() {
        keysEnabled = true;
        keyMask = 0;
    }

    public static final void clearKeyBuffers() {
        holdBuffer = 0;
        pressBuffer = 0;
        releaseBuffer = 0;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public static final void resetPointerState() {
        pointerDownNow = false;
        pointerHeld = false;
        pointerX = -1;
        pointerY = -1;
        dragX = -1;
        dragY = -1;
        lastPointerX = -1;
        lastPointerY = -1;
        pointerDownPrev = false;
        pointerHeldPrev = false;
    }

    /**
     * Called once per frame before any input query. Moves buffered presses and releases into the
     * snapshots and empties those buffers, while holds stay until released; pointer position and
     * flags shift into their previous-frame copies and the current press is cleared, so a pointer
     * press is seen for exactly one frame.
     */
    private static final void advanceInputFrame() {
        pressedKeys = pressBuffer;
        heldKeys = holdBuffer;
        releasedKeys = releaseBuffer;
        pressBuffer = 0;
        releaseBuffer = 0;
        ++repeatCounter;
        ++tapTimer;
        // the same keys pressed twice within a few frames count as a tap
        if (pressedKeys != 0) {
            // A second press of the same mask within 5 frames of the first counts as a tap, and
            // lastPressedKeys is cleared so a third press starts a new pair instead of tapping
            // again. Example: press 4 at frame 10, again at frame 13, giving tapTimer 3 and a tap.
            if (tapTimer < 6 && pressedKeys == lastPressedKeys) {
                tappedKeys = pressedKeys;
                lastPressedKeys = 0;
            } else {
                tapTimer = 0;
                tappedKeys = 0;
                lastPressedKeys = pressedKeys;
            }
        } else if (tappedKeys != 0) {
            tappedKeys = 0;
        }
        lastPointerX = pointerX;
        lastPointerY = pointerY;
        pointerDownPrev = pointerDownNow;
        pointerX = -1;
        pointerY = -1;
        pointerDownNow = false;
        pointerHeldPrev = pointerHeld;
        pointerDraggedPrev = pointerDragging;
        lastDragX = dragX;
        lastDragY = dragY;
    }

    public static final boolean isPressed(int c_keyMask) {
        return (pressedKeys & c_keyMask) != 0;
    }

    public static final boolean anyPressed() {
        return pressedKeys != 0;
    }

    public static final boolean isTapped(int c_keyMask) {
        return (tappedKeys & c_keyMask) != 0;
    }

    /**
     * 0x801 is the keypad-4 mask (2048) plus the left mask (1) from mapKeyCode().
     */
    public static final boolean isConfirmTapped() {
        return (tappedKeys & 0x801) != 0;
    }

    public static final boolean isHeld(int c_keyMask) {
        return (heldKeys & c_keyMask) != 0;
    }

    /**
     * Fires on the press frame, and while the key is still held once more than 8 frames have
     * passed since the last press.
     */
    public static final boolean isPressedOrRepeat(int c_keyMask) {
        if ((pressedKeys & c_keyMask) != 0) {
            return true;
        }
        if ((heldKeys & c_keyMask) != 0 && repeatCounter > 8) {
            return true;
        }
        return false;
    }

    /**
     * Halves the repeat rate by accepting only odd counter values: held from frame 9 it fires on
     * 9, 11, 13 and so on.
     */
    public static final boolean isRepeatTriggered(int c_keyMask) {
        return GameCanvas.isPressedOrRepeat(c_keyMask) && repeatCounter % 2 == 1;
    }

    /**
     * 32776 is the keypad-8 mask (32768) plus the down mask (8).
     */
    public static final boolean isActionTriggered() {
        return GameCanvas.isRepeatTriggered(32776);
    }

    /**
     * 516 is the keypad-2 mask (512) plus the up mask (4).
     */
    public static final boolean isMenuTriggered() {
        return GameCanvas.isRepeatTriggered(516);
    }

    public static boolean hasKeyInput() {
        if (heldKeys != 0 || pressedKeys != 0 || releasedKeys != 0) {
            return true;
        }
        return false;
    }

    public static final int getFireFlag() {
        return 32;
    }

    public static final int getBackFlag() {
        return 64;
    }

    /**
     * Standard key codes map first: pound, star and digits 0–9 get one bit each, from 128 for
     * digit 0 up to 65536 for digit 9. Three codes for each side map to the fire and back flags.
     * Other codes go through getGameAction(): up 4, left 1, right 2, down 8, fire 16. An
     * IllegalArgumentException from an invalid code, or any code left unmapped, gives 0.
     */
    private int mapKeyCode(int c_key) {
        try {
            int gameAction;
            switch (c_key) {
                case 35: {
                    return 262144;
                }
                case 42: {
                    return 131072;
                }
                case 48: {
                    return 128;
                }
                case 49: {
                    return 256;
                }
                case 50: {
                    return 512;
                }
                case 51: {
                    return 1024;
                }
                case 52: {
                    return 2048;
                }
                case 53: {
                    return 4096;
                }
                case 54: {
                    return 8192;
                }
                case 55: {
                    return 16384;
                }
                case 56: {
                    return 32768;
                }
                case 57: {
                    return 65536;
                }
                case -6: 
                case -21: 
                case 21: {
                    return GameCanvas.getFireFlag();
                }
                case -7: 
                case -22: 
                case 22: {
                    return GameCanvas.getBackFlag();
                }
                case -8: {
                    return 524288;
                }
            }
            gameAction = this.getGameAction(c_key);
            switch (gameAction) {
                case Canvas.UP: {
                    return 4;
                }
                case Canvas.LEFT: {
                    return 1;
                }
                case Canvas.RIGHT: {
                    return 2;
                }
                case Canvas.DOWN: {
                    return 8;
                }
                case Canvas.FIRE: {
                    return 16;
                }
            }
        }
        catch (IllegalArgumentException e) {
            // empty catch block
        }
        return 0;
    }

    /**
     * Reads the previous-frame copy made by advanceInputFrame(), so it reports a press that
     * arrived before this frame began.
     */
    public static boolean isPointerHeld() {
        return pointerDownPrev;
    }

    public static boolean wasPointerHeld() {
        return pointerHeldPrev;
    }

    public static boolean wasPointerDragged() {
        return pointerDraggedPrev;
    }

    /**
     * Uses the previous frame's position; -1 means no press landed there, so the test fails
     * whatever the rectangle is.
     */
    public static boolean isPointerInRect(int c_rectX, int c_rectY, int c_width, int c_height) {
        if (lastPointerX >= 0 && lastPointerY >= 0) {
            return GameCanvas.isInRect(lastPointerX, lastPointerY, c_rectX, c_rectY, c_width, c_height);
        }
        return false;
    }

    @Override
    protected void pointerPressed(int c_x, int c_y) {
        // Taps in the bottom corners act as soft keys and go into the key buffers, not the pointer
        // state.
        if (GameCanvas.isInLeftSoftKey(c_x, c_y)) {
            GameCanvas.queueKeyPress(GameCanvas.getFireFlag());
        } else if (GameCanvas.isInRightSoftKey(c_x, c_y)) {
            GameCanvas.queueKeyPress(GameCanvas.getBackFlag());
        } else {
            // With keys disabled, presses outside the soft-key corners are ignored completely.
            if (!keysEnabled) {
                return;
            }
            pointerX = c_x;
            pointerY = c_y;
            pointerDownNow = true;
            pointerHeld = true;
        }
    }

    @Override
    protected void pointerReleased(int c_x, int c_y) {
        // Also clears holdBuffer, so any key held through the key buffer is dropped when the
        // finger lifts.
        pointerHeld = false;
        pointerDragging = false;
        dragX = -1;
        dragY = -1;
        holdBuffer = 0;
    }

    @Override
    protected void pointerDragged(int c_x, int c_y) {
        // A drag ends the held state, which makes the next frame report a drag instead of a hold.
        if (!keysEnabled) {
            return;
        }
        dragX = c_x;
        dragY = c_y;
        pointerDragging = true;
        pointerHeld = false;
    }

    /**
     * Edges are inclusive on all four sides, so a rectangle of width 40 accepts 41 x values.
     */
    public static boolean isInRect(int c_x, int c_y, int c_rectX, int c_rectY, int c_width, int c_height) {
        if (c_x < c_rectX || c_x > c_rectX + c_width || c_y < c_rectY || c_y > c_rectY + c_height) {
            return false;
        }
        return true;
    }

    public static boolean isInLeftSoftKey(int c_x, int c_y) {
        // A 40×22 zone in the bottom-left corner; on a 320-high screen it spans y from 298 to 320.
        return GameCanvas.isInRect(c_x, c_y, 0, screenHeight - 22, 40, 22);
    }

    public static boolean isInRightSoftKey(int c_x, int c_y) {
        return GameCanvas.isInRect(c_x, c_y, screenWidth - 40, screenHeight - 22, 40, 22);
    }

    public static void printError(Exception e) {
        e.printStackTrace();
    }

    public static void logMessage(String c_message) {
    }

    /**
     * Reads four bytes big-endian into the shared scratch buffer; -1 is returned only when an
     * exception is thrown.
     */
    public static int readInt(InputStream is) {
        try {
            for (int i = 0; i < 4; ++i) {
                scratchBytes[i] = (byte)is.read();
            }
            return GameCanvas.bytesToInt(scratchBytes, 0);
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int readShort(InputStream is) {
        try {
            for (int i = 0; i < 2; ++i) {
                scratchBytes[i] = (byte)is.read();
            }
            return GameCanvas.bytesToUnsignedShort(scratchBytes, 0);
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int readUnsignedByte(InputStream is) {
        try {
            return is.read() & 0xFF;
        }
        catch (Exception e) {
            return -1;
        }
    }

    public static int readByte(InputStream is) {
        try {
            return is.read();
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Out-of-range indexes give -1; in-range bytes come back signed, so 0xFF also gives -1 and the
     * two cannot be told apart.
     */
    public static int byteAt(byte[] data, int idx) {
        if (idx < 0 || idx >= data.length) {
            return -1;
        }
        return data[idx];
    }

    /**
     * Copies len bytes one read at a time and reports len, or -1 if an exception is thrown
     * partway.
     */
    public static int readFully(InputStream is, byte[] buf, int off, int len) {
        try {
            for (int i = 0; i < len; ++i) {
                buf[off + i] = (byte)is.read();
            }
            return len;
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Closes a resource stream; a missing stream or a failing close is ignored.
     */
    public static void closeStream(InputStream is) {
        try {
            is.close();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public static int skipBytes(InputStream is, int c_n) {
        try {
            for (int i = 0; i < c_n; ++i) {
                is.read();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        return -1;
    }

    /**
     * Big-endian unsigned 16-bit read: each negative byte is corrected by 256. For bytes 0x01 and
     * 0xFF, out is 1, then 256 - 1 = 255, plus 256 gives 511.
     */
    public static final int bytesToUnsignedShort(byte[] b, int p) {
        int out = b[p++];
        if (out < 0) {
            out+=256;
        }
        out = (out << 8) + b[p];
        if (b[p] < 0) {
            out+=256;
        }
        return out;
    }

    /**
     * Same per-byte correction over four bytes, most significant first; bytes 0, 0, 1, 0xFF give
     * 511.
     */
    public static final int bytesToInt(byte[] b, int p) {
        int out = 0;
        int i = 0;
        while (i < 4) {
            out = (out << 8) + b[p];
            if (b[p] < 0) {
                out+=256;
            }
            ++i;
            ++p;
        }
        return out;
    }

    /**
     * Skips c_offset bytes and reads one modified UTF-8 string with its two-byte length prefix;
     * any failure gives an empty string.
     */
    public static final String readUtfAt(byte[] c_data, int c_offset) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(c_data));
            dis.skip(c_offset);
            return dis.readUTF();
        }
        catch (Exception e) {
            return "";
        }
    }

    public static long readLong(InputStream is) {
        try {
            GameCanvas.readFully(is, scratchBytes, 0, 8);
            return GameCanvas.bytesToLong(scratchBytes, 0);
        }
        catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Big-endian 64-bit value; only the first byte keeps its sign, so it decides whether the
     * result is negative.
     */
    public static final long bytesToLong(byte[] c_bytes, int c_offset) {
        return ((long)c_bytes[0] << 56) + ((long)(c_bytes[1] & 0xFF) << 48) + ((long)(c_bytes[2] & 0xFF) << 40) + ((long)(c_bytes[3] & 0xFF) << 32) + ((long)(c_bytes[4] & 0xFF) << 24) + (long)((c_bytes[5] & 0xFF) << 16) + (long)((c_bytes[6] & 0xFF) << 8) + (long)((c_bytes[7] & 0xFF) << 0);
    }

    /**
     * Writes the low 16 bits high byte first, the layout that bytesToUnsignedShort() and
     * readSignedShortAt() read back.
     */
    public static final void writeShort(byte[] c_buffer, int c_value, int c_offset) {
        c_buffer[c_offset] = (byte)(c_value >> 8);
        c_buffer[c_offset + 1] = (byte)c_value;
    }

    /**
     * The high byte is sign-extended, so bytes 0xFF, 0xFE give -2 where bytesToUnsignedShort()
     * would give 65534.
     */
    public static final int readSignedShortAt(byte[] c_data, int c_offset) {
        return c_data[c_offset] << 8 | c_data[c_offset + 1] & 0xFF;
    }

    /**
     * Packs the flags as bits: flipX is 1, flipY is 2, rotate is 4, so true, false, true
     * gives 5.
     */
    public static int encodeFlags(boolean flipX, boolean flipY, boolean rotate) {
        if (!flipX && !flipY) {
            return rotate ? 4 : 0;
        }
        if (flipX && !flipY) {
            return rotate ? 5 : 1;
        }
        if (!flipX && flipY) {
            return rotate ? 6 : 2;
        }
        return rotate ? 7 : 3;
    }

    /**
     * The resource starts with a signed 16-bit count followed by that many UTF strings. On any
     * error the trace is printed and the table is left as far as it got.
     */
    public void loadStrings(String c_path) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(c_path.getClass().getResourceAsStream(c_path));
            int count = stream.readShort();
            this.strings = new String[count];
            for (int i = 0; i < count; ++i) {
                this.strings[i] = stream.readUTF();
            }
        }
        catch (Exception e) {
            System.out.println("loadNormalString error!!!");
            e.printStackTrace();
        }
        finally {
            GameCanvas.closeStream(stream);
        }
    }

    /**
     * An index outside the table logs its value and the table length and returns the literal text
     * "null" instead of throwing.
     */
    public String getString(int c_index) {
        if (c_index >= 0 && c_index < this.strings.length) {
            return this.strings[c_index];
        }
        GameCanvas.logMessage(new StringBuffer().append("m_txtData ID 越界! strID: ").append(c_index).append(" , length: ").append(this.strings.length).toString());
        return "null";
    }

}
