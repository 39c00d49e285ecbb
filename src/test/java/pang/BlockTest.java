/*
 * Checks the breakable blocks of the first level. Invincibility is toggled once for the class.
 * Before each test, level 0 is started, a single phase-3 bubble is placed at (20,150) and the
 * score is reset. Each test then moves to a column, fires with '5', and polls the shared
 * PangCanvas state until the blocks are gone and the dropped item has been picked up.
 */
package pang;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Breakable blocks of the first level: a chain across in row 8 and one down in column 22. */
public class BlockTest {

    @BeforeClass
    public static void invincible() {
        // Runs once for the whole class, so the toggle is not repeated before each test.
        Phone.toggleInvincibility();
    }

    @Before
    public void level() {
        Phone.playLevel(0);
        Phone.onlyBubble(20, 150, 3);
        PangCanvas.score = 0;
    }

    /**
     * tileMap is row-major with 29 columns, and the low five bits hold the tile code; for example,
     * (12,8) reads index 8*29+12 = 244.
     */
    static int tile(int col, int row) {
        return PangCanvas.tileMap[row * 29 + col] & 0x1F;
    }

    /**
     * Counts the tile animations that are still running, where each slot is four ints and a
     * nonzero first int means the slot is busy.
     */
    static int breaking() {
        int n = 0;
        for (int i = 0; i < PangCanvas.tileAnimCount; i++) {
            if (PangCanvas.fxArray[i * 4] != 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aWireBreaksTheChainAcrossWithItsAnimationAndPointsAndItsItemDrops() {
        assertEquals(1, tile(12, 8));
        Phone.toColumn(13);
        Phone.key('5');
        int[] animated = new int[1];
        Phone.waitFor("the break", () -> {
            // Holds the canvas lock so that the animation count and the tile are read from the
            // same frame.
            synchronized (PangCanvas.instance) {
                animated[0] = breaking();
                return tile(12, 8) == 0;
            }
        });
        // The chain spans columns 12 to 15, so four blocks animate at once.
        assertEquals("each block of the chain animates", 4, animated[0]);
        for (int c = 12; c <= 15; c++) {
            assertEquals(0, tile(c, 8));
        }
        assertEquals(500, PangCanvas.score);
        Phone.waitFor("the animation to end", () -> breaking() == 0);
        // Block code 1 drops the double wire, which falls onto the player below.
        Phone.waitFor("the double wire picked up", () -> PangCanvas.iconIndex == 1);
    }

    @Test
    public void aWireBreaksTheChainDownAndItsShieldDrops() {
        // Code 8 heads the downward chain, which also covers rows 6 and 5 of column 22.
        assertEquals(8, tile(22, 7));
        Phone.toColumn(22);
        Phone.key('5');
        Phone.waitFor("the break", () -> tile(22, 7) == 0);
        assertEquals(0, tile(22, 6));
        assertEquals(0, tile(22, 5));
        Phone.waitFor("the shield picked up", () -> PangCanvas.shieldFrame != 0);
    }
}
