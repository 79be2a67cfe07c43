/*
 * Drives the transition between pages while images and resources load. openPage records the source
 * and target pages, works out through two-word bit sets which image ids the target needs, releases
 * images that are no longer needed, and either switches at once or makes this object the current
 * scene. Each onRender then loads one item: the resource loader's pending work first, then each
 * newly needed image. onTouch draws the progress bar from those ticks. When loading is done and
 * the end-cap animation has played, enterTargetPage hands control to the target. The bit sets are
 * static, so the previous page's set carries over to the next transition.
 */
package unnamed;

public class LoadingScreen extends GameBase {
    public GameBase fromPage;
    public GameBase toPage;
    public GameBase pendingPage;
    /**
     * Number of newly needed images; extraCount is the pending resource-loader work, and
     * totalCount, their sum, is the number of ticks the bar represents.
     */
    private int loadCount;
    private int extraCount;
    private int totalCount;
    /**
     * Scan position in the image table for the next image to load; it only moves forward during a
     * transition.
     */
    private int nextIndex;
    private int tick;
    public int itemCount;
    /**
     * The bit sets cover image ids 0–127, with id/64 choosing the long and id%64 choosing the bit.
     */
    public static long[] lastNeededBits = new long[2];
    public static long[] neededBits = new long[2];
    public static long[] loadBits = new long[2];
    public static long[] releaseBits = new long[2];
    /**
     * Ids marked for every page; they never show up in releaseBits between two transitions.
     */
    private static int[] baseImageIds = {16, 71, 72, 75};
    private int[] pageImageIds;
    private int titleStringId;
    private TextLayout titleText;
    private int bounceOffset;
    private int animCounter;
    static long[] spareBits = new long[4];
    static long[] spareMask = new long[4];

    public LoadingScreen(GameCanvas canvas) {
        config = canvas;
        sprites = config.imageLoader;
        titleText = new TextLayout();
    }

    /**
     * Returns false only when toPage is null; otherwise it either switches immediately or starts
     * loading.
     */
    public boolean openPage(GameBase fromPage, GameBase toPage, boolean preload) {
        if (toPage == null) {
            GameCanvas.logMessage("page is null ");
            return false;
        }
        update();
        this.fromPage = fromPage;
        this.toPage = toPage;
        GameCanvas.clearKeyBuffers();
        GameCanvas.resetPointerState();
        SoundManager.stopAll();
        if (toPage != config.gameScene && toPage == config.introScreen) {
            try {
                config.resourceLoader.updateAnimations(-1);
            } catch (Exception ignored) {
            }
        }
        // Leaving the game scene for a different page clears the resource loader before resetting
        // the game scene's menu.
        if (fromPage == config.gameScene) {
            if (fromPage != toPage) {
                config.resourceLoader.clearScene();
            }
            config.gameScene.resetMenu();
            SceneManager.resetScene();
        }
        pendingPage = null;
        // This must run before markPageImages, because it copies the current needed set into
        // lastNeededBits and then clears it.
        resetLoadState();
        markPageImages(toPage);
        loadCount = countImagesToLoad();
        if (preload) {
            extraCount = config.resourceLoader.countNeededMasks();
        } else {
            extraCount = 0;
        }
        totalCount = loadCount + extraCount;
        releaseUnused();
        // When there is nothing to load, the target is entered directly and no loading screen
        // appears.
        if (totalCount <= 0) {
            enterTargetPage();
        } else {
            config.currentScene = this;
            // A random string from the id range 95–117 is wrapped as the text shown during
            // loading.
            titleStringId = GameCanvas.randomInRange(95, 117);
            titleText.wrap(config.getString(titleStringId), GameCanvas.smallFont, viewWidth - 30);
            clearCursor();
        }
        // References to the loading or help scene are dropped once that scene has been left.
        if (this.fromPage == config.splashScreen) {
            this.fromPage = null;
            config.splashScreen = null;
        } else if (this.fromPage == config.introScreen) {
            this.fromPage = null;
            config.introScreen = null;
        }
        GameCanvas.clearKeyBuffers();
        GameCanvas.gcAndSleep(200);
        return true;
    }

    public void enterTargetPage() {
        if (this.toPage != null) {
            // The target's update runs before it becomes the current scene.
            GameBase.screen = screen;
            this.toPage.update();
            config.currentScene = this.toPage;
        }
    }

