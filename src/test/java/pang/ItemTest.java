/*
 * Checks item pick-ups and item lifetimes on the first level. Invincibility is toggled once for
 * the class, and each test starts level 0 with one phase-0 bubble at (100,120). pickUp holds the
 * bubbles still, spawns the item 10 pixels above the player's centre, and polls until slot 0 goes
 * inactive. The effects test runs through its kinds in a fixed order, so each check relies on the
 * state left by the earlier pick-ups. The other tests check resting, blinking and expiry, and the
 * stop and slow timers.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Items picked up in the first level, dropped onto the player the way blocks and bubbles drop them. */
public class ItemTest {

    @BeforeClass
    public static void invincible() {
        Phone.toggleInvincibility();
    }

    @Before
    public void level() {
        Phone.playLevel(0);
        Phone.onlyBubble(100, 120, 0);
    }

    /** Drops an item of the kind onto the player and waits for the pick-up. */
    static void pickUp(int kind) {
        // Only slot 0 is watched, so the wait ends only if the new item occupies that slot.
        Item item = PangCanvas.items[0];
        synchronized (PangCanvas.instance) {
            // Keeps the bubbles still while the item falls onto the player.
            PangCanvas.stunTimer = 100;
            // Player coordinates are in 16.16 fixed point and spawnItem takes pixels, hence the
            // shift.
            PangCanvas.instance.spawnItem((byte) kind, PangCanvas.playerX >> 16, (PangCanvas.playerY >> 16) - 10);
        }
        Phone.waitFor("item " + kind + " picked up", () -> !item.active);
    }

    @Test
    public void eachKindHasItsEffect() {
        for (int kind = 0; kind < 3; kind++) {
            pickUp(kind);
            // Weapon kinds 0, 1 and 2 set iconIndex to 1, 2 and 3.
            assertEquals(kind + 1, PangCanvas.iconIndex);
        }
        // Shown again after an interruption, the HUD is drawn afresh with the weapon icon on its panel.
        assertNotEquals("the weapon icon", Phone.redrawnPixel(4, 187), Phone.redrawnPixel(17, 200));
        pickUp(3);
        assertTrue("shield", PangCanvas.shieldFrame != 0);
        pickUp(5);
        assertTrue("stop", PangCanvas.stunTimer > 60);
        int time = PangCanvas.timeLeft;
        pickUp(6);
        assertTrue("slow", PangCanvas.slowTimer > 60);
        // timeLeft is in tenths, so ten seconds adds 100; the bound of 90 leaves room for ticks
        // that pass during the wait.
        assertTrue("ten more seconds", PangCanvas.timeLeft > time + 90);
        PangCanvas.score = 0;
        pickUp(7);
        // Both extra-life pick-ups, the second one made at the limit of four, together leave 1000
        // points.
        assertEquals(4, PangCanvas.livesLeft);
        pickUp(7);
        assertEquals("at most four lives", 4, PangCanvas.livesLeft);
        assertEquals(1000, PangCanvas.score);
        // Random fruit is 8 + randomInt(13), and randomInt includes its bound.
        pickUp(8 + 13);
        // Kind 21 is the top of the fruit range and adds 2500 to the 1000 already scored.
        assertEquals("fruit", 1000 + 500 + 2000, PangCanvas.score);
        assertTrue("floating bonus text", PangCanvas.bonusTextTimer > 0);

        pickUp(4);
        Phone.waitFor("dynamite to split every bubble", () -> PangCanvas.dynamitePhase == 0);
        int smallest = 0;
        for (Bubble b : PangCanvas.bubbles) {
            if (b.active) {
                assertEquals(3, b.phase);
                smallest++;
            }
        }
        // Splitting the single phase-0 bubble down to phase 3 doubles the count three times: 1, 2,
        // 4 and then 8.
        assertEquals(8, smallest);
    }

    @Test
    public void itemsFallRestOnATileBlinkAndExpire() {
        Item item = PangCanvas.items[0];
        // Above the platform of row 13, far from the player.
        PangCanvas.instance.spawnItem((byte) 0, 30, 20);
        // Resting on row 13 means the item's top is at 13*8 - 16 = 88.
        Phone.waitFor("resting on the platform", () -> (item.y >> 16) == 13 * 8 - Constants.ITEM_SIZES[1]);
        Phone.ticks(5);
        assertEquals(13 * 8 - Constants.ITEM_SIZES[1], item.y >> 16);
        Phone.waitFor("the last 30 ticks", () -> item.life <= 30);
        synchronized (PangCanvas.instance) {
            Image screen = Image.createImage(176, 220);
            PangCanvas.screenGraphics = screen.getGraphics();
            int[] pixel = new int[1];
            int x = item.x;
            // Adds 9 for the play field's top on the screen, plus 8 to reach the middle of the
            // 16-pixel icon.
            int y = (item.y >> 16) + 9 + 8;
            // A new mutable MIDP image starts white, so a non-white pixel shows that the item was
            // drawn.
            PangCanvas.frameTick = 4;
            item.render();
            screen.getRGB(pixel, 0, 1, x, y, 1, 1);
            assertNotEquals("drawn on every fourth tick", 0xFFFFFF, pixel[0] & 0xFFFFFF);
            screen = Image.createImage(176, 220);
            PangCanvas.screenGraphics = screen.getGraphics();
            PangCanvas.frameTick = 5;
            item.render();
            screen.getRGB(pixel, 0, 1, x, y, 1, 1);
            assertEquals("hidden in between", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        }
        Phone.waitFor("expired", () -> !item.active);
        assertFalse(item.active);
    }

    @Test
    public void stopFreezesTheBubblesAndSlowHalvesTheirSpeed() {
        Bubble b = PangCanvas.bubbles[0];
        pickUp(5);
        // Under stop, the fixed-point x must not change over five ticks.
        int x = b.xFixed;
        Phone.ticks(5);
        assertEquals(x, b.xFixed);

        synchronized (PangCanvas.instance) {
            PangCanvas.stunTimer = 0;
            PangCanvas.slowTimer = 100;
        }
        int[] step = new int[2];
        // Records x on each poll until it changes, then keeps the size of that change as one
        // tick's slowed move.
        Phone.waitFor("one slow tick", () -> {
            synchronized (PangCanvas.instance) {
                if (step[0] != 0 && b.xFixed != step[0]) {
                    step[1] = Math.abs(b.xFixed - step[0]);
                    return true;
                }
                step[0] = b.xFixed;
                return false;
            }
        });
        // Under slow, the bubble moves by exactly one velocityX in a changed tick.
        assertEquals(Math.abs(b.velocityX), step[1]);
    }
}
