/*
 * Holds a tile map and moves a camera over it, keeping most state in static fields shared by all
 * users. load reads the map grid; setViewSize must run first, because createBuffers sizes an
 * off-screen ring buffer from the view once. updateView moves viewX and viewY toward the followed
 * actor. paint repaints into the ring buffer only the columns and rows newly exposed since its
 * last call; map tile (col, row) lives at buffer cell (col mod bufCols, row mod bufRows). paint
 * then copies the visible part to the screen in one, two or four blits. setLevel and
 * refreshBuffers repaint the whole visible area, and some scene states wrap the map horizontally
 * or vertically.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Tile size in pixels; load replaces these with the values stored in the map.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    /**
     * Index of the tileset image in game.resourceLoader.images; tile id n comes from column n mod
     * tilesPerRow and row n / tilesPerRow of that image.
     */
    public static int tilesetImageId = -1;
    public static int tilesPerRow;
    public static int mapCols;
    public static int mapRows;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * One code per tile, row by row. Bits 0 to 8 are the tile id, with 511 meaning empty; bits 9
     * to 13 are the type returned by getTileType; bits 14 and 15 are two flags passed to
     * GameCanvas.encodeFlags.
     */
    public static short[] tileIndices;
    /**
     * Grid used by getTileType; load makes it equal to the tile grid.
     */
    public static int cellCols;
    public static int cellRows;
    static int cellCount;
    /**
     * Top-left corner of the view in map pixels.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Ring buffer of tiles, two tiles wider and taller than the view so the tiles overlapping each
     * edge fit.
     */
    public static Image tileImage;
    public static Image cellImage;
    public static Graphics tileGraphics;
    public static Graphics cellGraphics;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Buffer size in tiles, fixed when the buffer is created.
     */
    private static int bufCols;
    private static int bufRows;
    /**
     * Range of map columns and rows currently painted into the buffer; paint compares the new
     * visible range with it to find what to repaint.
     */
    private static int bufStartCol;
    private static int bufStartRow;
    private static int bufEndCol;
    private static int bufEndRow;
    /**
     * Screen offset that centres a view of this size on the screen.
     */
    public static int viewScreenX;
    public static int viewScreenY;
    GameCanvas game;
    /**
     * Scratch values shared by paint, paintTiles and getTileType; each one overwrites them.
     */
    static int startCol;
    static int startRow;
    static int endCol;
    static int endRow;
    /**
     * Buffer pixel positions where the visible area starts and ends after wrapping into the
     * buffer.
     */
    int clipX1;
    int clipX2;
    int clipY1;
    int clipY2;
    /**
     * True when the visible span along that axis does not cross the buffer's edge.
     */
    static boolean wrapX;
    static boolean wrapY;
    /**
     * The Graphics last passed to paint; drawBuffer draws nothing until paint has set it.
     */
    private static Graphics screenGraphics = null;
    /**
     * viewX as used for drawing, brought into range when the map wraps.
     */
    int scrollX;
    /**
     * When true, tiles painted into the buffer get an extra layer drawn from game.normalImages on
     * top.
     */
    public static boolean buffered;
    static int tileCode;
    static int drawX;
    static int drawY;
    static int tileId;
    static int tileFlags;
    static int srcX;
    static int srcY;
    static int tileCol;
    static int tileRow;
    /**
     * Actor the camera follows; while it is null, paint draws nothing and the view does not move.
     */
    static Actor currentLevel;
    /**
     * Bounds for viewX and viewY, enforced except in the states where the map wraps.
     */
    static int maxViewX;
    static int minViewX;
    static int maxViewY;
    static int minViewY;
    public static byte fillByte = 32;
    public static byte blankByte = 32;
    /**
     * Horizontal offsets of the followed actor from the view's left edge: index 0 when facing
     * right, 1 when facing left, 2 when centred.
     */
    static int[] sideWidths = new int[3];
    static int focusY;
    /**
     * Camera target before easing and clamping.
     */
    static int targetX;
    static int targetY;
    static int newX;
    static int newY;
    static int pad = 0;
    static int prevX;
    static int prevY;
    /**
     * Current offsets of the followed actor from the view's left and top edges.
     */
    public static int camX = 0;
    public static int camY = 0;
    /**
     * camX to use in boss state, and the value camY eases toward.
     */
    public static int cameraXBase;
    public static int cameraLimitY;
    static boolean isCentered = false;
    public static boolean scrollLocked;
    /**
     * viewX at the time scrolling was locked; while locked, the view may not move to the right of
     * it.
     */
    public static int savedViewX;
    /**
     * Number of times the view has wrapped in the looping scene states; it drives the scripted
     * events in animateUp and animateDown.
     */
    public static int animCycle;

    /**
     * For example, a 240-pixel-wide view gives side offsets 96, 144 and 120 pixels, and on a
     * 240-wide screen viewScreenX is 0. The camera is reset afterwards because its bounds depend
     * on the view size.
     */
    public static void setViewSize(int _viewWidth, int _viewHeight) {
        viewWidth = _viewWidth;
        viewHeight = _viewHeight;
        viewScreenX = (GameCanvas.screenWidth - _viewWidth) >> 1;
        viewScreenY = (GameCanvas.screenHeight - _viewHeight) >> 1;
        sideWidths[0] = (viewWidth * 40) / 100;
        sideWidths[1] = viewWidth - sideWidths[0];
        sideWidths[2] = viewWidth >> 1;
        focusY = (viewHeight >> 1) + 30;
        resetView();

    }

    /**
     * Picks the horizontal framing and vertical limit for the current scene state. Boss, monster
     * and normal states centre the actor; monster state instead places it only screenWidth/16 from
     * the left edge, and boss state also sets cameraXBase. With a 320-pixel screen, cameraLimitY
     * is 192 when playingBoss is true and 280 otherwise.
     */
    public static void updateLayout(boolean playingBoss) {
        isCentered = false;
        sideWidths[2] = viewWidth >> 1;
        if (SceneManager.isBossState()) {
            cameraXBase = sideWidths[2];
            isCentered = true;
        } else {
            if (SceneManager.isMonsterState()) {
                isCentered = true;
                sideWidths[2] = GameCanvas.screenWidth >> 4;
            } else if (SceneManager.isNormalState()) {
                isCentered = true;
            }
        }

        if (playingBoss) {
            cameraLimitY = (GameCanvas.screenHeight * 3) / 5;
        } else {
            cameraLimitY = GameCanvas.screenHeight - (GameCanvas.screenHeight >> 3);

        }
    }

    public TileMap(GameCanvas _game) {
        game = _game;
    }

    /**
     * Runs once: later calls return while tileImage exists, so the buffer keeps the size from the
     * first call even after a new map or view size.
     */
    private static void createBuffers() {
        if (tileImage != null) {
            return;
        }

        bufCols = viewWidth / tileWidth + 2;
        bufRows = viewHeight / tileHeight + 2;

        tileImage = Image.createImage(bufCols * tileWidth, bufRows * tileHeight);
        tileGraphics = tileImage.getGraphics();

        cellImage = Image.createImage(tileWidth, tileHeight);
        cellGraphics = cellImage.getGraphics();
    }

    /**
     * After one skipped byte, the stream holds columns, rows, tile width and tile height as
     * shorts, then columns*rows tile codes as shorts, row by row. tilesPerRow is the tileset
     * image's width divided by the tile width.
     */
    public void load(InputStream in, int imageId) {
        GameCanvas.skipBytes(in, 1);
        tilesetImageId = imageId;
        System.out.println("s_tilekitImgID:" + tilesetImageId);
        mapCols = GameCanvas.readShort(in);
        mapRows = GameCanvas.readShort(in);
        tileWidth = GameCanvas.readShort(in);
        tileHeight = GameCanvas.readShort(in);
        tilesPerRow = game.resourceLoader.getImageWidth(tilesetImageId) / tileWidth;

        int tileCount = mapCols * mapRows;
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        tileIndices = new short[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileIndices[i] = (short) GameCanvas.readShort(in);
        }
        cellCols = mapCols;
        cellRows = mapRows;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        cellCount = cellCols * cellRows;
        buffered = false;

        // Resets the view for the new map dimensions; the camera follows no actor until setLevel.
        resetView();
        createBuffers();
    }

    public static int getMapPixelWidth() {
        return mapPixelWidth;
    }

    public static int getMapPixelHeight() {
        return mapPixelHeight;
    }

    /**
     * Recomputes scroll bounds and camera offsets and places the view at the map's bottom-left. It
     * also drops the followed actor, so paint draws nothing and updateView leaves the view in
     * place until setLevel is called.
     */
    public static void resetView() {
        maxViewX = mapCols * tileWidth - viewWidth;
        minViewX = 0;
        maxViewY = mapRows * tileHeight - viewHeight;
        updateLayout(false);
        camX = cameraXBase;
        camY = cameraLimitY;
        minViewY = 0;
        viewX = 0;
        viewY = mapPixelHeight - GameCanvas.screenHeight;
        animCycle = 0;
        currentLevel = null;
        scrollLocked = false;
    }

    /**
     * Remembers g for drawBuffer and brings the view into range for the wrapping states. It then
     * updates the buffer and blits it, except in bonus scenes, which skip the buffer and draw
     * tiles straight to the screen.
     */
    public void paint(Graphics g) {
        screenGraphics = g;
        if (currentLevel == null) {
            return;
        }
        scrollX = viewX;
        if (SceneManager.isBossState()) {
            animateUp();
        }
        if (SceneManager.isMonsterState()) {
            animateDown();
            if (scrollX < 0) {                                                     // horizontal wrap
                scrollX = (scrollX + mapPixelWidth) % mapPixelWidth;
            }
        }
        if (SceneManager.isBonusScene()) {
            paintTiles(g);
            return;
        }


        // Inclusive tile range under the view; endCol is the tile holding the pixel just right of
        // the view.
        startCol = scrollX / tileWidth;
        startRow = viewY / tileHeight;
        endCol = (scrollX + viewWidth) / tileWidth;
        endRow = (viewY + viewHeight) / tileHeight;
        // Only the newly exposed side is painted, across the current visible rows. For example,
        // with 16-pixel tiles, a move from columns 0–15 to 1–16 paints only column 16, into buffer
        // column 16 mod bufCols.
        if (startCol != bufStartCol || endCol != bufEndCol) {
            if (endCol > bufEndCol) {
                paintRegion(bufEndCol + 1, startRow, endCol, endRow);                 // right
            } else if (startCol < bufStartCol) {
                paintRegion(startCol, startRow, bufStartCol - 1, endRow);             // left
            }

            bufStartCol = startCol;
            bufEndCol = endCol;
        }


        if (startRow != bufStartRow || endRow != bufEndRow) {
            if (endRow > bufEndRow) {
                paintRegion(startCol, bufEndRow + 1, endCol, endRow);                 // bottom
            } else if (startRow < bufStartRow) {
                paintRegion(startCol, startRow, endCol, bufStartRow - 1);             // top
            }

            bufStartRow = startRow;
            bufEndRow = endRow;
        }

        // Visible area's position in buffer pixels. With 16-pixel tiles and a 176-pixel view the
        // buffer is 208 pixels wide; at scrollX 100, clipX1 is 100 and clipX2 is 276 mod 208 = 68.
        // The span therefore crosses the right edge and is drawn as 108 plus 68 pixels.
        clipX1 = scrollX % (bufCols * tileWidth);
        clipY1 = viewY % (bufRows * tileHeight);

        clipX2 = (scrollX + viewWidth) % (bufCols * tileWidth);
        clipY2 = (viewY + viewHeight) % (bufRows * tileHeight);

        wrapX = clipX1 < clipX2;
        wrapY = clipY1 < clipY2;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);

        if (wrapX && wrapY) {
            // visible area is contiguous in the buffer: one blit
            drawBuffer(clipX1, clipY1,
                    viewWidth, viewHeight,
                    0, 0);
        } else if (wrapY) {
            // visible area crosses the buffer's right edge: two blits side by side
            int firstWidth = bufCols * tileWidth - clipX1;
            int firstHeight = viewHeight;
            int secondWidth = clipX2;
            int secondHeight = viewHeight;
            drawBuffer(clipX1, clipY1,
                    firstWidth, firstHeight,
                    0, 0);
            drawBuffer(0, clipY1,
                    secondWidth, secondHeight,
                    firstWidth, 0);
        } else if (wrapX) {
            // visible area crosses the buffer's bottom edge: two blits stacked
            int firstWidth = viewWidth;
            int firstHeight = bufRows * tileHeight - clipY1;
            int secondWidth = viewWidth;
            int secondHeight = clipY2;
            drawBuffer(clipX1, clipY1,
                    firstWidth, firstHeight,
                    0, 0);
            drawBuffer(clipX1, 0,
                    secondWidth, secondHeight,
                    0, firstHeight);
        } else {
            // visible area crosses both edges: four blits
            int left = bufCols * tileWidth - clipX1,
                    top = bufRows * tileHeight - clipY1;

            drawBuffer(clipX1, clipY1, left, top, 0, 0);
            drawBuffer(0, clipY1, clipX2, top, left, 0);
            drawBuffer(clipX1, 0, left, clipY2, 0, top);
            drawBuffer(0, 0, clipX2, clipY2, left, top);
        }
    }

    /**
     * Draws the visible tiles straight from the tileset without the buffer, clamped to the map.
     * The extra column and row cover partly visible tiles at the right and bottom. Empty tiles, id
     * 511, are skipped, so whatever was drawn before shows through.
     */
    public void paintTiles(Graphics g) {
        if (currentLevel == null) {
            return;
        }
        startCol = viewX / tileWidth;
        startRow = viewY / tileHeight;
        endCol = (viewX + viewWidth) / tileWidth + 1;
        endRow = (viewY + viewHeight) / tileHeight + 1;
        if (startCol <= 0) {
            startCol = 0;
        }
        if (startRow <= 0) {
            startRow = 0;
        }
        if (endCol > mapCols - 1) {
            endCol = mapCols - 1;
        }
        if (endRow > mapRows - 1) {
            endRow = mapRows - 1;
        }
        int screenY = startRow * tileHeight - viewY;
        for (int row = startRow; row <= endRow; row++) {
            int screenX = startCol * tileWidth - viewX;
            for (int col = startCol; col <= endCol; col++) {

                tileCode = getTile(col, row);
                tileId = tileCode & 511;
                if (tileId != 511) {
                    tileFlags = 0;
                    tileFlags = GameCanvas.encodeFlags((16384 & tileCode) != 0, (32768 & tileCode) != 0, false);
                    srcX = (tileId % tilesPerRow) * tileWidth;
                    srcY = (tileId / tilesPerRow) * tileHeight;
                    ImageLoader.drawTransformed(
                            screenX, screenY, tileWidth, tileHeight, srcX, srcY, game.resourceLoader.images[tilesetImageId], g, tileFlags);
                }
                screenX += tileWidth;
            }
            screenY += tileHeight;
        }
    }


    /**
     * Tile code at a map cell, or -1 outside the map. Monster state wraps columns at or past the
     * right edge and boss state wraps rows at or past the bottom, e.g. column 35 of a 30-column
     * map reads column 5; negative indices are not wrapped. Since -1 & 511 is 511, callers treat
     * cells outside the map as empty.
     */
    static int getTile(int tileColumn, int tileRow) {
        if (SceneManager.isMonsterState()) {                                                       // wrap horizontally
            if (tileColumn >= mapCols) {
                tileColumn = tileColumn % mapCols;
            }
        }
        if (SceneManager.isBossState()) {
            if (tileRow >= mapRows) {
                tileRow = tileRow % mapRows;
            }                                                                 // wrap vertically
        }
        return (tileRow < 0 || tileRow >= mapRows || tileColumn < 0 || tileColumn >= mapCols)
                ? -1
                : tileIndices[tileRow * mapCols + (tileColumn % mapCols)];
    }

    /**
     * Paints the inclusive cell range into the ring buffer at each cell's modulo position,
     * overwriting whatever map cell used that spot before. Tiles without flags use a plain clipped
     * draw and flagged tiles a transformed one. Empty cells are filled black so old content does
     * not remain. The static tileRow and tileCol serve as loop counters.
     */
    protected void paintRegion(int firstCol, int firstRow, int lastCol, int lastRow) {
        for (tileRow = firstRow; tileRow <= lastRow; ++tileRow) {
            for (tileCol = firstCol; tileCol <= lastCol; ++tileCol) {
                tileCode = getTile(tileCol, tileRow);
                drawX = (tileCol % bufCols) * tileWidth;
                drawY = (tileRow % bufRows) * tileHeight;


                tileId = tileCode & 511;
                if (tileId != 511) {
                    tileFlags = 0;
                    tileFlags = GameCanvas.encodeFlags((16384 & tileCode) != 0, (32768 & tileCode) != 0, false);
                    srcX = (tileId % tilesPerRow) * tileWidth;
                    srcY = (tileId / tilesPerRow) * tileHeight;
                    if (tileFlags == 0) {
                        ImageLoader.drawClippedImage(drawX, drawY, tileWidth, tileHeight, srcX, srcY, game.resourceLoader.images[tilesetImageId], tileGraphics);
                    } else {
                        ImageLoader.drawTransformed(drawX, drawY, tileWidth, tileHeight, srcX, srcY, game.resourceLoader.images[tilesetImageId], tileGraphics, tileFlags);
                    }
                    if (TileMap.buffered) {
                        ImageLoader.drawAlphaTiled(tileGraphics, game.normalImages, 3, drawX, drawY, tileWidth, tileHeight);
                    }
                } else {
                    tileGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                    tileGraphics.setColor(0);
                    tileGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
                }
            }
        }
    }

    /**
     * Copies the w-by-h buffer rectangle at (x, y) to the screen at (px, py) by clipping to the
     * destination and drawing the whole buffer image shifted by the difference.
     */
    protected void drawBuffer(int x, int y, int w, int h, int px, int py) {
        if (screenGraphics == null) {
            return;
        }
        screenGraphics.setClip(px, py, w, h);
        screenGraphics.drawImage(tileImage, px - x, py - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * With no actor, only the targets are reset and the view stays put. Otherwise the horizontal
     * camera always updates, and the vertical one is skipped in mixed and player states.
     */
    public void updateView(boolean playingBoss) {
        if (currentLevel == null) {
            targetX = minViewX;
            targetY = minViewY;
        } else {
            updateHorizontal(playingBoss);
            if (!SceneManager.isMixedState() && !SceneManager.isPlayerState()) {
                updateVertical(playingBoss);
            }
        }
    }

    /**
     * Saves the current viewX as the rightmost position the camera may target until unlockScroll;
     * moving left stays allowed.
     */
    public static void lockScroll() {
        scrollLocked = true;
        savedViewX = viewX;
    }

    public static void unlockScroll() {
        scrollLocked = false;
    }

    /**
     * Unlike lockScroll, this does not refresh savedViewX, so locking this way reuses the last
     * saved value.
     */
    public static void setScrollLocked(boolean locked) {
        scrollLocked = locked;
    }

    public static boolean isScrollLocked() {
        return scrollLocked;
    }

    /**
     * Monster-active state freezes horizontal scrolling. A map narrower than the view is centred:
     * a 160-pixel map in a 240-pixel view gives viewX -40. Otherwise the actor is kept camX pixels
     * from the left edge, eased when playingBoss is true and moved at once otherwise. The result
     * is clamped to the map except in monster state, where the map wraps.
     */
    public void updateHorizontal(boolean playingBoss) {
        if (SceneManager.isMonsterActive()) {
            return;
        }
        if (mapPixelWidth <= viewWidth) {
            viewX = mapPixelWidth - viewWidth >> 1;
            return;
        }
        if (isCentered) {
            camX = sideWidths[2];
        } else {
            // Facing left uses the wider offset, leaving more view ahead of the actor: with a
            // 240-pixel view the actor sits 144 pixels from the left instead of 96.
            int sideIndex = (currentLevel.isFacingLeft()) ? 1 : 0;
            camX = sideWidths[sideIndex];
        }

        targetX = currentLevel.x - camX;
        // Locking caps only movement to the right; targets left of the saved position pass
        // through.
        if (scrollLocked && targetX > savedViewX) {
            targetX = savedViewX;
        }
        if (playingBoss) {
            newX = GameBase.moveToward(viewX, targetX, 4, 6, 32);
        } else {
            newX = targetX;
        }
        if (!SceneManager.isMonsterState() && newX < minViewX) {
            newX = minViewX;
        } else if (!SceneManager.isMonsterState() && newX > maxViewX) {
            newX = maxViewX;
        }
        prevX = viewX;
        viewX = newX;
        // Both layers scroll by the same delta, but the check covers only parallaxLayer, so
        // scrollLayer must exist whenever parallaxLayer does.
        if ((game.gameScene.parallaxLayer != null)) {
            game.gameScene.scrollLayer.scroll(viewX - prevX);
            game.gameScene.parallaxLayer.scroll(viewX - prevX);
        }
    }

    /**
     * Compares with viewX before the last updateHorizontal, so it reports horizontal movement
     * only.
     */
    public boolean isViewMoved() {
        return viewX != prevX;
    }

    /**
     * Keeps the actor camY pixels below the top of the view. A map narrower than the view is
     * centred horizontally, and outside boss state the vertical update stops there. The target
     * uses camY from before this call's easing step. Outside boss state viewY is clamped to the
     * map; in boss state it may leave the map, and animateUp wraps it.
     */
    public void updateVertical(boolean playingBoss) {
        if (mapPixelWidth <= viewWidth) {
            viewX = mapPixelWidth - viewWidth >> 1;
            if (!SceneManager.isBossState()) {
                return;
            }
        }
        targetY = currentLevel.y - camY;                                           // position the player with respect to the top of the view
        camY = GameScene.moveToward(camY, cameraLimitY, 4, 1, 6);                     // move the camera offset incrementally toward the camera limit
        if (playingBoss) {
            newY = GameBase.moveToward(viewY,
                    targetY,
                    4, 4, 32);
        } else {
            newY = targetY;
        }
        if (!SceneManager.isBossState() && newY < minViewY) {
            newY = minViewY;
        } else if (!SceneManager.isBossState() && newY > maxViewY) {
            newY = maxViewY;
        }
        prevY = viewY;
        viewY = newY;
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewRight() {
        return viewX + viewWidth;
    }

    public static int getViewY() {
        return viewY;
    }

    public static int getViewBottom() {
        return viewY + viewHeight;
    }

    /**
     * Switches the followed actor and rebuilds the whole visible part of the buffer for the new
     * position, since paint only repaints newly exposed tiles. Passing the actor already followed
     * does nothing.
     */
    public void setLevel(Actor obj, boolean noCamera)
    {
        if (currentLevel == obj) {
            return;
        }
        currentLevel = obj;
        updateView(noCamera);                                                            // updateView changes viewX
        if (obj != null) {
            // With a null actor the view did not move, and the previous start column is kept.
            bufStartCol = viewX / tileWidth;
        }
        bufStartRow = viewY / tileHeight;
        bufEndCol = (viewX + viewWidth) / tileWidth;
        bufEndRow = (viewY + viewHeight) / tileHeight;
        paintRegion(bufStartCol, bufStartRow, bufEndCol, bufEndRow);
    }

    /**
     * Repaints every visible cell into the buffer, which also removes any overlay drawn by
     * drawBufferedLayer.
     */
    public void refreshBuffers() {
        bufStartCol = viewX / tileWidth;
        bufStartRow = viewY / tileHeight;
        bufEndCol = (viewX + viewWidth) / tileWidth;
        bufEndRow = (viewY + viewHeight) / tileHeight;
        paintRegion(bufStartCol, bufStartRow, bufEndCol, bufEndRow);
    }

    /**
     * Draws the overlay over the entire buffer at once; paintRegion adds it to cells painted later
     * while buffered is true.
     */
    public void drawBufferedLayer() {
        if (buffered) {
            ImageLoader.drawAlphaTiled(tileGraphics, game.normalImages, 3, 0, 0, tileImage.getWidth(), tileImage.getHeight());
        }
    }

    /**
     * Turning on overlays the buffer's current content; turning off repaints it from tiles to
     * remove the overlay.
     */
    public void setBuffered(boolean on) {
        TileMap.buffered = on;
        if (on) {
            drawBufferedLayer();
        } else {
            refreshBuffers();
        }

    }

    /**
     * Guarded so repeated calls do not draw the overlay again over the same content.
     */
    public void enableBuffer() {
        if (buffered) {
            return;
        }
        setBuffered(true);
    }

    public void disableBuffer() {
        if (!buffered) {
            return;
        } else {
            setBuffered(false);
        }
    }

    public static void setCameraLimitY(int y) {
        cameraLimitY = y;
    }

    /**
     * Returns type bits 9 to 13 of the tile under map pixel (x, y), a value from 0 to 31, or -1
     * when the computed index falls outside the map. Monster state wraps the column, including
     * negative ones down to minus one map width; boss state wraps rows past the bottom. Code
     * 0x0A05 gives (0x0A05 & 0x3E00) >> 9 = 5. Overwrites the startCol, startRow and tileCode
     * scratch fields.
     */
    public static int getTileType(int x, int y) {
        startCol = x / cellWidth;
        startRow = y / cellHeight;

        if (SceneManager.isMonsterState()) {
            startCol = (startCol + cellCols) % cellCols;
        }                                                                       // wrap horizontally
        if (SceneManager.isBossState()) {
            if (startRow >= cellRows) {
                startRow = startRow % cellRows;
            }
        }

        tileCode = startRow * cellCols + (startCol % cellCols);

        return tileCode >= 0 && tileCode < cellCount
                ? (tileIndices[tileCode] & 15872) >> 9 // get bit 9 to 13
                : -1;
    }

    public static int getAnimCycle() {
        return animCycle;
    }

    /**
     * Vertical loop for boss state: once viewY goes above the map top, it jumps down by the map
     * height, with the buffered row range and the sprites shifted to match. animCycle counts loops
     * up to 7; the fourth loop triggers scene event 13 and pauses the game, and the fifth renders
     * the boss sprite.
     */
    public void animateUp() {
        if (viewY >= 0) {
            return;
        }
        viewY += mapPixelHeight;                                               // cycle the view from the map top to the bottom
        // Keeps the buffered row range in the same frame of reference as the shifted viewY, so the
        // next paint compares like with like.
        bufStartRow += mapRows;
        bufEndRow += mapRows;
        SceneManager.scrollSpritesDown();
        if (animCycle < 7) {
            ++animCycle;
        }
        System.out.println("m_cycleID: " + animCycle);
        if (animCycle == 4) {
            game.gameScene.triggerEvent(13);
            GameScene.pauseGame();
            return;
        }
        if (animCycle == 5) {
            SceneManager.bossSprite.render();
        }
    }

    /**
     * Horizontal loop for monster state: when viewX reaches the map's right limit, it moves back
     * by one map width, shifting the buffered column range and the sprites to match. paint then
     * wraps the resulting negative scrollX. Each loop counts in animCycle, and the loop whose
     * count equals monsterSprite.distance sets that sprite to mode 2.
     */
    public void animateDown() {
        if (viewX < mapPixelWidth - viewWidth) {
            return;
        }
        viewX -= mapPixelWidth;
        bufStartCol -= mapCols;
        bufEndCol -= mapCols;
        SceneManager.scrollSpritesLeft();
        ++animCycle;
        if (animCycle == SceneManager.monsterSprite.distance)
        {
            SceneManager.monsterSprite.setMode(2);
            return;
        }
    }
}
