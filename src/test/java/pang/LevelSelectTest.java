/*
 * Drives the main menu's Play entry and checks where it leads. While no level has been reached, it
 * goes straight to the first level's intro. Once levels are reached, it opens level select
 * instead: the selection wraps, a locked level cannot be started, and a chosen level loads its own
 * tiles and bubbles. The test rewrites the saved progress directly, so the later steps depend on
 * the earlier ones running in order.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play from the main menu: the first level at once, then level select once levels are reached. */
public class LevelSelectTest {

    /**
     * Reads the canvas's private screen field by reflection; in this test 5 is the level select
     * screen.
     */
    static byte screen() {
        return (Byte) Phone.get("screenState");
    }

    static void play() {
        Phone.toMainMenu();
        // Play is entry 2 of the menu strip, and '6' steps right until it is selected.
        while ((Byte) Phone.get("menuSelectionIndex") != 2) {
            Phone.key('6');
        }
        Phone.key(Phone.SELECT);
    }

    @Test
    public void playGoesStraightToTheFirstLevelThenThroughLevelSelectOverTheReachedOnes() {
        play();
        Phone.waitFor("the first level's intro", () -> PangCanvas.gameState == 3);
        assertEquals(0, PangCanvas.levelIndex);

        // As saved after reaching the fourth level.
        MainClass.instance.levelReached = 3;
        play();
        assertEquals(5, screen());
        assertEquals(0, PangCanvas.levelIndex);
        Phone.key('4');
        // Stepping left from level 0 wraps to index 19, so the list holds 20 levels.
        assertEquals("wraps to the last level", 19, PangCanvas.levelIndex);
        Phone.key('6');
        assertEquals(0, PangCanvas.levelIndex);
        for (int i = 0; i < 4; i++) {
            Phone.key('6');
        }
        assertEquals(4, PangCanvas.levelIndex);
        // Both soft keys are pressed on locked level 4, and the assertions below require that
        // neither starts it nor leaves level select.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("a locked level is refused", 5, screen());
        assertEquals(1, PangCanvas.gameState);
        Phone.key('4');
        assertEquals(3, PangCanvas.levelIndex);
        assertEquals("a refused key is not kept for the next level", 5, screen());
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.atMainMenu());

        play();
        for (int i = 0; i < 3; i++) {
            Phone.key('6');
        }
        Phone.key(Phone.SELECT);
        Phone.waitFor("the fourth level's intro", () -> PangCanvas.gameState == 3);
        assertEquals(3, PangCanvas.levelIndex);
        // Waits two frames so the intro is drawn before '5' is pressed to leave it.
        Phone.waitFor("the map with its footer", () -> PangCanvas.frameTick >= 2);
        Phone.key('5');
        Phone.waitFor("the fourth level", () -> PangCanvas.gameState == 4);
        // Its tiles come from its own 638 bytes of fases.bin, and its bubbles from its table.
        for (int i = 0; i < 638; i++) {
            // Level 3's tiles start at byte 3 * 638 = 1914 of the level data; both sides are
            // masked to compare unsigned values.
            assertEquals(PangCanvas.levelData[3 * 638 + i] & 0xFF, PangCanvas.tileMap[i] & 0xFF);
        }
        for (int i = 0; i < PangCanvas.bubbles.length; i++) {
            // Each bubble in the table takes three values, so the first length / 3 bubbles must be
            // active and every later one inactive.
            assertEquals(i < Constants.levelBubbles[3].length / 3, PangCanvas.bubbles[i].active);
        }
    }
}
