/*
 * Parses a packed sprite description from a stream into tile tables, frame records made of
 * five-short parts, and actions holding image-id pairs and seven parameter bytes each. drawBlock
 * draws one frame record by looking up each part's source rectangle in SceneManager.modTable,
 * mirroring it for flips, and passing it to ImageLoader.drawTransformed. read must run before any
 * draw or lookup, and after release it must run again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteFrames {

    short[] tileIds;

    short[] tileTypes;

    short[][] partImageIds;

    byte[] partCounts;
    byte[] frameParams;
    short[][] frameRecords;

    byte[] offsetsA;
    byte[] offsetsB;
    byte[] offsetsC;
    byte[] flags;

    public int frameCount;
    SceneManager owner;
    /**
     * Used to read stored shorts as unsigned values from 0 to 65535.
     */
    static int mask = 65535;

    /**
     * Constructor for SpriteFrames.
     */
    public SpriteFrames(SceneManager sceneManager) {
        this.owner = sceneManager;
    }

    /**
     * The order is fixed: a tile count byte with two shorts per tile; a record count short, where
     * each record has a part count byte, five shorts per part, then 4 bytes each for offsetsA,
     * offsetsB and offsetsC and 2 flag bytes; then an action count short, where each action has a
     * frame count byte, two shorts per frame and seven signed bytes.
     */
    public void read(InputStream in) {
        int tileCount = GameCanvas.readUnsignedByte(in);
        this.tileIds = new short[tileCount];
        this.tileTypes = new short[tileCount];
        for (int tile = 0; tile < tileCount; tile++) {
            this.tileIds[tile] = ((short) GameCanvas.readShort(in));
            this.tileTypes[tile] = ((short) GameCanvas.readShort(in));
        }
        int recordCount = GameCanvas.readShort(in);
        this.offsetsA = new byte[recordCount * 4];
        this.offsetsB = new byte[recordCount * 4];
        this.offsetsC = new byte[recordCount * 4];
        this.flags = new byte[recordCount * 2];
        this.frameRecords = new short[recordCount][];
        for (int record = 0; record < recordCount; record++) {
            int partCount = GameCanvas.readUnsignedByte(in);
            this.frameRecords[record] = new short[partCount * 5];
            for (int i = 0; i < partCount * 5; i++) {
                this.frameRecords[record][i] = ((short) GameCanvas.readShort(in));
            }
            GameCanvas.readFully(in, this.offsetsA, record << 2, 4);
            GameCanvas.readFully(in, this.offsetsB, record << 2, 4);
            GameCanvas.readFully(in, this.offsetsC, record << 2, 4);
            GameCanvas.readFully(in, this.flags, record << 1, 2);
        }
        int actionCount = GameCanvas.readShort(in);
        this.frameCount = actionCount;
        this.partCounts = new byte[actionCount];
        this.partImageIds = new short[actionCount][];
        this.frameParams = new byte[actionCount * 7];
        for (int action = 0; action < actionCount; action++) {
            int frames = GameCanvas.readUnsignedByte(in);
            int idCount = frames * 2;
            this.partCounts[action] = ((byte) frames);
            this.partImageIds[action] = new short[idCount];
            int paramStart = action * 7;
            for (int i = 0; i < idCount; i++) {
                this.partImageIds[action][i] = ((short) GameCanvas.readShort(in));
            }
            for (int i = 0; i < 7; i++) {
                this.frameParams[(paramStart + i)] = ((byte) GameCanvas.readByte(in));
            }
        }
    }

    /**
     * Frames are stored as id pairs, so frame f reads index 2f. Returns -1 when the action or the
     * frame is out of range.
     */
    public int getPartImageId(int action, int frame) {
        if ((action < 0) || (action >= this.partCounts.length)) {
            return -1;
        }
        if ((frame < 0) || (frame >= this.partCounts[action])) {
            return -1;
        }
        return this.partImageIds[action][(frame << 1)] & 0xFFFF;
    }

    /**
     * Each part is five shorts: a tile index, a module index, a transform in the low byte, and x
     * and y offsets. The module's four values in modTable give srcX, srcY, width and height. Tiles
     * whose image id is -1 are skipped.
     */
    public void drawBlock(Graphics g, int x, int y, boolean flipX, boolean flipY, int record, short[] imageIds) {
        short[] parts = this.frameRecords[record];
        for (int i = 0; i < parts.length; i += 5) {
            int tile = parts[i] & mask;
            if (imageIds[tile] == -1) continue;
            int module = (parts[(i + 1)] & mask) << 2;
            int transform = parts[(i + 2)] & 0xFF;
            int srcX = SceneManager.modTable[this.tileTypes[tile]][module] & mask;
            int srcY = SceneManager.modTable[this.tileTypes[tile]][(module + 1)] & mask;
            int width = SceneManager.modTable[this.tileTypes[tile]][(module + 2)] & mask;
            int height = SceneManager.modTable[this.tileTypes[tile]][(module + 3)] & mask;
            int drawX = x;
            int drawY = y;
            // A flip toggles the transform bit and mirrors the offset about x. For example, x 100,
            // offset 10 and width 20 draw at 70 instead of 110. Height replaces width when bit 4
            // marks a quarter turn.
            if (flipX) {
                transform ^= 1;
                drawX -= (parts[(i + 3)] + (isFlipped(transform) ? height : width));
            } else {
                drawX += parts[(i + 3)];
            }
            if (flipY) {
                transform ^= 2;
                drawY -= (parts[(i + 4)] + (isFlipped(transform) ? width : height));
            } else {
                drawY += parts[(i + 4)];
            }
            ImageLoader.drawTransformed(drawX, drawY, width, height, srcX, srcY, this.owner.getImage(imageIds[tile]), g, transform);
        }
    }

    public static boolean isFlipped(int transform) {
        return (transform & 0x4) != 0;
    }

    public int getTileCount() {
        return this.tileTypes.length;
    }

    /**
     * Clears the parsed tables, so read must run again before drawBlock or getTileCount.
     */
    public void release() {
        this.tileIds = null;
        this.tileTypes = null;
        this.partImageIds = null;
        this.partCounts = null;
        this.frameParams = null;
        this.frameRecords = null;
        this.offsetsA = null;
        this.offsetsB = null;
        this.offsetsC = null;
    }
}
