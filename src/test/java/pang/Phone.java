package pang;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/**
 * Runs the real MIDlet in MicroEmulator's headless host inside the test's JVM and acts on it as a
 * player does: MIDP key codes go to the canvas, and the game's own statics are read back.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final long TICK = 63;

    private Phone() {
    }

    /** Starts the MIDlet once per test process, with the given record store kind. */
    static synchronized void start(String rms) {
        if (PangCanvas.instance != null) {
            return;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--rms", rms, "--resizableDevice", "176", "220", "pang.MainClass"}));
        host.setDaemon(true);
        host.start();
        waitFor("the title screen", () -> PangCanvas.instance != null && PangCanvas.gameState == 7
                && PangCanvas.frameTick > 1);
    }

    static void start() {
        start("memory");
    }

    /** From the title, any key goes to the loading screen, which ends on the main menu. */
    static void toMainMenu() {
        start();
        if (PangCanvas.gameState == 7) {
            key('5');
        }
        waitFor("the main menu", () -> PangCanvas.gameState == 1 && (Byte) get("screenState") == 1
                && (Byte) get("menuKind") == 0 && PangCanvas.frameTick > 1);
    }

    /** Types the second cheat code on the main menu, which opens every level. */
    static void unlockAllLevels() {
        toMainMenu();
        for (int k : Constants.cheatCodes[1]) {
            key(k);
        }
        waitFor("every level open", () -> MainClass.instance.score == 20);
    }

    /** Opens level select through Play, moves to the level and starts it; play begins after the banner. */
    static void playLevel(int level) {
        unlockAllLevels();
        while ((Byte) get("menuSelectionIndex") != 2) {
            key('6');
        }
        key(SELECT);
        waitFor("level select", () -> (Byte) get("screenState") == 5);
        for (int i = 0; i < level; i++) {
            key('6');
        }
        waitFor("level " + level, () -> PangCanvas.levelIndex == level);
        key(LEFT_SOFT);
        waitFor("the level intro", () -> PangCanvas.gameState == 3 && PangCanvas.frameTick >= 2);
        key('5');
        waitFor("play", () -> PangCanvas.gameState == 4 && PangCanvas.frameTick > 21);
    }

    static void press(int code) {
        PangCanvas.instance.keyPressed(code);
    }

    static void release(int code) {
        PangCanvas.instance.keyReleased(code);
    }

    /** Presses and releases a key, then lets the game run two ticks. */
    static void key(int code) {
        press(code);
        release(code);
        sleep(2 * TICK + 10);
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
        sleep(n * TICK);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } catch (RuntimeException | AssertionError e) {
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
