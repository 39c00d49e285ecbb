/*
 * Replaces the title music with a recording Player and waits for its start call. It then checks
 * that the left soft key leaves the title at once, frees the tune and shows a loading bar that
 * fills in steps before the menu appears.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The title plays its tune, and a soft key leaves it early for the loading bar and the menu. */
public class TitleTest {

    @Test
    public void theTitleTunePlaysAndASoftKeyLeavesForTheLoadingBar() {
        Phone.start();
        List<String> calls = new ArrayList<>();
        // No sound device is needed, because the proxy only records the calls made on it.
        PangCanvas.introMusic = Phone.tune(calls);
        Phone.waitFor("the title tune", () -> calls.contains("start"));
        assertEquals(7, PangCanvas.gameState);

        Phone.key(Phone.LEFT_SOFT);
        assertEquals(2, PangCanvas.gameState);
        assertNull("the title tune is freed", PangCanvas.introMusic);
        List<Byte> steps = new ArrayList<>();
        // Samples the load step on every poll, so step 3 can be seen before the menu replaces the
        // loading screen.
        Phone.waitFor("the main menu", () -> {
            steps.add((Byte) Phone.get("loadStep"));
            return PangCanvas.gameState == 1;
        });
        assertTrue("the bar fills a step at a time", steps.contains((byte) 3));
        assertTrue(Phone.atMainMenu());
    }
}
