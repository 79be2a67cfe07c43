/*
 * Static drawing and math helpers that the rest of the game calls for clipped rectangles and text,
 * glyph-strip numbers, small triangles and arcs, a fake rotation made from one-pixel image strips,
 * easing and clamping, and integer trigonometry from a 0–90 degree table. Every drawing helper
 * first resets the clip to the cached screen size, so updateScreenSize must run before any
 * drawing. Until it runs the size fields are 0, and each clip is empty, so nothing appears. sin,
 * cos and the scale helpers work in whole degrees, with 1024 standing for 1.0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil
{
    // 存储屏幕高宽和一半的高宽
    private static int screenWidth, screenHeight, halfWidth, halfHeight;

    // 存储数字字符串
    static String numberText = "0";

    // 用于波的振幅表
    static final byte[] waveTable = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};

    // 正弦函数表
    public final static short[] sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};

    static int counter = 0;
    static int[][] cells;

    static
    {
        cells = new int[80][3];
    }

    private static boolean enabled = true;

    private static int tick = 0;

    /**
     * Copies the canvas size into the shared fields and precomputes the halves with a shift, for
     * example 240 becomes 120; run it again whenever the canvas size changes.
     */
    public static void updateScreenSize()
    {
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    public static void fillScreen(final Graphics gfx, final int color)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(color);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Resets the clip to the full screen first, so a clip left by an earlier strip or band draw
     * cannot cut this rectangle.
     */
    public static void fillRect(final Graphics gfx, final int x, final int y,
                                final int width, final int height, final int color)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(color);
        gfx.fillRect(x, y, width, height);
    }

    public static void resetClip(final Graphics gfx)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws number as glyphs taken from a horizontal strip in img, where each glyph is width
     * pixels wide and glyph k starts at column width*k. index picks an extra glyph: 10 or 11 is
     * drawn before the digits and 12 or more after them, while any other value adds nothing.
     * Returns the x just past the last glyph and its spacing, so a caller can chain further
     * drawing from there.
     */
    public static int drawNumber(final int number, final int x, final int y, final int width,
                                 final int offset, final int index, final Image img, final Graphics gfx,
                                 final int alignment)
    {
        numberText = String.valueOf(number);
        final int numberLength = numberText.length();
        // Alignment shifts the start by the digits' total width only, not by any prefix or suffix.
        // For example 123 with width 8 and offset 2 spans 30, so TOP|RIGHT at x=100 starts at 70
        // and TOP|HCENTER starts at 85.
        int nx = (alignment == (Graphics.TOP | Graphics.RIGHT))
                ? (x - (numberLength * (width + offset)))
                 : (alignment == (Graphics.TOP | Graphics.HCENTER))
                        ? (x - ((numberLength * (width + offset)) >> 1)) : x;

        int yOffset = 0;

        final int h = img.getHeight();

        // 前缀符号
        if (index > 9 && index < 12)
        {
            ImageLoader.drawClippedImage(nx, y, width, h, width * (index), 0, img, gfx);
            nx += width + offset;
        }

        for (int i = 0; i < numberLength; i++)
        {
            // Subtracting 48, the character code of '0', turns each digit character into its glyph
            // number, so '7' reads from column width*7.
            ImageLoader.drawClippedImage(nx, y, width, h,
                    width * (numberText.charAt(i) - 48), 0, img, gfx);
            nx += width + offset;
        }

        // 后缀符号
        if (index >= 12)
        {
            ImageLoader.drawClippedImage(nx, y, width, h, width * (index), 0, img, gfx);
            nx += width + offset;
        }

        return nx;
    }

    public static void drawText(final String text, final Graphics gfx, final int x, final int y,
                                final int color, final int alignment)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(color);
        gfx.setFont(GameCanvas.smallFont);
        gfx.drawString(text, x, y, alignment);
    }

    public static void drawOutlinedText(final String text, final Graphics gfx, final int x,
                                        final int y, final int color, final int outlineColor,
                                        final int alignment)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setFont(GameCanvas.smallFont);

        // A negative outlineColor turns the outline off. Otherwise two copies shifted one pixel
        // down-right and one pixel up-left go underneath the main text.
        if (outlineColor >= 0)
        {
            gfx.setColor(outlineColor);
            gfx.drawString(text, x + 1, y + 1, alignment);
            gfx.drawString(text, x - 1, y - 1, alignment);
        }

        gfx.setColor(color);
        gfx.drawString(text, x, y, alignment);
    }

    /**
     * Draws the text twice through two horizontal clip bands, each half the small font's height,
     * so the upper half shows color1 and the lower half shows color2. The clip is reset to the
     * full screen at the end.
     */
    public static void drawSplitText(final String text, final Graphics gfx, final int x, final int y,
                                     final int color1, final int color2, final int alignment)
    {

        final int lineHeight = GameCanvas.smallFontHeight >> 1;
        int upperTextY = y;
        int textY = y;
        int anchor = alignment;
        // With a BOTTOM anchor the text lies above y, so the bands start one font height higher
        // while the text itself is still drawn at y. With a font 12 high and y=50, the bands are
        // 38–43 and 44–49.
        if ((alignment & Graphics.BOTTOM) != 0)
        {
            upperTextY -= GameCanvas.smallFontHeight;
        }
        if ((alignment & Graphics.VCENTER) != 0)
        {
            upperTextY -= lineHeight;
            // drawString takes no VCENTER: the text is drawn from its top edge instead
            textY = upperTextY;
            anchor = alignment ^ Graphics.VCENTER | Graphics.TOP;
        }
        gfx.setFont(GameCanvas.smallFont);
        gfx.setColor(color1);
        // Band one covers upperTextY up to lineHeight-1 below it, and band two starts right after.
        // With VCENTER, y=50 and a font 12 high, the bands are 44–49 and 50–55.
        gfx.setClip(0, upperTextY, screenWidth, lineHeight);
        gfx.drawString(text, x, textY, anchor);
        gfx.setColor(color2);
        gfx.setClip(0, upperTextY + lineHeight, screenWidth, lineHeight);
        gfx.drawString(text, x, textY, anchor);
        resetClip(gfx);
    }

    /**
     * Draws one short segment lying on the line from (x,y) toward (endX,endY), with both ends
     * picked at random. Each call can give a different piece, which suits flicker effects.
     */
    public static void drawLineTo(final Graphics gfx, final int x, final int y,
                                  final int endX, final int endY, final int color)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(color);

        final int p = 3 - GameCanvas.randomBelow(3);
        final int q = GameCanvas.randomBelow(3) + 1;
        // The segment starts 1/2^p of the way along. With x=0, endX=80, p=2 and q=1, x1 is 20 and
        // the end is 20+(60>>1)=50.
        int x1 = x + ((endX - x) >> p);
        int y1 = y + ((endY - y) >> p);

        gfx.drawLine(x1, y1, x1 + ((endX - x1) >> q), y1 + ((endY - y1) >> q));
    }

    /**
     * Eases position toward target by moving 1/speed of the remaining gap per call. The step size
     * is kept between minSpeed and maxSpeed, and the result never passes target. A speed below 2
     * leaves the position unchanged.
     */
    public static int moveToward(final int position, final int target, final int speed,
                                 final int minSpeed, final int maxSpeed)
    {
        if (position == target || speed < 2)
        {
            return position;
        }

        // Integer division rounds toward zero. Going from 0 to 100 with speed 4, min 2 and max 10
        // gives 25, which is capped to 10, so the result is 10.
        int nextSpeed = (target - position) / speed;

        // A quotient that rounds down to 0 fails the >0 test and becomes -minSpeed. When position
        // is below target, the overshoot check further down then places the result exactly on
        // target, for example 98 to 100 becomes 100.
        if (Math.abs(nextSpeed) < minSpeed)
        {
            nextSpeed = (nextSpeed) > 0 ? minSpeed : -minSpeed;
        }
        else if (Math.abs(nextSpeed) > maxSpeed)
        {
            nextSpeed = (nextSpeed > 0) ? maxSpeed : -maxSpeed;
        }

        int nextPosition = position + nextSpeed;

        if (nextSpeed > 0 && nextPosition > target)
        {
            nextPosition = target;
        }
        else if (nextSpeed < 0 && nextPosition < target)
        {
            nextPosition = target;
        }

        return nextPosition;
    }

    /**
     * If min is greater than max, the range is treated as invalid and value comes back unchanged.
     */
    public static int clamp(final int value, final int min, final int max)
    {
        if (min > max)
        {
            return value;
        }
        else if (value < min)
        {
            return min;
        }
        else if (value > max)
        {
            return max;
        }
        return value;
    }

    /**
     * Returns the left edge of a window of size that keeps position centred, limited to
     * 0..range-size. With size 100 and range 300, position 50 gives 0, 150 gives 100 and 280 gives
     * 200. A window at least as large as range always returns 0.
     */
    public static int centerOffset(final int position, final int size, final int range)
    {
        if (size >= range)
        {
            return 0;
        }
        final int halfSize = size >> 1;
        return position <= halfSize ? 0 : position >= (range - halfSize) ? (range
                - size) : position - halfSize;
    }

    /**
     * Steps forward and wraps from the last index back to 0. prevIndex below wraps the other way,
     * from 0 to length-1.
     */
    public static int nextIndex(final int index, final int length)
    {
        return (index == length - 1) ? 0 : index + 1;
    }

    public static int prevIndex(final int index, final int length)
    {
        return index == 0 ? length - 1 : index - 1;
    }

    /**
     * Integer square root by Newton iteration on value*256, whose root is 16*sqrt(value); the
     * final >>4 removes that factor of 16. For value 100 the guess goes 178, then 160, then 160,
     * which gives 10. More iterations help large inputs. value<<8 leaves the int range once value
     * reaches 2^23.
     */
    public static int approximateSqrt(final int value, final int iterations)
    {
        if (value <= 0)
        {
            return 0;
        }
        int y = (value + (1 << 8)) >> 1;

        for (int n = 0; n < iterations; n++)
        {
            final int quotient = ((value << 8) / y);
            final int total = y + quotient;
            y = total >> 1;
        }

        return y >> 4;
    }

    /**
     * Counts set bits by testing each of the 64 positions in turn, so a negative value also counts
     * its sign bit.
     */
    public static int bitCount(long value)
    {
        int count = 0;
        final long bit = 1L;
        for (int i = 0; i < 64; i++)
        {
            if ((value & (bit << i)) != 0L)
            {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Six horizontal rows with a single pixel at (x,y), each row one pixel wider on both sides,
     * ending 11 pixels wide at y+5.
     */
    public static void drawTriangleDown(final Graphics gfx, final int color, final int x, final int y)
    {
        resetClip(gfx);
        gfx.setColor(color);
        for (int i = 0, triangleX, triangleY; i < 6; i++)
        {
            gfx.drawLine((triangleX = x - i), (triangleY = y + i),
                    triangleX + (i << 1), triangleY);
        }
    }

    /**
     * Six rows, 11 pixels wide at y running from x-5 to x+5, each row narrowing by one pixel on
     * both sides down to the single pixel (x,y+5).
     */
    public static void drawTriangleUp(final Graphics gfx, final int color, final int x, final int y)
    {
        resetClip(gfx);
        gfx.setColor(color);
        for (int i = 0, triangleX, triangleY; i < 6; i++)
        {
            gfx.drawLine((triangleX = (x - 5) + i), (triangleY = y + i),
                    triangleX + (11 - (i << 1)) - 1, triangleY);
        }
    }

    /**
     * Angles in degrees are folded into 0..90 by symmetry, and the sign is applied afterwards. For
     * example 210 becomes 30, which gives -512.
     */
    public static int sin(int angle)
    {
        // Only angles beyond ±360 are reduced. 360 itself falls through and folds to 0 further on,
        // and a negative remainder is moved up by 360 next.
        if (Math.abs(angle) > 360)
        {
            angle = angle % 360;
        }
        if (angle < 0)
        {
            angle += 360;
        }
        if (angle > 180)
        {
            angle -= 180;
            if (angle > 90)
            {
                angle = 180 - angle;
            }
            return -sinTable[angle];
        }
        if (angle > 90)
        {
            return sinTable[180 - angle];
        }
        return sinTable[angle];
    }

    /**
     * Uses the identity cos(a) = sin(90-a), so it inherits all of sin's angle folding.
     */
    public static int cos(final int angle)
    {
        return sin(90 - angle);
    }

    /**
     * Multiplies by the sine and shifts right by 10, which divides by 1024 so the result is in
     * value's units. For example scaleSin(100, 30) is 100*512>>10 = 50.
     */
    public static int scaleSin(final int value, final int offset)
    {
        return value * sin(offset) >> 10;
    }

    public static int scaleCos(final int value, final int offset)
    {
        return value * cos(offset) >> 10;
    }

    /**
     * Fakes a rotation about the image's centre line by squeezing it along one axis in proportion
     * to how far the angle is from edge-on. The image is drawn as one-pixel strips, each clipped
     * to show a single source row or column. vertical squeezes the height; otherwise the width is
     * squeezed.
     */
    public static void drawRotatedImage(final Graphics gfx, final Image image, final int x,
                                        final int y, int angle, final boolean vertical)
    {
        if (Math.abs(angle) >= 360)
        {
            angle = angle % 360;
        }

        if (angle < 0)
        {
            angle += 360;
        }

        final int width = image.getWidth();
        final int height = image.getHeight();

        // The angle is folded into 0..90 as the squeeze factor. Angles from 180 up to 359 also set
        // flipped, which lays the strips in reverse order so the image is mirrored. For example
        // 120 gives 60, and 270 gives 90 flipped.
        boolean flipped = false;
        if (angle < 180)
        {
            if (angle >= 90)
            {
                angle = 180 - angle;
            }
        }
        else
        {
            angle -= 180;
            if (angle >= 90)
            {
                angle = 180 - angle;
            }
            flipped = true;
        }

        if (vertical)
        {
            // At 45 degrees a 40-pixel-high image becomes 20 strips starting at y+10. When the
            // angle folds to 0 the height is 0 and the loop never divides by the angle.
            final int scaledHeight = (height * angle) / 90;
            final int startY = (y + (height >> 1)) - (scaledHeight >> 1);

            for (int i = 0, scaledOffset, yPos; i < scaledHeight; i++)
            {
                // Strip i shows source row i*90/angle; at 45 degrees that is every second row.
                // Shifting the draw position up by that amount puts the chosen row under the
                // one-pixel clip.
                scaledOffset = (i * 90) / angle;
                yPos = flipped ? (startY + scaledHeight - i) : (startY + i);
                gfx.setClip(x, yPos, width, 1);
                gfx.drawImage(image, x, yPos - scaledOffset, 0);
            }
        }
        else
        {
            final int scaledWidth = (width * angle) / 90;
            final int startX = (x + (width >> 1)) - (scaledWidth >> 1);

            for (int i = 0, scaledOffset, xPos; i < scaledWidth; i++)
            {
                scaledOffset = (i * 90) / angle;
                xPos = flipped ? (startX + scaledWidth - i) : (startX + i);
                gfx.setClip(xPos, y, 1, height);
                gfx.drawImage(image, xPos - scaledOffset, y, 0);
            }
        }
    }

    /**
     * Fills a green pie slice in a 16-pixel box centred on (x,y). It starts at the top and sweeps
     * a degrees, turning clockwise for a positive a.
     */
    public static void drawArc(final Graphics gfx, final int x, final int y, final int a)
    {
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.setColor(0x00ff00);
        gfx.fillArc(x - 8, y - 8, 16, 16, 90, -a);
    }
}
