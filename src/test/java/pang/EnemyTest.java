/*
 * Checks when the enemies of the first level appear and how wires and bubbles affect them. Setup
 * parks a phase-3 bubble in the top corner, and the await helper sets stunTimer to 127 on every
 * poll, so that bubble never moves or clears the level during a wait. Tests either place enemies
 * directly with Enemy.spawn or copy the level's flyer chain. They then apply hits through the
 * harpoon, through onKilled or through a bubble, and check state, phase, hitCount, score and when
 * the enemy stops being alive.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies of the first level: when they come, and what wires and bubbles do to them. */
public class EnemyTest {

    @BeforeClass
    public static void invincible() {
        Phone.toggleInvincibility();
    }

    @Before
    public void level() {
        Phone.playLevel(0);
        // One small bubble up in the corner, held still so that no enemy pops it and clears the level.
        Phone.onlyBubble(165, 8, 3);
        PangCanvas.score = 0;
    }

    static void await(String what, Callable<Boolean> condition) {
        // Waits up to 20 seconds by default.
        await(what, condition, 20000);
    }

    static void await(String what, Callable<Boolean> condition, long ms) {
        Phone.waitFor(what, () -> {
            // Runs inside the polled condition, so the bubbles stay frozen for however long the
            // wait takes.
            PangCanvas.stunTimer = 127;
            return condition.call();
        }, ms);
    }

    static int alive() {
        int n = 0;
        for (Enemy e : PangCanvas.enemies) {
            if (e.alive) {
                n++;
            }
        }
        return n;
    }

    /** Sets the clock to the given number of seconds played in this level. */
    static void played(int seconds) {
        synchronized (PangCanvas.instance) {
            // timeLeft is counted in tenths of a second; for example, played(30) with the
            // 100-second limit gives (100-30)*10 = 700.
            PangCanvas.timeLeft = (Constants.timeLimits[0] - seconds) * 10;
        }
    }

