/*
 * Checks that leaving through the exit item saves the high-score table and the music setting, and
 * that a fresh MIDlet in a second JVM reads them back. The first MIDlet runs in a new home folder,
 * turns music off, enters CCC after a shortcut race, and exits. The child process starts on the
 * same folder and prints the saved row and setting for the parent to compare.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Exit saves, and a restart of the MIDlet loads what was saved. */
public class SavedProgressTest {

    @Test
    public void exitSavesAndARestartLoadsTheTableAndTheMusicSetting() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        Phone.start(home);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(16);
        // SELECT turns music off, and that setting must still hold after the restart.
        Phone.press(Phone.SELECT, Phone.RIGHT_SOFT);
        Phone.screen(1);

        ArcticController.random = new Random(7);
        Phone.quickRace(0);
        Phone.press(Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM3);
        Phone.screen(20);
        int row = ArcticController.currentIndex;
        // Two rights from A give C, and the letter stays for the next two places, so the name is
        // CCC.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        Phone.screen(19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
        String saved = row + " " + ArcticController.highNames[2][row] + " " + ArcticController.highScores[2][row];
        assertEquals("CCC", ArcticController.highNames[2][row]);

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(17);
        // Right soft backs out of screen 17 the first time; SELECT there the second time ends the
        // MIDlet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(17);
        Phone.press(Phone.SELECT);
        assertFalse("the MIDlet has ended", ArcticController.running);

        // Runs the same Java binary and class path, passing the home folder and the row. The error
        // stream is merged, so one read drains both streams.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                SavedProgressTest.class.getName(), home.getPath(), String.valueOf(row)).redirectErrorStream(true).start();
        String last = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                last = line;
            }
        }
        // Only the last line is compared, so output printed before it does not matter.
        assertEquals(saved + " music false", last);
    }

    /** The restarted MIDlet, in a VM of its own: prints the table row and the music setting. */
    public static void main(String[] args) {
        Phone.start(new File(args[0]));
        int row = Integer.parseInt(args[1]);
        System.out.println(row + " " + ArcticController.highNames[2][row] + " " + ArcticController.highScores[2][row]
                + " music " + ArcticController.musicOn);
        // The child exits at once, so its output stream closes and the parent's read loop ends.
        System.exit(0);
    }
}
