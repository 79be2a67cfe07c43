/*
 * Checks the hero's actions in level 1: the run, the shield, the duel's blocked hit, grabs, holds,
 * gold and the chase. Each test starts with LevelTest.play(1), and most call besideTheHero() so
 * that a single enemy stands at a chosen distance while the level's other enemies are moved 2000
 * pixels to the right. Keys go through Phone, while some states are entered directly through
 * PlayerSprite's event, action and hit methods, and the results are read from its fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /**
     * Key codes of '1' and '3' (49 and 51): KEY1 starts the chase prompt, and KEY3 is pressed
     * before the shield hits.
     */
    static final int KEY1 = 49, KEY3 = 51;

    /** Level 1 with one enemy standing dx to the hero's right; the others are sent out of view. */
    static Actor besideTheHero(PlayerSprite p, int dx) {
        Actor e = ActorTest.enemy();
        for (int i = 0; i < SceneManager.spriteCount; i++) {
            if (SceneManager.sprites[i].isEnemyKind() && SceneManager.sprites[i] != e) {
                SceneManager.sprites[i].x += 2000;
            }
        }
        e.x = p.x + dx;
        // Both y and targetY take the hero's y, putting the enemy on the hero's row.
        e.y = e.targetY = p.y;
        return e;
    }

    @Test
    public void aDoubleTapRunsWhileTheDirectionIsHeldAndStopsWhenLetGo() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        besideTheHero(p, 600);
        // A tap and then a hold make the double tap; after 2 frames for the run to start, 10 more
        // frames must cover at least 36 pixels.
        Phone.key(Phone.RIGHT);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(2);
        int x = p.x;
        Phone.frames(10);
        assertTrue(p.x - x >= 36);
        Phone.canvas.keyReleased(Phone.RIGHT);
        // After release, 10 frames let the hero stop; then 5 more frames must pass with no
        // movement, in state 0.
        Phone.frames(10);
        x = p.x;
        Phone.frames(5);
        assertEquals(x, p.x);
        assertEquals(0, p.state);
    }

    @Test
    public void theShieldsLastChargeEndsTheShieldNotTheLevel() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = besideTheHero(p, 80);
        p.energy = 100;
        Phone.key(KEY3);
        Phone.key(Phone.LEFT);
        // Each hit first waits for invulnTimer to reach 0 with no attack under way, so takeHit
        // counts; every hit leaves state 37, and after three, shieldCharges is 0 while
        // GameScene.state stays 0.
        for (int hit = 0; hit < 3; hit++) {
            assertTrue(Phone.until(() -> PlayerSprite.invulnTimer == 0 && !p.attacking, 60));
            p.takeHit(e, false);
            assertEquals(37, p.state);
        }
        assertEquals(0, p.shieldCharges);
        Phone.frames(5);
        assertEquals(0, GameScene.state);
    }

    @Test
    public void theDuelsBlockedHitWaitsForAnAnswer() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = besideTheHero(p, 80);
        // Sets up the blocked hit by hand with pose 6, the challenger and chasing; after 30 frames
        // the state is unchanged, and BACK ends it, clearing challenger and chasing and unpausing.
        e.setPose(6);
        PlayerSprite.challenger = e;
        p.chasing = true;
        p.setAction(p.getBlockHitState(), true);
        Phone.frames(30);
        assertEquals(p.getBlockHitState(), p.state);
        Phone.key(Phone.BACK);
        assertEquals(0, p.state);
        assertNull(PlayerSprite.challenger);
        assertTrue(!p.chasing && !GameScene.paused);
    }

    @Test
    public void aHeldHeroStandsStillAndTheGrabberWaitsAfterABreakFree() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = besideTheHero(p, 20);
        // velX 2 would move an unheld hero; events 10 and 12 with e hold him, so x must stay the
        // same for 20 frames.
        p.velX = 2;
        e.setAction(Actor.A_GRAB, true);
        p.handleStateEvent(10, e);
        p.handleStateEvent(12, e);
        int x = p.x;
        Phone.frames(20);
        assertEquals(x, p.x);
        // FIRE is pressed once per check until grabbedTarget clears, for up to 40 checks; the
        // grabber must then stay out of A_GRAB for 25 frames.
        assertTrue(Phone.until(() -> {
            Phone.key(Phone.FIRE);
            return PlayerSprite.grabbedTarget == null;
        }, 40));
        for (int i = 0; i < 25; i++) {
            Phone.frames(1);
            assertNotEquals(Actor.A_GRAB, e.state);
        }
    }

    @Test
    public void aHoldWhoseTargetIsLetGoEndsWithoutIt() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = besideTheHero(p, 600);
        // Event 0 gives state 24, and event 1 with the same target must end it within 100 frames.
        p.handleStateEvent(0, e);
        assertEquals(24, p.state);
        p.handleStateEvent(1, e);
        assertTrue(Phone.until(() -> p.state != 24, 100));
    }

    @Test
    public void aPickupsGoldReachesTheCounter() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        int gold = PlayerSprite.goldTotal;
        // goldTotal is not raised at once; the counter reaches gold + 100 over the following
        // frames.
        p.addGold(100);
        assertTrue(Phone.until(() -> PlayerSprite.goldTotal == gold + 100, 100));
    }

    @Test
    public void theChasePromptHoldsTheWorldUntilItIsAnswered() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        Actor e = besideTheHero(p, 50);
        p.energy = 100;
        // With energy 100, KEY1 sets pursuing; for 40 frames the enemy's x and elapsedTicks stay
        // put, and FIRE clears pursuing and lets the ticks run on.
        Phone.key(KEY1);
        assertTrue(p.pursuing);
        int ex = e.x, ticks = GameScene.elapsedTicks;
        Phone.frames(40);
        assertEquals(ex, e.x);
        assertEquals(ticks, GameScene.elapsedTicks);
        Phone.key(Phone.FIRE);
        assertTrue(!p.pursuing && GameScene.elapsedTicks > ticks);
    }

    @Test
    public void withTheCameraHeldTheChasePassesOverEnemiesOutOfSight() throws Exception {
        PlayerSprite p = LevelTest.play(1);
        // Released, the near enemy's object waits just past the last slot, in no one's sight.
        SceneManager.releaseSprite(besideTheHero(p, 50));
        // With the view held by lockScroll, pickNearestChase must leave chaseTarget null.
        assertTrue(SceneManager.sprites[SceneManager.spriteCount - 1].isEnemyKind());
        TileMap.lockScroll();
        p.pickNearestChase();
        assertNull(PlayerSprite.chaseTarget);
    }
}
