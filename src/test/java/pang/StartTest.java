/*
 * Starts the MIDlet in the emulator and follows it from the title, game state 7, to the loading
 * screen, state 2, and then to the main menu, state 1. Once loading ends, the decoded sprite
 * sheets must hold their expected number of images. The level data in memory must also match the
 * bundled fases.bin byte for byte.
 */
package pang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The MIDlet starts in its host: title, then the loading screen, which ends on the menu. */
public class StartTest {

    @Test
    public void startsOnTheTitleThenLoadsIntoTheMenuByItself() throws Exception {
        Phone.start();
        assertEquals(7, PangCanvas.gameState);
        int before = PangCanvas.frameTick;
        Phone.ticks(4);
        assertTrue("the title counts frames", PangCanvas.frameTick > before);

        // The title lasts 90 ticks, and the loading screen restarts the frame count, so it is at
        // most 5 just after the switch.
        Phone.waitFor("the loading screen after 90 title ticks", () -> PangCanvas.gameState == 2);
        assertTrue(PangCanvas.frameTick <= 5);
        Phone.waitFor("the main menu", () -> PangCanvas.gameState == 1);
        // The load step is back at 0 once the menu is shown.
        assertEquals(0, (byte) (Byte) Phone.get("loadStep"));
        // The game's own .tpng sheets decode into one image per palette.
        assertEquals(3, PangCanvas.bubbleSprite.frames.length);
        assertEquals(3, PangCanvas.blockSprite.frames.length);
        assertEquals(2, PangCanvas.borderSprite.frames.length);
        for (SpriteSheet sheet : new SpriteSheet[] {PangCanvas.bubbleSprite, PangCanvas.blockSprite,
                PangCanvas.borderSprite}) {
            for (int i = 0; i < sheet.frames.length; i++) {
                assertNotNull(sheet.frames[i]);
            }
        }
        assertNotNull(PangCanvas.enemySprite.frames[0]);
        assertNotNull(PangCanvas.fontBright.frames[0]);

        // 20 levels of 638 bytes each make 12760 bytes, and readFully fills every one of them.
        byte[] file = new byte[12760];
        new DataInputStream(StartTest.class.getResourceAsStream("/pang/Resources/fases.bin")).readFully(file);
        assertArrayEquals(file, PangCanvas.levelData);
    }
}
