/*
 * Runs the front-end screens as a small state machine. setState stores the previous state, resets
 * the frame counter and prepares the layout or menu for the new state. onTouch draws whatever the
 * current state needs on every frame, and onEnter routes key and pointer input by state. update
 * lays out the box first, because several states depend on it, then enters state -1 on the first
 * run and state 0 after that. State and prevState are static, so they are shared across instances.
 * State 12 is an overlay that stores the cursor position and restores it when any key is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameplayScene extends GameBase {
    /**
     * Image ids handed out through getRoutes; LoadingScreen marks each of them as needed before
     * this scene is opened.
     */
    private int[] imageIds = {12, 26, 71, 72, 4, 18, 28, 52, 75, 73, 0};
    TextLayout list;
    public static int state;
    public static int prevState;
    /** Set through setSection when the help pages run over a paused level (2); 0 in the front end. */
    public int section;
    /**
     * Cursor position stored on entering state 12 and put back when that state ends.
     */
    public static int savedX, savedY;
    public int itemCount;
    public int visibleRows;
    public int scrollOffset;
    /**
     * Reset to 0 by every setState call; it drives the intro timeline and the blinking prompt in
     * state 12.
     */
    private int frame;
    public static int listScroll;
    public int bounceCounter;
    public int bounceOffset;
    public int contentY;
    public int marginLeft = 20;
    public int marginRight = 40;
    /**
     * Current horizontal position of the detail rows, stepped toward slideTarget on each draw;
     * list scrolling and the bonus lines wait until the two are equal.
     */
    public int slideX;
    public int slideTarget;
    /**
     * Index of the first detail row shown; it runs from 0 while firstItem + visibleItems stays no
     * greater than itemTotal.
     */
    public int firstItem;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int headerY;
    public int visibleItems;
    public int itemTotal;
    /**
     * Header baseline; layoutBox sets it, and drawHeader overwrites it with the line under the
     * icon in states 5 and 11.
     */
    int topY;
    int boxWidth;
    int boxHeight;
    static boolean started=false;
    int boxY;
    int boxX;
    private int selectedIndex;
    private boolean showingDialog;
    private int dialogWidth;
    private int dialogHeight;
    private boolean firstRun = true;
    private static String copyrightText = "\u7248\u672c\u53f7:V1.0.0||\u7248\u6743\u6240\u5c5e|\u793a\u4f8b\u8f6f\u4ef6|\u5de5\u4f5c\u5ba4||\u5ba2\u670d\u7535\u8bdd:|000-00000000||\u5ba2\u670d\u90ae\u7bb1:|support@studio.example";

    public GameplayScene(GameCanvas canvas) {
        config = canvas;
        sprites = config.imageLoader;
        list = new TextLayout();
    }

    /**
     * Records the outgoing state before doing the per-state setup, so state 12 can later return to
     * the state it interrupted.
     */
    public void setState(byte newState) {
        frame = 0;
        prevState = state;
        state = newState;
        switch (newState) {
            case -1:
                moveCursor(0, 2);
                break;
            case 0:
                bounceCounter = 0;
                bounceOffset = 0;
                SoundManager.queueSound(0, -1);
                clearCursor();
                break;
            case 1:
                showEnterPrompt();
                break;
            case 2:
                showCopyright();
                break;
            case 3:
                showExitPrompt();
                break;
            case 4:
                showPage(config.inputController.getSelected());
                break;
            case 5:
                layoutPanel();
                break;
            case 6:
                showHint();
                break;
            case 7:
                // Centres the menu in the area between the header line and the bottom of the view.
                config.inputController.setMenu(5, topY + (viewHeight - topY >> 1), 5, true, true);
                break;
            case 11:
                showTitle();
                break;
            case 12:
                // Stores the cursor before hiding it, so the exit path in onEnter can restore it
                // exactly.
                savedX = GameBase.cursorX;
                savedY = GameBase.cursorY;
                GameBase.moveCursor(-1, -1);
                break;
        }
    }

    private void showEnterPrompt() {
        int centerY = boxY + (boxHeight >> 1);
        config.inputController.setMenu(2, centerY, 2, true, true);
    }

    public void layoutText() {
        // Tall screens of 320 px or more get 10 extra pixels between the image and the menu.
        int extra = viewHeight >= 320 ? 10 : 0;
        int textBottom = contentY + sprites.getImageHeight(71) + extra;
        int spaceHeight = viewHeight - textBottom;
        // The + binds before the shift, so this is the midpoint of textBottom and the view bottom;
        // for example, textBottom 200 and viewHeight 320 give 260.
        int centerY = textBottom + viewHeight >> 1;
        // Rows that fit in the remaining space after 12 px of padding; with spaceHeight 120 and
        // itemHeight 20 this is (120-12)/20 = 5.
        int count = (spaceHeight - 12) / config.inputController.itemHeight;
        config.inputController.setMenu(0, centerY, count, true, true);
    }

    public void showExitPrompt() {
        int centerY = boxY + (boxHeight >> 1);
        config.inputController.setMenu(3, centerY, 10, true, true);
    }

    public void showCopyright() {
        list.wrap(copyrightText, GameCanvas.smallFont, viewWidth);
        scrollOffset = 0;
        listScroll = 0;
        GameBase.moveCursor(-1, 1);
    }

    public void showPage(int pageIndex) {
        // Page strings are stored one after another starting at id 41, so the selected menu index
        // picks the page.
        String text = config.getString(41 + pageIndex);
        list.wrap(text, GameCanvas.smallFont, viewWidth - 30);
        scrollOffset = 0;
        itemCount = list.getLineCount();
        // For example, viewHeight 320, frameHeight 20 and font height 14 give (320-20-20)/16 = 17
        // rows.
        visibleRows = (viewHeight - 20 - frameHeight) / (GameCanvas.smallFontHeight + 2);
        GameBase.moveCursor(-1, 1);
    }

    public void layoutPanel() {
        headerY = topY + 8;
        // Panel takes 90% of the width and is centred; viewWidth 240 gives width 216 and panelX
        // 12.
        panelWidth = 90 * viewWidth / 100;
        panelX = viewWidth - panelWidth >> 1;
        panelY = headerY + GameCanvas.smallFontHeight + 8;
        // The height leaves room for two text rows under the panel, where drawDetail puts the
        // bonus lines.
        panelHeight = viewHeight - frameHeight - 8 - panelY - 2 * (GameCanvas.smallFontHeight + 2);
        setSlide(false);
        GameBase.moveCursor(-1, 1);
    }

    // Intro animation: sliding images, white flashes, then the growing bar.
    private void animateEntrance() {
        DrawUtil.fillScreen(screen, 0);
        // For the first 8 frames the two images slide in from opposite sides and meet at their
        // final positions on frame 7.
        if (frame < 8) {
            // At frame 0 x is 1/8 of the free width, and at frame 7 it reaches the right edge.
            sprites.drawIndexedAt(12, (viewWidth - sprites.getImageWidth(12)) * (frame + 1) / 8, 40, 20, screen);
            sprites.drawIndexedAt(4, viewWidth * (8 - frame - 1) / 8, 40, 20, screen);
        } else {
            int stripWidth = sprites.getImageWidth(26);
            int stripHeight = sprites.getImageHeight(26);
            sprites.drawIndexedAt(26, 0, 40, 20, screen);
            // A second copy of image 26 is drawn with transform 2 directly below the first.
            sprites.drawIndexedTransformed(0, 40 + stripHeight, stripWidth, stripHeight, 0, 0, 26, screen, 2);
            // A second column of tiles is added only when one tile does not cover the view width.
            if (stripWidth < viewWidth) {
                sprites.drawIndexedAt(26, stripWidth, 40, 20, screen);
                sprites.drawIndexedTransformed(stripWidth, 40 + stripHeight, stripWidth, stripHeight, 0, 0, 26, screen, 2);
            }
            sprites.drawIndexedAt(12, viewWidth - sprites.getImageWidth(12), 40, 20, screen);
            sprites.drawIndexedAt(4, 0, 40, 20, screen);
        }
        if (frame >= 16) {
            // The icon is centred using the width of image 71 plus 20 px, which leaves room for
            // the image 72 cap drawn to its right.
            int iconX = (viewWidth - sprites.getImageWidth(71) - 20 >> 1);
            contentY = 40 + sprites.getImageHeight(12) + bounceOffset;
            // The visible width grows by (frame-16)/27 of the image and reaches the full image at
            // frame 43.
            sprites.drawIndexed(iconX, contentY, sprites.getImageWidth(71) * (frame - 16) / 27, sprites.getImageHeight(71), 0, 0, 71, screen);
            if (frame < 44) {
                // The overlay index counts down as frames pass; with 11 images it is 10 at frame
                // 16 and 0 at frame 43, so the image fades in.
                ImageLoader.drawAlphaTiled(screen, config.normalImages, (config.normalImages.length - 1) * (28 - frame + 16) / 28, 0, contentY, viewWidth, sprites.getImageHeight(71));
            } else {
                bounceCounter++;
                if (bounceCounter < 12) {
                    // For the first 11 frames from frame 44 the offset alternates between 2 and 0,
                    // then it stays at its last value.
                    bounceOffset = (bounceCounter % 2) << 1;
                }
                // The step is 0 at frame 44 and is capped at 3, choosing one of the four
                // horizontal frames in image 72.
                int step = frame - 16 - 28;
                int maxStep = 3;
                int stepIndex = (step > maxStep) ? maxStep : step;
                int capY = contentY + (sprites.getImageHeight(71) - sprites.getImageHeight(72) >> 1);
                sprites.drawIndexed(iconX + sprites.getImageWidth(71), capY, sprites.getImageWidth(72) / 4, sprites.getImageHeight(72), stepIndex * sprites.getImageWidth(72) / 4, 0, 72, screen);
            }
        }
        if (frame <= 16) {
            // White flashes fill the screen on frames 10, 12, 14 and 16, over everything drawn
            // earlier.
            if (frame > 8 && frame % 2 == 0) {
                DrawUtil.fillScreen(screen, 0xFFFFFF);
            }
            if (frame == 16) {
                // The menu is laid out once, at frame 16, using the contentY that was set earlier
                // in this same call.
                layoutText();
            }
        }
        frame++;
    }

    private void drawScrollList() {
        drawBackground();
        int lineCount = list.getLineCount();
        int top = 20;
        int bottom = viewHeight - 40;
        int rowStep = GameCanvas.smallFontHeight + 2;
        // The clip keeps the scrolling lines inside the band between top and bottom.
        screen.setClip(0, top, viewWidth, bottom - top);
        // The first line starts at the bottom of the band and all lines move up together as
        // listScroll grows.
        int rowY = bottom - listScroll;
        for (int i = 0; i < lineCount; i++) {
            // Only lines that overlap the band are drawn; the rest still advance rowY.
            if (rowY + GameCanvas.smallFontHeight > top && rowY < bottom) {
                list.drawLine(i, screen, offsetX, rowY, 0xFFFFFF, 17);
            }
            rowY += rowStep;
        }
        listScroll += 2;
        // After the loop rowY lies just past the last line; once that point has moved above the
        // band the text restarts from the bottom.
        if (rowY < top) {
            listScroll = 0;
        }
    }

    public void drawList() {
        drawBackground();
        int top = 20;
        // Draws visibleRows lines starting at scrollOffset and leaves a blank row wherever the
        // text runs out.
        for (int i = 0; i < visibleRows; i++) {
            int index = scrollOffset + i;
            if (index < itemCount) {
                list.drawLine(index, screen, offsetX, top, 0xFFFFFF, 17);
            }
            top += GameCanvas.smallFontHeight + 2;
        }
        // When there are lines above or below the visible rows, an indicator is drawn, and a tap
        // on it queues a key code whose bits lie inside the masks handleListInput tests.
        if (scrollOffset > 0) {
            int arrowY = 10;
            drawTriangleDown(screen, 0xFFFFFF, offsetX, arrowY);
            if (GameCanvas.isPointerInRect(GameCanvas.centerX - 5, arrowY, 11, 6)) {
                GameCanvas.queueKeyPress(4);
            }
        }
        if (scrollOffset + visibleRows < itemCount) {
            int arrowY = 20 + (visibleRows + 1) * (GameCanvas.smallFontHeight + 1);
            drawTriangleUp(screen, 0xFFFFFF, offsetX, arrowY);
            if (GameCanvas.isPointerInRect(GameCanvas.centerX - 5, arrowY, 11, 6)) {
                GameCanvas.queueKeyPress(8);
            }
        }
    }

    private void drawDetail() {
        drawBackground();
        // The header string id is 35 plus selectedIndex, and each row label is 51 plus the row
        // index.
        int textId = selectedIndex + 35;
        int firstStringId = 51;
        drawSplitText(config.getString(textId), screen, offsetX, headerY, 0xFFFFFF, 0xCFB6E4, 17);
        int arrowWidth = config.gameScene.arrowWidth;
        int arrowHeight = config.gameScene.arrowHeight;
        int halfTextWidth = GameCanvas.smallFont.stringWidth(config.getString(textId)) >> 1;
        // The arrows sit 4 px outside each side of the centred header text.
        int leftArrowX = offsetX - halfTextWidth - arrowWidth - 4;
        int rightArrowX = offsetX + halfTextWidth + 4;
        int arrowY = headerY + (GameCanvas.smallFontHeight - arrowHeight >> 1);
        config.gameScene.drawLeftArrow(screen, leftArrowX, arrowY);
        config.gameScene.drawRightArrow(screen, rightArrowX, arrowY);
        // The tap areas add 4 px around each arrow and queue exactly the codes handleDetailInput
        // checks, so a tap acts like the key.
        if (GameCanvas.isPointerInRect(leftArrowX - 4, arrowY - 4, arrowWidth + 8, arrowHeight + 8)) {
            GameCanvas.queueKeyPress(0x0801);
        } else if (GameCanvas.isPointerInRect(rightArrowX - 4, arrowY - 4, arrowWidth + 8, arrowHeight + 8)) {
            GameCanvas.queueKeyPress(0x2002);
        }
        config.gameScene.drawPanel(screen, panelX, panelY, panelWidth, panelHeight, true);
        int pad = 20;
        int rowH = GameCanvas.smallFontHeight + 2;
        // Rows that fit after 20 px of padding at the top and bottom; panelHeight 200 with rowH 16
        // gives (200-40)/16 = 10.
        visibleItems = (panelHeight - (pad << 1)) / rowH;
        itemTotal = 10;
        int textW = panelWidth - marginLeft - marginRight;
        int fg = GameScene.textColors[0];
        int bg = GameScene.textColors[1];
        // The block of visible rows is centred vertically in the panel.
        int rowY = panelY + (panelHeight >> 1) - (visibleItems * rowH >> 1);
        int lineY = rowY;
        for (int item = firstItem; item < firstItem + visibleItems; item++) {
            if (item < itemTotal) {
                // Scores and star counts hold 10 entries per category, so entry selectedIndex*10 +
                // item belongs to this row.
                int value = scores[selectedIndex * 10 + item];
                int stars = scoreStars[selectedIndex * 10 + item];
                // The value is right-aligned at the text column's right edge (anchor 24), and its
                // star frame starts 5 px to the right of that edge.
                int valueX = slideX + textW;
                drawSplitText(config.getString(firstStringId + item), screen, slideX, lineY, fg, bg, 20);
                drawSplitText(value + "", screen, valueX, lineY, fg, bg, 24);
                int starY = lineY - (sprites.getImageHeight(52) - GameCanvas.smallFontHeight >> 1);
                drawItem(screen, stars, valueX + 5, starY);
                lineY += rowH;
            }
        }
        // Scroll arrows and bonus lines are drawn only after the slide has finished.
        if (slideX == slideTarget) {
            if (firstItem > 0) {
                int upY = rowY - 4;
                config.gameScene.drawUpArrow(screen, offsetX, upY);
                if (GameCanvas.isPointerInRect(offsetX - 10, upY - 20, 20, 20)) {
                    GameCanvas.queueKeyPress(4);
                }
            }
            if (firstItem + visibleItems < itemTotal) {
                int downY = lineY + 2;
                config.gameScene.drawDownArrow(screen, offsetX, downY);
                if (GameCanvas.isPointerInRect(offsetX - 10, downY, 20, 20)) {
                    GameCanvas.queueKeyPress(8);
                }
            }
            int hintY = lineY + (rowH + 10);
            // On views narrower than 240 px the bonus labels shift 20 px to the left.
            int shift = viewWidth < 240 ? 20 : 0;
            drawSplitText(config.getString(173), screen, slideX - shift, hintY, fg, bg, 20);
            // Bonuses hold two values per category, at selectedIndex*2 and selectedIndex*2+1.
            drawSplitText(bonuses[selectedIndex * 2] + "", screen, slideX + textW, hintY, fg, bg, 24);
            int hint2Y = hintY + rowH;
            drawSplitText(config.getString(172), screen, slideX - shift, hint2Y, fg, bg, 20);
            drawSplitText(bonuses[selectedIndex * 2 + 1] + "", screen, slideX + textW, hint2Y, fg, bg, 24);
        }
        slideX = moveToward(slideX, slideTarget, 2, 16, 48);
    }

    /**
     * A count of 0 or less draws nothing; a count n draws frame n-1 of image 52, which is split
     * into GameScene.frameCount equal frames.
     */
    public void drawItem(Graphics graphics, int count, int x, int y) {
        int frameIndex = count - 1;
        if (frameIndex < 0) {
            return;
        }
        int frameWidth = sprites.getImageWidth(52) / GameScene.frameCount;
        int frameHeight = sprites.getImageHeight(52);
        sprites.drawIndexed(x, y, frameWidth, frameHeight, frameIndex * frameWidth, 0, 52, graphics);
    }

    /**
     * Places the rows off-screen to the left when flip is true and to the right otherwise, targets
     * the panel's left margin, and scrolls back to the first row.
     */
    private void setSlide(boolean flip) {
        int halfX = (panelX >> 1);
        slideX = flip ? (-viewWidth - halfX) : (viewWidth + halfX);
        slideTarget = panelX + marginLeft;
        firstItem = 0;
    }

    private void handleDetailInput() {
        // Changing category restarts the slide, so the rows cannot scroll while the new set slides
        // in.
        if (GameCanvas.isPressed(0x0801)) {
            selectedIndex = prevIndex(selectedIndex, 3);
            setSlide(false);
        } else if (GameCanvas.isPressed(0x2002)) {
            selectedIndex = nextIndex(selectedIndex, 3);
            setSlide(true);
        } else if (GameCanvas.isPressed(0x0040)) {
            setState((byte) 0);
        }
        // Row scrolling is applied only once the rows are at rest.
        if (slideX == slideTarget) {
            if (GameCanvas.isRepeatTriggered(0x0204)) {
                if (firstItem > 0) {
                    firstItem--;
                }
            } else if (GameCanvas.isRepeatTriggered(0x8008) && firstItem + visibleItems < itemTotal) {
                firstItem++;
            }
        }
    }

    private void drawBox() {
        drawBackground();
        config.gameScene.drawPanel(screen, boxX, boxY, boxWidth, boxHeight, true);
    }

    /**
     * Only states 5 and 11 show a header icon and divider line; the other states keep the topY set
     * by layoutBox.
     */
    private void drawHeader() {
        int iconId = -1;
        switch (state) {
            case 5:
                iconId = 28;
                break;
            case 11:
                iconId = 18;
                break;
        }
        if (iconId >= 0) {
            int iconWidth = sprites.getImageWidth(iconId);
            int iconHeight = sprites.getImageHeight(iconId);
            int top = 4;
            sprites.drawIndexed(offsetX - (iconWidth >> 1), top, iconWidth, iconHeight, 0, 0, iconId, screen);
            int lineY = top + iconHeight + top;
            topY = lineY;
            int lineColor = GameScene.lineColors[1];
            screen.setColor(lineColor);
            resetClip(screen);
            screen.drawLine(0, lineY, viewWidth, lineY);
        }
    }

    private void drawBackground() {
        int tileWidth = sprites.getImageWidth(75);
        int tileHeight = sprites.getImageHeight(75);
        // One extra tile per axis covers the remainder; viewWidth 240 with tiles 50 px wide gives
        // 5 columns covering 250 px.
        int cols = viewWidth / tileWidth + 1;
        int rows = viewHeight / tileHeight + 1;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                sprites.drawIndexedAt(75, i * tileWidth, j * tileHeight, 20, screen);
            }
        }
        // The header is drawn after the tiles so that it lies on top of them.
        drawHeader();
    }

    private void layoutBox() {
        // For example, image 28 at 30 px and viewHeight 320 give topY 40, boxHeight 220 and boxY
        // 40 + (320-40-220)/2 = 70.
        topY = sprites.getImageHeight(28) + 10;
        boxWidth = 147;
        boxHeight = viewHeight - (topY << 1) - 20;
        boxX = viewWidth - boxWidth >> 1;
        boxY = topY + (viewHeight - topY - boxHeight >> 1);
    }

    private void showHint() {
        int maxRows = 11;
        // Rows that fit in the box after 30 px of padding, capped at 11.
        int rows = (boxHeight - 30) / config.inputController.itemHeight;
        int count = rows > maxRows ? maxRows : rows;
        config.inputController.setMenu(6, topY + (viewHeight - topY >> 1), count, true, true);
    }

    private void showTitle() {
        config.inputController.setMenu(7, topY + (viewHeight - topY >> 1), 5, true, true);
    }

    private void drawBoxOnly() {
        drawBackground();
        config.gameScene.drawPanel(screen, boxX, boxY, boxWidth, boxHeight, true);
    }

    private void drawBoxWithTitle() {
        drawBackground();
        config.gameScene.drawPanel(screen, boxX, boxY, boxWidth, boxHeight, true);
        drawSplitText(config.getString(22), screen, offsetX, 20, 0xFFFFFF, 0xCFB6E4, 17);
    }

    /**
     * Help opened from the in-game pause menu: GameScene shows the help states over the paused
     * level and takes the keys back when they close.
     */
    public void setSection(int section) {
        this.section = section;
    }

    /**
     * The message string is wrapped into the shared layout, and the dialog height is the line
     * count times (font height + 1) plus 20 px.
     */
    public void openDialog() {
        showingDialog = true;
        dialogWidth = offsetX + 40;
        list.wrap(config.getString(45), GameCanvas.smallFont, offsetX);
        dialogHeight = list.getLineCount() * (GameCanvas.smallFontHeight + 1) + 20;
        config.inputController.blur();
    }

    public void closeDialog() {
        showingDialog = false;
        config.inputController.focus();
    }

    private void drawDialog() {
        int dialogX = viewWidth - dialogWidth >> 1;
        int dialogY = viewHeight - dialogHeight >> 1;
        config.gameScene.drawPanel(screen, dialogX, dialogY, dialogWidth, dialogHeight, true);
        int lines = list.getLineCount();
        int lineY = dialogY + 10;
        for (int i = 0; i < lines; i++) {
            drawSplitText(list.getLine(i), screen, offsetX, lineY, GameScene.textColors[0], GameScene.textColors[1], 17);
            lineY += GameCanvas.smallFontHeight + 2;
        }
    }

    private void handleDialogInput() {
        // Confirming resets the save, reactivates the input controller and moves to state 11
        // before the dialog closes; cancelling only closes it.
        if (GameCanvas.isPressed(0x0020)) {
            resetSave();
            config.inputController.activate();
            setState((byte) 11);
            closeDialog();
        } else if (GameCanvas.isPressed(0x0040)) {
            closeDialog();
        }
    }

    /**
     * layoutBox must run before setState, because the state setup reads boxHeight, boxY and topY.
     */
    public void update() {
        config.gameScene.prepare();
        layoutBox();
        if (firstRun) {
            setState((byte) -1);
            firstRun = false;
        } else {
            setState((byte) 0);
        }
    }

    private void handleIntroInput() {
        // Both choices go on to the intro and save record 1; the only difference is whether sound
        // is enabled.
        if (GameCanvas.isPressed(0x0020)) {
            setState((byte) 0);
            SoundManager.setEnabled(true);
            saveRecord(1);
        } else if (GameCanvas.isPressed(0x0040)) {
            setState((byte) 0);
            SoundManager.setEnabled(false);
            saveRecord(1);
        }
    }

    public void onEnter() {
        // An open popup takes every input and closes; after dialog input the key and pointer
        // buffers are cleared so the same press is not handled again.
        if (GameScene.popup.isOpen()) {
            GameScene.popup.close();
        } else if (showingDialog) {
            handleDialogInput();
            GameCanvas.clearKeyBuffers();
            GameCanvas.resetPointerState();
        } else {
            switch (state) {
                case -1:
                    handleIntroInput();
                    break;
                case 0:
                    // Input is ignored until the intro passes frame 16; after that this state does
                    // nothing more here.
                    if (frame <= 16) {
                        return;
                    }
                    break;
                case 2:
                    handleBackInput();
                    break;
                case 4:
                    handleMenuInput();
                    break;
                case 5:
                    handleDetailInput();
                    break;
                case 12:
                    // Any key returns to the state that was interrupted, so prevState becomes 12;
                    // it then restores the cursor and plays the sound queued on entering state 0.
                    if (GameCanvas.anyPressed()) {
                        setState((byte) prevState);
                        GameBase.moveCursor(savedX, savedY);
                        SoundManager.playQueued();
                    }
            }
        }
    }

    private void handleBackInput() {
        if (GameCanvas.isPressed(0x0040)) {
            setState((byte) 0);
        }
    }

    private void handleMenuInput() {
        if (GameCanvas.isPressed(0x0040)) {
            setState((byte) 3);
        } else {
            handleListInput();
        }
    }

    private void handleListInput() {
        if (GameCanvas.isRepeatTriggered(0x0204)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (GameCanvas.isRepeatTriggered(0x8008) && scrollOffset + visibleRows < itemCount) {
            scrollOffset++;
        }
    }

    public void drawMenuTitle() {
        drawBackground();
        drawSplitText(config.getString(46), screen, offsetX, offsetY, GameScene.textColors[0], GameScene.textColors[1], 17);
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onTouch() {
        // An open popup is the only thing drawn while it is open.
        if (GameScene.popup.isOpen()) {
            GameScene.popup.draw(screen);
            return;
        }
        switch (state) {
            case -1:
                drawMenuTitle();
                break;
            case 0:
                animateEntrance();
                break;
            case 1:
                drawBoxWithTitle();
                break;
            case 2:
                drawScrollList();
                break;
            case 3:
                drawBox();
                break;
            case 4:
                drawList();
                break;
            case 5:
                drawDetail();
                break;
            case 11:
                drawBoxOnly();
                break;
            // The state 12 overlay returns early, so the menu and dialog are not painted over it.
            case 12:
                screen.setColor(0);
                screen.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                screen.setColor(0xFFFFFF);
                screen.setFont(GameCanvas.smallFont);
                // The prompt is shown on 4 of every 5 frames, which makes it blink.
                if (++frame % 5 <= 3) {
                    screen.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed",
                                      GameCanvas.screenWidth - GameCanvas.smallFont.stringWidth("\u6309\u4efb\u610f\u952e\u7ee7\u7eed") >> 1,
                                      GameCanvas.screenHeight / 2, 20);
                }
                return;
        }
        // The input controller's menu is painted over the state's drawing, and an open dialog is
        // drawn above everything.
        config.inputController.paint(screen);
        if (showingDialog) {
            drawDialog();
        }
    }

    public void onRender() {
    }

    public int[] getRoutes() {
        return imageIds;
    }
}
