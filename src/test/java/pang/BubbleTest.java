/*
 * Checks bubble flight and harpoon hits on the first level against the Constants tables.
 * Invincibility is toggled once for the class, and each test starts level 0, replaces its bubbles
 * through Phone.onlyBubble, and then ticks the game while reading Bubble fields directly. The
 * cases cover gravity and the floor bounce, the constant speed of the diagonal kind, and what a
 * wire fired from column 11 does to the largest and smallest phases.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bubble flight, splits and pops in the first level. */
public class BubbleTest {

    @BeforeClass
    public static void invincible() {
        Phone.toggleInvincibility();
    }

    @Before
    public void level() {
        Phone.playLevel(0);
    }

    /**
     * Inactive slots stay in PangCanvas.bubbles, so only the active ones are counted.
     */
    static int live() {
        int n = 0;
        for (Bubble b : PangCanvas.bubbles) {
            if (b.active) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aBubbleFallsWithTheLevelsGravityAndBouncesOffTheFloorToAFixedHeight() {
        Bubble b = Phone.onlyBubble(150, 110, 0);
        int g = Constants.gravity[0][0];
        int cap = Constants.jumpHeights[0][0];
        synchronized (PangCanvas.instance) {
            // A nonzero stunTimer holds the bubbles still, so it is cleared to let this one fall.
            PangCanvas.stunTimer = 0;
        }
        assertEquals(Constants.baseVelocities[0], b.velocityX);
        int last = b.velocityY;
        boolean bounced = false;
        // Stops at the first tick with an upward speed; 40 ticks is the limit for reaching the
        // floor.
        for (int i = 0; i < 40 && !bounced; i++) {
            Phone.ticks(1);
            int vy = b.velocityY;
            if (vy < 0) {
                bounced = true;
                // The floor sets 4/7 of the phase's cap, and the second move of the tick adds gravity.
                assertTrue(vy >= -(cap * 4 / 7) && vy <= -(cap * 4 / 7) + 2 * g);
                assertTrue(b.tileY + b.radius <= Constants.playSize[1]);
            } else if (vy != last) {
                // While falling, each change of vertical speed is a whole number of gravity steps,
                // for example 8000 when a tick adds gravity twice.
                assertEquals(0, (vy - last) % g);
            }
            last = vy;
        }
        assertTrue("bounced off the floor", bounced);
        // The bounce may flip the horizontal direction, but it keeps the base speed.
        assertEquals(Math.abs(Constants.baseVelocities[0]), Math.abs(b.velocityX));
    }

    @Test
    public void theDiagonalKindKeepsItsSpeed() {
        Bubble b = Phone.onlyBubble(150, 110, 1);
        synchronized (PangCanvas.instance) {
            // Positions are passed in 16.16 fixed point, hence the shift by 16.
            b.launch(150 << 16, 110 << 16, (byte) -1, (byte) 1, (byte) 1);
            PangCanvas.stunTimer = 0;
        }
        for (int i = 0; i < 40; i++) {
            Phone.ticks(1);
            // Both speed magnitudes stay the same on every tick, so no gravity acts on this kind.
            assertEquals(67500, Math.abs(b.velocityX));
            assertEquals(98000, Math.abs(b.velocityY));
        }
    }

    @Test
    public void aHitSplitsABubbleIntoTwoOfTheNextSizeAndScoresByItsSize() {
        Bubble b = Phone.onlyBubble(69, 120, 0);
        PangCanvas.score = 0;
        // Column 11 covers pixels 66 to 71, which puts it under the bubble at x 69.
        Phone.toColumn(11);
        Phone.key('5');
        Phone.waitFor("the split", () -> b.phase == 1);
        assertEquals(2, live());
        Bubble twin = PangCanvas.bubbles[1];
        assertEquals(1, twin.phase);
        // The radius is half the sheet size of phase 1: 20 >> 1 = 10.
        assertEquals(Constants.bubbleSizes[2] >> 1, b.radius);
        assertEquals(b.radius, twin.radius);
        assertTrue(b.velocityX < 0 && twin.velocityX > 0);
        // The score is that of the phase that was hit, which is phase 0, not the phase of the
        // halves.
        assertEquals(Constants.scoreValues[0], PangCanvas.score);
    }

    @Test
    public void theSmallestSizePopsAndIsGone() {
        Bubble b = Phone.onlyBubble(69, 120, 3);
        PangCanvas.score = 0;
        Phone.toColumn(11);
        Phone.key('5');
        // State 1 is the pop effect: the bubble still counts as active until the effect ends.
        Phone.waitFor("the pop", () -> b.state == 1);
        assertEquals(Constants.scoreValues[3], PangCanvas.score);
        assertEquals(1, live());
        Phone.waitFor("the pop effect to end", () -> !b.active);
        assertFalse(b.active);
    }
}
