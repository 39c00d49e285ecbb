package pang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The "HiScore" record in the emulator's file record store, kept in a home folder of the test's
 * own: written with the defaults on the first start, and read back by the MIDlet after a restart.
 */
public class RecordTest {

    /** The restarted phone: starts the MIDlet on the same store and prints what it read. */
    public static void main(String[] args) {
        // Runs in the child JVM the test starts, on the same file store under its user.home.
        Phone.start("file");
        MainClass m = MainClass.instance;
        System.out.println("RECORD " + Arrays.toString(m.scores) + " " + m.levelReached + " " + m.sound);
        // Exits as soon as the line is printed.
        System.exit(0);
    }

    @Test
    public void theRecordGetsTheDefaultsAndSurvivesARestart() throws Exception {
        // A new empty home, so the file store holds no record until the MIDlet writes the
        // defaults.
        File home = Files.createTempDirectory("phone").toFile();
        // Must be set before the first start in this JVM, since a later Phone.start keeps the
        // first store.
        System.setProperty("user.home", home.getPath());
        Phone.start("file");
        Phone.toMainMenu();
        int[] defaults = Constants.defaultScores;
        // A fresh record: the five default scores, then 0, 1, 1 and the last default score again.
        assertArrayEquals(new int[] {defaults[0], defaults[1], defaults[2], defaults[3], defaults[4], 0, 1, 1,
            defaults[4]}, Phone.savedRecord());

        // Every level opened by the cheat, then the sound switched off, which saves on leaving.
        Phone.unlockAllLevels();
        MenuTest.choose(3);
        Phone.key(Phone.SELECT);
        Phone.key('6');
        Phone.key(Phone.SELECT);
        assertTrue(Phone.atMainMenu());

        // The same java, class path and home, so the child reads the same store.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "pang.RecordTest")
                .redirectErrorStream(true).start();
        String read = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()))) {
            // Reads the output to its end so the child never blocks on a full pipe, keeping the
            // last RECORD line.
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("RECORD ")) {
                    read = line;
                }
            }
        }
        restart.waitFor();
        // The scores, every level open (20) and sound off (0) all come back after the restart.
        assertEquals("RECORD " + Arrays.toString(defaults) + " 20 0", read);
    }
}