    /** True when nothing stands between the floor and the enemy in its column. */
    static boolean inTheOpen(Enemy e) {
        // Pixels become tiles at 6 wide by 8 high; for example, x 69 gives column 11.
        int col = e.x / 6;
        // Scans from the enemy's row (clamped to 0 when y is negative) down to row 21. A column
        // outside 0 to 28 or any non-empty tile counts as blocked.
        for (int row = Math.max(0, e.y / 8); row < 22; row++) {
            if (col < 0 || col > 28 || (PangCanvas.tileMap[row * 29 + col] & 0x1F) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Fires from under the enemy, whenever it is in the open, until a hit lands. */
    static void fireUntilHit(Enemy e, Callable<Boolean> hit) throws Exception {
        // Makes at most eight attempts. Each one waits for a free shot, then for a clear column,
        // then fires and waits until the wire is gone or the hit has landed.
        for (int i = 0; i < 8 && !hit.call(); i++) {
            // A new wire goes up only in mode 8 with no shot still active.
            await("the last wire to end", () -> PangCanvas.mode == 8 && Phone.activeShots() == 0);
            await("the enemy in the open", () -> hit.call() || inTheOpen(e));
            Phone.toColumn(e.x / 6);
            Phone.key('5');
            await("the wire", () -> hit.call() || Phone.activeShots() == 0);
        }
        assertTrue(hit.call());
    }

    @Test
    public void enemiesComeOnlyAfterFortySeconds() {
        // At 30 seconds played, no enemy may appear within 40 ticks.
        played(30);
        Phone.ticks(40);
        assertEquals(0, alive());
        played(45);
        await("an enemy", () -> alive() > 0);
        Enemy e = PangCanvas.enemies[0];
        int x = e.x;
        int y = e.y;
        await("it moves", () -> e.x != x || e.y != y || !e.alive);
    }

    @Test
    public void aWalkerIsStunnedByOneShotAndKnockedAwayByTheNext() throws Exception {
        Enemy e = PangCanvas.enemies[0];
        synchronized (PangCanvas.instance) {
            // Kind 0 is the walker, placed in the player's column so that a wire fired from there
            // can reach it.
            e.spawn(PangCanvas.playerX >> 16, Constants.playSize[1] - (Constants.enemySizes[1] >> 1),
                    (byte) 0, (byte) 2, (byte) 0);
        }
        // The enemy has landed once its centre is 8 pixels above row 22's top edge at 176.
        await("on the floor", () -> e.y + 8 == 176);
        fireUntilHit(e, () -> e.state == 1);
        // Each hit scores 500, so the knock-away brings the total to 1000.
        assertEquals(500, PangCanvas.score);
        int x = e.x;
        Phone.ticks(5);
        assertEquals("a stunned walker stands still", x, e.x);
        fireUntilHit(e, () -> e.state >= 2);
        assertEquals(1000, PangCanvas.score);
        await("gone", () -> !e.alive);
    }

    @Test
    public void aHopperHurtsOnContactHopsOnTheFirstHitAndDiesOnTheSecond() {
        Enemy e = PangCanvas.enemies[0];
        synchronized (PangCanvas.instance) {
            // Spawning the hopper on the player's own position makes contact certain, and contact
            // sets damageTimer.
            e.spawn(PangCanvas.playerX >> 16, PangCanvas.playerY >> 16, (byte) 1, (byte) 2, (byte) 0);
        }
        await("contact", () -> PangCanvas.damageTimer != 0);
        Phone.key('5');
        // While damageTimer runs, the fire key launches no shot.
        assertEquals("no firing while hurt", 0, Phone.activeShots());

        // Hits come through onKilled, from a wire or from a bubble it touches.
        synchronized (PangCanvas.instance) {
            e.spawn(80, 40, (byte) 1, (byte) 2, (byte) 0);
            // onKilled is called four times in all, including the two lost hits, and each call
            // scores 500, for 2000 in total.
            e.onKilled();
        }
        assertEquals("a hit is lost while it starts", 0, e.hitCount);
        // Waits until the hopper's kind field leaves 0, which marks the end of its start.
        await("in flight", () -> e.kind != 0);
        synchronized (PangCanvas.instance) {
            e.onKilled();
            assertEquals(1, e.state);
            // A second hit during state 1 does not raise hitCount.
            e.onKilled();
        }
        assertEquals("a hit is lost while it hops", 1, e.hitCount);
        await("back in flight", () -> e.state == 0);
        synchronized (PangCanvas.instance) {
            e.onKilled();
        }
        assertEquals(2, e.state);
        await("dead", () -> !e.alive);
        assertEquals("every hit scores", 4 * 500, PangCanvas.score);
    }

    /** Spawns the chain of four flyers the way the level does, starting from the given height. */
    static void chain(int y) {
        synchronized (PangCanvas.instance) {
            // The sticky-wire test waits for this counter to reach 0.
            PangCanvas.flyersLeft = 4;
            for (int i = 0; i < 4; i++) {
                // Flyer i starts at (-12i, y+8i) from SPEED_X[2]*4 = 12 and SPEED_Y[2]*4 = 8; for
                // example, the third flyer starts at (-24, 116) when y is 100.
                PangCanvas.enemies[i].spawn(-(i * (Constants.SPEED_X[2] * 4)), y + i * (Constants.SPEED_Y[2] * 4),
                        (byte) 2, (byte) 2, (byte) (17 + i * 4));
            }
        }
    }

    @Test
    public void flyersClimbLoopAndLeaveToTheRight() {
        chain(100);
        Enemy first = PangCanvas.enemies[0];
        // Phase 1 is the loop, 2 is leaving and 3 is frozen; the loop must already have brought
        // the flyer on screen and above its start.
        await("the loop", () -> first.phase == 1);
        assertTrue(first.x > 0 && first.y < 100);
        await("leaving", () -> first.phase == 2);
        await("gone off the right edge", () -> !first.alive);
        assertTrue(first.x > Constants.playSize[0]);
    }

    @Test
    public void aBubbleFreezesALeavingFlyerWhichThenFliesOn() {
        chain(100);
        Enemy first = PangCanvas.enemies[0];
        await("leaving on its second frame", () -> first.phase == 2 && first.frameIndex == 1);
        synchronized (PangCanvas.instance) {
            // Placing the bubble on the flyer's own position makes them touch.
            Phone.onlyBubble(first.x, first.y, 3);
        }
        await("frozen", () -> first.state == 1);
        assertEquals(3, first.phase);
        await("flying on", () -> first.state == 0 && first.phase == 2);
        await("gone off the right edge", () -> !first.alive);
    }

    @Test
    public void aStickyWireAcrossTheChainShootsAllFourForABonus() {
        // iconIndex 3 is the weapon set by picking up item kind 2, as ItemTest shows.
        PangCanvas.iconIndex = 3;
        // Column 11 is clear to the ceiling and crosses the flyers' loop.
        Phone.toColumn(11);
        Phone.key('5');
        await("the wire to stick", () -> PangCanvas.shots[0].phase == 1);
        chain(100);
        await("all four shot", () -> PangCanvas.flyersLeft == 0);
        // Four hits at 500 each, plus 2000 for shooting the whole chain, gives 4000.
        assertEquals(4 * 500 + 2000, PangCanvas.score);
        await("all gone", () -> alive() == 0);
    }
}
