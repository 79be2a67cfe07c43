/*
 * Draws a horizontally repeating background strip. scroll accumulates deltas into offset, scaled
 * down by speed. paint starts at -(offset % width) and repeats the image across the screen, and
 * paintTile clips each copy to the screen edges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingBackground {

    int imgIndex;
    int width;
    int height;
    public int offset;
    public int drawY;
    int speed;
    int drawX0;
    int drawX;
    GameCanvas assets;

    public ScrollingBackground(GameCanvas assets, int imgIndex, int drawY, int speed) {
        this.assets = assets;
        configure(imgIndex, drawY, speed);
    }

    /**
     * Configures the background with the given parameters.
     */
    public void configure(int imgIndex, int drawY, int speed) {
        this.imgIndex = imgIndex;
        this.width = assets.resourceLoader.getImage(imgIndex).getWidth();
        this.height = assets.resourceLoader.getImage(imgIndex).getHeight();
        // Starting at 100 image widths leaves room for leftward scrolling before the clamp at 0
        // stops it.
        this.offset = this.width * 100;
        this.drawY = drawY;
        this.speed = speed;
    }

    public void paint(Graphics g) {
        // Example: width 100 and offset 10250 give drawX0 50, so copies are drawn at -50, 50, 150
        // and onward until past the screen width.
        this.drawX0 = this.offset % this.width;
        this.drawX = -this.drawX0;
        DrawUtil.resetClip(g);
        while (this.drawX < GameCanvas.screenWidth) {
            paintTile(g, this.drawX);
            this.drawX += this.width;
        }
    }

    public void scroll(int delta) {
        if (delta == 0) {
            return;
        }

        // If delta / speed truncates to 0, half the speed is tried so that small deltas still
        // move, e.g. speed 4 and delta 3 give 0, then 3 / 2 = 1.
        int step = delta / this.speed;
        if (step == 0) {
            step = delta / (this.speed >> 1);
        }

        this.offset += step;
        if (this.offset < 0) {
            this.offset = 0;
        }
    }

    public void paintTile(Graphics g, int x) {
        int drawX = x;
        int clipOffsetX = 0;
        int drawWidth = this.width;

        // Clamp left edge
        if (x < 0) {
            // For x = -50 with width 100: drawing starts at 0, the source is skipped by 50 and 50
            // pixels remain.
            drawX -= x;
            clipOffsetX -= x;
            drawWidth += x;
        }

        // Clamp right edge
        int rightEdge = x + clipOffsetX + drawWidth - GameCanvas.screenWidth;
        if (rightEdge > 0) {
            drawWidth -= rightEdge;
        }

        // The y position is shifted by the shared GameScene.scrollY, so vertical scrolling comes
        // from outside this class.
        ImageLoader.drawClippedImage(drawX, this.drawY - GameScene.scrollY, drawWidth, this.height,
                clipOffsetX, 0, assets.resourceLoader.getImage(imgIndex), g);
    }
}