    public void update() {
        bounceOffset = 0;
        animCounter = 0;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onTouch() {
        drawLoading();
    }

    public void onRender() {
        updateLoading();
    }

    public int[] getRoutes() {
        return pageImageIds;
    }

    // Loads one pending resource or image per call, then switches to the target page.
    private void updateLoading() {
        // The first extraCount ticks drive the resource loader. updateAnimations runs on tick 1,
        // or on tick 0 when there is only that one, and reloadCurrentScene runs on the last of
        // these ticks; with extraCount 3, updateAnimations runs at tick 1 and reloadCurrentScene at
        // tick 2.
        if (tick < extraCount) {
            config.resourceLoader.preloadNextImage();
            int firstLoadTick = extraCount > 1 ? 1 : 0;
            if (tick == firstLoadTick) {
                try {
                    config.resourceLoader.updateAnimations(SceneManager.getCurrentSceneIndex());
                } catch (Exception ignored) {
                }
            }
            if (tick == extraCount - 1) {
                config.resourceLoader.reloadCurrentScene();
            }
        } else if (tick < totalCount) {
            // Skips forward to the next id in loadBits, stops at the last slot, and then loads at
            // most one image per tick.
            while (!needsLoad(nextIndex)) {
                if (nextIndex >= sprites.getCount() - 1) {
                    break;
                }
                nextIndex++;
            }
            if (nextIndex < sprites.getCount() && needsLoad(nextIndex)) {
                sprites.loadImage(nextIndex);
                GameCanvas.logMessage("create: " + sprites.names[nextIndex] + ".png");
                nextIndex++;
            }
        } else if (animCounter > 12) {
            enterTargetPage();
        }
        tick++;
    }

    private void drawLoading() {
        // Both of these cases set animCounter to 100, so the next onRender can switch pages at
        // once.
        if (toPage == config.splashScreen) {
            fillScreen(screen, 0xFFFFFF);
            animCounter = 100;
        } else {
            if (totalCount <= 0) {
                fillScreen(screen, 0);
                animCounter = 100;
                return;
            }
            fillScreen(screen, 0);
            titleText.drawAll(screen, offsetX, 50, GameCanvas.smallFontHeight + 2, 0xFFFFFF, 17);
            int barHeight = sprites.getImageHeight(71);
            int barWidth = sprites.getImageWidth(71);
            int segments = 4;
            // The fill grows in proportion to the ticks; tick 3 of 6 with a 120 px bar fills 60
            // px.
            int fillWidth = tick * barWidth / totalCount;
            int barY = offsetY - bounceOffset;
            int barX = (viewWidth - barWidth - 20) >> 1;
            sprites.drawIndexed(barX, barY, fillWidth, barHeight, 0, 0, 71, screen);
            if (tick >= totalCount) {
                // Once loading is done the bar bobs by 0 or 2 px and the cap steps through frames
                // 0–3 of image 72.
                bounceOffset = (animCounter % 2) * 2;
                int maxStep = segments - 1;
                int step = animCounter > maxStep ? maxStep : animCounter;
                int segmentWidth = sprites.getImageWidth(72) / segments;
                int capHeight = sprites.getImageHeight(72);
                sprites.drawIndexed(barX + barWidth, barY + (barHeight - capHeight >> 1), segmentWidth, capHeight, segmentWidth * step, 0, 72, screen);
                animCounter++;
            }
        }
    }

    private int markBaseImages() {
        int length = baseImageIds.length;
        for (int i = 0; i < length; i++) {
            markNeeded(baseImageIds[i]);
        }
        return length;
    }

    // Marks the page's images and splits the change into images to load and to release.
    private void markPageImages(GameBase page) {
        // The base images are marked first, then every id the page returns; a null route list adds
        // nothing.
        markBaseImages();
        int[] routes = page.getRoutes();
        if (routes == null) {
            itemCount = 0;
        } else {
            itemCount = routes.length;
        }
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; i++) {
                markNeeded(routes[i]);
            }
        }
        for (int i = 0; i < 2; i++) {
            // XOR finds the ids that changed. The ones still needed become loadBits and the old
            // ones become releaseBits; for example, last 0110 and needed 0011 give load 0001 and
            // release 0100.
            long changed = neededBits[i] ^ lastNeededBits[i];
            loadBits[i] = changed & neededBits[i];
            releaseBits[i] = changed & lastNeededBits[i];
        }
    }

    private int countImagesToLoad() {
        int count = 0;
        for (int i = 0; i < 2; i++) {
            // Sums bitCount over both words of loadBits.
            count += bitCount(loadBits[i]);
        }
        return count;
    }

    private void releaseUnused() {
        noOp(0);
        int count = sprites.getCount();
        for (int i = 0; i < count; i++) {
            if (isReleasable(i)) {
                // An image is released by clearing its slot in the loader's array.
                sprites.images[i] = null;
                GameCanvas.logMessage("release: " + sprites.names[i] + ".png");
            }
        }
        traceLog(0, "Page: " + fromPage);
    }

    private void resetLoadState() {
        saveNeededBits();
        for (int i = 0; i < 2; i++) {
            neededBits[i] = 0L;
        }
        nextIndex = 0;
        tick = 0;
    }

    private void saveNeededBits() {
        System.arraycopy(neededBits, 0, lastNeededBits, 0, 2);
    }

    private void markNeeded(int index) {
        int word = index / 64;
        int bit = index % 64;
        neededBits[word] |= 1L << bit;
    }

    private boolean needsLoad(int index) {
        int word = index / 64;
        int bit = index % 64;
        return (loadBits[word] & (1L << bit)) != 0L;
    }

    private boolean isReleasable(int index) {
        int word = index / 64;
        int bit = index % 64;
        return (releaseBits[word] & (1L << bit)) != 0L;
    }

    static void noOp(int i) {
    }

    static void traceLog(int i, String message) {
    }
}
