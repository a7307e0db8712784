import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, as the host does, and presses the phone's keys
 * through the emulator's display. One MIDlet runs per test JVM; its record stores are files under
 * the given home folder.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws Exception {
        start(Files.createTempDirectory("phone").toFile());
    }

    static void start(File home) {
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MidletMotorola"});
        until(() -> ArcticMenu.instance != null && ArcticMenu.instance.state == 1 && ArcticController.inputEnabled, 20000);
    }

    /** Waits for the menu to show the given screen and take keys. */
    static ArcticMenu screen(int state) {
        until(() -> ArcticController.menu != null && ArcticController.phase == 0 && ArcticController.menu.state == state, 20000);
        pause(100);
        return ArcticController.menu;
    }

    /** From the main list: quick race, the given difficulty, rider 1, board 0; waits for the start. */
    static Boarder quickRace(int lefts) {
        press(DOWN, SELECT);
        screen(2);
        for (int i = 0; i < lefts; i++) {
            press(LEFT);
        }
        press(SELECT);
        screen(4);
        press(SELECT);
        screen(5);
        press(SELECT);
        until(() -> ArcticController.game != null && ArcticGame.state == -1, 20000);
        return ArcticController.game.boarder;
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        handled();
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        handled();
    }

    /**
     * Waits until the emulator's event thread has handled the keys queued so far (a runnable
     * handed to callSerially runs after them), two seconds at most: after Exit it never runs.
     */
    static void handled() {
        CountDownLatch done = new CountDownLatch(1);
        BaseMidlet.controller.display.callSerially(done::countDown);
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        pause(40);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pause(10);
        }
    }
}
