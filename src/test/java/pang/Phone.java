package pang;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runs the real MIDlet in MicroEmulator's headless host inside the test's JVM and acts on it as a
 * player does: MIDP key codes go to the canvas, and the game's own statics are read back.
 */
final class Phone {
    /**
     * MIDP key codes as the host sends them for the two soft keys and the select key.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    /**
     * The game's tick in milliseconds; key() and ticks() measure time by it, so their tick counts
     * are only approximate.
     */
    static final long TICK = 63;

    private Phone() {
    }

    /** Starts the MIDlet once per test process, with the given record store kind. */
    static synchronized void start(String rms) {
        // Once started, the MIDlet runs for the rest of the process: a later call keeps the first
        // record store kind, whatever rms says.
        if (PangCanvas.instance != null) {
            return;
        }
        // Headless.main does not return while the MIDlet runs, so it gets a thread of its own. The
        // system class loader makes PangCanvas here the class the game runs, so its statics can be
        // read.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--rms", rms, "--resizableDevice", "176", "220", "pang.MainClass"}));
        // A daemon thread, so it does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        // frameTick > 1 means the title has run at least a couple of frames.
        waitFor("the title screen", () -> PangCanvas.instance != null && PangCanvas.gameState == 7
                && PangCanvas.frameTick > 1);
    }

    static void start() {
        start("memory");
    }

    static boolean atMainMenu() {
        // The options menu is also screen 1, with menuKind 1, so menuKind tells them apart.
        return PangCanvas.gameState == 1 && (Byte) get("screenState") == 1 && (Byte) get("menuKind") == 0;
    }

    /** Goes back to the main menu the way a player would from whatever screen is shown. */
    static void toMainMenu() {
        start();
        // At most 30 steps; if they do not reach the menu, waitFor below fails and names the state
        // and screen.
        for (int tries = 0; !atMainMenu() && tries < 30; tries++) {
            byte state = PangCanvas.gameState;
            byte screen = (Byte) get("screenState");
            if (state == 7) {
                key('5');
            } else if (state == 3 || state == 4 || state == 6 || state == 8) {
                // An interruption opens the pause menu on every one of these screens.
                PangCanvas.instance.hideNotify();
                key('8');
                key(LEFT_SOFT);
            } else if (state == 1 && screen == 5 && PangCanvas.levelIndex > MainClass.instance.levelReached) {
                // On a level past levelReached level select refuses to leave, so step back to a
                // reached one first.
                key('4');
            } else if (state == 1 && screen == 1) {
                // The options menu: its "Back" entry follows the sound entry.
                if ((Byte) get("menuSelectionIndex") == 0) {
                    // Entry 0 is the sound entry; "Back" is entry 1.
                    key('6');
                }
                key(SELECT);
            } else if (state == 1) {
                // Every other menu screen leaves on the right soft key.
                key(RIGHT_SOFT);
            } else {
                ticks(2);
            }
        }
        // frameTick > 1 lets the menu draw before the next key.
        waitFor("the main menu from state " + PangCanvas.gameState + " screen " + get("screenState"),
                () -> atMainMenu() && PangCanvas.frameTick > 1);
    }

    /** Types the first cheat code on the main menu, which turns invincibility on or off. */
    static void toggleInvincibility() {
        toMainMenu();
        // The cheat flips cheatActive, so the wait is for a change rather than a value.
        byte before = PangCanvas.cheatActive;
        for (int k : Constants.cheatCodes[0]) {
            key(k);
        }
        waitFor("invincibility toggled", () -> PangCanvas.cheatActive != before);
        toMainMenu();
    }

    /** Types the second cheat code on the main menu, which opens every level. */
    static void unlockAllLevels() {
        toMainMenu();
        for (int k : Constants.cheatCodes[1]) {
            key(k);
        }
        waitFor("every level open", () -> MainClass.instance.levelReached == 20);
    }

