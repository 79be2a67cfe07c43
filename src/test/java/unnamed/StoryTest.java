/*
 * Checks cutscenes, dialog portraits and each level's weather. play() starts a level through
 * LevelTest.play and returns the game scene; portrait() reads the private portraitIcon
 * reflectively. screenColours() renders one frame into an off-screen 240x320 image and collects
 * its RGB values with alpha masked off, so a test can tell whether a colour or image pixel was
 * drawn. The dialog tests press FIRE only once dialogPlayer.playing is true, so each press reaches
 * a line that is showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StoryTest {
    /** Starts level n through the main menu's Continue (LevelTest.play). */
    static GameScene play(int n) throws Exception {
        LevelTest.play(n);
        return Phone.canvas.gameScene;
    }

    static int portrait(GameScene scene) throws Exception {
        java.lang.reflect.Field f = GameScene.class.getDeclaredField("portraitIcon");
        f.setAccessible(true);
        // portraitIcon is read with getInt, so the field must be an int.
        return f.getInt(scene);
    }

    @Test
    public void firstCutscenePlaysItsDialogWithPortraitsToTheEndAction() throws Exception {
        // Level 0 opens on scene 1 with a cutscene that blocks input.
        GameScene scene = play(0);
        assertEquals(1, SceneManager.getCurrentSceneIndex());
        Phone.frames(1);
        assertTrue(Cutscene.active && GameScene.inputBlocked);
        assertTrue(Phone.until(() -> scene.dialogPlayer.active && scene.isBlackScreen(), 300));
        // Line 3 of dialog 5 is tagged [icon=kiki][brow=serious].
        for (int i = 0; i < 2; i++) {
            // Two FIRE presses per line: two lines pass, so the third line plays with portrait 0
            // and talker 30.
            assertTrue(Phone.until(() -> scene.dialogPlayer.playing, 100));
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
        }
        assertTrue(Phone.until(() -> scene.dialogPlayer.playing, 100));
        assertEquals(0, portrait(scene));
        assertEquals(30, scene.dialogPlayer.getTalkerId());
        // At most 10 more lines; the loop stops as soon as the cutscene ends.
        for (int i = 0; i < 10 && Cutscene.active; i++) {
            assertTrue(Phone.until(() -> scene.dialogPlayer.playing || !Cutscene.active, 200));
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
        }
        // isBusy() must clear as well before inputBlocked is checked two frames later.
        assertTrue(Phone.until(() -> !Cutscene.active && !scene.cutscene.isBusy(), 300));
        Phone.frames(2);
        assertFalse(GameScene.inputBlocked);
        assertEquals(scene, Phone.canvas.currentScene);
    }

    @Test
    public void backSkipsTheCutsceneAndAStoryPageLeadsIntoTheNextLevel() throws Exception {
        GameScene scene = play(0);
        assertTrue(Phone.until(() -> scene.dialogPlayer.active, 300));
        // BACK sets nextSceneId to 5 at once and closes the dialog once the cutscene winds down.
        Phone.key(Phone.BACK);
        assertEquals(5, GameScene.nextSceneId);
        assertTrue(Phone.until(() -> !Cutscene.active && !scene.cutscene.isBusy(), 300));
        assertFalse(scene.dialogPlayer.active);

        // setStage(3) opens the title screen, and SOFT_LEFT there leads back into the game scene
        // at scene 2.
        scene.setStage(3);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.titleScreen, 300));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == scene, 3000));
        assertEquals(2, SceneManager.getCurrentSceneIndex());
    }

    @Test
    public void aLineWithAnIconButNoExpressionStillShakes() throws Exception {
        GameScene scene = play(0);
        DialogPlayer dialog = scene.dialogPlayer;
        String[] texts = (String[]) FrontEndTest.field(dialog, DialogPlayer.class, "dialogTexts");
        short[] firstLines = (short[]) FrontEndTest.field(dialog, DialogPlayer.class, "dialogOffsets");
        // The first line of dialog 2 is replaced with one that has icon and shake tags but no brow
        // tag; a delay of 30 after startDialog(2) shows the shake still applies.
        texts[firstLines[2]] = "Be careful out there.[icon=kiki][time=之前][word=shake]";
        dialog.startDialog(2);
        assertEquals(30, dialog.delay);
    }

    /** The colours of a frame rendered now. */
    static java.util.Set<Integer> screenColours() {
        Image shot = Image.createImage(240, 320);
        Phone.canvas.renderFrame(shot.getGraphics());
        int[] rgb = new int[240 * 320];
        shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int c : rgb) {
            // Alpha is masked off so that values match 0xRRGGBB constants and masked image pixels.
            colours.add(c & 0xFFFFFF);
        }
        return colours;
    }

    @Test
    public void aLineWithoutAnIconShowsItsOwnTalkersPortrait() throws Exception {
        GameScene scene = play(0);
        // Dialog 5: line 3 is Kiki's (talker 30, [icon=kiki]), line 4 the hero's (talker 06), untagged.
        for (int talker : new int[] {30, 6}) {
            // FIRE advances line by line until talker 30 is speaking, then until talker 6 is.
            while (scene.dialogPlayer.getTalkerId() != talker) {
                assertTrue(Phone.until(() -> scene.dialogPlayer.playing, 300));
                Phone.key(Phone.FIRE);
            }
        }
        assertTrue(Phone.until(() -> scene.dialogPlayer.playing, 300));
        // Pixels (20, 20) and (60, 20) of images[7] are sampled; in the rendered frame the first
        // must be absent and the second present.
        Image faces = Phone.canvas.imageLoader.images[7];
        int[] face = new int[2];
        faces.getRGB(face, 0, 1, 20, 20, 1, 1);
        faces.getRGB(face, 1, 1, 60, 20, 1, 1);
        java.util.Set<Integer> colours = screenColours();
        assertFalse(colours.contains(face[0] & 0xFFFFFF));
        assertTrue(colours.contains(face[1] & 0xFFFFFF));
    }

    @Test
    public void streaksBlowOverTheLastLevel() throws Exception {
        play(10);
        // Level 10 sets WeatherEffects.mode to 2, and three frames give the streaks time to be
        // drawn.
        assertEquals(2, WeatherEffects.mode);
        Phone.frames(3);
        // A streak's first segment is drawn in WeatherEffects.streakColors[0].
        assertTrue(screenColours().contains(0x7588A6));
    }

    @Test
    public void rainRunsInTheHarbourLevel() throws Exception {
        play(2);
        // Level 2 sets mode 1, and five frames with it running must leave gameScene current.
        assertEquals(1, WeatherEffects.mode);
        Phone.frames(5);
        assertEquals(Phone.canvas.gameScene, Phone.canvas.currentScene);
    }
}
