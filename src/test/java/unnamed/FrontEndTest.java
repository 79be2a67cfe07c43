/*
 * Drives the front-end menus through Phone: each test reaches main menu 0 with mainMenu(), picks
 * rows with choose(), and checks GameplayScene.state, the InputController's menuId and selection,
 * and what records 1 to 3 keep. The static menu field holds the InputController from the first
 * start-up, so later tests in the same JVM reuse the running canvas instead of starting the MIDlet
 * again. levelLoads() checks the hand-off from the loading screen to the game scene, and field()
 * reads private fields reflectively.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class FrontEndTest {
    /**
     * Set by the first mainMenu() call and never cleared; while it is non-null, mainMenu() knows
     * the MIDlet is already running in this JVM.
     */
    static InputController menu;

    /** The main menu: the first time through start-up, later the way the pause menu quits to it. */
    static void mainMenu() throws Exception {
        if (menu == null) {
            Phone.toMainMenu();
            menu = Phone.canvas.inputController;
        } else {
            // Switching the current scene back to gameplayScene returns to the front end without
            // booting again.
            Phone.canvas.switchScene(Phone.canvas.currentScene, Phone.canvas.gameplayScene, false);
            Phone.frames(20); // the intro lays the menu out again at its frame 16
        }
        // Both conditions are needed: menu 0 can be open before it takes keys, and choose()
        // presses keys at once.
        assertTrue(Phone.until(() -> menu.menuId == 0 && menu.isInteractive(), 3000));
    }

    /** Moves the selection with DOWN / UP to row, then confirms with '5'. */
    static void choose(int row) throws Exception {
        assertTrue(Phone.until(menu::isInteractive, 500));
        // Each Phone.key is a press and a release over two frames, and getSelected() is read again
        // after every step; from row 0 to row 3 this takes three DOWN presses.
        while (menu.getSelected() != row) {
            Phone.key(menu.getSelected() < row ? Phone.DOWN : Phone.UP);
        }
        Phone.key(Phone.FIRE);
        // The result is ignored: confirming either closes the menu or opens one that becomes
        // interactive, and the caller asserts what followed.
        Phone.until(() -> !menu.isOpen() || menu.isInteractive(), 300);
        Phone.frames(2);
    }

    /**
     * getDeclaredField finds only fields declared by exactly this class, so type must be the
     * declaring class; owner is null for a static field, as with GameCanvas.exitRequested.
     */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void levelLoads(int scene) throws Exception {
        // The loading screen's target must already be gameScene; then gameScene must become
        // current within 3000 frames, and 5 frames later the scene index must equal scene.
        assertSame(Phone.canvas.gameScene, Phone.canvas.loadingScreen.toPage);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == Phone.canvas.gameScene, 3000));
        Phone.frames(5);
        assertEquals(scene, SceneManager.getCurrentSceneIndex());
    }

    @Test
    public void soundIsChosenOnTheFirstPageAndInTheMenuAndKeptInRecord1() throws Exception {
        mainMenu();
        // State -1 is the page that toMainMenu answers with SOFT_LEFT on a first run; here BACK
        // leaves it for state 0.
        Phone.canvas.gameplayScene.setState((byte) -1);
        Phone.key(Phone.BACK);
        assertEquals(0, GameplayScene.state);
        // The flag is set to the opposite of the stored value before each load, so the assertion
        // shows the load replaced it with what record 1 holds.
        SoundManager.setEnabled(true);
        GameBase.loadRecord(1);
        assertFalse(SoundManager.isEnabled());
        Phone.frames(20);
        // Row 3 of menu 0 opens state 1 with menu 2 on row 1; choosing row 0 there returns to
        // state 0 and, as the second load shows, stores sound on in record 1.
        choose(3);
        assertEquals(1, GameplayScene.state);
        assertEquals(2, menu.menuId);
        assertEquals(1, menu.getSelected());
        choose(0);
        assertEquals(0, GameplayScene.state);
        SoundManager.setEnabled(false);
        GameBase.loadRecord(1);
        assertTrue(SoundManager.isEnabled());
    }

    @Test
    public void helpShowsEachTopicsPageScrollsAndGoesBackTwice() throws Exception {
        mainMenu();
        choose(4);
        assertEquals(3, GameplayScene.state);
        assertEquals(3, menu.menuId);
        GameplayScene help = Phone.canvas.gameplayScene;
        // Rows 0 to 2 of menu 3 each open state 4, and the first two characters of the page's
        // first line match string 41 + i, so row 2 shows string 43.
        for (int i = 0; i < 3; i++) {
            choose(i);
            assertEquals(4, GameplayScene.state);
            assertEquals(Phone.canvas.getString(41 + i).substring(0, 2), help.list.getLine(0).substring(0, 2));
            Phone.key(Phone.BACK);
            assertEquals(3, GameplayScene.state);
        }
        // After the third BACK the menu has to take keys again before the last BACK can leave
        // state 3 for state 0.
        assertTrue(Phone.until(menu::isInteractive, 300));
        Phone.key(Phone.BACK);
        assertEquals(0, GameplayScene.state);
    }

    @Test
    public void aboutScrollsTheCreditsAndBackReturns() throws Exception {
        mainMenu();
        choose(5);
        assertEquals(2, GameplayScene.state);
        // Scrolling is checked by comparing listScroll before and after 10 frames, not against a
        // fixed amount.
        int at = GameplayScene.listScroll;
        Phone.frames(10);
        assertTrue(GameplayScene.listScroll > at);
        Phone.key(Phone.BACK);
        assertEquals(0, GameplayScene.state);
    }

    @Test
    public void highScoresSwitchCategoriesScrollAndReadRecord3() throws Exception {
        // A marker in scores[13] is saved to record 3, zeroed in memory and loaded back before the
        // menu is opened.
        GameBase.scores[13] = 777;
        GameBase.saveRecord(3);
        GameBase.scores[13] = 0;
        GameBase.loadRecord(3);
        assertEquals(777, GameBase.scores[13]);
        mainMenu();
        choose(2);
        GameplayScene page = Phone.canvas.gameplayScene;
        assertEquals(5, GameplayScene.state);
        // selectedIndex goes from 0 to 1 on RIGHT; two LEFT presses then give 0 and then 2, so it
        // wraps below 0 to 2.
        Phone.key(Phone.RIGHT);
        assertEquals(1, field(page, GameplayScene.class, "selectedIndex"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(2, field(page, GameplayScene.class, "selectedIndex"));
        Phone.key(Phone.BACK);
        assertEquals(0, GameplayScene.state);
    }

    @Test
    public void exitAsksFirstNoReturnsAndYesRequestsTheExit() throws Exception {
        mainMenu();
        // Row 6 opens menu 8; row 0 there returns to menu 0, and row 1 sets the static
        // exitRequested, read with a null owner.
        choose(6);
        assertEquals(8, menu.menuId);
        choose(0);
        assertEquals(0, menu.menuId);
        choose(6);
        choose(1);
        assertEquals(true, field(null, GameCanvas.class, "exitRequested"));
    }

    @Test
    public void afterThePhoneHidesAndShowsTheFrontEndAKeyReturnsToThePage() throws Exception {
        mainMenu();
        choose(4);
        // The pause goes through MicroEmulator's MIDletAccess, as the device would send it, and
        // leaves the front end in state 12.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        assertEquals(12, GameplayScene.state);
        phone.startApp();
        // The emulator shows the canvas again on its own thread; the frame loop then runs alone.
        Thread.sleep(1000);
        // Hidden and shown again at once, the old loop ends and only the new one runs.
        Thread loop = Phone.canvas.thread;
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        Thread.sleep(300);
        assertFalse(loop.isAlive());
        // The frame thread reads these keys rather than Phone.frames, hence the sleeps; stopThread
        // then hands the frames back to the test before the checks.
        Phone.canvas.keyPressed(Phone.FIRE);
        Thread.sleep(300);
        Phone.canvas.keyReleased(Phone.FIRE);
        Thread.sleep(300);
        Phone.canvas.stopThread();
        Thread.sleep(300);
        // The key brings back state 3 with menu 3 on row 0, which was open before the pause.
        assertEquals(3, GameplayScene.state);
        assertTrue(Phone.until(() -> menu.menuId == 3 && menu.isInteractive(), 300));
        assertEquals(0, menu.getSelected());
    }

    @Test
    public void newGameAsksToOverwriteASaveThenPicksDifficultyStoryAndFirstLevel() throws Exception {
        mainMenu();
        // A saved level makes row 0 open menu 4; row 0 there starts a prompt that BACK cancels
        // with savedLevel kept, while SOFT_LEFT clears savedLevel to -1 and opens state 11 with
        // menu 7.
        GameBase.savedLevel = 2;
        choose(0);
        assertEquals(4, menu.menuId);
        choose(0);
        // Waits at most 10 frames for menu 4 to stop taking keys after the confirm.
        assertTrue(Phone.until(() -> !menu.isInteractive(), 10));
        Phone.key(Phone.BACK);
        assertEquals(4, menu.menuId);
        assertEquals(2, GameBase.savedLevel);
        choose(0);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(-1, GameBase.savedLevel);
        assertEquals(11, GameplayScene.state);
        assertEquals(7, menu.menuId);
        // Row 2 of menu 7 is greyed exactly when GameBase.hintShown is false.
        assertEquals(GameBase.hintShown, !menu.isGreyed(2));
        choose(1);
        // Row 1 sets level 1; zeroing level before loadRecord(1) shows that the value was written
        // to record 1.
        assertEquals(1, GameBase.level);
        GameBase.level = 0;
        GameBase.loadRecord(1);
        assertEquals(1, GameBase.level);
        TitleScreen story = Phone.canvas.titleScreen;
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == story, 500));
        // The private step of the title screen goes from 0 to 1 with the first SOFT_LEFT; the
        // second SOFT_LEFT hands over to the first level's scene through the loading screen.
        assertEquals(0, field(story, TitleScreen.class, "step"));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.until(() -> Phone.canvas.currentScene == story, 500));
        assertEquals(1, field(story, TitleScreen.class, "step"));
        Phone.key(Phone.SOFT_LEFT);
        levelLoads(GameScene.levelScenes[0]);
    }

    @Test
    public void continueIsGreyedWithoutASaveOrAfterTheLastLevelElseStartsTheNext() throws Exception {
        // Row 1 of menu 4 is greyed both with no save (-1) and with the last level index saved;
        // with savedLevel 2 it is enabled and loads levelScenes[3], the level after the saved one.
        for (int saved : new int[] {-1, GameScene.levelCount - 1}) {
            GameBase.savedLevel = saved;
            mainMenu();
            choose(0);
            assertTrue(menu.isGreyed(1));
        }
        GameBase.savedLevel = 2;
        mainMenu();
        choose(0);
        assertFalse(menu.isGreyed(1));
        choose(1);
        levelLoads(GameScene.levelScenes[3]);
    }

    @Test
    public void selectLevelGreysRowsPastTheUnlockedOneAndStartsAChosenRow() throws Exception {
        // savedLevel 2 is written to record 2 and then cleared in memory, so the unlocked rows
        // reflect the record, not the in-memory value.
        GameBase.savedLevel = 2;
        GameBase.saveRecord(2);
        GameBase.savedLevel = -1;
        mainMenu();
        choose(1);
        assertEquals(6, menu.menuId);
        // With level 2 saved, rows 0 to 3 are enabled and rows 4 to 9 are greyed.
        for (int i = 0; i < 10; i++) {
            assertEquals(i > 3, menu.isGreyed(i));
        }
        // Confirming greyed row 5 leaves menu 6 open; row 3 then starts levelScenes[3].
        choose(5);
        assertEquals(6, menu.menuId);
        choose(3);
        levelLoads(GameScene.levelScenes[3]);
    }
}
