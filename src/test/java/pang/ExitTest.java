package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit on the main menu ends the MIDlet: its statics are freed and the game loop stops. */
public class ExitTest {

    @Test
    public void exitEndsTheMidletAndStopsTheLoop() {
        Phone.toMainMenu();
        // Entry 4 of the main menu is " Exit ".
        MenuTest.choose(4);
        Phone.waitFor("the MIDlet destroyed", () -> MainClass.instance == null);
        assertNull(PangCanvas.bubbles);
        assertNull(PangCanvas.levelData);
        // If frameTick is unchanged after 5 ticks, nothing is driving the loop any more.
        int tick = PangCanvas.frameTick;
        Phone.ticks(5);
        assertEquals("the loop has stopped", tick, PangCanvas.frameTick);
    }
}
