package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Clearing a level: the clear, the time bonus, the furthest level saved, and the end of the game.
 * The first level is played before the cheat opens every level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {

    /** Pops the last bubble, a smallest one held over a clear column, with the harpoon. */
    static void popTheLastBubble() {
        Phone.onlyBubble(69, 120, 3);
        Phone.toColumn(11);
        Phone.key('5');
    }

    @Test
    public void clearingALevelAddsTheTimeBonusOpensTheNextAndSavesHowFarThePlayerGot() {
        Phone.playLevel(0);
        assertEquals(0, MainClass.instance.levelReached);
        PangCanvas.score = 0;
        List<String> calls = new ArrayList<>();
        // A recording tune replaces the clear music, so its calls can be checked.
        PangCanvas.clearMusic = Phone.tune(calls);
        popTheLastBubble();
        Phone.waitFor("the level clear", () -> PangCanvas.mode == 11);
        assertTrue("the clear tune plays", calls.contains("start"));
        assertEquals(6, PangCanvas.playerAnim);
        int time = PangCanvas.timeLeft;
        Phone.ticks(5);
        assertEquals("the clock stops", time, PangCanvas.timeLeft);
        Phone.waitFor("the next level's intro", () -> PangCanvas.gameState == 3);
        assertEquals(1, PangCanvas.levelIndex);
        // The bonus is whole seconds left times 100. For example, 754 tenths gives 75 * 100 =
        // 7500, plus 200 for the pop.
        assertEquals(Constants.scoreValues[3] + (time / 10) * 100, PangCanvas.score);
        assertEquals(1, MainClass.instance.levelReached);
        // Index 5 of the record comes after the five scores and holds the furthest level reached.
        assertEquals(1, Phone.savedRecord()[5]);

        // The key is only sent once the map has been drawn with its footer.
        Phone.waitFor("the map with its footer", () -> PangCanvas.frameTick >= 2);
        Phone.key('5');
        Phone.waitFor("the second level", () -> PangCanvas.gameState == 4 && PangCanvas.levelIndex == 1);
    }

    @Test
    public void clearingTheTwentiethLevelCompletesTheGame() {
        // This test relies on every level being open. Method names run in ascending order, so the
        // first-level test runs before it.
        Phone.playLevel(19);
        popTheLastBubble();
        Phone.waitFor("the game complete screen", () -> PangCanvas.gameState == 8);
        // Level index 20 is one past the last level, 19.
        assertEquals(20, PangCanvas.levelIndex);
        Phone.key('5');
        Phone.waitFor("the menu", () -> PangCanvas.gameState == 1);
    }
}
