/*
 * Tests the weapons of level 0 through the phone harness. Invincibility is toggled once for the
 * class, and the level is replayed before each test. Each test places one bubble, sets
 * PangCanvas.iconIndex to pick a weapon, moves to a column, presses keys and then waits on the
 * Shooter that the press activated.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The four weapons of the first level, fired from clear columns with one bubble held still. */
public class WeaponTest {

    @BeforeClass
    public static void invincible() {
        // Runs once for the whole class rather than before each test.
        Phone.toggleInvincibility();
    }

    @Before
    public void level() {
        Phone.playLevel(0);
    }

    /**
     * Scans PangCanvas.shots in order and returns the first active one, or null if none is active;
     * tests call it just after a press to get the new shot.
     */
    static Shooter shot() {
        for (Shooter s : PangCanvas.shots) {
            if (s.active) {
                return s;
            }
        }
        return null;
    }

    /** Fires once the shooting animation of the last shot is over. */
    static void fire(int key) {
        // After a press the mode is 9, as the harpoon test asserts, so this waits for it to go
        // back to 8 before the next key.
        Phone.waitFor("the shooting animation to end", () -> PangCanvas.mode == 8);
        Phone.key(key);
    }

    @Test
    public void harpoonFiresOneAtATimeAndStopsAtTheCeilingOrUnderAPlatform() {
        Phone.onlyBubble(160, 30, 0);
        Phone.toColumn(11);
        Phone.key('5');
        assertEquals(1, Phone.activeShots());
        Shooter s = shot();
        assertEquals(0, s.kind);
        assertEquals(9, PangCanvas.mode);
        fire('5');
        // The second press adds nothing while the first harpoon is still in flight.
        assertEquals("the harpoon fires one at a time", 1, Phone.activeShots());
        Phone.waitFor("the ceiling", () -> !s.active);
        assertTrue(s.ys[0] <= 5);

        // The platform of row 13 covers columns 2-9.
        Phone.toColumn(4);
        Phone.key(Phone.SELECT);
        Shooter under = shot();
        Phone.waitFor("the platform", () -> !under.active);
        // Row r spans pixels r*8 to r*8+7, so row 13 means 104 to 111.
        assertTrue(under.ys[0] >= 13 * 8 && under.ys[0] < 14 * 8);
    }

    @Test
    public void doubleWireFiresTwoAtATime() {
        Phone.onlyBubble(160, 30, 0);
        PangCanvas.iconIndex = 1;
        Phone.toColumn(11);
        fire('3');
        fire('3');
        // Two presses give two wires, and the third press still leaves two active.
        assertEquals(2, Phone.activeShots());
        fire('3');
        assertEquals(2, Phone.activeShots());
    }

    @Test
    public void gunFiresFourPelletsThatScoreHalf() {
        Bubble b = Phone.onlyBubble(66, 100, 0);
        PangCanvas.iconIndex = 2;
        PangCanvas.score = 0;
        Phone.toColumn(11);
        Phone.key('1');
        Shooter s = shot();
        assertEquals(2, s.kind);
        for (int i = 0; i < 4; i++) {
            // Each of the four pellet slots starts in state 1.
            assertEquals(1, s.states[i]);
        }
        Phone.waitFor("a pellet hit", () -> b.phase == 1);
        // Score was zeroed first, so it holds only this hit: scoreValues[0] shifted right one bit,
        // which is half.
        assertEquals(Constants.scoreValues[0] >> 1, PangCanvas.score);
    }

    @Test
    public void stickyWireHoldsAtTheCeilingThenGoes() {
        Phone.onlyBubble(160, 30, 0);
        PangCanvas.iconIndex = 3;
        Phone.toColumn(11);
        Phone.key('5');
        Shooter s = shot();
        assertEquals(3, s.kind);
        Phone.waitFor("stuck", () -> s.phase == 1);
        assertEquals(0, s.ys[0]);
        // The wire stays active 25 ticks after sticking before it ends in phase 2.
        Phone.ticks(25);
        assertTrue(s.active);
        Phone.waitFor("gone", () -> !s.active);
        assertEquals(2, s.phase);
    }
}
