package pang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** After a game the score goes into the five-entry table, in order, and is saved. */
public class HighScoreTest {

    /** Loses the last life with the given score and leaves the game-over screen with a key. */
    static void gameOverWith(int score) {
        Phone.playLevel(0);
        synchronized (PangCanvas.instance) {
            PangCanvas.livesLeft = 1;
            PangCanvas.score = score;
            // With one life left and the class never turning on invincibility, a bubble on the
            // player ends the game.
            Phone.onlyBubble(PangCanvas.playerX >> 16, PangCanvas.playerY >> 16, 1);
            PangCanvas.stunTimer = 0;
        }
        Phone.waitFor("game over", () -> PangCanvas.gameState == 6);
        Phone.key('5');
        Phone.waitFor("the menu screens", () -> PangCanvas.gameState == 1);
    }

    @Test
    public void aHighScoreEntersTheTableInOrderIsSavedAndShown() {
        gameOverWith(45000);
        // screenState 0 is the score table, and 1 (below) is the menu.
        assertEquals("the score table", 0, (byte) (Byte) Phone.get("screenState"));
        // 45000 goes in below 50000, and the old 10000 drops off the end.
        int[] table = {50000, 45000, 40000, 30000, 20000};
        assertArrayEquals(table, MainClass.instance.scores);
        // The first five values of the saved record are the score table.
        assertArrayEquals(table, Arrays.copyOf(Phone.savedRecord(), 5));

        gameOverWith(10);
        assertEquals("a low score only goes back to the menu", 1, (byte) (Byte) Phone.get("screenState"));
        assertArrayEquals(table, MainClass.instance.scores);
    }
}
