/*
 * Abstract base for game scenes, giving the lifecycle hooks each scene must implement along with
 * state every scene shares through static fields. This shared state includes the view size, a
 * two-slot indicator drawn from a six-frame sprite strip, and the settings, progress and score
 * values. Saving uses the platform record store with three fixed record ids: 1 holds settings and
 * scene state, 2 holds player progress, and 3 holds the scores. initRecords must run before
 * saveRecord so that those ids exist. Each load reads its fields in exactly the order the matching
 * save wrote them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class GameBase extends DrawUtil
{
    GameCanvas config;

    public ImageLoader sprites;

    static Graphics screen;

    public static int viewWidth;

    public static int viewHeight;

    public static int offsetX;
    public static int offsetY;

    /**
     * Frame numbers for the left and right indicator slots, where -1 hides a slot. Both are used
     * as horizontal offsets into the sprite strip, not as screen positions.
     */
    public static int cursorX = -1;
    public static int cursorY = -1;

    private static int cursorPixelX;
    private static int cursorPixelY;

    private static int savedCursorX;
    private static int savedCursorY;

    private static int startX;
    private static int endX;
    private static int rowY;

    /**
     * Size of a single frame in the indicator strip; setupCursor sets them, and moveCursor uses
     * frameWidth to find frame offsets.
     */
    public static int frameWidth;
    public static int frameHeight;

    private static int spriteIndex;

    private static int lastX = -1;
    private static int lastY = -1;

    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean hintShown;

    public static int level;
    public static int savedLevel = -1;

    /**
     * scores and scoreStars are parallel arrays with one entry per index. Record 3 stores each
     * score as an int and its stars as a byte, followed by six bonus ints, which comes to 174
     * bytes.
     */
    public static int[] scores = new int[30];
    public static int[] scoreStars = new int[30];
    public static int[] bonuses = new int[6];

    public abstract void update();

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onPause();

    public abstract void onResume();

    public abstract int[] getRoutes();

    public abstract void onTouch();

    public abstract void onRender();

    /**
     * Hides both slots, clears the one-level undo, and works out the slot positions at the bottom
     * of the view, 2 pixels in from each side. viewWidth and viewHeight must already be set.
     */
    public final void setupCursor(final int cellId, final ImageLoader images)
    {
        savedCursorX = -1;
        savedCursorY = -1;
        cursorX = -1;
        cursorY = -1;
        spriteIndex = cellId;
        if (images.images[spriteIndex] != null)
        {
            frameHeight = images.getImageHeight(spriteIndex);
            // The strip holds six frames side by side, so a 120-pixel-wide image gives frames 20
            // wide. If the image is missing, the previous frame size stays in place.
            frameWidth = images.getImageWidth(spriteIndex) / 6;
        }
        startX = 2;
        endX = viewWidth - 2 - frameWidth;
        rowY = viewHeight - frameHeight - 2;
    }

    /**
     * Keeps a single level of undo for the slots; each move or clear overwrites it.
     */
    public final static void saveCursor()
    {
        savedCursorX = cursorX;
        savedCursorY = cursorY;
    }

    /**
     * Frame 2 with frames 20 wide reads from strip column 40. Both offsets use frameWidth because
     * both slots take frames from the same horizontal strip.
     */
    public final static void moveCursor(final int x, final int y)
    {
        saveCursor();
        cursorX = x;
        cursorY = y;
        cursorPixelX = x * frameWidth;
        cursorPixelY = y * frameWidth;
    }

    public final static void clearCursor()
    {
        saveCursor();
        cursorX = -1;
        cursorY = -1;
    }

    /**
     * Goes through moveCursor, so the current state becomes the saved one, and two restores in a
     * row switch back and forth between two states.
     */
    public final static void restoreCursor()
    {
        moveCursor(savedCursorX, savedCursorY);
    }

    /**
     * Draws nothing while the scene reports a black screen, and draws nothing for a slot whose
     * value is -1.
     */
    public final void drawCursor(final Graphics graphics)
    {
        if (GameScene.instance.isBlackScreen())
        {
            return;
        }
        if (cursorX != -1)
        {
            sprites.drawIndexed(startX, rowY, frameWidth, frameHeight, cursorPixelX, 0,
                    spriteIndex, graphics);
        }
        if (cursorY != -1)
        {
            sprites.drawIndexed(endX, rowY, frameWidth, frameHeight, cursorPixelY, 0,
                    spriteIndex, graphics);
        }
    }

    /**
     * Makes sure the store holds at least three records. Record ids start at 1, so ids 1–3 exist
     * for setRecord. The placeholders are empty, and hasRecord treats an empty record as missing.
     * Any failure is ignored.
     */
    public synchronized static void initRecords()
    {
        try
        {
            final RecordStore rs = RecordStore.openRecordStore("ChenZhen_db", true);
            final int num = rs.getNumRecords();
            if (num == 0)
            {
                // 如果为空，新建三个空记录.
                for (int i = 0; i < 3; i++)
                {
                    rs.addRecord(null, 0, 0);
                }
            }
            else if (num < 3)
            {
                // 如果记录不足，补足记录
                for (int i = num; i < 3; i++)
                {
                    rs.addRecord(null, 0, 0);
                }
            }
            rs.closeRecordStore();

        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Opens the store without creating it, so a missing store or an invalid id raises an exception
     * and gives false. A zero-length record counts as never saved.
     */
    public synchronized static boolean hasRecord(final int id)
    {
        boolean result = false;
        try
        {
            final RecordStore rs = RecordStore.openRecordStore("ChenZhen_db", false);
            result = rs.getRecordSize(id) != 0;
            rs.closeRecordStore();
        }
        catch (final Exception e)
        {
        }
        return result;
    }

    /**
     * Writes one record id's fields into a byte array and replaces that record with it. The field
     * order for each id must match loadRecord exactly. level is written as a single byte and
     * savedLevel as a short, so values outside those ranges lose their high bits.
     */
    public synchronized static void saveRecord(final int id)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ChenZhen_db", true);
            final ByteArrayOutputStream bs = new ByteArrayOutputStream();
            final DataOutputStream ds = new DataOutputStream(bs);
            switch (id)
            {
                case 1:
                    ds.writeBoolean(SoundManager.isEnabled());
                    ds.writeBoolean(vibrateOn);
                    ds.writeByte(level);
                    ds.writeBoolean(hintShown);
                    GameScene.instance.saveState(ds);
                    break;
                case 2:
                    PlayerSprite.saveStats(ds);
                    GameScene.saveSceneState(ds);
                    ds.writeShort(savedLevel);
                    break;
                case 3:
                    for (int i = 0, count = scores.length; i < count; i++)
                    {
                        ds.writeInt(scores[i]);
                        ds.writeByte(scoreStars[i]);
                    }
                    for (int i = 0, count = bonuses.length; i < count; i++)
                    {
                        ds.writeInt(bonuses[i]);
                    }
                    break;
            }
            final byte[] data = bs.toByteArray();
            // setRecord only replaces an existing record, so without initRecords this throws. The
            // error is printed and the store is still closed in the finally block.
            rs.setRecord(id, data, 0, data.length);
            ds.flush();
            ds.close();
            bs.close();
        }
        catch (final Exception e)
        {
            System.out.println("writeRecord has error:" + e);
        }
        finally
        {
            closeStore(rs);
        }
    }

    // Closes a store this class opened; a store that never opened is left alone.
    private static void closeStore(final RecordStore rs)
    {
        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (final Exception e)
        {
        }
    }

    /**
     * Returns true only after every field for id has been read. A failure partway through still
     * leaves the fields that were already read with their new values.
     */
    public synchronized static boolean loadRecord(final int id)
    {
        boolean result = false;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ChenZhen_db", false);
            // Empty placeholders from initRecords are skipped here, so a record that was never
            // saved leaves the current values as they are.
            if (hasRecord(id))
            {
                final byte[] data = rs.getRecord(id);
                final ByteArrayInputStream bs = new ByteArrayInputStream(data);
                final DataInputStream ds = new DataInputStream(bs);
                switch (id)
                {
                    case 1:
                        SoundManager.setEnabled(ds.readBoolean());
                        vibrateOn = ds.readBoolean();
                        level = ds.readByte();
                        hintShown = ds.readBoolean();
                        GameScene.instance.loadState(ds);
                        break;
                    case 2:
                        PlayerSprite.loadStats(ds);
                        GameScene.loadSceneState(ds);
                        savedLevel = ds.readShort();
                        break;
                    case 3:
                        for (int i = 0, count = scores.length; i < count; i++)
                        {
                            scores[i] = ds.readInt();
                            scoreStars[i] = ds.readByte();
                        }
                        for (int i = 0, count = bonuses.length; i < count; i++)
                        {
                            bonuses[i] = ds.readInt();
                        }
                        break;
                }
                result = true;
                ds.close();
            }
            else
            {
                System.out.println("loadRecord has null!  type: " + id);
            }
        }
        catch (final Exception ex)
        {
            System.out.println("type: " + id);
            System.out.println("loadRecord has error:" + ex);
        }
        finally
        {
            closeStore(rs);
        }
        return result;
    }

    /**
     * Clears player progress and scene state and sets savedLevel back to -1, its starting value.
     * It then saves record 2 right away so the stored progress matches.
     */
    public static void resetSave()
    {
        PlayerSprite.clearStats();
        GameScene.resetSceneState();
        savedLevel = -1;
        saveRecord(2);
    }
}
