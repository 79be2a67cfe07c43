package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageTest {
    /** Continues into the level of scene n, then enters n as a story page continues: reset() with n pending. */
    static void enter(int n, int level) throws Exception {
        if (Phone.canvas == null) {
            LevelTest.play(level);
        }
        GameScene.loadSceneState(new DataInputStream(new ByteArrayInputStream(new byte[] {0, (byte) n})));
        Phone.canvas.gameScene.reset();
        Phone.frames(1);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000));
    }

    @Test
    public void bossStageClimbsItsLapsBringsTheBossScoresAndFailsWhenTimeRunsOut() throws Exception {
        enter(16, 2);
        BossSprite boss = SceneManager.bossSprite;
        int obstacle = 1;                       // the scene's second record
        assertEquals(53, SceneManager.readSceneValue(obstacle, 2, 1));
        int obstacleY = SceneManager.readSceneValue(obstacle, 7, 2);
        Phone.canvas.keyPressed(Phone.RIGHT);
        // The side wall stops the climber, which crosses the trigger row: the tile hint holds the climb.
        assertTrue(Phone.until(() -> GameScene.isGameFrozen(), 1500));
        assertTrue(TileMap.animCycle < 4 && boss.x < 14 * 16);
        while (TileMap.animCycle < 4) {
            Phone.key(Phone.FIRE);
            Phone.frames(10);
        }
        // The view wraps with the actor, so it stays in sight.
        assertTrue(boss.y > TileMap.viewY && boss.y <= TileMap.viewY + TileMap.viewHeight);
        assertTrue(GameScene.isGameFrozen() && Phone.canvas.gameScene.dialogPlayer.active);
        while (TileMap.animCycle < 5) {         // read the message (and the tile hint), climb on
            Phone.canvas.keyReleased(Phone.RIGHT);
            for (int i = 0; i < 6 && GameScene.isGameFrozen(); i++) {
                Phone.key(Phone.FIRE);
            }
            Phone.canvas.keyPressed(Phone.RIGHT);
            assertTrue(Phone.until(() -> GameScene.isGameFrozen(), 1500));
        }
        assertEquals(1, boss.mode);
        assertTrue(GameScene.isGameFrozen() && Phone.canvas.gameScene.dialogPlayer.active);
        Phone.canvas.keyReleased(Phone.RIGHT);
        // Reading the boss's message clears the climb: the level's result counts the boss's score.
        int bonus = SceneManager.playerSprite.bonusScore;
        for (int i = 0; i < 6 && GameScene.state == 0; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(1, GameScene.state);
        assertEquals(bonus + boss.getScore(), SceneManager.playerSprite.bonusScore);
        assertEquals(SceneManager.playerSprite.computeScore(), GameBase.scores[GameBase.level * 10 + 2]);
        // Every lap the obstacle comes back at its own place, not where the lap's shift left it.
        assertEquals(obstacleY, SceneManager.readSceneValue(obstacle, 7, 2));

        enter(16, 2);
        assertTrue(Phone.until(() -> GameScene.state == 2, 1500));
        assertEquals(0, TileMap.animCycle);
    }

    @Test
    public void runnerStageRestartsOnAHazardAndScoresAtTheFinish() throws Exception {
        enter(45, 7);
        GameplayScreen runner = SceneManager.monsterSprite;
        // Behind its start prompt the runner waits.
        int x = runner.x, penalties = runner.penalties;
        Phone.frames(60);
        assertEquals(x, runner.x);
        assertEquals(penalties, runner.penalties);
        Phone.key(Phone.FIRE);
        int viewX = TileMap.viewX;
        Phone.frames(20);
        assertTrue(TileMap.viewX > viewX);
        assertTrue(Phone.until(() -> runner.state == 6, 1500));
        assertTrue(Phone.until(() -> Phone.canvas.currentScene != Phone.canvas.gameScene, 200));
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000));
        assertEquals(45, SceneManager.getCurrentSceneIndex());
        // The runner waits for the player's confirm; the top lane has no hazard: after two laps the
        // runner runs out on the right into scene 46.
        Phone.key(Phone.FIRE);
        assertEquals(1, runner.mode);
        Phone.canvas.keyPressed(Phone.UP);
        assertTrue(Phone.until(() -> runner.mode == 2, 1500));
        int bonus = SceneManager.playerSprite.bonusScore;
        assertTrue(Phone.until(() -> SceneManager.getCurrentSceneIndex() == 46, 1500));
        assertEquals(bonus + runner.computeScore(), SceneManager.playerSprite.bonusScore);
        Phone.canvas.keyReleased(Phone.UP);
    }

    @Test
    public void theRunningRunnerStrikesForItsComboOverItsScrollingBackground() throws Exception {
        enter(47, 7);
        GameplayScreen runner = SceneManager.monsterSprite;
        Phone.key(Phone.FIRE);
        assertEquals(0, runner.combo);
        Phone.frames(5);
        Phone.key(Phone.FIRE);
        assertEquals(7, runner.state);
        assertEquals(1, runner.combo);
        // The top rows show the background strips (SceneManager images 95 and 106), painted over the
        // map's empty rows; the track (from row 8) stays in sight.
        Image shot = Image.createImage(240, 320);
        Phone.canvas.renderFrame(shot.getGraphics());
        assertTrue(colours(Phone.canvas.resourceLoader.getImage(95), 50 + TileMap.viewY).containsAll(colours(shot, 50)));
        java.util.List<Integer> strip = colours(Phone.canvas.resourceLoader.getImage(106), -1);
        for (int y = 8 * 16 - TileMap.viewY; y < 320; y += 4) {
            for (int c : colours(shot, y)) {
                assertTrue(!strip.contains(c));
            }
        }
    }

    /** The colours of row y of the image, or of all its rows when y is -1. */
    static java.util.List<Integer> colours(Image image, int y) {
        int w = image.getWidth(), h = y < 0 ? image.getHeight() : 1;
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, Math.max(y, 0), w, h);
        java.util.List<Integer> colours = new java.util.ArrayList<>();
        for (int c : rgb) {
            colours.add(c);
        }
        return colours;
    }
}
