/*
 * Draws full-area weather overlays and sparkle trails for the game canvas. setMode stores a static
 * mode and sets up one of three effects: slanted rain with ground splashes and white flashes,
 * streaks that close in on a point low in the area, or layered snow pushed by periodic gusts.
 * render, called each frame, draws the active effect and advances it unless paused. Rain and snow
 * share position arrays that initParticles sizes once, and streak setup also runs once, because
 * both guards are static flags. Separately, emitSparkles launches up to twelve sparkles, and
 * drawSparkles pays out a queued gold amount when they reach a target point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WeatherEffects {

    /**
     * Current effect: 0 none, 1 rain, 2 streaks, 3 snow. Being static, every instance renders the
     * same mode.
     */
    public static int mode;

    /**
     * One-shot guard for initParticles: cleared after the first call, so array sizes come from the
     * first area passed and later rain or snow setups reuse them.
     */
    public static boolean particlesInitPending;

    /**
     * Same one-shot guard for initStreaks; once false, later calls leave the streak area and table
     * unchanged.
     */
    public static boolean streakInitPending;

    /**
     * Colors for a streak's up to three segments, the one nearest the centre first.
     */
    static int[] streakColors;

    static int streakCount;

    int streakStartSpeed;
    int streakMinSpeed;
    int streakShrink;
    int streakMinLength;
    /**
     * One row per streak: [0] distance from the centre, [1] length, [2] angle, [3] 1 while moving
     * and 0 when due for reset, [4] distance at which it stops, [5] current inward speed.
     */
    int[][] streaks;
    int streakEndRadius;
    int streakStartRadius;
    int streakBaseY;

    private int snowCount;

    private int snowHalfCount;
    /**
     * Positions shared by rain and snow, sized for snowCount; rain uses only the first rainCount
     * entries, which fits because (w+h)/36 never exceeds (w+h)/6. Rain keeps screen coordinates
     * here, snow keeps world coordinates.
     */
    int[] particleX;
    int[] particleY;
    int[] particleVX;
    int[] particleVY;
    /**
     * Per-drop landing line in screen y; a drop past it is clamped there, may splash and is
     * respawned.
     */
    int[] groundY;

    /**
     * Row of trailColors used for rain trails; rows 0 and 1 exist.
     */
    public int colorSet;
    /**
     * Negative while counting up to the next flash; values 0 to 8 are the flash window driven by
     * updateRain.
     */
    private int flashTimer;
    private int rainCount;
    private int nearLayerCount;
    private int midLayerCount;
    private int farLayerCount;
    /**
     * Share of rainCount for each layer out of 3; with all ones the drops split into thirds.
     */
    private static final int[] layerWeights;
    public static final int[][] trailColors;
    public static final int[] rainSpeedY;
    public static final int[] rainSpeedX;
    public static final int[] trailLengths;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int halfWidth;
    public int halfHeight;
    public int splashCount;
    /**
     * One row per splash: [0] 1 while active, [1] and [2] world position, [3] frame counter.
     */
    public int[][] splashes;
    public static int rainFrames;
    private Image[] rainImages;
    /**
     * Per-droplet settings for the three splash droplets: start angle and radius, and how much
     * each grows per frame.
     */
    private int[] splashAngleBase = {330, 200, 250};
    private int[] splashRadiusBase = {4, 4, 3};
    private int[] splashRadiusStep = {4, 4, 4};
    private int[] splashAngleStep = {10, -10, -8};
    private int rainColor = 0xb4deee;
    public Image[] flashImages = new Image[1];
    /**
     * Height of the strip above the rain area's bottom where drops land, two fifths of the screen
     * height.
     */
    static int landingBand;
    final int[] snowColors = {0x9295dd, 0x9a9dde, 0xcadffd};
    /**
     * Per-flake drift per frame; x is zero or negative (leftward), y positive (downward).
     */
    int[] snowDriftX;
    int[] snowDriftY;
    int snowScreenX;
    int snowScreenY;
    /**
     * Spawn rectangle of the latest spawnSnow call, in world coordinates.
     */
    int spawnMinX, spawnMaxX;
    int spawnMinY, spawnMaxY, spawnHeight;
    /**
     * Extra x shift added to every flake during a gust: -6 when it starts, easing back to 0.
     */
    int gustOffset;
    /**
     * Frames since the last gust change, compared against gustInterval while calm and against 20
     * during a gust.
     */
    int gustTimer;
    int gustInterval;
    static final int[] snowDriftXMin;
    static final int[] snowDriftYMin;
    public int smallSnowCount;
    public int mediumSnowCount;
    public int largeSnowCount;
    /**
     * Its length sets frameCount, the number of trail entries kept per sparkle.
     */
    public static final byte[] sparkleFrameSizes;
    public static final int[] fadeColors;
    public static final int frameCount;
    /**
     * Per slot: [0] 1 if active, [1] [2] emit point, [3] current radius around the centre, [4]
     * angle, [5] angle change per frame, [6] radius to reach in phase 0, [7] phase, [8] index of
     * its payout in eventQueue.
     */
    private int[][] sparkleState = new int[12][9];
    // three ints per trail frame: x, y and remaining life
    private int[][] sparkleTrail = new int[12][3 * frameCount];
    /**
     * Next trail entry to write for each slot; wraps at frameCount.
     */
    private int[] sparkleFrame = new int[12];
    /**
     * Bit n is set while slot n is active, so drawSparkles can return at once when no sparkle is
     * live.
     */
    private int sparkleMask;
    public Image sparkleSheet;
    private int sparkleFrameWidth;
    private int sparkleFrameHeight;
    public final int maxSparkles;
    /**
     * Ring of 12 pending gold amounts; 0 marks an empty or consumed entry.
     */
    public int[] eventQueue;
    /**
     * Entry the next queueEvent writes; sparkles launched together store this index before it
     * advances.
     */
    public int queueHead;

    public int[][] debrisTable;

    /**
     * The static mode is set before setup, so render switches at once; a value outside 1 to 3 only
     * stores the mode, and render then draws nothing.
     */
    public void setMode(int newMode, int x, int y, int width, int height) {
        mode = newMode;

        switch (newMode) {

            case 1:
                // Rain started here always uses trail color row 1.
                startRainfall(1, x, y, width, height);
                break;

            case 2:
                initStreaks(x, y, width, height);
                break;

            case 3:
                initSnow(x, y, width, height);
        }
    }

    /**
     * Only clears the mode; arrays and one-shot flags stay, so a later setMode reuses them.
     */
    public void resetMode() {
        mode = 0;
    }

    public void render(Graphics graphics, boolean isPaused) {
        switch (mode) {

            default:
                return;

            case 1:
                drawRain(graphics, isPaused);
                return;

            case 2:
                drawStreaks(graphics, isPaused);
                return;

            case 3:
                drawSnow(graphics, isPaused);
                break;
        }

    }

    static {
        streakInitPending = true;
        particlesInitPending = true;
        streakColors = (new int[]{0x7588a6, 0x9aa4bd, 0xbabfda});
        layerWeights = (new int[]{1, 1, 1});
        trailColors = (new int[][]{{0x6a6154, 0x8a8174, 0x948f89, 0x948f89}, {0x7588a6, 0x9aa4bd, 0xbabfda, 0xcedafa}});
        rainSpeedY = (new int[]{15, 15, 20});
        // Horizontal speed is a fifth of the vertical: 3, 3 and 4 pixels per frame, which gives
        // the slanted fall.
        rainSpeedX = (new int[]{rainSpeedY[0] / 5, rainSpeedY[1] / 5, rainSpeedY[2] / 5});
        trailLengths = (new int[]{4, 4, 4});
        rainFrames = 3;
        snowDriftXMin = (new int[]{0, 2, 3});
        snowDriftYMin = (new int[]{1, 2, 3});
        sparkleFrameSizes = (new byte[]{2, 3, 4, 5, 6, 7, 7, 8, 8});
        fadeColors = (new int[]{0x110088, 0x330088, 0x550088, 0x770088, 0x990088, 0xbb0088, 0xdd0088, 0xff0088, 0xff00aa, 0xff00aa, 0xff00aa});
        frameCount = sparkleFrameSizes.length;
    }


    /**
     * The canvas argument is not kept; the sparkle limit and event ring both have twelve entries,
     * matching the fixed twelve-slot loops.
     */
    public WeatherEffects(GameCanvas canvas) {
        this.maxSparkles = 12;
        this.eventQueue = new int[12];
        this.debrisTable = new int[200][8];
    }

    /**
     * Example for a 240 by 320 area: 40 streaks, stop radius 80, start radius 190 around a centre
     * 256 pixels below areaY, minimum length 60, start speed 18, shrink 6 and minimum speed 8.
     */
    public void initStreaks(int x, int y, int width, int height) {
        if (streakInitPending) {

            areaX = x;
            areaY = y;
            areaWidth = width;
            areaHeight = height;
            halfWidth = areaWidth >> 1;
            halfHeight = areaHeight >> 1;

            streakCount = (halfWidth + halfHeight) / 7;

            streaks = new int[streakCount][6];

            int maxDim =

                    areaWidth > areaHeight ? areaWidth : areaHeight;
            // Streaks stop a third of the smaller side from the centre, but never closer than 40
            // pixels.
            streakEndRadius = areaWidth > areaHeight ? areaHeight / 3 : areaWidth / 3;
            streakEndRadius = streakEndRadius < 40 ? 40 : streakEndRadius;
            streakStartRadius = halfHeight > halfWidth ? halfHeight : halfWidth;
            streakStartRadius += 30;
            streakBaseY = areaY + areaHeight * 80 / 100;
            streakMinLength = streakEndRadius - 20;
            streakMinLength = streakMinLength < 30 ? 30 : streakMinLength;
            streakStartSpeed = maxDim / 18 + 1;
            streakStartSpeed = streakStartSpeed < 12 ? 12 : streakStartSpeed;
            // Areas with both sides below 240 shrink streaks by 4 per frame instead of 6.
            streakShrink = (areaWidth < 240) && (areaHeight < 240) ? 4 : 6;
            streakMinSpeed = streakShrink + 2;

            for (int idx = 0; idx < streakCount; idx++) {
                resetStreak(idx);
            }

            streakInitPending = false;
        }
    }

    /**
     * Example with start radius 190: distance about 180 to 200; a distance of 190 gives a length
     * of 95 plus -50 to -30, about 45 to 65; stop distance 60 to 80; speed 17 to 19.
     */
    private void resetStreak(int idx) {
        int startRadius = GameCanvas.randomInRange(streakStartRadius - 10, streakStartRadius + 10);
        streaks[idx][0] = startRadius;
        streaks[idx][1] = (startRadius >> 1) + GameCanvas.randomInRange(-50, -30);
        streaks[idx][2] = GameCanvas.randomInRange(0, 359);
        streaks[idx][4] = GameCanvas.randomInRange(streakEndRadius - 20, streakEndRadius);
        streaks[idx][5] = GameCanvas.randomInRange(streakStartSpeed - 1, streakStartSpeed + 1);
        // Marked active last; drawStreaks resets any inactive streak in the same pass.
        streaks[idx][3] = 1;
    }

    /**
     * Each unpaused frame a streak moves inward by its speed, slows by 1 down to streakMinSpeed
     * and shortens by streakShrink. Its length is floored at 2 even while paused. Once its
     * distance falls below its stop distance it is not drawn and is reset in the same pass, so the
     * number of live streaks stays constant.
     */
    public void drawStreaks(Graphics graphics, boolean isPaused) {
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        for (int idx = 0; idx < streakCount; idx++) {
            if (streaks[idx][3] == 1) {
                if (!isPaused) {
                    streaks[idx][0] -= streaks[idx][5];
                    if (streaks[idx][5] > streakMinSpeed) {
                        streaks[idx][5]--;
                    }
                    streaks[idx][1] -= streakShrink;
                }
                if (streaks[idx][1] < 2) {
                    streaks[idx][1] = 2;
                }
                if (streaks[idx][0] < streaks[idx][4]) {
                    streaks[idx][3] = 0;
                } else {
                    drawStreak(graphics, areaX + halfWidth, streakBaseY, streaks[idx][2], streaks[idx][0], streaks[idx][1]);
                }
            }
            if (streaks[idx][3] == 0) {
                resetStreak(idx);
            }
        }
    }

    public void drawStreak(Graphics graphics, int centerX, int centerY, int angle, int offset, int length) {
        // Three segments when the length exceeds half of streakMinLength, two when it is over 8,
        // else one. For example, length 55 with minimum 60 gives 3 segments of 18 pixels spanning
        // offsets 190 to 244.
        int segments = length > (streakMinLength >> 1) ? 3 : (length > 8 ? 2 : 1);
        int segLen = length / segments;
        // The floor keeps very short streaks visible, so the drawn total can exceed the length.
        if (segLen < 2) {
            segLen = 2;
        }
        int from = offset;
        int to = offset + segLen;
        for (int seg = 0; seg < segments; seg++) {
            graphics.setColor(streakColors[seg]);
            graphics.drawLine(projectX(centerX, angle, from), projectY(centerY, angle, from), projectX(centerX, angle, to), projectY(centerY, angle, to));
            from = to;
            to += segLen;
        }

    }

    /**
     * Offsets base by DrawUtil.scaleCos of length at the angle; projectY does the same with
     * scaleSin, and together they place a point at that distance from the centre.
     */
    public int projectX(int base, int angle, int length) {
        return base + DrawUtil.scaleCos(length, angle);
    }

    public int projectY(int base, int angle, int length) {
        return base + DrawUtil.scaleSin(length, angle);
    }

    /**
     * Example for a 240 by 320 area: 93 flakes split 31/31/31, 15 drops split 5/5/5 and 15 splash
     * slots; on a 320-pixel-high screen landingBand is 128.
     */
    private void initParticles(int x, int y, int width, int height) {
        if (particlesInitPending) {
            areaX = x;
            areaY = y;
            areaWidth = width;
            areaHeight = height;
            halfWidth = areaWidth >> 1;
            halfHeight = areaHeight >> 1;
            snowCount = (areaWidth + areaHeight) / 6;
            snowHalfCount = snowCount >> 1;
            particleX = new int[snowCount];
            particleY = new int[snowCount];
            particlesInitPending = false;
            rainCount = (areaWidth + areaHeight) / 36;
            nearLayerCount = (rainCount * layerWeights[0]) / 3;
            midLayerCount = (rainCount * layerWeights[1]) / 3;
            // The last layer takes the remainder, so the three counts always add up to rainCount.
            farLayerCount = rainCount - (nearLayerCount + midLayerCount);
            particleVX = new int[rainCount];
            particleVY = new int[rainCount];
            groundY = new int[rainCount];
            splashCount = rainCount;
            splashes = new int[splashCount][4];
            loadRainImages();
            landingBand = (GameCanvas.screenHeight << 1) / 5;
            snowDriftX = new int[(snowCount)];
            snowDriftY = new int[(snowCount)];
            smallSnowCount = snowCount / 3;
            mediumSnowCount = snowCount / 3;
            largeSnowCount = snowCount - (smallSnowCount + mediumSnowCount);
        }
    }

    /**
     * Loads /rain0 to /rain2 only while rainImages is null, so repeated calls reuse the images.
     */
    private void loadRainImages() {

        if (rainImages == null) {
            rainImages = new Image[rainFrames];
            for (int idx = 0; idx < rainFrames; idx++) {
                rainImages[idx] = ImageLoader.loadImageByPath("/rain" + idx);
            }
        }
    }

    private boolean isSplashActive(int idx) {
        return splashes[idx][0] == 1;
    }

    /**
     * Returns at once outside rain mode; otherwise draws and ages every active splash.
     */
    public void drawSplashes(Graphics graphics, boolean isPaused) {
        if (mode != 1) {
            return;
        }

        for (int idx = 0; idx < splashCount; idx++) {
            if (isSplashActive(idx)) {
                drawSplash(graphics, idx, isPaused);
            }
        }
    }

    /**
     * Frames 0 to 2 show the rain image plus two droplets, frames 3 and 4 show only the third
     * droplet, and frame 5 draws nothing before the slot is freed. Positions are world coordinates
     * shifted by the view.
     */
    private void drawSplash(Graphics graphics, int idx, boolean isPaused) {
        int frame = splashes[idx][3];
        int baseX = splashes[idx][1] - TileMap.getViewX();
        int baseY = splashes[idx][2] - TileMap.getViewY();

        if (frame < rainFrames) {
            ImageLoader.drawImageFullClip(rainImages[frame], baseX, baseY, 3, graphics);
        }

        graphics.setColor(rainColor);

        if (frame < rainFrames) {

            for (int k = 0; k < 2; k++) {
                // Example for droplet 0 at frame 2: angle 330+20 = 350, radius 4+8 = 12.
                int angle = splashAngleBase[k] + splashAngleStep[k] * frame;
                int radius = splashRadiusBase[k] + frame * splashRadiusStep[k];

                int px = baseX + DrawUtil.scaleCos(radius, angle);
                int py = baseY + DrawUtil.scaleSin(radius, angle);

                graphics.drawLine(px, py, px, py);
            }

        }

        if (frame < rainFrames + 2) {
            // Example for frame 3: angle 250-24 = 226, radius 3+12 = 15.
            int k = (frame < (rainFrames + 1)) ? frame : (rainFrames + 1);
            int angle = splashAngleBase[2] + splashAngleStep[2] * k;
            int radius = splashRadiusBase[2] + k * splashRadiusStep[2];

            int px = baseX +

                    DrawUtil.scaleCos(radius, angle);
            int py = baseY + DrawUtil.scaleSin(radius, angle);

            graphics.drawLine(px, py, px, py);
        }

        // Paused splashes keep their frame but are still drawn.
        if (!isPaused) {
            splashes[idx][3]++;
        }

        // Once the counter passes rainFrames+2 = 5, the slot is free for spawnSplash.
        if (splashes[idx][3] > rainFrames + 2) {
            splashes[idx][0] = 0;
        }
    }

    /**
     * Takes the first free slot; when all splashCount slots are busy, no splash is made.
     */
    private void spawnSplash(int x, int y) {
        for (int idx = 0; idx < splashCount; idx++) {

            if (!isSplashActive(idx)) {
                splashes[idx][0] = 1;
                splashes[idx][1] = x;
                splashes[idx][2] = y;
                splashes[idx][3] = 0;
                return;
            }

        }
    }

    /**
     * Calls initParticles first, then stores this call's area, scatters each drop over it and
     * gives each a layer speed and landing line. flashTimer starts between -450 and -225, so the
     * first flash comes that many unpaused frames later.
     */
    protected void startRainfall(int colorIndex, int x, int y, int width, int height) {
        initParticles(x, y, width, height);
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        halfWidth = areaWidth >> 1;
        halfHeight = areaHeight >> 1;
        // Cast to byte before storing; selects the row of trailColors.
        colorSet = (byte) colorIndex;
        for (int idx = 0; idx < rainCount; idx++) {
            particleX[idx] = GameCanvas.randomInRange(areaX, areaX + areaWidth);
            particleY[idx] = GameCanvas.randomInRange(areaY, areaY + areaHeight);
            int layer = rainLayer(idx);
            particleVX[idx] = rainSpeedX[layer] + GameCanvas.randomBelow(2);
            particleVY[idx] = rainSpeedY[layer] + GameCanvas.randomBelow(2);
            setDropVelocity(idx, layer);
        }
        flashTimer = -(255 - 30 + GameCanvas.randomInRange(0, 255 - 30));
    }

    /**
     * Indices below nearLayerCount are layer 0, the next midLayerCount are layer 1 and the rest
     * layer 2; with 5/5/5, index 7 is layer 1.
     */
    private int rainLayer(int idx) {
        int layer = 0;
        if (idx >= nearLayerCount) {
            if (idx < (nearLayerCount + midLayerCount)) {
                layer = 1;
            } else {
                layer = 2;
            }
        }
        return layer;
    }

    /**
     * Draws count joined segments, each stepping dx right and dy up from the drop. The segment at
     * the drop uses the last color in the row and the farthest one uses the first, so count must
     * not exceed the row length of 4.
     */
    private void drawTrail(Graphics graphics, int count, int x, int y, int dx, int dy) {
        int px = x;
        int py = y;
        int nx = x + dx;
        int ny = y - dy;
        for (int idx = 0; idx < count; idx++) {
            graphics.setColor(trailColors[colorSet][(count - 1) - idx]);
            graphics.drawLine(px, py, nx, ny);
            px += dx;
            py -= dy;
            nx += dx;
            ny -= dy;
        }

    }

    private void drawRain(Graphics graphics, boolean isPaused) {
        if (mode == 0) {
            return;
        }

        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        for (int idx = 0; idx < rainCount; idx++) {
            int layer = rainLayer(idx);
            int len = trailLengths[layer];
            int px = particleX[idx];

            // Clamped before drawing, so a drop never shows below its landing line.
            if (particleY[idx] > groundY[idx]) {
                particleY[idx] = groundY[idx];
            }
            int py = particleY[idx];
            // The trail rises 5 pixels for each pixel to the right, matching the drop's 1:5
            // leftward, downward motion.
            drawTrail(graphics, len, px, py, 1, 5);
        }
        // Drawn after the rain so the white fill covers it, and before the update so that timer
        // value 0 is shown.
        drawFlash(graphics);


        if (!isPaused) {
            updateRain();
        }
    }

    /**
     * Acts only while flashTimer is 0 or more and GameScene.flashDisabled is false. The clip is
     * reset so the fill covers the whole screen, and white alternates in pairs, so timer values 0,
     * 1, 4, 5 and 8 are white.
     */
    public void drawFlash(Graphics graphics) {
        if (flashTimer >= 0) {
            if (GameScene.flashDisabled) {
                return;
            }
            DrawUtil.resetClip(graphics);
            if ((flashTimer % 4) < 2) {
                DrawUtil.fillScreen(graphics, 0xffffff);
            }
        }
    }

    /**
     * Advances the flash timer until it reaches 8, then schedules the next flash 225 to 450 frames
     * away. Each drop moves left by its VX and down by its VY. A drop that leaves the left edge or
     * passes its landing line is respawned, after a splash at its world position if it is still
     * horizontally inside the area.
     */
    private void updateRain() {

        if (flashTimer < 8) {
            flashTimer++;
        } else {
            flashTimer = -(255 - 30 + GameCanvas.randomInRange(0, 255 - 30));
        }
        for (int idx = 0; idx < rainCount; idx++) {
            int layer = rainLayer(idx);
            particleX[idx] -= particleVX[idx];
            particleY[idx] += particleVY[idx];

            if ((particleX[idx] < areaX) || (particleY[idx] > groundY[idx])) {
                if ((particleX[idx] > areaX) && (particleX[idx] < (areaX + areaWidth))) {
                    int tileX = particleX[idx] + TileMap.getViewX();
                    int tileY = groundY[idx] + TileMap.getViewY();
                    int tileType = 0;
                    // Only bonus scenes consult the tile map; elsewhere tileType stays 0, and
                    // every such drop splashes as long as its world y is positive.
                    if (SceneManager.isBonusScene()) {
                        tileType = TileMap.getTileType(tileX, tileY);
                    }
                    if ((tileType == 0) && (tileY > 0)) {
                        spawnSplash(particleX[idx] + TileMap.getViewX(), groundY[idx] + TileMap.getViewY());
                    }
                }
                respawnDrop(idx, layer);
            }
        }
    }

    /**
     * About 70% of drops re-enter just above the top, shifted 10 right and up to 16 above it. The
     * rest re-enter from a strip up to 20 pixels past the right edge in the upper half, because
     * drops move left.
     */
    private void respawnDrop(int idx, int layer) {
        if (GameCanvas.randomInRange(0, 100) < 70) {
            particleX[idx] = GameCanvas.randomInRange(areaX, areaX + areaWidth) + 10;
            particleY[idx] = GameCanvas.randomInRange(areaY - 16, areaY);
        } else {
            particleX[idx] = GameCanvas.randomInRange(areaX + areaWidth, areaX + areaWidth + 20);
            particleY[idx] = GameCanvas.randomInRange(areaY, areaY + halfHeight) - 16;
        }
        setDropVelocity(idx, layer);
    }

    /**
     * A random bonus r adds r to the horizontal speed and 5r to the vertical, keeping the 1:5
     * slant. The landing line sits landingBand above the area's bottom, plus one, two or three
     * thirds of it by layer, and then ±8. For example, bottom 320 and band 128 give about 234, 277
     * and 320.
     */
    private void setDropVelocity(int idx, int layer) {
        int randomSpeed = GameCanvas.randomBelow(2);
        int yBonus = randomSpeed * 5;

        particleVX[idx] = rainSpeedX[layer] + randomSpeed;
        particleVY[idx] = rainSpeedY[layer] + yBonus;
        groundY[idx] = (areaY + areaHeight - landingBand) + ((landingBand * (layer + 1)) / 3) + GameCanvas.randomInRange(-8, 8);
    }

    /**
     * Same thirds split as rainLayer, over smallSnowCount and mediumSnowCount; the layer picks
     * size, color and drift speed.
     */
    private int snowLayer(int idx) {
        int layer = 0;
        if (idx >= smallSnowCount) {
            if (idx < (smallSnowCount + mediumSnowCount)) {
                layer = 1;
            } else {
                layer = 2;
            }
        }
        return layer;
    }

    /**
     * Calm frames before the next gust.
     */
    private void rollGust() {
        gustInterval = GameCanvas.randomInRange(120, 300);
    }

    /**
     * Offsets are the world base (area origin plus view), so positions are world coordinates;
     * after drawSnow subtracts the same base, spawnMinX shows at screen x areaX. With spawnAll, a
     * flake lands anywhere in the area. Otherwise, at even odds, it appears on the top edge
     * (skipping the left 30 pixels) or on the right edge (skipping the bottom 30), where its
     * leftward, downward drift carries it in.
     */
    private void spawnSnow(int idx, int xOffset, int yOffset, boolean spawnAll) {
        spawnHeight = areaHeight;
        spawnMinX = areaX + xOffset;
        spawnMaxX = spawnMinX + areaWidth;
        spawnMinY = areaY + yOffset;
        spawnMaxY = spawnMinY + areaHeight;

        if (spawnAll) {
            particleX[idx] = GameCanvas.randomInRange(spawnMinX, spawnMaxX);
            particleY[idx] = GameCanvas.randomInRange(spawnMinY, spawnMaxY);
        } else if (GameCanvas.randomBelow(100) < 50) {
            particleX[idx] = GameCanvas.randomInRange(spawnMinX + 30, spawnMaxX);
            particleY[idx] = GameCanvas.randomInRange(spawnMinY, spawnMinY);
        } else {
            particleX[idx] = GameCanvas.randomInRange(spawnMaxX, spawnMaxX);
            particleY[idx] = GameCanvas.randomInRange(spawnMinY, spawnMaxY - 30);
        }
        int layer = snowLayer(idx);
        // By layer, x drift is 0 to -1, -2 to -3 or -3 to -4, and y drift is 1 to 2, 2 to 3 or 3
        // to 4, so larger flakes fall faster.
        snowDriftX[idx] = -GameCanvas.randomInRange(snowDriftXMin[layer], snowDriftXMin[layer] + 1);
        snowDriftY[idx] = GameCanvas.randomInRange((snowDriftYMin[layer]), snowDriftYMin[layer] + 1);
    }

    /**
     * Like startRainfall, stores this call's area after the one-time sizing, then scatters every
     * flake over the visible area in world coordinates.
     */
    public void initSnow(int x, int y, int width, int height) {
        initParticles(x, y, width, height);
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        halfWidth = areaWidth >> 1;
        halfHeight = areaHeight >> 1;

        int baseX = x + TileMap.viewX;
        int baseY = y + TileMap.viewY;
        for (int idx = 0; idx < snowCount; idx++) {
            spawnSnow(idx, baseX, baseY, true);
        }
    }

    /**
     * Converts each flake to screen position and draws it by layer: one pixel, a three-pixel
     * corner, or a 2 by 2 outline. It then recycles the flake and, unless paused, drifts it. The
     * gust state advances once per frame after the loop.
     */
    private void drawSnow(Graphics graphics, boolean isPaused) {
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        int baseX = areaX + (TileMap.viewX);
        int baseY = areaY + (TileMap.viewY);
        for (int idx = 0; idx < snowCount; idx++) {
            snowScreenX = (particleX[idx] - baseX);
            snowScreenY = (particleY[idx] - baseY);
            int layer = snowLayer(idx);
            graphics.setColor(snowColors[layer]);
            switch (layer) {
                case 0:
                    graphics.drawLine(snowScreenX, snowScreenY, snowScreenX, snowScreenY);
                    break;

                case 1:
                    graphics.drawLine(snowScreenX, snowScreenY, snowScreenX + 1, snowScreenY);
                    graphics.drawLine(snowScreenX, snowScreenY - 1, snowScreenX, snowScreenY - 1);
                    break;

                case 2:
                    graphics.drawRect(snowScreenX, snowScreenY, 1, 1);
                    break;
            }

            // A flake off the left or below the area's bottom respawns on an edge; one past the
            // screen's right edge wraps back to 0 to 10 pixels from the left.
            if ((snowScreenX < 0) || (snowScreenY > (areaY + areaHeight))) {
                spawnSnow(idx, baseX, baseY, false);
            } else if (snowScreenX > (GameCanvas.screenWidth)) {
                particleX[idx] = baseX +

                        GameCanvas.randomInRange(0, 10);
            }

            if (!isPaused) {
                driftSnow(idx);
            }
        }

        if (!isPaused) {
            updateGust();
        }
    }

    /**
     * A flake whose x drift is 0, which only layer 0 can get, has a 5% chance per frame to reroll
     * it; gustOffset moves every flake alike.
     */
    private void driftSnow(int idx) {
        if ((snowDriftX[idx] == 0) && (GameCanvas.randomBelow(100) < 5)) {
            int layer = snowLayer(idx);
            snowDriftX[idx] = -GameCanvas.randomInRange(snowDriftXMin[layer], snowDriftXMin[layer] + 1);
        }

        particleX[idx] += snowDriftX[idx] + gustOffset;
        particleY[idx] += snowDriftY[idx];
    }

    /**
     * While calm, a gust starts with offset -6 once the timer passes gustInterval. During a gust,
     * every 21 frames the offset moves one step toward 0 and a new interval is rolled, so a gust
     * lasts six steps, about 126 frames. gustInterval starts at 0, so the first gust begins on the
     * second update.
     */
    private void updateGust() {
        if (gustOffset == 0) {
            if (gustTimer > gustInterval) {
                gustOffset = -6;
                gustTimer = 0;
            }

        } else {
            if (gustTimer > 20) {
                gustOffset++;
                gustTimer = 0;
                rollGust();
            }

        }
        gustTimer++;

    }

    /**
     * Loads /zh as a strip of six equal frames; any exception is caught and leaves the sheet and
     * frame sizes as they were.
     */
    public void loadSparkleSheet() {

        try {
            sparkleSheet = ImageLoader.loadImageByPath("/zh");
            sparkleFrameWidth = sparkleSheet.getWidth() / 6;
            sparkleFrameHeight = sparkleSheet.getHeight();
        } catch (Exception ex) {

        }

    }

    /**
     * Frees all twelve slots without clearing trails; emitSparkles clears a slot's trail when it
     * reuses the slot.
     */
    public void clearSparkles() {
        sparkleMask = 0;
        for (int slot = 0; slot < 12; slot++) {
            deactivateSparkle(slot);
        }
    }

    private void markActive(int slot) {
        sparkleMask |= (1 << slot);
    }

    private void markInactive(int slot) {
        sparkleMask &= ~(1 << slot);
    }

    private boolean isSparkleActive(int slot) {
        return sparkleState[slot][0] == 1;
    }

    /**
     * Claims up to count free slots in slot order, each with radius 5 to 9, an angle from 180 to
     * 359 and the current queueHead. The event is queued only if at least one sparkle started, so
     * they all share one payout. Because the count check follows the increment, a count of 0 or
     * less still starts one sparkle when a slot is free. With every slot busy nothing starts and
     * the event is dropped.
     */
    public void emitSparkles(int count, int x, int y, int event) {
        int spawned = 0;
        int angleMin = 180;
        int angleMax = 359;
        int anySpawned = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (!isSparkleActive(slot)) {
                int angle = GameCanvas.randomInRange(angleMin, angleMax);
                startSparkle(slot, x, y, 5 + GameCanvas.randomBelow(5), angle, queueHead);
                clearTrail(slot);
                spawned++;
                anySpawned = 1;
                if (spawned >= count) {
                    break;
                }
            }
        }

        if (anySpawned != 0) {
            queueEvent(event);
        }
    }

    private void clearTrail(int slot) {
        for (int col = 0; col < frameCount; col++) {
            setTrail(slot, col, 2, -1);
        }
        setFrame(slot, 0);
    }

    private void startSparkle(int slot, int x, int y, int startSize, int angle, int eventIndex) {
        sparkleState[slot][0] = 1;
        sparkleState[slot][1] = x;
        sparkleState[slot][2] = y;
        sparkleState[slot][3] = startSize;
        sparkleState[slot][4] = angle;
        // Spin is 5 to 9 per frame, negative for angles above 270.
        int spin = sparkleDriftSign(angle);
        sparkleState[slot][5] = spin;
        // Phase-0 target radius, 50 to 150.
        sparkleState[slot][6] = 100 + GameCanvas.randomInRange(-50, 50);
        sparkleState[slot][7] = 0;
        sparkleState[slot][8] = eventIndex;
        markActive(slot);
    }

    private int sparkleDriftSign(int angle) {
        int step = 5 + GameCanvas.randomBelow(5);
        return angle > 270 ? -step : step;
    }

    /**
     * Entry col takes three ints from index 3*col: field 0 is x, 1 is y and 2 is life.
     */
    private final void setTrail(int slot, int col, int field, int value) {
        sparkleTrail[slot][3 * col + field] = value;
    }

    private final int getTrail(int slot, int col, int field) {
        return sparkleTrail[slot][3 * col + field];
    }

    private final int getTrailX(int slot, int col) {
        return getTrail(slot, col, 0);
    }

    private final int getTrailY(int slot, int col) {
        return getTrail(slot, col, 1);
    }

    public final int getTrailAlpha(int slot, int col) {
        return getTrail(slot, col, 2);
    }

    private final int getFrame(int slot) {
        return sparkleFrame[slot];
    }

    /**
     * Wraps the ring index back to 0 at frameCount; callers pass only 0 or the previous index plus
     * one.
     */
    private final void setFrame(int slot, int frame) {
        if (frame >= frameCount) {
            frame = 0;
        }
        sparkleFrame[slot] = frame;
    }

    /**
     * Each active sparkle draws its trail and then advances through phases. In phase 0 its radius
     * around the emit point moves toward its random target. On arrival it enters phase 1, is
     * re-aimed from the origin (x, y), and its radius around that origin shrinks to 0. Reaching 0
     * pays out the event's gold and starts phase 2, where no points are recorded and the slot is
     * freed once its newest trail point has faded.
     */
    public final void drawSparkles(Graphics graphics, int x, int y, boolean isPaused) {
        if (sparkleMask == 0) {
            return;
        }

        int originX = x;
        int originY = y;
        DrawUtil.resetClip(graphics);
        for (int slot = 0; slot < 12; slot++) {
            if (isSparkleActive(slot)) {
                drawSparkle(graphics, slot, isPaused);
                if (sparkleState[slot][7] > 1) {
                    int frame = getFrame(slot);
                    // Steps back one entry, with wrapping, to find the most recently written trail
                    // point.
                    if (--frame < 0) {
                        frame = frameCount - 1;
                    }
                    if (getTrail(slot, frame, 2) <= 0) {
                        deactivateSparkle(slot);
                    }

                } else {
                    int size;
                    int target;
                    if (sparkleState[slot][7] == 0) {
                        size = sparkleState[slot][3];
                        target = sparkleState[slot][6];
                        x = sparkleState[slot][1];
                        y = sparkleState[slot][2];
                    } else {
                        size = sparkleState[slot][3];
                        target = 0;
                        // Phase 1 circles the caller's point rather than the emit point, so the
                        // sparkle closes in on wherever (x, y) is this frame.
                        x = originX;
                        y = originY;
                    }

                    if (!isPaused) {
                        int px = x + DrawUtil.scaleCos(sparkleState[slot][3], sparkleState[slot][4]);
                        int py = y + DrawUtil.scaleSin(sparkleState[slot][3], sparkleState[slot][4]);

                        recordTrail(slot, px, py);
                        sparkleState[slot][3] = DrawUtil.moveToward(size, target, 4, 10, 12);
                        if (sparkleState[slot][3] == target) {
                            if (sparkleState[slot][7] == 1) {
                                // Sparkles from one emission share the event index: the first to
                                // arrive takes the amount and clears it, and later ones poll 0, so
                                // the gold is added once.
                                int polled = pollEvent(sparkleState[slot][8]);
                                if (SceneManager.playerSprite != null) {
                                    SceneManager.playerSprite.changeGoldBy(polled);
                                }

                            }

                            sparkleState[slot][7]++;
                            if (sparkleState[slot][7] == 1) {
                                // The angle points from the origin toward the sparkle's current
                                // point; the phase-1 radius then starts from the phase-0 target
                                // value.
                                sparkleState[slot][4] = computeAngle(px, py, originX, originY);
                            }
                        }
                        // The angle keeps turning by the spin on every unpaused frame, in every
                        // phase that reaches here.
                        sparkleState[slot][4] += sparkleState[slot][5];
                    }

                }
            }

        }
    }

    /**
     * Picks a base from the offsets' signs: 270 when right of and above the target, 0 when right
     * and not above, 90 when not right and below, 180 otherwise. It then scans offsets 1 to 89 for
     * the one whose scaleSin at the approximate distance best matches dy, and mirrors it as 90
     * minus the match for bases 90 and 270.
     */
    private int computeAngle(int x, int y, int targetX, int targetY) {
        int dx = Math.abs(x - targetX);
        int dy = Math.abs(y - targetY);
        int dist = DrawUtil.approximateSqrt(dx * dx + dy * dy, 20);
        int angle = 0;
        if (x > targetX) {
            if (y < targetY) {
                angle = 270;
            }
        } else if (y > targetY) {
            angle = 90;
        } else {
            angle = 180;
        }

        int bestDiff = Math.abs(dy - DrawUtil.scaleSin(dist, angle));
        int bestOffset = 0;
        for (int probe = 1; probe < 90; probe++) {
            int diff = Math.abs(dy - DrawUtil.scaleSin(dist, probe));
            if (diff < bestDiff) {
                bestDiff = diff;
                bestOffset = probe;
            }
        }
        if ((angle == 270) || (angle == 90)) {
            bestOffset = 90 - bestOffset;
        }
        return angle + bestOffset;
    }

    /**
     * Writes the point into the next ring entry with full life frameCount-1 = 8 and advances the
     * write index, overwriting the oldest entry once nine are stored.
     */
    private void recordTrail(int slot, int x, int y) {
        int frame = getFrame(slot);
        setTrail(slot, frame, 0, x);
        setTrail(slot, frame, 1, y);
        setTrail(slot, frame, 2, frameCount - 1);
        setFrame(slot, frame + 1);
    }

    /**
     * Draws every live trail entry, using its life as the frame. Unless paused, it then lowers the
     * life by 1 and shifts the point by the player's velocity, so the trail moves with the player.
     */
    private void drawSparkle(Graphics graphics, int slot, boolean isPaused) {
        for (int idx = 0; idx < frameCount; idx++) {
            int alpha = getTrailAlpha(slot, idx);
            if (alpha > 0) {
                int x = getTrailX(slot, idx);
                int y = getTrailY(slot, idx);
                drawSparkleFrame(graphics, x, y, alpha);

                if (!isPaused) {
                    alpha--;

                    if (SceneManager.playerSprite != null) {
                        int offX = x + SceneManager.playerSprite.velX;
                        int offY = y + SceneManager.playerSprite.velY;
                        setTrail(slot, idx, 0, offX);
                        setTrail(slot, idx, 1, offY);
                    }
                    setTrail(slot, idx, 2, alpha);

                }

            }

        }
    }

    /**
     * Uses sheet column max(0, 6 - life): lives 6 to 8 show column 0 and life 1 shows column 5.
     * The image is offset by half the frame width on both axes and then by the view.
     */
    private void drawSparkleFrame(Graphics graphics, int x, int y, int frame) {
        int half = sparkleFrameWidth >> 1;
        ImageLoader.drawClippedImage(x - half - TileMap.getViewX(), y - half - TileMap.getViewY(), sparkleFrameWidth, sparkleFrameHeight,
                sparkleFrameWidth * Math.max(0, 6 - frame), 0, sparkleSheet, graphics);
    }

    private void deactivateSparkle(int slot) {
        sparkleState[slot][0] = 0;
        markInactive(slot);
    }

    /**
     * Overwrites the oldest entry once twelve are pending; DrawUtil.nextIndex advances the head
     * within twelve entries.
     */
    public void queueEvent(int event) {
        eventQueue[queueHead] = event;
        queueHead = DrawUtil.nextIndex(queueHead, 12);
    }

    /**
     * Returns the stored amount and clears it, so each entry pays out once; an empty entry returns
     * 0.
     */
    public int pollEvent(int index) {
        if (eventQueue[index] == 0) {
            return 0;
        }
        int value = eventQueue[index];
        eventQueue[index] = 0;
        return value;
    }

}
