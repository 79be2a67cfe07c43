/*
 * Starts levels in the game scene and checks play: walking, the exit that needs every enemy gone,
 * saving on a clear, the pause menu and the retry after a defeat. play() goes through main menu
 * 0's Continue when that menu is open, by setting savedLevel and the pending action; otherwise it
 * calls startLevel directly. Either way it then waits for gameScene and returns the player sprite.
 * enemies() counts enemy sprites in SceneManager's live slots, and choose() picks a menu row by
 * index; PlayTest and StoryTest reuse play().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    /** Starts level n (its first scene must have no cutscene) and waits for play. */
    static PlayerSprite play(int level) throws Exception {
        // Only the first call in a JVM boots the MIDlet; later calls reuse the running canvas.
        if (Phone.canvas == null) {
            Phone.toMainMenu();
        }
        InputController menu = Phone.canvas.inputController;
        if (menu.isOpen() && menu.menuId == 0) {
            // As the main menu's Continue does.
            GameBase.savedLevel = level - 1;
            // Action 28 with state 2 stands in for the Continue row; savedLevel is level - 1
            // because Continue starts the level after the saved one (a save of 2 loads
            // levelScenes[3] in FrontEndTest).
            menu.pendingAction = 28;
            menu.setState(2);
        } else {
            Phone.canvas.gameScene.startLevel(level);
        }
        // One frame lets the request start the loading screen before the wait of up to 3000 frames
        // for gameScene.
        Phone.frames(1);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000));
        Phone.frames(2);
        return SceneManager.playerSprite;
    }

    static int enemies() {
        int n = 0;
        // Only the first spriteCount slots are counted; PlayTest shows a released sprite left just
        // past them.
        for (int i = 0; i < SceneManager.spriteCount; i++) {
            n += SceneManager.sprites[i].isEnemyKind() ? 1 : 0;
        }
        return n;
    }

    /** Picks item index of the open menu, as DOWN and FIRE do. */
    static void choose(int index) throws Exception {
        InputController menu = Phone.canvas.inputController;
        assertTrue(Phone.until(menu::isInteractive, 300));
        // Sets the row directly instead of stepping with DOWN and UP as FrontEndTest.choose does.
        menu.selectItem(index);
        Phone.key(Phone.FIRE);
        Phone.until(() -> !menu.isOpen() || menu.isInteractive(), 300);
        Phone.frames(2);
    }

    @Test
    public void startingALevelLoadsItsSceneAndThePlayerWalks() throws Exception {
        PlayerSprite p = play(1);
        assertEquals(5, SceneManager.getCurrentSceneIndex());
        assertEquals(1, TileMap.getTileType(100, 50));
        assertTrue(enemies() > 0);
        // With RIGHT held for 20 frames, the hero must cover more than 20 pixels.
        int x = p.x;
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(20);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertTrue(p.x > x + 20);
    }

    @Test
    public void theExitEndsTheSceneOnlyWithNoEnemiesLeft() throws Exception {
        PlayerSprite p = play(1);
        // Puts the hero at the centre of tile column 38 (38 * 16 + 8 = 616); after 3 frames with
        // enemies still present, the scene is still 5.
        p.x = 38 * 16 + 8;
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(3);
        assertEquals(5, SceneManager.getCurrentSceneIndex());
        // Enemies that come into view as the camera moves are put away too.
        assertTrue(Phone.until(() -> {
            for (int i = 0; i < SceneManager.spriteCount; i++) {
                // Using |= leaves isDone as it was for other sprites and only sets it for enemies.
                SceneManager.sprites[i].isDone |= SceneManager.sprites[i].isEnemyKind();
            }
            return SceneManager.getCurrentSceneIndex() == 6;
        }, 300));
        Phone.canvas.keyReleased(Phone.RIGHT);
    }

    @Test
    public void clearingALevelSavesScoresAndProgressThatReloadReads() throws Exception {
        play(1);
        // showResultPage(1) is repeated until GameScene.state leaves 0, each time waiting for
        // gameScene again.
        while (GameScene.state == 0) {
            GameScene.showResultPage(1);
            Phone.frames(1);
            Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000);
        }
        assertEquals(1, GameScene.state);
        assertEquals(1, GameBase.savedLevel);
        // The stars sit at index level * 10 + 1; zeroing them and savedLevel in memory before
        // loading records 2 and 3 shows the clear saved both.
        int stars = GameBase.scoreStars[GameBase.level * 10 + 1];
        assertTrue(stars > 0);
        GameBase.savedLevel = -1;
        GameBase.scoreStars[GameBase.level * 10 + 1] = 0;
        assertTrue(GameBase.loadRecord(2) && GameBase.loadRecord(3));
        assertEquals(1, GameBase.savedLevel);
        assertEquals(stars, GameBase.scoreStars[GameBase.level * 10 + 1]);
    }

    @Test
    public void pauseMenuContinuesRestartsAndLeaves() throws Exception {
        PlayerSprite p = play(1);
        InputController menu = Phone.canvas.inputController;
        Phone.key(Phone.BACK);
        assertTrue(Phone.until(() -> menu.isOpen() && menu.menuId == 1, 100));
        // elapsedTicks stays the same over 5 frames while pause menu 1 is open.
        int ticks = GameScene.elapsedTicks;
        Phone.frames(5);
        assertEquals(ticks, GameScene.elapsedTicks);
        choose(0);
        assertTrue(!menu.isOpen() && !GameScene.paused);

        // The hero is moved 100 pixels before row 1 restarts the scene, so x 32 shows the restart
        // put him back.
        p.x += 100;
        Phone.key(Phone.BACK);
        choose(1);
        Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000);
        assertEquals(32, SceneManager.playerSprite.x);

        // Row 3 opens menu 9, and its row 1 leads to gameplayScene, the front end.
        Phone.key(Phone.BACK);
        choose(3);
        assertEquals(9, menu.menuId);
        choose(1);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameplayScene, 3000));
    }

    @Test
    public void aDefeatOffersTheRetry() throws Exception {
        PlayerSprite p = play(1);
        // Zero health gives GameScene.state 2 within 3 frames; FIRE then restarts scene 5 in state
        // 0 with health above 0.
        p.health = 0;
        Phone.frames(3);
        assertEquals(2, GameScene.state);
        Phone.key(Phone.FIRE);
        Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000);
        assertEquals(0, GameScene.state);
        assertEquals(5, SceneManager.getCurrentSceneIndex());
        assertTrue(SceneManager.playerSprite.health > 0);
    }
}
