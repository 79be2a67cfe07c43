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
    static int mask = 65535;

    /**
     * Constructor for SpriteFrames.
     */
    public SpriteFrames(SceneManager paramSceneManager) {
        this.owner = paramSceneManager;
    }

    public void read(InputStream paramInputStream) {
        int i = GameCanvas.readUnsignedByte(paramInputStream);
        this.tileIds = new short[i];
        this.tileTypes = new short[i];
        for (int j = 0; j < i; j++) {
            this.tileIds[j] = ((short) GameCanvas.readShort(paramInputStream));
            this.tileTypes[j] = ((short) GameCanvas.readShort(paramInputStream));
        }
        int k = GameCanvas.readShort(paramInputStream);
        this.offsetsA = new byte[k * 4];
        this.offsetsB = new byte[k * 4];
        this.offsetsC = new byte[k * 4];
        this.flags = new byte[k * 2];
        this.frameRecords = new short[k][];
        for (int m = 0; m < k; m++) {
            int n = GameCanvas.readUnsignedByte(paramInputStream);
            this.frameRecords[m] = new short[n * 5];
            for (int i1 = 0; i1 < n * 5; i1++) {
                this.frameRecords[m][i1] = ((short) GameCanvas.readShort(paramInputStream));
            }
            GameCanvas.readFully(paramInputStream, this.offsetsA, m << 2, 4);
            GameCanvas.readFully(paramInputStream, this.offsetsB, m << 2, 4);
            GameCanvas.readFully(paramInputStream, this.offsetsC, m << 2, 4);
            GameCanvas.readFully(paramInputStream, this.flags, m << 1, 2);
        }
        int i2 = GameCanvas.readShort(paramInputStream);
        this.frameCount = i2;
        this.partCounts = new byte[i2];
        this.partImageIds = new short[i2][];
        this.frameParams = new byte[i2 * 7];
        for (int i3 = 0; i3 < i2; i3++) {
            int i4 = GameCanvas.readUnsignedByte(paramInputStream);
            int i5 = i4 * 2;
            this.partCounts[i3] = ((byte) i4);
            this.partImageIds[i3] = new short[i5];
            int i6 = i3 * 7;
            for (int i7 = 0; i7 < i5; i7++) {
                this.partImageIds[i3][i7] = ((short) GameCanvas.readShort(paramInputStream));
            }
            for (int i7 = 0; i7 < 7; i7++) {
                this.frameParams[(i6 + i7)] = ((byte) GameCanvas.readByte(paramInputStream));
            }
        }
    }

    public int getPartImageId(int paramInt1, int paramInt2) {
        if ((paramInt1 < 0) || (paramInt1 >= this.partCounts.length)) {
            return -1;
        }
        if ((paramInt2 < 0) || (paramInt2 >= this.partCounts[paramInt1])) {
            return -1;
        }
        return this.partImageIds[paramInt1][(paramInt2 << 1)] & 0xFFFF;
    }

    public void drawBlock(Graphics paramGraphics, int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2, int paramInt3, short[] paramArrayOfShort) {
        short[] arrayOfShort = this.frameRecords[paramInt3];
        for (int i = 0; i < arrayOfShort.length; i += 5) {
            int j = arrayOfShort[i] & mask;
            if (paramArrayOfShort[j] == -1) continue;
            int k = (arrayOfShort[(i + 1)] & mask) << 2;
            int m = arrayOfShort[(i + 2)] & 0xFF;
            int n = SceneManager.modTable[this.tileTypes[j]][k] & mask;
            int i1 = SceneManager.modTable[this.tileTypes[j]][(k + 1)] & mask;
            int i2 = SceneManager.modTable[this.tileTypes[j]][(k + 2)] & mask;
            int i3 = SceneManager.modTable[this.tileTypes[j]][(k + 3)] & mask;
            int i4 = paramInt1;
            int i5 = paramInt2;
            if (paramBoolean1) {
                m ^= 1;
                i4 -= (arrayOfShort[(i + 3)] + (isFlipped(m) ? i3 : i2));
            } else {
                i4 += arrayOfShort[(i + 3)];
            }
            if (paramBoolean2) {
                m ^= 2;
                i5 -= (arrayOfShort[(i + 4)] + (isFlipped(m) ? i2 : i3));
            } else {
                i5 += arrayOfShort[(i + 4)];
            }
            ImageLoader.drawTransformed(i4, i5, i2, i3, n, i1, this.owner.getImage(paramArrayOfShort[j]), paramGraphics, m);
        }
    }

    public static boolean isFlipped(int paramInt) {
        return (paramInt & 0x4) != 0;
    }

    public int getTileCount() {
        return this.tileTypes.length;
    }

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
