/*
 * Runs a level. startLevel, showMenu and reset select a SceneManager scene and switch to this page
 * through the loading page, which loads the map and objects and then calls update to set up the
 * HUD, timers, weather and the scene's cutscene. onRender ticks the world and the clock while
 * nothing stops it, and onTouch paints the world, the weather, the HUD, the dialog box, the
 * cutscene and the menus in that order. Leaving a scene through the exit tile goes on to the next
 * scene of the level; the last scene scores the level, saves and shows the next story page.
 * GameScene also owns the dialog player, the two cutscene players, the weather and the runner
 * backgrounds, and the static popup and hints that the front end shares.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends GameBase {
    /**
     * Set by the constructor, which runs before the first paint, so GameBase.drawCursor and the
     * record code can always reach it.
     */
    public static GameScene instance;

    /**
     * Level L plays the scenes levelScenes[L] to levelScenes[L + 1] - 1.
     */
    public static final int[] levelScenes = {1, 5, 11, 17, 24, 31, 37, 45, 50, 56, 60};
    /**
     * Story page shown after level L; TitleScreen calls reset for pages 2 to 13 and goes back to
     * the main menu after page 14.
     */
    private static final int[] storyAfterLevel = {2, 3, 4, 6, 7, 8, 10, 11, 13, 14};
    /**
     * Level ids of the level-select rows.
     */
    public static int[] levels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static int levelCount = 10;
    /**
     * Scene count of /addi.bin, set by SceneManager.
     */
    public static int sceneCount;
    /**
     * Read by SceneManager.loadScene; it stays false, so every scene is read fresh from /scn.bin.
     */
    public static boolean sceneLoaded;
    /**
     * Laps of the runner stage before its finish, counted by TileMap.animateDown.
     */
    private static final int RUNNER_LAPS = 2;
    /**
     * Rows of {first scene, last scene, weather mode}: rain (1) in levels 3 and 7, snow (3) in
     * level 9 and the wind's streaks (2) over the last level's climb.
     */
    private static final int[][] weatherScenes = {{11, 15, 1}, {37, 44, 1}, {50, 55, 3}, {56, 59, 2}};

    /**
     * 0 play, 1 level result, 2 level failed.
     */
    public static int state;
    public static boolean paused;
    public static boolean inputBlocked;
    public static boolean skipRequested;
    public static boolean flashDisabled;
    public static boolean timerPaused;
    /**
     * Dialog id after the last text opcode of a skipped cutscene.
     */
    public static int nextSceneId = -1;

    /**
     * Level clock in milliseconds.
     */
    public static int elapsedTime;
    public static int elapsedTicks;
    /**
     * Count-down limit in milliseconds; 0 means the scene has no limit.
     */
    public static int timeLeft;
    /**
     * Ticks since the last combo hit; the combo counter is shown while it is below 60.
     */
    public static int comboTicks;
    private static long lastTime;

    public static int shakeX;
    public static int shakeY;
    private static int shakeTimer;
    public static int scrollY;
    private static int flashTimer;
    private static int hudFlash;

    public static int lineGap = 2;
    public static int textMarginX = 12;
    /**
     * No dialog icon means "no portrait": every icon of DialogPlayer.commandArgs[4] has one.
     */
    public static int noPortraitIcon = -1;

    public static int[] textColors = {0xFFEE2C, 0xFFB32C};
    public static int[] labelColors = {0xD8D0E0, 0x9A8CA8};
    public static int[] lineColors = {0x43262E, 0xBAA79B};
    /**
     * Star frames in image 52.
     */
    public static int frameCount = 3;

    public static Popup popup = new Popup();
    public static Hints hints = new Hints();

    /**
     * Image ids handed out through getRoutes: 0 panel corner, 6 digit strip, 7 portraits, 52
     * stars, 73 arrows, 5 the actors' shadow.
     */
    private int[] imageIds = {0, 6, 7, 52, 73, 5};
    public int arrowWidth;
    public int arrowHeight;

    public DialogPlayer dialogPlayer;
    public Cutscene cutscene;
    public Cutscene transition;
    public WeatherEffects weather;
    public ScrollingBackground scrollLayer;
    public ScrollingBackground parallaxLayer;

    public boolean returnPending;

    private int currentLevel;
    private int sceneIndex;
    /**
     * Scene that reset continues with after a story page; kept in record 2.
     */
    private static int pendingScene = -1;
    private static boolean freshLevel;
    /**
     * Set by showResultPage and friends while the world updates, and handled once the update is
     * over: 1 scene cleared, 2 failed, 3 restart the scene.
     */
    private static int resultKind;
    private int resultScore;
    private int resultStars;

    private boolean playerLocked;
    private static boolean messageFreeze;
    private boolean hudVisible = true;
    private boolean dialogOpen;
    private boolean scriptDialog;
    private boolean blackScreen;
    private boolean promptShown;
    private int introTimer;

    private int portraitIcon = -1;
    private int portraitExpression;
    private int portraitX;

    private static int challengeTimer = -1;
    private static int markX;
    private static int markY;

    private int effectTimer;
    /** The part of the player's pickup score already sent to the gold counter (or lost at a scene change). */
    private static int paidScore;
    private int effectX;
    private int effectY;

    private int[] labelType = new int[4];
    private int[] labelX = new int[4];
    private int[] labelY = new int[4];
    private int[] labelTimer = new int[4];

    private static final String[] labelTexts = {"\u62a4\u76fe", "\u8fde\u51fb", "\u5956\u52b1"};
    private static final String[] hintTexts = {
            "\u62fe\u53d6\u4eba\u7269\u9053\u5177\u53ef\u4ee5\u5207\u6362\u89d2\u8272|\u518d\u6309\u4e00\u6b215\u952e\u62fe\u53d6",
            "\u9760\u8fd1\u7269\u54c1\u63095\u952e\u62fe\u53d6"};
    private static final String clearText = "\u8fc7\u5173";
    private static final String failText = "\u6311\u6218\u5931\u8d25";
    private static final String retryText = "5\u952e\u91cd\u8bd5  \u53f3\u8f6f\u952e\u8fd4\u56de";
    private static final String promptText = "5\u952e\u786e\u8ba4  \u53f3\u8f6f\u952e\u53d6\u6d88";

    /**
     * Upgrade level to stat, clamped to the last entry.
     */
    private static final int[] upgradeTable = {0, 10, 25, 45, 70, 100};
    /**
     * Base attack of each hero form 0 to 5.
     */
    private static final int[] heroAttack = {4, 6, 5, 8, 10, 12};

    /**
     * Only the links are stored here: the other scenes, the resource loader and the screen size
     * do not exist yet.
     */
    public GameScene(GameCanvas canvas) {
        config = canvas;
        sprites = config.imageLoader;
        instance = this;
    }

    /**
     * A modal message box shared with the front end; any key closes it.
     */
    public static class Popup {
        private TextLayout text = new TextLayout();
        private boolean open;

        public void open(String message) {
            text.wrap(message, GameCanvas.smallFont, GameCanvas.screenWidth - 60);
            open = true;
            GameCanvas.clearKeyBuffers();
        }

        public boolean isOpen() {
            return open;
        }

        public void close() {
            open = false;
            GameCanvas.clearKeyBuffers();
        }

        public void draw(Graphics g) {
            int lineH = GameCanvas.smallFontHeight + 2;
            int w = GameCanvas.screenWidth - 40;
            int h = text.getLineCount() * lineH + 24;
            int y = GameCanvas.screenHeight - h >> 1;
            instance.drawPanel(g, 20, y, w, h, true);
            for (int i = 0; i < text.getLineCount(); i++) {
                drawSplitText(text.getLine(i), g, GameCanvas.centerX, y + 12 + i * lineH, textColors[0], textColors[1], 17);
            }
        }
    }

    /**
     * One-time tips: 0 for hero items, 1 for the other items. The flags are kept in record 1.
     */
    public static class Hints {
        public boolean[] shown = new boolean[2];

        public void show(int hint) {
            shown[hint] = true;
            popup.open(hintTexts[hint]);
            saveRecord(1);
        }
    }

    public boolean isBlackScreen() {
        // The soft-key labels are hidden behind a dialog's black screen.
        return blackScreen;
    }

    public void saveState(DataOutputStream ds) throws IOException {
        for (int i = 0; i < hints.shown.length; i++) {
            ds.writeBoolean(hints.shown[i]);
        }
    }

    public void loadState(DataInputStream ds) throws IOException {
        for (int i = 0; i < hints.shown.length; i++) {
            hints.shown[i] = ds.readBoolean();
        }
    }

    public static void saveSceneState(DataOutputStream ds) throws IOException {
        ds.writeShort(pendingScene);
    }

    public static void loadSceneState(DataInputStream ds) throws IOException {
        pendingScene = ds.readShort();
    }

    public static void resetSceneState() {
        pendingScene = -1;
    }

    /**
     * Runs once before the records are read, which then overwrite these defaults.
     */
    public void clearMenu() {
        for (int i = 0; i < hints.shown.length; i++) {
            hints.shown[i] = false;
        }
        pendingScene = -1;
    }

    /**
     * Runs once after the screen size is known.
     */
    public void initMenu() {
        dialogPlayer = new DialogPlayer(config);
        dialogPlayer.loadDialogs("/dialog.bin");
        cutscene = new Cutscene(config);
        transition = new Cutscene(config);
        weather = new WeatherEffects(config);
        weather.loadSparkleSheet();
    }

    /**
     * Called by the front end on every entry, after its images are loaded. Image 73 holds the
     * left, right, up and down arrows side by side.
     */
    public void prepare() {
        arrowWidth = sprites.getImageWidth(73) / 4;
        arrowHeight = sprites.getImageHeight(73);
    }

    public int[] getRoutes() {
        return imageIds;
    }

    public static int levelForIndex(int row) {
        return levels[row];
    }

    /**
     * Row of the last cleared level, or -1 when none is cleared.
     */
    public static int unlockedLevelIndex(int savedLevel) {
        for (int i = levels.length - 1; i >= 0; i--) {
            if (levels[i] <= savedLevel) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only scene 0 has a start marker, and it belongs to no level.
     */
    public static void selectSlot(int a, int b) {
    }

    public void startLevel(int n) {
        n = clamp(n, 0, levelCount - 1);
        freshLevel = true;
        enterScene(levelScenes[n]);
    }

    /**
     * Story page 1 ends the prologue and starts the first level.
     */
    public void showMenu(int n) {
        startLevel(n);
    }

    /**
     * Continues after a story page with the scene that was pending when the page opened.
     */
    public void reset() {
        if (pendingScene < levelScenes[0] || pendingScene >= levelScenes[levelCount]) {
            startLevel(savedLevel + 1);
            return;
        }
        freshLevel = pendingScene == levelScenes[levelOf(pendingScene)];
        enterScene(pendingScene);
    }

    public void restartLevel() {
        closePause();
        startLevel(currentLevel);
    }

    /**
     * Pause item 5 resumes play; it also runs before the pause menu leaves for the main menu, so it
     * never switches pages itself.
     */
    public void leavePause() {
        closePause();
        if (state == 0) {
            SoundManager.queueSound(0, -1);
        }
    }

    private static int levelOf(int scene) {
        for (int i = 0; i < levelCount; i++) {
            if (scene < levelScenes[i + 1]) {
                return i;
            }
        }
        return levelCount - 1;
    }

    /**
     * freshLevel must be set before this, because switchScene releases the player and
     * PlayerSprite.reset asks isRoundStart.
     */
    private void enterScene(int scene) {
        sceneIndex = scene;
        currentLevel = levelOf(scene);
        sceneLoaded = false;
        config.resourceLoader.switchScene(scene);
        config.switchScene(config.currentScene, this, true);
    }

    private void showStory(int page) {
        pendingScene = sceneIndex + 1;
        config.titleScreen.setState(page);
        config.switchScene(this, config.titleScreen, false);
    }

    /**
     * Runs when loading has finished: map, objects and camera are ready.
     */
    public void update() {
        state = 0;
        resultKind = 0;
        paused = false;
        messageFreeze = false;
        introTimer = 30;
        lastTime = System.currentTimeMillis();
        timeLeft = SceneManager.isBonusScene() ? 90000 : 0;
        paidScore = SceneManager.playerSprite.score;
        weather.resetMode();
        for (int i = 0; i < weatherScenes.length; i++) {
            if (sceneIndex >= weatherScenes[i][0] && sceneIndex <= weatherScenes[i][1]) {
                weather.setMode(weatherScenes[i][2], 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
        scrollLayer = null;
        parallaxLayer = null;
        if (SceneManager.isMonsterState()) {
            // SceneManager images 95 and 106 are always loaded in the runner state.
            scrollLayer = new ScrollingBackground(config, 95, 0, 4);
            parallaxLayer = new ScrollingBackground(config, 106, scrollLayer.height, 2);
            SceneManager.monsterSprite.enter();
        }
        config.resourceLoader.checkSpecialSprite();
        hudVisible = true;
        moveCursor(-1, 3);
        SoundManager.queueSound(0, -1);
        cutscene.pause();
        transition.pause();
        cutscene.startForCurrentScene();
        freshLevel = false;
    }

    /**
     * Every page switch that starts here comes through this, including the switch to the next
     * scene, so everything that belongs to one scene is dropped.
     */
    public void resetMenu() {
        closePause();
        returnPending = false;
        dialogOpen = false;
        scriptDialog = false;
        blackScreen = false;
        portraitIcon = -1;
        Cutscene.active = false;
        if (cutscene != null) {
            cutscene.pause();
            transition.pause();
            weather.resetMode();
            weather.clearSparkles();
        }
        scrollLayer = null;
        parallaxLayer = null;
        PlayerSprite.unfreeze();
        playerLocked = false;
        inputBlocked = false;
        messageFreeze = false;
        flashDisabled = false;
        promptShown = false;
        challengeTimer = -1;
        effectTimer = 0;
        flashTimer = 0;
        shakeTimer = 0;
        shakeX = shakeY = 0;
        for (int i = 0; i < labelTimer.length; i++) {
            labelTimer[i] = 0;
        }
        popup.close();
    }

    public static void showResultPage(int kind) {
        if (state == 0 && resultKind == 0) {
            resultKind = kind;
        }
    }

    public static void endRound(int kind) {
        showResultPage(kind);
    }

    /**
     * The shield's charges are used up: its ring and label go.
     */
    public static void onShieldUsedUp() {
        instance.effectTimer = 0;
        for (int i = 0; i < instance.labelTimer.length; i++) {
            if (instance.labelType[i] == 0) {
                instance.labelTimer[i] = 0;
            }
        }
    }

    /**
     * The runner left the view at the right: its score counts as the player's bonus.
     */
    public static void finishRunner(int side) {
        if (state == 0 && resultKind == 0) {
            SceneManager.playerSprite.addBonus(SceneManager.monsterSprite.computeScore());
            resultKind = 1;
        }
    }

    /**
     * The runner fell: the stretch starts again without resetting the level.
     */
    public void resetState() {
        showResultPage(3);
    }

    private void handleResult() {
        int kind = resultKind;
        resultKind = 0;
        switch (kind) {
            case 1:
                if (sceneIndex + 1 < levelScenes[currentLevel + 1]) {
                    enterScene(sceneIndex + 1);
                } else {
                    scoreLevel();
                }
                break;
            case 2:
                state = 2;
                SoundManager.stopAll();
                moveCursor(0, 1);
                break;
            case 3:
                enterScene(sceneIndex);
                break;
        }
    }

    /**
     * Scores are kept per difficulty: entry level*10 + L, and two bonus values per difficulty (best
     * combo and most kills).
     */
    private void scoreLevel() {
        PlayerSprite player = SceneManager.playerSprite;
        int score = player.computeScore();
        resultScore = score < 0 ? 0 : score;
        resultStars = resultScore >= 3000 ? 3 : (resultScore >= 1500 ? 2 : 1);
        int slot = level * 10 + currentLevel;
        if (resultScore > scores[slot]) {
            scores[slot] = resultScore;
        }
        if (resultStars > scoreStars[slot]) {
            scoreStars[slot] = resultStars;
        }
        if (player.maxCombo > bonuses[level * 2]) {
            bonuses[level * 2] = player.maxCombo;
        }
        if (player.killCount > bonuses[level * 2 + 1]) {
            bonuses[level * 2 + 1] = player.killCount;
        }
        if (currentLevel > savedLevel) {
            savedLevel = currentLevel;
        }
        pendingScene = sceneIndex + 1;
        saveRecord(2);
        saveRecord(3);
        state = 1;
        moveCursor(0, -1);
    }

    /**
     * After the result page: the story page of the next chapter, or the ending after the last
     * level, which also unlocks the hard difficulty.
     */
    private void leaveResult() {
        if (currentLevel == levelCount - 1) {
            hintShown = true;
            saveRecord(1);
        }
        showStory(storyAfterLevel[currentLevel]);
    }

    public static void setState(int s) {
        state = s;
    }

    /**
     * Ends a cutscene with a story page; the scene after this one is played when the page is
     * done.
     */
    public void setStage(int page) {
        showStory(page);
    }

    public void resumeGame() {
        playerLocked = false;
        hudVisible = true;
    }

    public void endTransition() {
        hudVisible = true;
    }

    public void lockPlayer() {
        playerLocked = true;
    }

    public void unlockPlayer() {
        playerLocked = false;
    }

    public void enterCutscene() {
        popup.close();
        challengeTimer = -1;
    }

    public void exitCutscene() {
        playerLocked = false;
        blackScreen = false;
    }

    public void hideHud() {
        hudVisible = false;
    }

    /**
     * The dialog fade-out (transition action 5) ends its dialog here, while the screen is black.
     */
    public void showHud() {
        hudVisible = true;
        if (dialogOpen && transition.isBusy()) {
            closeDialog();
        }
    }

    public static void prepareCutscene() {
        GameCanvas.clearKeyBuffers();
        nextSceneId = -1;
        skipRequested = false;
    }

    public void showText(int id) {
        scriptDialog = Cutscene.active;
        dialogOpen = true;
        flashDisabled = true;
        dialogPlayer.active = false;
        dialogPlayer.autoClose = false;
        dialogPlayer.startDialog(id);
        // An unknown id opens nothing; the script must still go on.
        if (!dialogPlayer.active) {
            closeDialog();
        }
    }

    public void showMessage(int id) {
        showText(id);
    }

    public void triggerEvent(int id) {
        showText(id);
    }

    /**
     * Effect hook of cutscenes 11 and 13.
     */
    public void triggerEvent() {
        flashScreen();
        shakeTimer = 12;
    }

    public static void pauseGame() {
        messageFreeze = true;
    }

    public void closeDialog() {
        dialogOpen = false;
        dialogPlayer.active = false;
        dialogPlayer.playing = false;
        portraitIcon = -1;
        messageFreeze = false;
        flashDisabled = false;
        if (scriptDialog) {
            scriptDialog = false;
            cutscene.advanceScript();
        }
    }

    /**
     * A new speaker slides in; the dialog text waits until the portrait is in place.
     */
    public void showPortrait(int icon, int expression) {
        if (icon != portraitIcon) {
            portraitX = -portraitWidth();
        }
        portraitIcon = icon;
        portraitExpression = expression;
    }

    public void hidePortrait() {
        portraitIcon = -1;
    }

    public void setExpression(int expression) {
        portraitExpression = expression;
    }

    public void startBlackScreen() {
        blackScreen = true;
    }

    public void endBlackScreen() {
        blackScreen = false;
    }

    public static void flashScreen() {
        flashTimer = 4;
    }

    /**
     * The world is dimmed while PlayerSprite runs a freeze sequence.
     */
    public static boolean isWorldDimmed() {
        return PlayerSprite.frozen;
    }

    public static boolean isOverlayReady() {
        return instance.config.normalImages[8] != null;
    }

    public void drawOverlay() {
        ImageLoader.drawAlphaTiled(screen, config.normalImages, 8, 0, 0, viewWidth, viewHeight);
        resetClip(screen);
    }

    public static void resetTimers() {
        elapsedTime = 0;
        elapsedTicks = 0;
        comboTicks = 0;
    }

    public static boolean isFirstLoad() {
        return freshLevel;
    }

    public static boolean isRoundStart() {
        return freshLevel;
    }

    public static boolean isGameFrozen() {
        return paused || messageFreeze;
    }

    /**
     * The boss ignores input during the start countdown and while a message is up.
     */
    public static boolean isInputHeld() {
        return instance.introTimer > 0 || instance.dialogOpen;
    }

    /**
     * Hero 3's cooldown has run out.
     */
    public static void onTimerExpired() {
        refreshHud();
    }

    public static void refreshHud() {
        hudFlash = 6;
    }

    public static void triggerShake() {
        shakeTimer = 12;
    }

    public static void resetShakeTimer() {
        shakeTimer = 6;
    }

    public static boolean isConfirmPressed() {
        return GameCanvas.isPressed(4144);
    }

    public static boolean isCancelPressed() {
        return GameCanvas.isPressed(64);
    }

    public static boolean isAttackPressed() {
        return GameCanvas.isPressed(4112);
    }

    public static boolean isSpecialPressed() {
        return GameCanvas.isPressed(128);
    }

    public static void clearInput() {
        GameCanvas.clearKeyBuffers();
    }

    private static boolean isRunnerWaiting() {
        return SceneManager.isMonsterState() && SceneManager.monsterSprite.mode == 0;
    }

    public static void closePrompt() {
        instance.promptShown = false;
        GameCanvas.clearKeyBuffers();
        moveCursor(-1, 3);
    }

    /**
     * The duel window opened by openDuelWindow: ready while the timer runs, timed out once when
     * it reaches 0, and closed by onChallengeAccepted.
     */
    public static boolean isTargetReady() {
        return challengeTimer > 0;
    }

    public static boolean isTimeout() {
        if (challengeTimer == 0) {
            challengeTimer = -1;
            return true;
        }
        return false;
    }

    /** The duel starts where tryHitOpponent placed the hero, who stands there until it ends. */
    public static void onChallengeAccepted() {
        challengeTimer = -1;
        SceneManager.playerSprite.velX = SceneManager.playerSprite.velY = 0;
    }

    public static boolean isSkillLocked() {
        return inputBlocked || PlayerSprite.frozen;
    }

    private static int upgrade(int lvl) {
        return upgradeTable[clamp(lvl, 0, upgradeTable.length - 1)];
    }

    public int getAttackBonus(int lvl) {
        return upgrade(lvl);
    }

    public int getHealthBonus(int lvl) {
        return upgrade(lvl) >> 1;
    }

    public int getExtraDamageBonus(int agility) {
        return upgrade(agility) / 5;
    }

    public int getSkillPower(int spirit) {
        return upgrade(spirit) / 4;
    }

    public int getAttackBonusFor(int hero, int weaponBonus) {
        return heroAttack[clamp(hero, 0, heroAttack.length - 1)] + weaponBonus * 2;
    }

    public int getAgilityBonus(int agility) {
        return upgrade(agility) / 10;
    }

    /**
     * Dodge chance in percent.
     */
    public int getDodgeChance(int lvl) {
        return upgrade(lvl) / 5;
    }

    public int getPowerValue(int spirit) {
        return upgrade(spirit) / 5;
    }

    public int getUsageBonus(int lvl) {
        return upgrade(lvl) / 2;
    }

    /**
     * SoundManager holds only the music, so the one-shot effects are short vibrations.
     */
    public static void vibrate(int ms, boolean a, boolean b) {
        if (vibrateOn) {
            Display.getDisplay(GameCanvas.midlet).vibrate(ms);
        }
    }

    public void playAttackSound() {
        vibrate(40, false, false);
    }

    public void playChaseSound() {
        vibrate(30, false, false);
    }

    public void playSkillSound() {
        vibrate(100, false, false);
    }

    /**
     * PlayerSprite has already vibrated for the dodge.
     */
    public void playMissSound() {
    }

    public static void playSwingSound() {
        vibrate(60, false, false);
    }

    public static void playStepSound() {
        vibrate(30, false, false);
    }

    public static void playSoundEffect(int id, int ms) {
        vibrate(ms, false, false);
    }

    /**
     * Marks the challenger and opens the duel window.
     */
    public static void openDuelWindow(int x, int y) {
        markX = x;
        markY = y;
        challengeTimer = 45;
    }

    /**
     * The shield ring around the player; the long form covers the respawn invulnerability.
     */
    public void spawnEffect(int type, int x, int y, boolean longer) {
        effectX = x;
        effectY = y;
        effectTimer = longer ? 40 : 20;
    }

    /**
     * A label rising from a world position; type 2 also sends sparkles to the gold counter.
     */
    public void showPopup(int type, int x, int y) {
        for (int i = 0; i < labelTimer.length; i++) {
            if (labelTimer[i] <= 0) {
                labelType[i] = clamp(type, 0, labelTexts.length - 1);
                labelX[i] = x;
                labelY[i] = y;
                labelTimer[i] = 24;
                break;
            }
        }
        if (type == 2) {
            // The sparkles carry what the pickups earned since the last one to the gold counter.
            int earned = SceneManager.playerSprite.score - paidScore;
            paidScore += earned;
            weather.emitSparkles(4, x, y, earned);
        }
    }

    private void openPause() {
        paused = true;
        SoundManager.stopAll();
        config.inputController.setMenu(1, offsetY, 5, true, true);
    }

    private void closePause() {
        paused = false;
        InputController.inputLocked = false;
        moveCursor(-1, Cutscene.active ? 5 : 3);
        lastTime = System.currentTimeMillis();
    }

    /**
     * The app was hidden: play stops behind the pause menu, and resuming restarts the music.
     */
    public void onHide() {
        SoundManager.stopAll();
        if (state == 0 && !paused && !returnPending) {
            openPause();
        }
    }

    public void onEnter() {
        // Help pages from the pause menu run on the front end's code.
        if (returnPending) {
            config.gameplayScene.onEnter();
            return;
        }
        if (popup.isOpen()) {
            if (GameCanvas.anyPressed()) {
                popup.close();
            }
            return;
        }
        if (state == 1) {
            if (isConfirmPressed()) {
                leaveResult();
            }
            return;
        }
        if (state == 2) {
            if (isConfirmPressed()) {
                restartLevel();
            } else if (isCancelPressed()) {
                config.switchScene(this, config.gameplayScene, false);
            }
            return;
        }
        if (paused) {
            // Back on the pause menu leaves it the same way as its first item.
            InputController menu = config.inputController;
            if (menu.menuId == 1 && menu.isInteractive() && isCancelPressed()) {
                menu.pendingAction = 5;
                menu.setState(2);
            }
            return;
        }
        if (Cutscene.active) {
            skipRequested = dialogOpen && GameCanvas.isPressed(131072);
            if (isCancelPressed() && !cutscene.isBusy()) {
                // Back skips the whole cutscene, so the open dialog closes without going on.
                scriptDialog = false;
                if (dialogOpen) {
                    closeDialog();
                }
            }
            cutscene.update();
        }
        if (dialogOpen) {
            dialogPlayer.handleInput();
            return;
        }
        GameplayScreen runner = SceneManager.monsterSprite;
        if (isRunnerWaiting() && isConfirmPressed()) {
            // The runner stage waits in mode 0 (GameplayScreen.showOptions/showConfirm) for the
            // player: confirming hands it the keys for its laps.
            runner.setMode(1);
            runner.resetCounters(RUNNER_LAPS);
        } else if (SceneManager.isMonsterState() && !runner.isNotReady() && !runner.isLocked()) {
            // The running runner's own keys: fire strikes (counting the combo), 0 its special.
            runner.checkActions();
        }
        if (!Cutscene.active && isCancelPressed() && canPause()) {
            openPause();
        }
    }

    /**
     * Back also answers PlayerSprite's own prompts, the grab struggle and the duel.
     */
    private boolean canPause() {
        PlayerSprite player = SceneManager.playerSprite;
        if (SceneManager.sprites[0] != player) {
            return true;
        }
        return !player.waitingForSelect && !player.pursuing && player.state != 12 && PlayerSprite.challenger == null;
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRender() {
        if (returnPending) {
            // The help ends when Back closes the topic menu.
            if (GameplayScene.state == 3 && !config.inputController.isOpen()) {
                returnPending = false;
                openPause();
            }
            return;
        }
        long now = System.currentTimeMillis();
        int dt = (int) (now - lastTime);
        lastTime = now;
        if (dt < 0 || dt > 200) {
            dt = 200;
        }
        PlayerSprite player = SceneManager.playerSprite;
        boolean onFoot = SceneManager.sprites[0] == player;
        inputBlocked = playerLocked || dialogOpen || state != 0;
        // The runner's start prompt holds the world too, until onEnter hands it the keys.
        boolean running = state == 0 && !paused && !messageFreeze && !popup.isOpen() && !isRunnerWaiting();
        if (running && onFoot && (player.waitingForSelect || player.pursuing)) {
            // PlayerSprite's prompts hold the world until they are answered, as the hint popup does.
            if (!promptShown) {
                promptShown = true;
                moveCursor(0, 1);
            }
            player.handlePrompt();
            running = false;
        }
        timerPaused = !running;
        if (running) {
            config.resourceLoader.update();
            if (!Cutscene.active && !dialogOpen) {
                elapsedTime += dt;
                if (timeLeft > 0) {
                    timeLeft -= dt;
                    if (timeLeft <= 0) {
                        timeLeft = 0;
                        showResultPage(2);
                    }
                }
            }
            elapsedTicks++;
            comboTicks++;
            if (introTimer > 0) {
                introTimer--;
            }
            if (challengeTimer > 0) {
                challengeTimer--;
            }
            if (onFoot && player.health <= 0) {
                showResultPage(2);
            }
            // Nothing else ends a won climb: the boss at lap 5 holds the climber (mode 1), so the
            // climb is cleared once its message is read.
            if (SceneManager.isBossState() && TileMap.getAnimCycle() >= 5) {
                SceneManager.playerSprite.addBonus(SceneManager.bossSprite.getScore());
                showResultPage(1);
            }
        }
        updateEffects();
        if (resultKind != 0) {
            handleResult();
        }
    }

    private void updateEffects() {
        if (shakeTimer > 0) {
            shakeTimer--;
            shakeX = GameCanvas.randomInRange(-3, 3);
            shakeY = GameCanvas.randomInRange(-2, 2);
        } else {
            shakeX = shakeY = 0;
        }
        if (dialogOpen && dialogPlayer.delay > 0) {
            // [word=shake] in a dialog line.
            shakeTimer = dialogPlayer.delay;
            dialogPlayer.delay = 0;
        }
        if (effectTimer > 0) {
            effectTimer--;
        }
        if (hudFlash > 0) {
            hudFlash--;
        }
        for (int i = 0; i < labelTimer.length; i++) {
            if (labelTimer[i] > 0) {
                labelTimer[i]--;
                labelY[i]--;
            }
        }
        // The portrait slides in before its line starts, and out before an auto-closing dialog
        // ends.
        int target = portraitIcon >= 0 ? 0 : -portraitWidth();
        portraitX = moveToward(portraitX, target, 2, 4, 16);
        if (dialogOpen && portraitX == target) {
            if (portraitIcon < 0 && dialogPlayer.autoClose) {
                dialogPlayer.autoClose = false;
                closeDialog();
            } else if (!dialogPlayer.playing) {
                dialogPlayer.playing = true;
            }
        }
    }

    public void onTouch() {
        Graphics g = screen;
        if (returnPending) {
            config.gameplayScene.onTouch();
            return;
        }
        boolean still = paused || messageFreeze || state != 0;
        fillScreen(g, 0);
        g.translate(shakeX, shakeY);
        scrollY = TileMap.viewY;
        config.tileMap.paint(g);
        if (parallaxLayer != null) {
            // Over the map's top rows: TileMap.paint fills the whole view.
            scrollLayer.paint(g);
            parallaxLayer.paint(g);
        }
        config.resourceLoader.paint(g);
        weather.render(g, still);
        weather.drawSplashes(g, still);
        resetClip(g);
        g.translate(-shakeX, -shakeY);
        weather.drawSparkles(g, TileMap.viewX + 4, TileMap.viewY + 20, still);
        resetClip(g);
        drawEffects(g);
        if (hudVisible && state == 0) {
            drawHud(g);
        }
        if (state == 0 && (isRunnerWaiting() || SceneManager.sprites[0] == SceneManager.playerSprite
                && (SceneManager.playerSprite.waitingForSelect || SceneManager.playerSprite.pursuing))) {
            drawCenteredBox(g, promptText, null, viewHeight >> 2);
        }
        if (blackScreen) {
            fillScreen(g, 0);
        }
        if (Cutscene.active) {
            cutscene.draw(g);
        }
        if (dialogOpen) {
            drawDialog(g);
        }
        cutscene.render(g);
        transition.render(g);
        // A cutscene may have left for a story page.
        if (config.currentScene != this) {
            return;
        }
        resetClip(g);
        if (flashTimer > 0) {
            flashTimer--;
            fillScreen(g, 0xFFFFFF);
        }
        if (state == 1) {
            drawResult(g);
        } else if (state == 2) {
            drawCenteredBox(g, failText, retryText, offsetY);
        } else if (paused) {
            ImageLoader.drawAlphaTiled(g, config.normalImages, 8, 0, 0, viewWidth, viewHeight);
            int h = 5 * config.inputController.itemHeight + 24;
            drawPanel(g, offsetX - 70, offsetY - (h >> 1) - 4, 140, h, true);
        }
        if (popup.isOpen()) {
            popup.draw(g);
        }
        config.inputController.paint(g);
    }

    private void drawHud(Graphics g) {
        Actor main = SceneManager.sprites[0];
        int x = 4;
        int y = 4;
        drawBar(g, x, y, 64, 5, main.health, main.maxHealth, 0xE03030);
        if (main == SceneManager.playerSprite) {
            PlayerSprite player = SceneManager.playerSprite;
            drawBar(g, x, y + 7, 64, 3, player.energy, player.maxEnergy, hudFlash > 0 ? 0xFFFFFF : 0x30A0F0);
            drawBar(g, x, y + 12, 64, 3, player.rage, 80, 0xF0C020);
            drawDigits(g, PlayerSprite.currentGold, x, y + 18, 20);
            if (player.comboCount > 1 && comboTicks < 60) {
                drawDigits(g, player.comboCount, viewWidth - 4, 40, 24);
            }
        }
        int seconds = (timeLeft > 0 ? timeLeft : elapsedTime) / 1000;
        drawDigits(g, seconds, viewWidth - 4, y, 24);
        if (isTargetReady() && (elapsedTicks & 2) == 0) {
            drawSplitText("!", g, markX - TileMap.viewX, markY - TileMap.viewY, 0xFF3030, 0xFFFFFF, 33);
        }
    }

    private void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        fillRect(g, x - 1, y - 1, w + 2, h + 2, 0x202020);
        if (max > 0 && value > 0) {
            fillRect(g, x, y, w * clamp(value, 0, max) / max, h, color);
        }
    }

    /**
     * Image 6 holds 13 equal frames: the digits 0 to 9, then +, - and x.
     */
    private void drawDigits(Graphics g, int value, int x, int y, int anchor) {
        Image digits = sprites.images[6];
        if (digits != null) {
            drawNumber(value, x, y, digits.getWidth() / 13, 0, -1, digits, g, anchor);
            resetClip(g);
        }
    }

    private void drawEffects(Graphics g) {
        if (effectTimer > 0) {
            int r = 14 + (effectTimer & 3);
            g.setColor(0x80E0FF);
            g.drawArc(effectX - TileMap.viewX - r, effectY - TileMap.viewY - 30 - r, r << 1, r << 1, 0, 360);
        }
        for (int i = 0; i < labelTimer.length; i++) {
            if (labelTimer[i] > 0) {
                drawSplitText(labelTexts[labelType[i]], g, labelX[i] - TileMap.viewX, labelY[i] - TileMap.viewY,
                        textColors[0], textColors[1], 33);
            }
        }
    }

    /**
     * The box sits above the soft-key labels; a portrait from image 7 (9 icons across, 5
     * expressions down) stands on its left edge.
     */
    private void drawDialog(Graphics g) {
        int boxH = (GameCanvas.smallFontHeight + lineGap) * 2 + 12;
        int boxY = viewHeight - frameHeight - boxH - 4;
        Image faces = sprites.images[7];
        // The face is the speaking talker's, looked up for each line (DialogPlayer.portraitIndex).
        int icon = dialogPlayer.portraitIndex;
        if (faces != null && portraitX > -portraitWidth() && portraitIcon >= 0 && icon >= 0) {
            int fh = faces.getHeight() / 5;
            icon = clamp(icon, 0, 8);
            int expression = clamp(portraitExpression, 0, 4);
            ImageLoader.drawClippedImage(portraitX, boxY - fh, portraitWidth(), fh,
                    icon * portraitWidth(), expression * fh, faces, g);
            resetClip(g);
        }
        drawPanel(g, textMarginX - 6, boxY, viewWidth - (textMarginX - 6 << 1), boxH, true);
        dialogPlayer.draw(g, textMarginX, boxY + 6, 0);
        resetClip(g);
    }

    private int portraitWidth() {
        int w = sprites.getImageWidth(7) / 9;
        return w > 0 ? w : 40;
    }

    private void drawResult(Graphics g) {
        int y = drawCenteredBox(g, clearText, String.valueOf(resultScore), offsetY - 10);
        Image stars = sprites.images[52];
        if (stars != null) {
            int w = stars.getWidth() / frameCount;
            ImageLoader.drawClippedImage(offsetX - (w >> 1), y, w, stars.getHeight(), (resultStars - 1) * w, 0, stars, g);
            resetClip(g);
        }
    }

    /**
     * Draws one or two centred lines in a panel and returns the y just under the text.
     */
    private int drawCenteredBox(Graphics g, String first, String second, int centerY) {
        int lineH = GameCanvas.smallFontHeight + 4;
        int lines = second == null ? 1 : 2;
        int h = lines * lineH + 40;
        int y = centerY - (h >> 1);
        drawPanel(g, 20, y, viewWidth - 40, h, true);
        drawSplitText(first, g, offsetX, y + 10, textColors[0], textColors[1], 17);
        if (second != null) {
            drawSplitText(second, g, offsetX, y + 10 + lineH, textColors[0], textColors[1], 17);
        }
        return y + 10 + lines * lineH;
    }

    /**
     * A dark box with a two-colour frame and image 0 in its corners.
     */
    public void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled) {
        resetClip(g);
        if (filled) {
            fillRect(g, x, y, w, h, 0x1C1024);
        }
        g.setColor(lineColors[1]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(lineColors[0]);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        Image corner = sprites.images[0];
        if (corner != null) {
            int cw = corner.getWidth();
            int ch = corner.getHeight();
            ImageLoader.drawImageFullClip(corner, x, y, 20, g);
            ImageLoader.drawImageFullClip(corner, x + w - cw, y + h - ch, 20, g);
        }
    }

    public void drawLeftArrow(Graphics g, int x, int y) {
        drawArrow(g, 0, x, y);
    }

    public void drawRightArrow(Graphics g, int x, int y) {
        drawArrow(g, 1, x, y);
    }

    /**
     * Up and down arrows are centred on x; the up arrow ends at y and the down arrow starts there.
     */
    public void drawUpArrow(Graphics g, int x, int y) {
        drawArrow(g, 2, x - (arrowWidth >> 1), y - arrowHeight);
    }

    public void drawDownArrow(Graphics g, int x, int y) {
        drawArrow(g, 3, x - (arrowWidth >> 1), y);
    }

    private void drawArrow(Graphics g, int frame, int x, int y) {
        if (sprites.images[73] != null) {
            sprites.drawIndexed(x, y, arrowWidth, arrowHeight, frame * arrowWidth, 0, 73, g);
            resetClip(g);
        }
    }
}
