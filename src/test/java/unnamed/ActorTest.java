/*
 * Tests actor behaviour by loading level 1 and then driving the game through Phone frames and key
 * presses. They cover action steps, exit and wall tiles, enemies released out of view and brought
 * back, a full sprite table, strikes, combos and the run attack's leap. The tests change
 * SceneManager's live sprites directly (position, health, action) before stepping frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ActorTest {
    /**
     * Scans only the first spriteCount entries and returns the first enemy-kind sprite, or null if
     * there is none.
     */
    static Actor enemy() {
        for (int i = 0; i < SceneManager.spriteCount; i++) {
            if (SceneManager.sprites[i].isEnemyKind()) {
                return SceneManager.sprites[i];
            }
        }
        return null;
    }

    /**
     * Compares references, so this is true only while this exact object is still held in the live
     * table.
     */
    static boolean acquired(Actor a) {
        for (int i = 0; i < SceneManager.spriteCount; i++) {
            if (SceneManager.sprites[i] == a) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anActionPlaysItsStepsAndMovesToItsNextState() throws Exception {
        LevelTest.play(1);
        Actor e = enemy();
        e.setAction(Actor.A_HURT, true);
        assertEquals(0, e.nextState);
        int lastFrame = 0;
        // lastFrame keeps the frame shown on the last tick before the state changes, so a value
        // above 0 shows that more than one step of the action played.
        while (e.state == Actor.A_HURT) {
            lastFrame = e.frame;
            Phone.frames(1);
        }
        assertEquals(Actor.A_IDLE, e.state);
        assertTrue(lastFrame > 0);
    }

    @Test
    public void anActorOnAnExitOrWallTileSeesIt() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        assertTrue(p.isExitTile(TileMap.getTileType(38 * 16, p.y)));
        assertFalse(p.isExitTile(TileMap.getTileType(p.x, p.y)));
        assertTrue(p.isSolidTile(TileMap.getTileType(p.x, 7 * 16)));
    }

    @Test
    public void anEnemyIsReleasedAndSavedBackOutOfViewAndStaysAwayDead() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = enemy();
        int scene = e.sceneIndex;
        // The 5-pixel shift lets the check below tell the saved x apart from the starting x;
        // moving the player to column 38 (608 pixels) puts the enemy out of view.
        e.x += 5;
        p.x = 38 * 16;
        Phone.frames(30);
        assertFalse(acquired(e));
        assertEquals(e.x, SceneManager.readSceneValue(scene, 5, 2));

        p.x = 32;
        Phone.frames(30);
        e = enemy();
        assertNotNull(e);
        assertEquals(scene, e.sceneIndex);
        e.health = 0;
        e.setAction(Actor.A_DEAD, true);
        Phone.frames(60);
        assertFalse(acquired(e));
        // Once the dead enemy is dropped, bit 0x10 of its scene entry is clear, so walking back
        // does not bring it back.
        assertEquals(0, SceneManager.readSceneValue(scene, 4, 1) & 0x10);
    }

    @Test
    public void anEnemyComingIntoViewWithEverySlotTakenWaitsForAFreeOne() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        int scene = enemy().sceneIndex;
        p.x = 38 * 16;
        Phone.frames(30);
        p.x = 32;
        // Hit sparks take every slot while the released enemy comes back into view.
        for (int i = 0; i < 30; i++) {
            // createSprite returns null once no slot is free; the table is refilled every frame
            // because sparks expire.
            while (SceneManager.createSprite(14, 0, p.x, p.y, false, 0) != null) {
            }
            Phone.frames(1);
        }
        assertEquals(80, SceneManager.spriteCount);
        assertTrue(SceneManager.isSpriteVisible(scene));
        // until polls for up to 100 frames; a spriteIndex of -1 means the scene entry has no live
        // sprite yet.
        assertTrue(Phone.until(() -> SceneManager.spriteIndex[scene] != -1, 100));
    }

    @Test
    public void aStrikeThatMeetsAnEnemyTakesHealthAndKnocksItDown() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = enemy();
        e.x = p.x + 20;
        e.y = e.targetY = p.y;
        e.setAction(Actor.A_IDLE, true);
        p.setFacingLeft(false);
        int health = e.health;
        // Stops at the first press that takes health, or after 12 presses.
        for (int i = 0; i < 12 && e.health == health; i++) {
            Phone.key(Phone.FIRE);
        }
        assertTrue(e.health < health);
        assertTrue(e.state == Actor.A_HURT || e.state == Actor.A_DOWN);
    }

    @Test
    public void repeatedFireOnAnEnemyChainsTheCombo() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = enemy();
        e.x = p.x + 20;
        e.y = e.targetY = p.y;
        p.setFacingLeft(false);
        for (int i = 0; i < 12 && p.state != 40; i++) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(40, p.state);
        assertTrue(p.comboCount >= 2);
    }

    @Test
    public void aRunAttackLeapsAndLandsOverItsShadow() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Two RIGHT presses leave the player in state 2, and FIRE from there starts the run
        // attack.
        assertEquals(2, p.state);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(() -> p.y < p.targetY - 20, 30));
        Image shot = Image.createImage(240, 320);
        Phone.canvas.renderFrame(shot.getGraphics());
        int[] rgb = new int[1];
        // World coordinates minus the view origin give screen coordinates: this samples one pixel
        // 10 left of the player at its ground line, and it must be black while the player is at
        // least 20 pixels up.
        shot.getRGB(rgb, 0, 1, p.x - 10 - TileMap.getViewX(), p.targetY - TileMap.getViewY(), 1, 1);
        assertEquals(0, rgb[0] & 0xFFFFFF);
        assertTrue(Phone.until(p::isOnGround, 30));
    }
}
