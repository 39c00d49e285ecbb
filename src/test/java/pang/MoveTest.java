package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking, stepping, falling and climbing in the first level, with invincibility on. */
public class MoveTest {

    @BeforeClass
    public static void invincible() {
        Phone.toggleInvincibility();
    }

    /**
     * 16.16 fixed point: 0x00500000 >> 16 is 80 pixels.
     */
    static int x() {
        return PangCanvas.playerX >> 16;
    }

    /**
     * The foot line is the centre y plus half the player's height.
     */
    static int feet() {
        return (PangCanvas.playerY >> 16) + (Constants.playerSize[1] >> 1);
    }

    @Test
    public void walksStopsStepsOntoABlockFallsOffItAndStaysInTheField() {
        Phone.playLevel(0);
        // Tiles are 6 pixels wide and 8 high, so the floor's top at 176 is row 22, and a one-tile
        // block puts the feet at 168.
        assertEquals(176, feet());
        int start = x();
        Phone.press('6');
        Phone.ticks(3);
        // Mode 7 is walking and mode 8 is standing.
        assertEquals(7, PangCanvas.mode);
        assertTrue(x() > start);
        // The single-height block in columns 18-20 of the floor row is stepped onto.
        Phone.waitFor("standing on the block", () -> feet() == 168 && x() / 6 >= 18 && x() / 6 <= 20);
        Phone.waitFor("falling off its far side", () -> PangCanvas.playerOnGround == 2);
        Phone.waitFor("back on the floor", () -> feet() == 176 && PangCanvas.playerOnGround == 0);
        // The player's centre stops at 166, and holding the key three more ticks does not move it.
        Phone.waitFor("the right edge", () -> x() == 174 - 8);
        Phone.ticks(3);
        assertEquals(174 - 8, x());
        Phone.release('6');
        Phone.ticks(2);
        assertEquals(8, PangCanvas.mode);
        int stopped = x();
        Phone.ticks(3);
        assertEquals(stopped, x());

        int left = Phone.keyCode(Canvas.LEFT);
        Phone.press(left);
        Phone.ticks(3);
        // Walking left turns the player to direction 1.
        assertEquals(1, PangCanvas.direction);
        assertTrue(x() < stopped);
        Phone.release(left);
    }

    @Test
    public void climbsTheLadderToThePlatformAndBackDown() {
        Phone.playLevel(0);
        // The ladder of the first level stands in columns 6-8 under the platform of row 13.
        Phone.press('4');
        Phone.waitFor("the ladder", () -> x() / 6 == 7);
        Phone.release('4');
        Phone.press('2');
        Phone.ticks(2);
        assertEquals(5, PangCanvas.mode);
        // Starting to climb centres the player on ladder column 7: 7 * 6 + 3 = 45.
        assertEquals(7 * 6 + 3, x());
        // Row 13's top is at 13 * 8 = 104 pixels.
        Phone.waitFor("on the platform", () -> feet() == 13 * 8 && PangCanvas.mode == 8 && PangCanvas.playerAnim == 0);
        Phone.release('2');
        Phone.ticks(3);
        assertEquals(13 * 8, feet());

        // The platform reaches column 2, so the player still stands on it when pushed into the left wall.
        Phone.press('4');
        Phone.waitFor("the left wall", () -> x() == 8);
        // Checked for about 600 ms that the player never starts to fall (playerOnGround 2).
        for (int i = 0; i < 60; i++) {
            assertTrue("standing at the wall", PangCanvas.playerOnGround != 2);
            Phone.sleep(10);
        }
        Phone.release('4');
        // Puts the player back on the ladder column without walking there.
        Phone.toColumn(7);

        Phone.press('8');
        Phone.ticks(2);
        // Mode 6 is climbing down.
        assertEquals(6, PangCanvas.mode);
        Phone.waitFor("down at the floor", () -> feet() == 176 && PangCanvas.mode == 8);
        Phone.release('8');
    }
}
