/*
 * Reads a table of image names from a resource index and loads each image lazily by id, caching it
 * with its width and height in parallel arrays. A path resolves either to a PNG resource or to a
 * packed resource whose body is wrapped in a fixed header and trailer before decoding, with
 * optional marker swapping and palette replacement. Static helpers draw image regions with
 * clipping and transforms, and build translucent fills, tiles and gradients pixel by pixel. load
 * must run before loadImage or the getters, because it creates the arrays. The static clip and
 * tile-count fields are shared by every caller.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    /**
     * Index 0 is appended for PNG resources and index 1 for packed resources.
     */
    private static final String[] extensions = {".png", ".i"};
    /**
     * 0 selects PNG loading for every path. 1 makes toIndexedPath rewrite non-logo paths to the
     * packed extension. Any other value makes isPngPath false for non-logo paths but leaves
     * toIndexedPath's input unchanged.
     */
    private static int indexedMode = 0;
    /**
     * loadImageBytes copies the first 16 bytes before a packed body and the last 12 bytes after
     * it.
     */
    private static final byte[] pngSignature = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    private static final byte[] plteTag = {80, 76, 84, 69};
    private static final byte[] idatTag = {73, 68, 65, 84};
    /**
     * restoreChunks overwrites the first match of markerA with plteTag and the first match of
     * markerB with idatTag.
     */
    private static final byte[] markerA = {40, 56, 54, 59};
    private static final byte[] markerB = {89, 64, 72, 20};
    GameCanvas owner;

    private short[] widths;

    private short[] heights;

    /**
     * images, names and the private width and height arrays are parallel and indexed by image id,
     * all of length count. An image slot stays null until loadImage fills it.
     */
    public Image[] images;
    public String[] names;
    private int count;
    /**
     * Static scratch values holding the clip size from the latest drawTransformedRegion call,
     * shared by all callers.
     */
    static int clipWidth;
    static int clipHeight;
    private static int rows;
    private static int columns;
    /**
     * Constructor for ImageLoader.
     */
    public ImageLoader(GameCanvas owner) {
        this.owner = owner;
    }

    /**
     * The resource holds a short count followed by that many UTF names. If reading fails midway,
     * the arrays keep their full size but the names after the failure stay null. The stream is
     * closed in every case.
     */
    public void load() {
        InputStream localInputStream = null;
        try {
            localInputStream = getClass().getResourceAsStream("/imageText.bin");
            DataInputStream localDataInputStream = new DataInputStream(localInputStream);
            this.count = localDataInputStream.readShort();
            this.names = new String[this.count];
            this.images = new Image[this.count];
            this.widths = new short[this.count];
            this.heights = new short[this.count];
            for (int i = 0; i < this.count; i++) {
                this.names[i] = localDataInputStream.readUTF();
            }
        } catch (Exception localException) {
            GameCanvas.logMessage("initImageText()");
            localException.printStackTrace();
        } finally {
            GameCanvas.closeStream(localInputStream);
        }
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Does nothing if the image is already cached or if the id is out of range, because
     * isImageNull returns false in both cases. Otherwise it loads the image by its name and
     * records its size, cast to short.
     */
    public void loadImage(int id) {
        if (!isImageNull(id)) {
            return;
        }
        this.images[id] = loadImageByPath(this.names[id]);
        this.widths[id] = ((short) this.images[id].getWidth());
        this.heights[id] = ((short) this.images[id].getHeight());
    }

    /**
     * A false result means either that the image is loaded or that the id is invalid, and only the
     * second case is logged.
     */
    public boolean isImageNull(int id) {
        if ((id >= 0) && (id < this.count)) {
            return this.images[id] == null;
        }
        GameCanvas.logMessage(new StringBuffer().append("isImgNull() error -- id: ").append(id).toString());
        return false;
    }

    /**
     * Returns 0 for an id outside the range, and also for an image that has not been loaded yet.
     */
    public int getImageWidth(int id) {
        if ((id >= 0) && (id < this.count)) {
            return this.widths[id];
        }
        GameCanvas.logMessage(new StringBuffer().append("getImgW() error -- id: ").append(id).toString());
        return 0;
    }

    public int getImageHeight(int id) {
        if ((id >= 0) && (id < this.count)) {
            return this.heights[id];
        }
        GameCanvas.logMessage(new StringBuffer().append("getImgH() error -- id: ").append(id).toString());
        return 0;
    }

    public static void drawTransformed(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transform) {
        drawTransformedRegion(x, y, width, height, srcX, srcY, image, g, transform);
    }

    /**
     * Negative sizes draw nothing. Incoming codes are treated as bit 0 a horizontal flip, bit 1 a
     * vertical flip and bit 2 a quarter turn, and are mapped to the Sprite transform constants
     * that drawRegion expects. For codes 4 to 7 the clip's width and height are swapped because
     * the region turns a quarter turn. For example, width 10, height 20 and code 6 give a 20 by 10
     * clip and transform 7. Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void drawTransformedRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g, int transform) {
        if ((width < 0) || (height < 0)) {
            return;
        }
        clipWidth = width;
        clipHeight = height;
        switch (transform) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            case 6:
                clipWidth = height;
                clipHeight = width;
                transform = 7;
                break;
            case 4:
                clipWidth = height;
                clipHeight = width;
                transform = 5;
                break;
            case 5:
                clipWidth = height;
                clipHeight = width;
                transform = 4;
                break;
            case 7:
                clipWidth = height;
                clipHeight = width;
                transform = 6;
        }
        g.setClip(x, y, clipWidth, clipHeight);
        // With no transform, the whole image is shifted so that (srcX, srcY) lands on (x, y), and
        // the clip cuts out the region.
        if (transform == 0) {
            g.drawImage(image, x - srcX, y - srcY, 20);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
        }
    }

    public static void drawClippedImage(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
    }

    /**
     * Resets the clip to the full screen first, so that a clip left by the region helpers does not
     * cut this image.
     */
    public static void drawImageFullClip(Image image, int x, int y, int anchor, Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(image, x, y, anchor);
    }

    /**
     * The image id is not checked and the image is not loaded on demand, so loadImage must have
     * filled the slot beforehand.
     */
    public void drawIndexedTransformed(int x, int y, int width, int height, int srcX, int srcY, int imageId, Graphics g, int transform) {
        drawTransformed(x, y, width, height, srcX, srcY, this.images[imageId], g, transform);
    }

    public void drawIndexed(int x, int y, int width, int height, int srcX, int srcY, int imageId, Graphics g) {
        drawClippedImage(x, y, width, height, srcX, srcY, this.images[imageId], g);
    }

    public void drawIndexedAt(int imageId, int x, int y, int anchor, Graphics g) {
        drawImageFullClip(this.images[imageId], x, y, anchor, g);
    }

    public static boolean isLogoPath(String path) {
        return path.indexOf("/logo") == 0;
    }

    /**
     * A path counts as a logo only if it begins with "/logo", so callers must add the leading
     * slash before checking.
     */
    public static boolean isPngPath(String path) {
        return (indexedMode == 0) || (isLogoPath(path));
    }

    /**
     * The extension is replaced from the first dot onwards, for example "/bg.png" becomes "/bg.i".
     * If there is no dot, or the dot is at index 0, ".i" is appended to the whole path instead.
     */
    public static String toIndexedPath(String path) {
        String str = path;
        if ((isLogoPath(str)) || (indexedMode != 1)) {
            return str;
        }
        int i = str.indexOf(".");
        int j = i > 0 ? i : str.length();
        str = new StringBuffer().append(str.substring(0, j)).append(extensions[1]).toString();
        return str;
    }

    /**
     * The path is cut at its first dot, given a leading slash, and then given an extension chosen
     * by mode. For example, "logo.png" becomes "/logo" and, as a logo path, loads "/logo.png". Any
     * failure is logged and gives null.
     */
    public static Image loadImageByPath(String path) {
        Image localImage = null;
        String str = path;
        try {
            int i = str.indexOf(".");
            if (i > 0) {
                str = str.substring(0, i);
            }
            if (str.indexOf("/") != 0) {
                str = new StringBuffer().append("/").append(str).toString();
            }
            if (isPngPath(str)) {
                localImage = Image.createImage(new StringBuffer().append(str).append(extensions[0]).toString());
            } else {
                localImage = loadIndexedImage(new StringBuffer().append(str).append(extensions[1]).toString());
            }
        } catch (Exception localException) {
            System.out.println(new StringBuffer().append("createImage() error! path: ").append(str).toString());
            localException.printStackTrace();
            return null;
        }
        return localImage;
    }

    // 需要读取颜色值并修复PNG数据
    public static Image createPaletteImage(String path, byte[] palette) {
        // In mode 1 the path goes through toIndexedPath, and in other modes ".png" is appended.
        // Mode 0 reads the PNG resource byte by byte, while other modes rebuild the packed bytes.
        Image localImage = null;
        String str = indexedMode == 1 ? toIndexedPath(path) : new StringBuffer().append(path).append(extensions[0]).toString();
        try {
            byte[] bytes = null;
            if (indexedMode == 0) {
                InputStream localInputStream = str.getClass().getResourceAsStream(str);
                ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
                int i = 0;
                while (-1 != (i = localInputStream.read())) {
                    localByteArrayOutputStream.write(i);
                }
                bytes = localByteArrayOutputStream.toByteArray();
                localByteArrayOutputStream.close();
                localByteArrayOutputStream = null;
                localInputStream.close();
                localInputStream = null;
            } else {
                bytes = loadImageBytes(str);
            }
            // Walks the chunks after the 8-byte signature. Each chunk takes 4 length bytes, 4 type
            // bytes, its data and 4 trailing bytes, so a chunk at offset 8 with length 100 moves
            // the offset to 120.
            int offset = 8;
            int length = 0;
            int type = 0;
            do {
                length = GameCanvas.bytesToInt(bytes, offset);
                type = GameCanvas.bytesToInt(bytes, offset + 4);
                switch (type) {
                    case 1347179589:
                        // The matching chunk's length must divide by three, or null is returned.
                        // The palette is written over the start of that chunk's data.
                        if (length % 3 != 0) {
                            GameCanvas.logMessage("MainView createByPlt() error: no plte data found");
                            return null;
                        }
                        System.arraycopy(palette, 0, bytes, offset + 8, palette.length);
                }
                offset += 12 + length;
            }
            while ((offset < bytes.length) && (type != 1229278788));
            localImage = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception localException) {
            GameCanvas.logMessage("MainView createByPlt() error: createImage error");
            localException.printStackTrace();
            // When decoding fails, it tries a direct load of the resolved path. A second
            // IOException is swallowed and leaves the result null.
            try {
                localImage = Image.createImage(str);
            } catch (IOException localIOException) {
            }
        }
        return localImage;
    }

    public static Image loadIndexedImage(String path) {
        byte[] bytes = loadImageBytes(toIndexedPath(path));
        Image localImage = Image.createImage(bytes, 0, bytes.length);
        return localImage;
    }

    /**
     * The resource starts with 4 skipped bytes, a flag byte (1 requests marker restoring), an int
     * body length, and a short giving how many further bytes to skip. The result has 16 header
     * bytes, then the body, then a 12-byte trailer. For example, length 500 gives 528 bytes, with
     * the body at 16 to 515 and the trailer at 516 to 527.
     */
    public static byte[] loadImageBytes(String path) {
        try {
            InputStream localInputStream = path.getClass().getResourceAsStream(path);
            GameCanvas.skipBytes(localInputStream, 4);
            boolean restore = GameCanvas.readUnsignedByte(localInputStream) == 1;
            int length = GameCanvas.readInt(localInputStream);
            GameCanvas.skipBytes(localInputStream, GameCanvas.readShort(localInputStream));
            int size = 28 + length;
            byte[] bytes = new byte[size];
            System.arraycopy(pngSignature, 0, bytes, 0, 16);
            GameCanvas.readFully(localInputStream, bytes, 16, length);
            localInputStream.close();
            localInputStream = null;
            System.arraycopy(pngSignature, 16, bytes, size - 12, 12);
            if (restore) {
                restoreChunks(bytes);
            }
            return bytes;
        } catch (Throwable localThrowable) {
            // sneakyThrow rethrows the original throwable, so checked I/O errors reach the caller
            // even though none is declared.
            throw sneakyThrow(localThrowable);
        }
    }

    /**
     * Only the first match of each marker is replaced, and markerB is handled before markerA.
     */
    public static void restoreChunks(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        int i = indexOfBytes(bytes, markerB);
        if (i >= 0) {
            copyBytesAt(bytes, i, idatTag);
        }
        int j = indexOfBytes(bytes, markerA);
        if (j >= 0) {
            copyBytesAt(bytes, j, plteTag);
        }
    }

    /**
     * Compares the pattern at each start offset and returns the first offset where every byte
     * matches, or -1.
     */
    public static int indexOfBytes(byte[] bytes, byte[] pattern) {
        if ((bytes == null) || (pattern == null)) {
            return -1;
        }
        int i = bytes.length;
        int j = pattern.length;
        for (int k = 0; k < i - j; k++) {
            int m = 1;
            for (int n = 0; n < j; n++) {
                if (bytes[(k + n)] != pattern[n]) {
                    m = 0;
                    break;
                }
            }
            if (m != 0) {
                return k;
            }
        }
        return -1;
    }

    public static void copyBytesAt(byte[] bytes, int offset, byte[] source) {
        if ((bytes == null) || (source == null)) {
            return;
        }
        // Offsets below zero, or from the last index onwards, leave the bytes unchanged.
        if ((offset < 0) || (offset >= bytes.length - 1)) {
            return;
        }
        System.arraycopy(source, 0, bytes, offset, source.length);
    }

    /**
     * Pixels are ARGB ints in row-major order, with the image width as the scan length.
     */
    public static int[] getPixels(Image image) {
        int i = image.getWidth();
        int j = image.getHeight();
        int[] pixels = new int[i * j];
        image.getRGB(pixels, 0, i, 0, 0, i, j);
        return pixels;
    }

    /**
     * The alpha for step i is (i + 1) * 95 / 16 percent, so i = 0 gives 5% and i = 15 gives 95%.
     * Each step is a 32 by 32 square.
     */
    public static Image[] createFadeImages(int color) {
        Image[] fadeImages = new Image[16];
        for (int i = 0; i < 16; i++) {
            fadeImages[i] = createFadeSquare(color, (i + 1) * 95 / 16);
        }
        return fadeImages;
    }

    public static Image createFadeSquare(int color, int alphaPercent) {
        return createAlphaRect(color, alphaPercent, 32, 32);
    }

    /**
     * The tile counts round up, so width 70 gives 3 columns. The clip trims the last column at 70.
     * rows and columns are shared static fields.
     */
    public static void drawAlphaTiled(Graphics g, Image[] fadeImages, int index, int x, int y, int width, int height) {
        if ((index < 0) || (index >= 16)) {
            GameCanvas.logMessage(new StringBuffer().append("drawAlphaImage() error, imageIdx= ").append(index).toString());
            return;
        }
        columns = width / 32;
        columns = width % 32 == 0 ? columns : columns + 1;
        rows = height / 32;
        rows = height % 32 == 0 ? rows : rows + 1;
        g.setClip(x, y, width, height);
        int left = x;
        for (int row = 0; row < rows; row++) {
            x = left;
            for (int column = 0; column < columns; column++) {
                drawAlphaImage2(g, fadeImages[index], x, y, 20);
                x += 32;
            }
            y += 32;
        }
    }

    public static void drawAlphaImage2(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public static Image createAlphaRect(int color, int alphaPercent, int width, int height) {
        if ((width <= 0) || (height <= 0)) {
            System.out.println("createAlpImage with error width or height");
            return null;
        }
        // The percentage is scaled to 0 to 255 and shifted into the alpha byte, so 50 gives 127
        // and an alpha byte of 0x7F. The color is OR'ed into the remaining bytes.
        int pixel = alphaPercent * 255 / 100 << 24 & 0xFF000000 | color;
        int size = width * height;
        int[] pixels = new int[size];
        for (int i = 0; i < size; i++) {
            pixels[i] = pixel;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Alpha falls from 90% towards 10% in 8.8 fixed point, either row by row or column by column.
     * With height 80 the step is 256, so each row drops by one percent: row 0 gets alpha 229 and
     * row 79 gets 11%, which is alpha 28.
     */
    public static Image createGradient(int color, int width, int height, boolean vertical) {
        Image localImage = Image.createImage(width, height);
        int i = 10;
        int j = 90;
        int k = 0;
        int m = j << 8;
        int[] pixels = new int[width * height];
        if (vertical) {
            k = (j - i << 8) / height;
            for (int n = 0; n < height; n++) {
                int argb = (m >> 8) * 255 / 100 << 24 | color;
                m -= k;
                int rowStart = n * width;
                for (int column = 0; column < width; column++) {
                    pixels[(rowStart + column)] = argb;
                }
            }
        } else {
            k = (j - i << 8) / width;
            for (int n = 0; n < width; n++) {
                int argb = (m >> 8) * 255 / 100 << 24 | color;
                m -= k;
                for (int row = 0; row < height; row++) {
                    pixels[(width * row + n)] = argb;
                }
            }
        }
        localImage = Image.createRGBImage(pixels, width, height, true);
        return localImage;
    }

    /**
     * Each color channel is interpolated across the columns in 8.8 fixed point, and a vertical
     * line is drawn per column. For example, black to 0xFF0000 over width 256 has a red step of
     * 255, so column 255 has red 254, one step short of the target.
     */
    public static Image createColorGradient(int fromColor, int toColor, int width, int height) {
        Image localImage = Image.createImage(width, height);
        javax.microedition.lcdui.Graphics localGraphics = localImage.getGraphics();
        int red = 0;
        int green = 0;
        int blue = 0;
        int redStep = (toColor >> 16 & 0xFF) - (fromColor >> 16 & 0xFF);
        int greenStep = (toColor >> 8 & 0xFF) - (fromColor >> 8 & 0xFF);
        int blueStep = (toColor & 0xFF) - (fromColor & 0xFF);
        redStep = (redStep << 8) / width;
        greenStep = (greenStep << 8) / width;
        blueStep = (blueStep << 8) / width;
        red = (fromColor >> 16 & 0xFF) << 8;
        green = (fromColor >> 8 & 0xFF) << 8;
        blue = (fromColor & 0xFF) << 8;
        for (int i = 0; i < width; i++) {
            localGraphics.setColor((red >> 8) << 16 | (green >> 8) << 8 | blue >> 8);
            localGraphics.drawLine(i, 0, i, height);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
        return localImage;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
