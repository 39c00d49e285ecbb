/*
 * Exercises the main menu strip and every screen it opens, through the Phone helper's key presses
 * and reflective reads. The selection moves in both directions and wraps. High scores can be reset
 * to the defaults and saved, help pages turn with arrows drawn only where a page exists, and the
 * sound option toggles, saves and gates music. Two cheat codes toggle invincibility and open every
 * level. Each test starts from the main menu, and these tests change saved scores, sound and
 * levelReached.
 */
package pang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens: high scores, help, options, and the cheat codes. */
public class MenuTest {

    @Before
    public void menu() {
        Phone.toMainMenu();
    }

    /**
     * Reads the private menu selection by reflection; entries count from 0 (high scores, help,
     * play, options, then a fifth entry).
     */
    static byte selected() {
        return (Byte) Phone.get("menuSelectionIndex");
    }

    static byte screen() {
        return (Byte) Phone.get("screenState");
    }

    /**
     * Steps right with '6', wrapping, until the wanted entry is selected, then presses select;
     * this loops forever if the entry index is out of range.
     */
    static void choose(int entry) {
        while (selected() != entry) {
            Phone.key('6');
        }
        Phone.key(Phone.SELECT);
    }

    @Test
    public void theStripOfEntriesMovesBothWaysWithWrapAndAKeyChooses() {
        String[] entries = Constants.menuTexts[0];
        String line = String.join("", entries);
        // The menu text holds the joined entry labels three times over.
        assertEquals(line + line + line, Phone.get("menuText"));
        assertEquals(Constants.menuStartIndex[0], selected());
        // From the start entry (Play, 2), '4' and LEFT move to 1 and then 0, '4' wraps to entry 4,
        // and '6' wraps back to 0.
        Phone.key('4');
        assertEquals(1, selected());
        Phone.key(Phone.keyCode(Canvas.LEFT));
        assertEquals(0, selected());
        Phone.key('4');
        assertEquals("wraps to the last entry", 4, selected());
        Phone.key('6');
        assertEquals("wraps to the first entry", 0, selected());
        Phone.key(Phone.keyCode(Canvas.RIGHT));
        assertEquals(1, selected());
        // The right soft key chooses the selected entry, here help.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("help", 2, screen());
    }

    @Test
    public void theHighScoreTableResetsToTheDefaultsAndSavesThem() {
        // A score that is not a default makes the reset observable.
        MainClass.instance.scores[0] = 99999;
        choose(0);
        assertEquals(0, screen());
        Phone.key(Phone.LEFT_SOFT);
        assertArrayEquals(Constants.defaultScores, MainClass.instance.scores);
        // The first five ints of the saved record are the high scores.
        assertArrayEquals(Constants.defaultScores, Arrays.copyOf(Phone.savedRecord(), 5));
        assertEquals(0, screen());
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.atMainMenu());
    }

    @Test
    public void helpPagesTurnUpAndDownWithTheirArrowsAndGoBack() {
        choose(1);
        assertEquals(2, screen());
        // Colours are compared without alpha; the arrows are checked as white pixels at x 87, y
        // 190 for up and y 199 for down.
        int white = 0xFFFFFF;
        assertEquals(0, (byte) (Byte) Phone.get("helpPage"));
        assertNotEquals("no up arrow on the first page", white, Phone.redrawnPixel(87, 190));
        assertEquals("a down arrow", white, Phone.redrawnPixel(87, 199));
        // '2' on the first page and '8' on the last page each leave the page unchanged.
        Phone.key('2');
        assertEquals(0, (byte) (Byte) Phone.get("helpPage"));
        for (int page = 1; page < Constants.helpPages.length; page++) {
            Phone.key('8');
            assertEquals(page, (byte) (Byte) Phone.get("helpPage"));
        }
        Phone.key('8');
        assertEquals(Constants.helpPages.length - 1, (byte) (Byte) Phone.get("helpPage"));
        assertEquals("an up arrow", white, Phone.redrawnPixel(87, 190));
        assertNotEquals("no down arrow on the last page", white, Phone.redrawnPixel(87, 199));
        Phone.key('2');
        assertEquals(Constants.helpPages.length - 2, (byte) (Byte) Phone.get("helpPage"));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.atMainMenu());
    }

    @Test
    public void soundIsShownToggledAndSavedAndOnlyPlaysWhenOn() {
        choose(3);
        // Options sets menuKind to 1, and its text begins with the current sound state.
        assertEquals(1, (byte) (Byte) Phone.get("menuKind"));
        assertTrue(((String) Phone.get("menuText")).startsWith(" Sound: On Back "));
        Phone.key(Phone.SELECT);
        assertEquals(0, MainClass.instance.sound);
        assertTrue(((String) Phone.get("menuText")).startsWith(" Sound: Off Back "));
        List<String> calls = new ArrayList<>();
        // The recording proxy stands in for a MIDI player, so the test can tell whether playMusic
        // touched it at all.
        Player tune = Phone.tune(calls);
        synchronized (PangCanvas.instance) {
            PangCanvas.instance.playMusic(tune);
        }
        assertEquals("silent with sound off", 0, calls.size());
        // '6' moves to the Back entry, and leaving the options saves sound at index 6 of the
        // record.
        Phone.key('6');
        Phone.key(Phone.SELECT);
        assertTrue(Phone.atMainMenu());
        assertEquals("saved on leaving", 0, Phone.savedRecord()[6]);

        choose(3);
        Phone.key(Phone.SELECT);
        assertEquals(1, MainClass.instance.sound);
        synchronized (PangCanvas.instance) {
            PangCanvas.instance.playMusic(tune);
        }
        // With sound switched back on, the same proxy receives a start call.
        assertTrue(calls.contains("start"));
    }

    @Test
    public void cheatCodesToggleInvincibilityAndOpenEveryLevel() {
        int[] first = Constants.cheatCodes[0];
        // A wrong key part way through starts the code over.
        Phone.key(first[0]);
        Phone.key(first[1]);
        Phone.key('0');
        for (int i = 2; i < first.length; i++) {
            Phone.key(first[i]);
        }
        assertEquals(0, PangCanvas.cheatActive);
        // Typing the whole code turns invincibility on, and typing it again turns it off.
        for (int k : first) {
            Phone.key(k);
        }
        assertNotEquals(0, PangCanvas.cheatActive);
        for (int k : first) {
            Phone.key(k);
        }
        assertEquals(0, PangCanvas.cheatActive);

        // The second code sets levelReached to 20, so Play now opens level select rather than the
        // first level.
        for (int k : Constants.cheatCodes[1]) {
            Phone.key(k);
        }
        assertEquals(20, MainClass.instance.levelReached);
        choose(2);
        assertEquals("level select", 5, screen());
    }
}
