/*
 * Runs a vertical text menu. setMenu loads a row of menuItems, lays out the rows around an anchor,
 * greys out some items through actionMask and enters state 0 or 1. paint draws the visible window,
 * turns pointer taps into queued key codes and calls animate, which advances state 0 to 1 and 2 to
 * 3. handleInput moves the selection or stores a pendingAction and starts state 2. Reaching state
 * 3 calls activate, which performs the stored item's action and may open another menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputController {

    /**
     * Each row is one menu of text ids, which also act as action codes in activate. The last entry
     * is never listed because itemCount is length minus one; for rows 8 and 9 it is drawn as a
     * heading above the items.
     */
    public final short[][] menuItems = {
            {29, 30, 26, 4, 6, 7, 8, -1},
            {5, 10, 6, 11, 8, -1},
            {12, 13, -1},
            {38, 39, 40, -1},
            {27, 28, -1},
            {32, 33, -1},
            {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, -1},
            {35, 36, 37, -1},
            {18, 17, 16},
            {20, 21, 11}
    };
    public int itemHeight;
    private int halfItemHeight;
    private int selectedIndex;
    /**
     * 0 animates in, 1 accepts input, 2 animates out, and 3 runs activate at once.
     */
    private byte state;
    private int itemCount;
    private short[] currentItems;
    /**
     * Two x positions: even rows use slot 0 and odd rows slot 1, so alternate rows can move from
     * opposite sides.
     */
    private int[] currentPos = new int[2];
    /**
     * Only 14 row positions exist, so visibleCount must not exceed 14.
     */
    private int[] itemY = new int[14];
    public boolean active;
    /** Mirrors active for PlayerSprite, which reads it statically: no gameplay input while a menu is open. */
    public static boolean inputLocked;
    public int scrollOffset;
    public boolean scrollable = false;
    private int menuWidth;
    private int visibleCount;
    private int[] targetPos = new int[2];
    public boolean enabled = true;
    public int menuId = -1;
    public int prevMenuId = -1;
    public int anchorY;
    public int rowLimit;
    public int prevAnchorY;
    public int prevRowLimit;
    /**
     * Item id chosen in handleInput; activate reads it and then resets it to -1.
     */
    public int pendingAction;
    public int[] colorFrom = new int[4];
    public int[] colorTo = new int[4];
    public static final int[] iconTints = {0x000000, 0x43262E};
    public Image[] icons = new Image[2];
    private boolean focused;
    GameCanvas game;
    /**
     * Bit i set means item i is greyed and cannot be confirmed; being a long, it covers item
     * indexes 0 to 63.
     */
    public long actionMask;
    int[] fromRgb = new int[4];
    int[] toRgb = new int[4];
    int fromColor = 0xADF101;
    int toColor = 0x0884EA;

    public InputController(GameCanvas game) {
        this.game = game;
        splitColors(fromColor, toColor, fromRgb, toRgb);
    }

    public void computeMetrics() {
        // Must run before setMenu, which lays out rows with itemHeight, e.g. a 14-pixel font gives
        // 16-pixel rows.
        itemHeight = GameCanvas.smallFont.getHeight() + 2;
        halfItemHeight = itemHeight >> 1;
        menuWidth = GameCanvas.screenWidth * 3 >> 2;
    }

    public void loadIcons() {
        int w = 63;
        int h = GameCanvas.smallFontHeight + 1;
        for (int i = 0; i < 2; i++) {
            // Each icon is 63 pixels wide; drawIcon adds a second copy with transform 1 directly
            // to its right, giving a pair about 126 pixels wide.
            icons[i] = ImageLoader.createColorGradient(iconTints[i], 0xBAA79B, w, h);
        }
    }

    public void drawIcon(Image icon, Graphics g, int x, int y) {
        ImageLoader.drawImageFullClip(icon, x, y, 20, g);
        int w = icon.getWidth();
        ImageLoader.drawTransformed(x + w, y, w, icon.getHeight(), 0, 0, icon, g, 1);
    }

    public void setMenu(int menuId, int anchorY, int rowLimit, boolean reload, boolean animateIn) {
        // Reopening the menu that is already active is ignored unless reload is set.
        if (active && this.menuId == menuId && !reload) return;

        if (!GameCanvas.areKeysEnabled()) GameCanvas.enableKeys();
        GameCanvas.clearKeyBuffers();

        focus();
        inputLocked = active = true;
        actionMask = 0;

        prevMenuId = this.menuId;
        this.menuId = menuId;
        currentItems = menuItems[menuId];
        itemCount = currentItems.length - 1;

        // visibleCount is the smaller of rowLimit and itemCount, so rowLimit acts as the
        // window size.
        visibleCount = rowLimit > itemCount ? itemCount : rowLimit;
        selectedIndex = 0;
        scrollOffset = 0;
        // Centres the visible block on anchorY and lifts it 4 pixels, e.g. 5 rows of 16 at anchorY
        // 160 start at 116 and then step by 16 to 180.
        int startY = anchorY - (visibleCount * itemHeight >> 1) - 4;

        // The outgoing anchors are kept so that refresh can reopen the previous menu at its old
        // layout.
        prevAnchorY = this.anchorY;
        prevRowLimit = this.rowLimit;
        this.anchorY = anchorY;
        this.rowLimit = rowLimit;

        for (int i = 0; i < visibleCount; i++) {
            itemY[i] = startY;
            startY += itemHeight;
        }

        switch (menuId) {
            case 2:
                selectedIndex = SoundManager.isEnabled() ? 0 : 1;
                break;
            case 4:
                // Item 28 is greyed when there is no saved level or the saved level is the last
                // one.
                if (GameBase.savedLevel < 0 || GameBase.savedLevel == GameScene.levelCount - 1) {
                    for (int i = 0; i < itemCount; i++) {
                        if (currentItems[i] == 28) {
                            markGreyed(i);
                            break;
                        }
                    }
                }
                break;
            case 6:
                GameBase.loadRecord(2);
                int unlocked = GameScene.unlockedLevelIndex(GameBase.savedLevel);
                int total = GameScene.levels.length;
                // Items after unlocked + 1 are greyed, e.g. unlocked 2 leaves items 0 to 3 usable;
                // the loop bound is the level count, not itemCount.
                for (int i = 0; i < total; i++) {
                    if (i > unlocked + 1) {
                        markGreyed(i);
                    }
                }
                break;
            case 7:
                if (!GameBase.hintShown) {
                    for (int i = 0; i < itemCount; i++) {
                        if (currentItems[i] == 37) {
                            markGreyed(i);
                            break;
                        }
                    }
                }
                break;
        }

        // animateIn starts the entry animation in state 0 and clears the cursor; otherwise the
        // menu accepts input at once in state 1.
        setState(animateIn ? 0 : 1);
        if (animateIn) {
            GameBase.clearCursor();
        }
    }

    public void refresh() {
        if (prevMenuId >= 0) {
            // setMenu stores the current menu as prevMenuId, so calling refresh twice alternates
            // between the same two menus.
            setMenu(prevMenuId, prevAnchorY, prevRowLimit, false, true);
        }
    }

    public void paint(Graphics g) {
        if (!active) return;

        int end = scrollOffset + visibleCount;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int hitItem = -1;

        // Only the window from scrollOffset to scrollOffset + visibleCount is drawn, with row y
        // taken relative to the window.
        for (int i = scrollOffset; i < end; i++) {
            int px = currentPos[i % 2];
            int py = itemY[i - scrollOffset];

            if (state == 1 && i == selectedIndex) {
                int iconIdx = 1;
                if (game.currentScene == game.gameplayScene && GameplayScene.state == 0) {
                    iconIdx = 0;
                }

                // (screenWidth - 127) >> 1 centres the icon pair, e.g. 56 on a 240-pixel screen.
                // Greyed items use 0x555555, and item 220 is always drawn red.
                drawIcon(icons[iconIdx], g, GameCanvas.screenWidth - 127 >> 1, py);
                int textColor = isGreyed(i) ? 0x555555 : 0xFFFFFF;
                DrawUtil.drawOutlinedText(game.getString(currentItems[i]), g, px, itemY[i - scrollOffset],
                        currentItems[i] == 220 ? 0xFF0000 : textColor, 0x18B3FF, 17);
            } else {
                int colorLabelInner = GameScene.labelColors[0];
                int colorLabelOuter = GameScene.labelColors[1];
                DrawUtil.drawSplitText(game.getString(currentItems[i]), g, px, itemY[i - scrollOffset],
                        currentItems[i] == 220 ? 0xFF0000 : colorLabelInner, colorLabelOuter, 17);
            }

            // Pointer hits are detected while drawing: tapping the selected item queues key code
            // 16, while tapping another item only selects it.
            if (isInteractive()) {
                int textW = GameCanvas.smallFont.stringWidth(game.getString(currentItems[i]));
                if (GameCanvas.isPointerInRect(px - (textW >> 1), py - 1, textW, GameCanvas.smallFontHeight + 2)) {
                    hitItem = i;
                }
            }
        }

        if (menuId == 8 || menuId == 9) {
            int py = itemY[0] - GameCanvas.smallFontHeight - 6;
            int colorLabelInner = GameScene.labelColors[0];
            int colorLabelOuter = GameScene.labelColors[1];
            DrawUtil.drawSplitText(game.getString(currentItems[itemCount]), g, GameCanvas.centerX,
                    py, colorLabelInner, colorLabelOuter, 17);
        }

        if (hitItem >= 0) {
            if (hitItem == selectedIndex) {
                GameCanvas.queueKeyPress(16);
            } else {
                selectItem(hitItem);
            }
        }

        // Scroll arrows appear only in state 1, above when scrollOffset is past 0 and below when
        // items remain past the window; tapping an arrow's 11 by 6 area queues key code 4 or 8.
        if (state == 1) {
            int arrowY = anchorY - (visibleCount * itemHeight >> 1) - 14;

            if (scrollOffset > 0) {
                DrawUtil.drawTriangleDown(g, 0xFFFFFF, GameCanvas.centerX, arrowY);
                if (GameCanvas.isPointerInRect(GameCanvas.centerX - 5, arrowY, 11, 6)) {
                    GameCanvas.queueKeyPress(4);
                }
            }

            if (end < itemCount) {
                arrowY = anchorY + (visibleCount * itemHeight >> 1);
                DrawUtil.drawTriangleUp(g, 0xFFFFFF, GameCanvas.centerX, arrowY);
                if (GameCanvas.isPointerInRect(GameCanvas.centerX - 5, arrowY, 11, 6)) {
                    GameCanvas.queueKeyPress(8);
                }
            }
        }

        // State transitions are driven by painting, so a menu that is not painted never reaches
        // activate.
        animate();
    }

    public void splitColors(int from, int to, int[] fromComponents, int[] toComponents) {
        // Example: 0x151515 splits to 21, 21, 21, and the packed value goes in slot 3.
        int r1 = from >> 16 & 0xFF;
        int g1 = from >> 8 & 0xFF;
        int b1 = from & 0xFF;
        int r2 = to >> 16 & 0xFF;
        int g2 = to >> 8 & 0xFF;
        int b2 = to & 0xFF;

        fromComponents[0] = r1;
        fromComponents[1] = g1;
        fromComponents[2] = b1;
        toComponents[0] = r2;
        toComponents[1] = g2;
        toComponents[2] = b2;
        fromComponents[3] = from;
        toComponents[3] = to;
    }

    public void blendColors(int[] colorComponents, int[] targetComponents) {
        int result = 0;
        int shift = 16;
        for (int i = 0; i < 3; i++) {
            // Each call steps every channel toward its target and repacks slot 3, so the colour
            // fades over several frames.
            colorComponents[i] = GameBase.moveToward(colorComponents[i], targetComponents[i], 2, 8, 22);
            result |= (colorComponents[i] & 0xFF) << shift;
            shift -= 8;
        }
        colorComponents[3] = result;
    }

    public void setState(int state) {
        this.state = (byte) state;
        switch (state) {
            case 0:
                inputLocked = active = true;
                splitColors(0x151515, 0xFFFFFF, colorFrom, colorTo);
                targetPos[0] = GameBase.offsetX;
                targetPos[1] = GameBase.offsetX;
                // The two columns start one half-screen left and right of their target, so animate
                // draws them in from both sides.
                currentPos = new int[]{targetPos[0] - GameCanvas.centerX, targetPos[1] + GameCanvas.centerX};
                break;
            case 1:
                targetPos[0] = GameBase.offsetX;
                targetPos[1] = GameBase.offsetX;
                // Snaps positions to their targets and takes the final colour, in case the
                // animation was skipped.
                currentPos[0] = targetPos[0];
                currentPos[1] = targetPos[1];
                colorFrom[3] = colorTo[3];

                if (menuId == 0) {
                    GameBase.moveCursor(0, -1);
                } else {
                    GameBase.moveCursor(0, 1);
                }
                break;
            case 2:
                // Targets lie 60 pixels beyond each screen edge, so the rows leave the screen
                // before state 3 runs activate.
                targetPos[0] = -60;
                targetPos[1] = GameCanvas.screenWidth + 60;
                splitColors(0xFFFFFF, 0x151515, colorFrom, colorTo);
                GameBase.clearCursor();
                break;
            case 3:
                activate();
                break;
            default:
                break;
        }
    }

    public final void animate() {

        switch (state) {
            case 0:
            case 2:
                blendColors(colorFrom, colorTo);
                // Completion is judged by column 0 alone; once it arrives, state 0 moves to 1 and
                // state 2 moves to 3.
                if (currentPos[0] != targetPos[0]) {
                    int delta = 2;
                    int speed = 2;
                    int minVal = 28;
                    int length = currentPos.length;
                    for (int i = 0; i < length; i++) {
                        currentPos[i] = DrawUtil.moveToward(currentPos[i], targetPos[i], delta, speed, minVal);
                    }
                } else {
                    setState(this.state + 1);
                }
        }
    }

    public void activate() {

        // The active flag prevents the same pendingAction from running twice, since it is cleared
        // before dispatch.
        if (!active) {
            return;
        }

        inputLocked = active = false;
        switch (pendingAction) {
            case 4:
                game.gameplayScene.setState((byte) 1);
                break;
            case 5:
                game.gameScene.leavePause();
                break;
            case 6:
                if (game.currentScene == game.gameplayScene) {
                    game.gameplayScene.setState((byte) 3);
                } else {
                    game.gameplayScene.setState((byte) 3);
                    game.gameplayScene.setSection(2);
                    game.gameScene.returnPending = true;
                }
                break;
            case 7:
                game.gameplayScene.setState((byte) 2);
                break;
            case 8:
                setMenu(8, anchorY, rowLimit, false, true);
                break;
            case 10:
                game.gameScene.restartLevel();
                break;
            case 11:
                setMenu(9, anchorY, rowLimit, false, true);
                break;
            case 12:
            case 13:
                // Item 12 turns sound on and item 13 turns it off; in the game scene the sound
                // page is shown, otherwise menu 1 is reopened at the saved anchors.
                boolean sfxOn = pendingAction == 12;
                SoundManager.setEnabled(sfxOn);
                GameBase.saveRecord(1);
                if (game.currentScene == game.gameplayScene) {
                    if (sfxOn) {
                        SoundManager.queueSound(0, -1);
                    }

                    System.out.println("MENU_MUSIC_ON");
                    game.gameplayScene.setState((byte) 0);
                } else {
                    setMenu(1, prevAnchorY, prevRowLimit, false, true);
                }
                break;
            case 17:
                GameCanvas.requestExit();
                break;
            case 18:
                refresh();
                break;
            case 20:
                refresh();
                break;
            case 21:
                game.gameScene.leavePause();
                game.switchScene(game.gameScene, game.gameplayScene, false);
                break;
            case 26:
                game.gameplayScene.setState((byte) 5);
                break;
            case 27:
                game.gameplayScene.setState((byte) 11);
                break;
            case 28:
                game.gameScene.startLevel(GameBase.savedLevel + 1);
                break;
            case 29:
                setMenu(4, anchorY, rowLimit, false, true);
                break;
            case 30:
                setMenu(6, anchorY, rowLimit, false, true);
                break;
            case 31:
                setMenu(5, anchorY, rowLimit, false, true);
                break;
            case 35:
            case 36:
            case 37:
                // Items 35, 36 and 37 map to levels 0, 1 and 2, which are saved before the
                // settings scene opens.
                GameBase.level = pendingAction - 35;
                GameBase.saveRecord(1);
                GameBase.resetSave();
                game.titleScreen.setState(0);
                game.switchScene(game.currentScene, game.titleScreen, false);
                break;
            case 38:
            case 39:
            case 40:
                game.gameplayScene.setState((byte) 4);
                break;
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                // Level items use the selected row index, not the item id, to pick the level.
                game.gameScene.startLevel(GameScene.levelForIndex(selectedIndex));
                break;
        }

        pendingAction = -1;
    }

    public boolean isGreyed(int item) {
        return (actionMask & 1L << item) != 0L;
    }

    public void markGreyed(int item) {
        actionMask |= 1L << item;
    }

    public void blur() {
        focused = false;
    }

    public void focus() {
        focused = true;
    }

    public boolean isFocused() {
        return focused;
    }

    public void handleInput() {
        // Input is accepted only when isInteractive holds; the up and down triggers move the
        // selection through selectItem.
        if (!isInteractive()) return;
        if (GameCanvas.isMenuTriggered()) {
            selectItem(DrawUtil.prevIndex(selectedIndex, itemCount));
        } else if (GameCanvas.isActionTriggered()) {
            selectItem(DrawUtil.nextIndex(selectedIndex, itemCount));
        } else if (GameCanvas.isPressed(4144)) {
            // A greyed item ignores confirm. Item 27 with a saved game goes to openDialog
            // without the exit animation; every other item starts state 2.
            if (!isGreyed(selectedIndex)) {
                pendingAction = itemAt(selectedIndex);
                if (pendingAction == 27 && GameBase.savedLevel >= 0) {
                    game.gameplayScene.openDialog();
                } else {
                    setState(2);
                }
            }
        } else if (GameCanvas.isPressed(64)) {
            // Back behaviour depends on the menu: some activate the pending action, menu 4 returns
            // to menu 0, and others go back through refresh.
            switch (menuId) {
                case 2:
                case 3:
                case 7:
                    activate();
                    if (game.currentScene == game.gameplayScene) {
                        game.gameplayScene.setState((byte) 0);
                    }
                    break;
                case 4:
                    setMenu(0, anchorY, rowLimit, false, true);
                    break;
                case 5:
                case 6:
                case 8:
                    refresh();
                    break;
            }
        }
    }

    public void selectItem(int index) {
        selectedIndex = index;
        if (scrollable) {
            // A scrollable menu is re-centred by centerOffset; otherwise the window moves only
            // enough to show the item, e.g. 5 visible rows at offset 0 with item 7 selected give
            // offset 3.
            scrollOffset = DrawUtil.centerOffset(selectedIndex, visibleCount, itemCount);
        } else if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        } else if (scrollOffset + visibleCount - 1 < selectedIndex) {
            scrollOffset = selectedIndex - visibleCount + 1;
        }
    }

    public boolean isInteractive() {
        return state == 1 && isFocused();
    }

    public boolean isOpen() {
        return active;
    }

    public int itemAt(int index) {
        // The terminator entry at index itemCount is outside the range and throws like any other
        // bad index.
        if (index >= 0 && index < itemCount) {
            return currentItems[index];
        }
        throw new ArrayIndexOutOfBoundsException();
    }

    public int getSelected() {
        return selectedIndex;
    }
}