    /**
     * Chooses Play on the main menu and starts the level: the first level directly while no level
     * has been reached, any other through level select once every level is open.
     */
    static void playLevel(int level) {
        toMainMenu();
        // Level select is shown whenever a level has been reached, and choosing a level there
        // needs it open.
        if (level != 0 || MainClass.instance.levelReached != 0) {
            unlockAllLevels();
        }
        while ((Byte) get("menuSelectionIndex") != 2) {
            key('6');
        }
        key(SELECT);
        if (MainClass.instance.levelReached != 0) {
            waitFor("level select", () -> (Byte) get("screenState") == 5);
            // Level select starts on the first level; each '6' moves one on.
            for (int i = 0; i < level; i++) {
                key('6');
            }
            waitFor("level " + level, () -> PangCanvas.levelIndex == level);
            key(LEFT_SOFT);
        }
        waitFor("the level intro", () -> PangCanvas.gameState == 3 && PangCanvas.frameTick >= 2);
        key('5');
        // Play starts after the 20-tick banner, and the player drops onto the floor from its start tile.
        waitFor("play", () -> PangCanvas.gameState == 4 && PangCanvas.frameTick > 25);
    }

    /** Leaves one bubble of the given phase centred at (x, y), held still by the stop effect. */
    static Bubble onlyBubble(int x, int y, int phase) {
        synchronized (PangCanvas.instance) {
            for (Bubble b : PangCanvas.bubbles) {
                b.active = false;
            }
            // Pixels go to 16.16 fixed point: 160 becomes 160 << 16.
            PangCanvas.bubbles[0].launch(x << 16, y << 16, (byte) 1, (byte) 0, (byte) phase);
            PangCanvas.stunTimer = 127;
            return PangCanvas.bubbles[0];
        }
    }

    /** Puts the player in the middle of a tile column of the floor. */
    static void toColumn(int col) {
        synchronized (PangCanvas.instance) {
            // The centre of a column 6 pixels wide: column 7 gives 45.
            PangCanvas.playerX = (col * 6 + 3) << 16;
        }
        ticks(2);
    }

    static int activeShots() {
        int n = 0;
        for (Shooter s : PangCanvas.shots) {
            if (s.active) {
                n++;
            }
        }
        return n;
    }

    /** The nine ints of the "HiScore" record as the MIDlet saved them. */
    static int[] savedRecord() {
        try {
            // With false the store is not created, so a missing store throws here and ends as a
            // RuntimeException.
            RecordStore store = RecordStore.openRecordStore("HiScore", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // getRecord returned a copy, so the store can be closed before the ints are read.
            store.closeRecordStore();
            // A record shorter than 36 bytes makes readInt throw.
            int[] record = new int[9];
            for (int i = 0; i < 9; i++) {
                record[i] = in.readInt();
            }
            return record;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A tune that writes down the Player calls the game makes on it, for machines with no sound
     * device, where the MIDlet's own MIDI players cannot be opened.
     */
    static Player tune(List<String> calls) {
        return (Player) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // A proxy may not return null from a method with a primitive return type, so
                    // int methods get 0; any other primitive return type would throw.
                    return method.getReturnType() == int.class ? (Object) 0 : null;
                });
    }

    /** The colour at a point of the screen, drawn afresh as when the game is shown again. */
    static int redrawnPixel(int x, int y) {
        Image image = Image.createImage(176, 220);
        synchronized (PangCanvas.instance) {
            set("hideTicks", 1);
            // hideTicks 1 makes this paint draw the whole screen, as when the game is shown again.
            PangCanvas.instance.paint(image.getGraphics());
        }
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off, leaving 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    static void press(int code) {
        PangCanvas.instance.keyPressed(code);
    }

    static void release(int code) {
        PangCanvas.instance.keyReleased(code);
    }

    /** Holds a key for two ticks, as a short press on the phone. */
    static void key(int code) {
        press(code);
        // 2 * 63 + 10 = 136 ms, two ticks with a little to spare.
        sleep(2 * TICK + 10);
        release(code);
    }

    static int keyCode(int gameAction) {
        return PangCanvas.instance.getKeyCode(gameAction);
    }

    static int up() {
        return keyCode(Canvas.UP);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the game run about n ticks. */
    static void ticks(int n) {
        // For example ten ticks sleep 630 ms.
        sleep(n * TICK);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) {
        // Polls every 10 ms until the condition holds, 20 s by default.
        long end = System.currentTimeMillis() + ms;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (RuntimeException | AssertionError e) {
            // Assertion and runtime failures from the condition pass through unchanged; checked
            // ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field of the running canvas, private ones included. */
    static Object get(String name) {
        try {
            Field f = PangCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // The name must match the field in PangCanvas exactly; a renamed field fails only when
            // the test runs.
            return f.get(PangCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = PangCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(PangCanvas.instance, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
