/*
 * Checks the pause menu during play and the level intro. Either soft key opens it, and while it is
 * open the frame count and the clock stand still. Its entries move with '8' and '2': entry 0
 * continues and entry 1 quits to the main menu. A hide notification also pauses the game and
 * leaves it paused after a show notification.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu of play and the screens around it, opened by a soft key or by the phone. */
public class PauseTest {

    @BeforeClass
    public static void invincible() {
        Phone.toggleInvincibility();
    }

    @Test
    public void aSoftKeyPausesPlayAndContinueResumesIt() {
        Phone.playLevel(0);
        Phone.key(Phone.LEFT_SOFT);
        // A menuOpen value of 255 marks the pause menu as open.
        assertEquals(255, PangCanvas.menuOpen);
        int tick = PangCanvas.frameTick;
        int time = PangCanvas.timeLeft;
        Phone.ticks(5);
        assertEquals("time stands still", tick, PangCanvas.frameTick);
        assertEquals(time, PangCanvas.timeLeft);
        Phone.key('8');
        assertEquals(1, PangCanvas.menuSelection);
        Phone.key('2');
        assertEquals(0, PangCanvas.menuSelection);
        Phone.key(Phone.SELECT);
        assertEquals(0, PangCanvas.menuOpen);
        Phone.ticks(3);
        assertTrue(PangCanvas.timeLeft < time);
    }

    @Test
    public void quitGoesBackToTheMainMenu() {
        Phone.playLevel(0);
        // Here the right soft key opens the menu, and after '8' selects Quit it chooses that
        // entry.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key('8');
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone::atMainMenu);
        assertEquals(0, PangCanvas.menuOpen);
    }

    @Test
    public void theGamePausesWhenHiddenAndStaysPausedWhenShown() {
        Phone.playLevel(0);
        PangCanvas.instance.hideNotify();
        PangCanvas.instance.showNotify();
        int time = PangCanvas.timeLeft;
        Phone.ticks(4);
        assertEquals(255, PangCanvas.menuOpen);
        assertEquals(time, PangCanvas.timeLeft);
        // With the menu opened by hiding, the left soft key chooses the selected Continue entry.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(0, PangCanvas.menuOpen);
        Phone.ticks(3);
        assertTrue(PangCanvas.timeLeft < time);

        // The level intro has no soft-key pause; hiding pauses it, and continuing draws it again.
        Phone.toMainMenu();
        while ((Byte) Phone.get("menuSelectionIndex") != 2) {
            Phone.key('6');
        }
        Phone.key(Phone.SELECT);
        Phone.waitFor("the intro", () -> PangCanvas.gameState == 3 && PangCanvas.frameTick > 3);
        PangCanvas.instance.hideNotify();
        // '5' leaves a running intro, as playLevel does, but it is ignored while the intro is
        // paused.
        Phone.key('5');
        assertEquals("keys do not leave a paused intro", 3, PangCanvas.gameState);
        Phone.key(Phone.SELECT);
        assertEquals(0, PangCanvas.menuOpen);
        // The frame count restarts below 3 when the intro is drawn again.
        assertTrue(PangCanvas.frameTick < 3);
    }
}
