/*
 * Drives the challenge mode through the emulated phone's keys, waiting after each step for the
 * menu screen with a given state number and checking the controller's static fields. One test
 * plays a whole challenge: the locked and open course choice, a race that runs out of time,
 * shortcut-ended rounds, a rider event that changes stats, and the unlock of the next course. The
 * other leaves a race through the pause menu. Both start and end on screen 1, because they share
 * one running MIDlet whose statics carry over between tests run in either order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The challenge, and leaving it from the pause menu. */
public class ChallengeTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** From the round screen's race choice: board, then the race; returns when it counts. */
    static ArcticGame race() {
        Phone.press(Phone.SELECT);
        Phone.screen(5);
        Phone.press(Phone.SELECT);
        // Phase 0 with game state -1 is the same start condition Phone.quickRace waits on; keys
        // pressed before it would land before the race takes them.
        Phone.until(() -> ArcticController.game != null && ArcticController.phase == 0 && ArcticGame.state == -1, 20000);
        return ArcticController.game;
    }

    /** Ends the race with the shortcut, then confirms the round scores and the rivals. */
    static ArcticMenu shortcut(int next) {
        race();
        // Star, 1, 3 ends the race at once with a score drawn from ArcticController.random, so
        // seeding that generator fixes each round's outcome.
        Phone.press(Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM3);
        Phone.screen(10);
        Phone.press(Phone.SELECT);
        Phone.screen(11);
        Phone.press(Phone.SELECT);
        return Phone.screen(next);
    }

    @Test
    public void challengeRacesAgainstTheClockTrainsAndMovesOnToTheNextCourse() {
        // Seed 3 makes the shortcut scores, and so qualification, rank and the stat event, repeat
        // on every run.
        ArcticController.random = new Random(3);
        Phone.press(Phone.SELECT);
        Phone.screen(4);
        Phone.press(Phone.SELECT);
        ArcticMenu menu = Phone.screen(3);
        Image shot = Image.createImage(ArcticController.canvasWidth, ArcticController.canvasHeight);
        menu.paint(shot.getGraphics());
        int[] pixels = new int[2];
        // Reads the one pixel at the screen's centre column on the menu's base row, then the
        // top-left pixel of the icon at iconBack, for the comparison below.
        shot.getRGB(pixels, 0, 1, ArcticController.canvasWidth / 2, ArcticMenu.baseY, 1, 1);
        menu.icons[menu.iconBack].getRGB(pixels, 1, 1, 0, 0, 1, 1);
        assertEquals("the open course shows its picture", pixels[1], pixels[0]);
        Phone.press(Phone.RIGHT, Phone.SELECT);
        assertEquals("course 1 is locked", 3, menu.state);
        Phone.press(Phone.LEFT, Phone.SELECT);
        Phone.screen(9);
        Phone.press(Phone.SELECT);
        Phone.screen(6);

        // A four-second limit on this round makes the race time out inside the ten-second wait
        // below. It is set back to 300 once the round has ended, so the later rounds can finish.
        ArcticController.timeLimits[2][0] = 4;
        ArcticGame game = race();
        assertTrue(ArcticController.scoreMode);
        int left = game.secondsLeft;
        Phone.until(() -> game.secondsLeft < left, 3000);
        Phone.until(() -> ArcticGame.state == 2, 10000);
        assertTrue("out of time", game.timeExpired);
        ArcticController.timeLimits[2][0] = 300;
        Phone.screen(10);
        // Running out of time scores zero for the round.
        assertEquals(0, ArcticController.roundScores[0]);
        Phone.press(Phone.SELECT);
        Phone.screen(11);
        Phone.press(Phone.SELECT);
        Phone.screen(6);

        shortcut(12);
        assertTrue("qualified for the final rounds", ArcticController.roundScores[1] > ArcticController.initialScore);
        Phone.press(Phone.SELECT);
        Phone.screen(6);
        assertArrayEquals(new byte[] {25, 23, 24}, ArcticMenu.menuItems);

        byte[] stats = ArcticController.riderStats[1].clone();
        // The second item of this screen leads through screens 8 and 7. There the rider's stats
        // are compared with the copy taken before, and each must stay between 0 and 5.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.screen(8);
        Phone.press(Phone.SELECT);
        Phone.screen(7);
        assertFalse("the event changed a stat", java.util.Arrays.equals(stats, ArcticController.riderStats[1]));
        for (byte stat : ArcticController.riderStats[1]) {
            assertTrue(stat >= 0 && stat <= 5);
        }
        Phone.press(Phone.SELECT);
        Phone.screen(11);
        Phone.press(Phone.SELECT);
        Phone.screen(6);

        // The third round returns to screen 6; the fourth reaches screen 12, the end of the
        // challenge.
        shortcut(6);
        shortcut(12);
        assertTrue(ArcticController.rank <= 3);
        assertTrue(ArcticController.bestScores[2][0] > 0);
        Phone.press(Phone.SELECT);
        Phone.screen(22);
        // A rank of three or better opens course 1, which was locked at the start of the test.
        assertEquals("the next course is open", 1, ArcticController.unlockLevel);
        Phone.screen(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void pauseMenuLeavesTheChallenge() {
        Phone.press(Phone.SELECT);
        Phone.screen(4);
        Phone.press(Phone.SELECT);
        Phone.screen(3);
        Phone.press(Phone.SELECT);
        Phone.screen(9);
        Phone.press(Phone.SELECT);
        Phone.screen(6);
        race();
        // Left soft opens the pause menu, three downs reach its fourth item, and the last left
        // soft confirms; leaving must clear scoreMode.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
        Phone.screen(1);
        assertFalse(ArcticController.scoreMode);
    }
}
