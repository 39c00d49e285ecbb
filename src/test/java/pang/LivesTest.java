/*
 * Plays the first level with a single bubble and checks how lives are lost. The clock counts down,
 * running out of time costs a life, and a bubble touching the player kills them. Play then
 * restarts the level with the score kept. A shield absorbs one hit, and losing the last life ends
 * in game over. Before each test the level is restarted and cleared down to one bubble that the
 * stop effect holds still. Each test then moves that bubble or sets the canvas's statics to reach
 * its case.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The clock and the lives of the first level: time-out, death, the shield and game over. */
public class LivesTest {

    @Before
    public void level() {
        Phone.playLevel(0);
        Phone.onlyBubble(160, 30, 0);
    }

    /** Drops the only bubble onto the player and lets it move again. */
    static Bubble onThePlayer() {
        // Holds the canvas's monitor, like Phone's helpers that write game state, so the bubble
        // placement and the stun reset are done under one lock.
        synchronized (PangCanvas.instance) {
            // Positions are 16.16 fixed point, so shifting right by 16 gives pixels, and the phase
            // 1 bubble is centred on the player.
            Bubble b = Phone.onlyBubble(PangCanvas.playerX >> 16, PangCanvas.playerY >> 16, 1);
            // Clears the stop effect that onlyBubble set, so the bubble moves again and its hit is
            // checked.
            PangCanvas.stunTimer = 0;
            return b;
        }
    }

    @Test
    public void theHudCountsTheTimeDownAndRunningOutCostsALife() {
        int t = PangCanvas.timeLeft;
        Phone.ticks(10);
        // Ten sleeps of one tick allow for timing slack, so only nine units of countdown are
        // required.
        assertTrue(PangCanvas.timeLeft <= t - 9);
        // For example, a timeLeft of 1234 must show 3 as the units digit and 2 as the tens digit.
        Phone.waitFor("the HUD units digit", () -> PangCanvas.onesDigit == (PangCanvas.timeLeft / 10) % 10
                && PangCanvas.tensDigit == (PangCanvas.timeLeft / 100) % 10);

        synchronized (PangCanvas.instance) {
            PangCanvas.timeLeft = 5;
        }
        // Mode 12 is reached when the clock hits zero, while all three lives are still counted
        // until the loss is applied a little later.
        Phone.waitFor("time up", () -> PangCanvas.mode == 12);
        assertEquals(0, PangCanvas.timeLeft);
        assertEquals(3, PangCanvas.livesLeft);
        Phone.waitFor("a life lost", () -> PangCanvas.livesLeft == 2);
        Phone.waitFor("the level again", () -> PangCanvas.mode == 8 && PangCanvas.frameTick < 20);
        assertEquals(4, PangCanvas.gameState);
        assertEquals(0, PangCanvas.levelIndex);
        // The restart refills the clock from the level's limit times ten, with a tolerance of 20
        // because it has already started counting.
        assertEquals(Constants.timeLimits[0] * 10, PangCanvas.timeLeft, 20);
    }

    @Test
    public void aBubbleKillsThePlayerWhoPlaysTheLevelAgainWithTheScoreKept() {
        PangCanvas.score = 1234;
        onThePlayer();
        Phone.waitFor("death", () -> PangCanvas.mode == 10);
        Phone.waitFor("a life lost", () -> PangCanvas.livesLeft == 2);
        Phone.waitFor("the level again", () -> PangCanvas.frameTick < 20 && PangCanvas.mode == 8);
        assertEquals(4, PangCanvas.gameState);
        assertEquals(0, PangCanvas.levelIndex);
        assertEquals(1234, PangCanvas.score);
    }

    @Test
    public void theShieldTakesTheHitInstead() {
        PangCanvas.shieldFrame = 1;
        Bubble b = onThePlayer();
        Phone.waitFor("the shield used", () -> PangCanvas.shieldFrame == 0);
        // The shielded hit leaves the bubble in phase 2, starts the blink cooldown and never
        // enters death mode 10.
        assertEquals(2, b.phase);
        assertTrue(PangCanvas.blinkCooldown > 0);
        assertTrue(PangCanvas.mode != 10);
        assertEquals(3, PangCanvas.livesLeft);
    }

    @Test
    public void theLastLifeEndsInGameOver() {
        PangCanvas.livesLeft = 1;
        onThePlayer();
        // Game state 6 is game over, reached with the life count at zero.
        Phone.waitFor("game over", () -> PangCanvas.gameState == 6);
        assertEquals(0, PangCanvas.livesLeft);
    }
}
