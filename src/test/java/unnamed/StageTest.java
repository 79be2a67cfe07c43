package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StageTest {
    /** Continues into the level of scene n, then enters n as a story page continues: reset() with n pending. */
    static void enter(int n, int level) throws Exception {
        if (Phone.canvas == null) {
            LevelTest.play(level);
        }
        GameScene.loadSceneState(new DataInputStream(new ByteArrayInputStream(new byte[] {0, (byte) n})));
        Phone.canvas.menuScene.reset();
        Phone.frames(1);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.menuScene, 3000));
    }

    @Test
    public void bossStageClimbsItsLapsBringsTheBossScoresAndFailsWhenTimeRunsOut() throws Exception {
        enter(16, 2);
        BossSprite boss = SceneManager.bossSprite;
        Phone.canvas.keyPressed(Phone.RIGHT);
        assertTrue(Phone.until(() -> TileMap.animCycle == 4, 1500));
        // The view wraps with the actor, so it stays in sight.
        assertTrue(boss.y > TileMap.viewY && boss.y <= TileMap.viewY + TileMap.viewHeight);
        assertTrue(GameScene.isGameFrozen() && Phone.canvas.menuScene.inputHandler.active);
        while (TileMap.animCycle < 5) {         // read the message (and the tile hint), climb on
            Phone.canvas.keyReleased(Phone.RIGHT);
            for (int i = 0; i < 6 && GameScene.isGameFrozen(); i++) {
                Phone.key(Phone.FIRE);
            }
            Phone.canvas.keyPressed(Phone.RIGHT);
            assertTrue(Phone.until(() -> GameScene.isGameFrozen(), 1500));
        }
        assertEquals(1, boss.mode);
        assertTrue(GameScene.isGameFrozen() && Phone.canvas.menuScene.inputHandler.active);
        Phone.canvas.keyReleased(Phone.RIGHT);
        // Reading the boss's message clears the climb: the level's result counts the boss's score.
        int bonus = SceneManager.playerSprite.bonusScore;
        for (int i = 0; i < 6 && GameScene.state == 0; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(1, GameScene.state);
        assertEquals(bonus + boss.getScore(), SceneManager.playerSprite.bonusScore);
        assertEquals(SceneManager.playerSprite.computeScore(), GameBase.scores[GameBase.level * 10 + 2]);

        enter(16, 2);
        assertTrue(Phone.until(() -> GameScene.state == 2, 1500));
        assertEquals(0, TileMap.animCycle);
    }

    @Test
    public void runnerStageRestartsOnAHazardAndScoresAtTheFinish() throws Exception {
        enter(45, 7);
        GameplayScreen runner = SceneManager.monsterSprite;
        int viewX = TileMap.viewX;
        Phone.frames(20);
        assertTrue(TileMap.viewX > viewX);
        assertTrue(Phone.until(() -> runner.state == 6, 1500));
        assertTrue(Phone.until(() -> Phone.canvas.currentScene != Phone.canvas.menuScene, 200));
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.menuScene, 3000));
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
}
