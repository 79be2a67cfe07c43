/*
 * Loads sound data from one bundled resource and plays it through a single MIDP media Player slot.
 * loadSounds reads each sound's name, type and bytes, keeping the bytes as a rewindable stream per
 * sound. playSound stops whatever is current and lets switchPlayer prepare slot 0 for the
 * requested sound, rebuilding it when the slot is empty or holds another sound; it then sets the
 * loop count and starts the player. queueSound defers a request until flushQueued runs.
 * stopCurrent remembers an interrupted sound in pendingSoundId so playQueued can queue it again.
 * All state is static and shared by every caller.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{
    /**
     * Bit 0x2 marks a queued request waiting for flushQueued; flushQueued clears every bit.
     */
    public static int flags = 0x2;

    /**
     * Sound id and loop count from the last queueSound call; playQueued also reuses queuedLoops
     * for the resumed sound.
     */
    private static int queuedSoundId;

    private static int queuedLoops;

    private static boolean initialized;

    /**
     * Per-sound tables indexed by sound id. soundNames, soundTypes, players and soundStreams each
     * have one entry, so the resource must hold at most one sound.
     */
    public static String[] soundNames;

    /**
     * Each entry indexes mimeTypes: TYPE_TONE, TYPE_WAV or TYPE_MIDI.
     */
    public static byte[] soundTypes;

    /**
     * Result of createSound per sound, -1 until loaded; slot 0 staying negative is what makes
     * loadSounds read the resource.
     */
    public static int[] soundHandles;

    private static boolean enabled;

    static
    {
        SoundManager.soundNames = new String[1];
        SoundManager.soundTypes = new byte[1];
    }

    /**
     * Only slot 0 is used; it holds the player for whichever sound was switched in last.
     */
    private static Player[] players;

    /**
     * Set once start succeeds and cleared by stopCurrent; non-null means a sound may be playing.
     */
    private static Player currentPlayer;

    /**
     * Sound whose data slot 0 currently holds; switchPlayer compares against it to decide whether
     * to rebuild.
     */
    public static int currentSoundId;

    /**
     * Sound interrupted by stopCurrent, or -1; playQueued consumes it.
     */
    public static int pendingSoundId;

    public static VolumeControl volumeControl;

    static
    {
        SoundManager.volumeControl = null;
    }

    public static String[] mimeTypes;

    static
    {
        SoundManager.players = new Player[1];
        // Order matches the TYPE_ constants, so a type byte indexes this array directly.
        SoundManager.mimeTypes = new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };
        SoundManager.soundStreams = new ByteArrayInputStream[SoundManager.players.length];
    }

    private static ByteArrayInputStream[] soundStreams;

    public static byte TYPE_TONE;

    static
    {
        SoundManager.TYPE_TONE = 0;
        SoundManager.TYPE_WAV = 1;
        SoundManager.TYPE_MIDI = 2;
    }

    public static byte TYPE_WAV;

    public static byte TYPE_MIDI;

    static int queueDelay;

    /**
     * Re-queues the sound stopCurrent interrupted, unless it is already playing, and clears the
     * pending id either way. While sound is disabled the pending id is left for a later call.
     */
    public static void playQueued()
    {
        if ((pendingSoundId > -1) && isEnabled())
        {
            if (!isSoundPlaying(pendingSoundId))
            {
                queueSound(pendingSoundId, queuedLoops);
            }

            pendingSoundId = -1;
        }
    }

    public static void stopAll()
    {
        stopCurrent();
    }

    /**
     * Records a request without touching the player; nothing plays until flushQueued. A second
     * call before the flush replaces the first.
     */
    public static void queueSound(final int soundId, final int loops)
    {
        SoundManager.flags |= 0x2;

        SoundManager.queuedSoundId = soundId;
        SoundManager.queuedLoops = loops;
        SoundManager.queueDelay = 0;
    }

    /**
     * Plays the queued request, if any, then clears all flags, so each queued request plays at
     * most once.
     */
    public static void flushQueued()
    {
        if ((SoundManager.flags & 0x2) != 0x0)
        {
            SoundManager.playSound(SoundManager.queuedSoundId, SoundManager.queuedLoops);
        }

        SoundManager.flags = 0x0;
    }

    /**
     * Reads /sound.bin once, guarded by soundHandles[0] staying negative until a sound is created.
     * The layout is an unsigned byte count, then per sound a short length and that many name
     * bytes, then an int total length and a data block. In that block each sound is a 4-byte
     * length, a 1-byte type and its payload. The enabled state is first copied from initialized,
     * which stops any current sound when that is false.
     */
    public static void loadSounds()
    {
        setEnabled(SoundManager.initialized);

        if (SoundManager.soundHandles == null)
        {
            SoundManager.soundHandles = new int[1];

            for (int index = 0; index < 1; ++index)
            {
                SoundManager.soundHandles[index] = -1;
            }
        }

        if (SoundManager.soundHandles[0x0] < 0)
        {
            // A String literal's class resolves the absolute path from the root of the
            // application's resources.
            InputStream in = "/sound.bin".getClass().getResourceAsStream("/sound.bin");

            int soundCount = GameCanvas.readUnsignedByte(in);
            for (int i = 0x0; i < soundCount; ++i)
            {
                int length = GameCanvas.readShort(in);
                byte[] nameBytes = new byte[length];

                GameCanvas.readFully(in, nameBytes, 0x0, length);
                SoundManager.soundNames[i] = new String(nameBytes);
            }

            int dataLength = GameCanvas.readInt(in);
            byte[] data = new byte[dataLength];

            GameCanvas.readFully(in, data, 0x0, dataLength);
            GameCanvas.closeStream(in);
            int offset = 0x0;
            for (int i = 0x0; i < soundCount; ++i)
            {
                // offset walks the data block: for a 100-byte payload it advances by 4, 1 and 100,
                // landing on the next sound's length field.
                int soundLength = GameCanvas.bytesToInt(data, offset);
                offset += 0x4;

                SoundManager.soundTypes[i] = (byte)GameCanvas.byteAt(data, offset);
                offset += 0x1;

                SoundManager.soundHandles[i] = createSound(i, data, offset, soundLength);
                offset += soundLength;
            }
        }
    }

    /**
     * Remembers the interrupted sound in pendingSoundId, stops the player and forgets it as
     * current; the player itself stays in its slot for reuse. A failure still clears
     * currentPlayer, and nothing happens when no player has been started.
     */
    public static void stopCurrent()
    {
        if (SoundManager.currentPlayer != null)
        {
            pendingSoundId = -1;

            if (SoundManager.currentSoundId > -1)
            {
                pendingSoundId = SoundManager.currentSoundId;
            }

            try
            {
                SoundManager.currentPlayer.stop();
                SoundManager.currentPlayer.realize();

                SoundManager.currentPlayer = null;
            }
            catch (Exception ex)
            {
                SoundManager.currentPlayer = null;

                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static boolean isEnabled()
    {
        return SoundManager.enabled;
    }

    /**
     * Turning sound off stops the current player at once; turning it on starts nothing.
     */
    public static void setEnabled(final boolean b)
    {
        SoundManager.enabled = b;

        if (!SoundManager.enabled)
        {
            stopCurrent();
        }
    }

    public static boolean isSoundOn()
    {
        return SoundManager.enabled;
    }

    /**
     * Copies len bytes from offset in soundData into a stream for sound snd and returns snd as its
     * handle. If anything throws, it logs the sound's name and returns -1. Sound 0 also gets a
     * player of its stored type, already prefetched.
     */
    public static int createSound(final int snd, final byte[] soundData, final int offset, final int len)
    {
        final String name = SoundManager.soundNames[snd];

        try
        {
            final byte type = SoundManager.soundTypes[snd];

            final byte[] bytes = new byte[len];

            System.arraycopy(soundData, offset, bytes, 0x0, len);

            SoundManager.soundStreams[snd] = new ByteArrayInputStream(bytes);

            Player player = null;

            // only the first sound gets a player up front
            if (snd == 0) {
                player = Manager.createPlayer(SoundManager.soundStreams[snd], SoundManager.mimeTypes[type]);
                player.prefetch();
                SoundManager.players[snd] = player;

            }

            return snd;
        }
        catch (Exception ex)
        {
            GameCanvas.logMessage("soundCreate() error: " + name);
        }

        return -0x1;
    }

    /**
     * Makes slot 0 hold a prefetched player for soundId. An existing player for a different sound
     * is stopped, closed and dropped; asking for the sound already loaded keeps the existing
     * player. A new player is built from that sound's stream, rewound with reset, always with the
     * MIDI MIME type. Exceptions are swallowed, which can leave the slot empty.
     */
    private static void switchPlayer(final int soundId) {
        try {

            // Release the loaded player when another sound is requested
            if ((SoundManager.players[0] != null) && (SoundManager.currentSoundId != soundId)) {
                SoundManager.players[0].stop();
                SoundManager.players[0].close();
                SoundManager.players[0] = null;
            }

            SoundManager.currentSoundId = soundId; // Keep track of which sound is in buffer

            if (SoundManager.players[0] == null) {

                // Recreate the player
                SoundManager.soundStreams[soundId].reset();

                SoundManager.players[0] = Manager.createPlayer(SoundManager.soundStreams[soundId], SoundManager.mimeTypes[SoundManager.TYPE_MIDI]);
                SoundManager.players[0].prefetch();

            }

        } catch (Exception ex) {
        }
    }

    /**
     * Requires a non-negative id and sound enabled; playerIndex is fixed at 0, so the slot check
     * in the condition always passes. The current sound is stopped first, which puts its id into
     * pendingSoundId. repeat goes to Player.setLoopCount, where -1 loops forever; a value it
     * rejects makes this return without starting.
     */
    public static void playSound(final int soundId, final int repeat)
    {
        final int playerIndex = 0;

        if ((soundId >= 0) && SoundManager.enabled && (playerIndex <= 0x0 || SoundManager.players[playerIndex] != null))
        {
            stopCurrent();

            switchPlayer(soundId);

            if (SoundManager.players[playerIndex] != null)
            {
                final Player player = SoundManager.players[playerIndex];

                try
                {
                    player.setLoopCount(repeat);
                }
                catch (Exception ex)
                {
                    return;
                }

                try
                {
                    player.start();
                    SoundManager.currentPlayer = player;
                }
                catch (Exception ex)
                {
                    GameCanvas.logMessage(" Sounds :" + "soundPlay() error");
                }
            }
        }
    }

    /**
     * A missing player throws inside the try and reads as not playing.
     */
    public static boolean isSoundPlaying(final int soundId)
    {
        try
        {
            // the single player slot holds the sound that was switched in last
            return soundId == SoundManager.currentSoundId && SoundManager.players[0x0].getState() == Player.STARTED;
        }
        catch (Exception ex)
        {
            return false;
        }

    }
}
