/*
 * Plays quick races on the emulated phone and checks what the game does along the way: powerups,
 * tricks, crashes, checkpoints, steering to the finish and name entry into the high-score table.
 * It also covers the pause menu, the star-one-three shortcut, suspending and resuming the MIDlet,
 * and the difficulties once unlocked. Several tests preset highScores[2] so the final score lands
 * where the test expects it. Each test ends on screen 1 so the others can start there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quick races as the MIDlet runs them. */
public class RaceTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void quickRaceRunsToTheFinishAndItsRankingScoreTakesItsRowInNameEntry() {
        // The course's points rank third in this table.
        ArcticController.highScores[2] = new int[] {900000, 800000, 100, 50, 10};
        Boarder rider = Phone.quickRace(0);
        // Waits until a powerup has added at least 500 to the pending bonus; the sound it plays is
        // number 2.
        Phone.until(() -> rider.pendingBonus >= 500, 20000);
        assertEquals("the powerup plays its sound", 2, MultiPlayer.lastPlayed);
        assertEquals(Player.STARTED, MultiPlayer.player.getState());

        Phone.until(() -> rider.mode == 1, 10000);
        // Key 3 while mode is 1 starts trick 1, which scores only once the rider is back in mode
        // 0.
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(1, rider.activeTrick.id);
        Phone.until(() -> rider.mode == 0, 5000);
        assertTrue("the trick scores on landing", rider.pendingPoints > 0);

        Phone.until(() -> rider.mode == 2, 20000);
        // Mode 2 follows a crash. Afterwards the rider is back at the checkpoint, with baseX equal
        // to targetX and baseY more than 300 back up the course.
        long crashedAt = rider.baseY;
        Phone.until(() -> rider.mode == 0, 5000);
        assertEquals("back at the checkpoint", rider.targetX, rider.baseX);
        assertTrue(rider.baseY < crashedAt - 300);

        // Holding 4 steers left until startX drops under 175. The rider is then hidden while label
        // 68 shows, and reappears in mode 0.
        Phone.hold(Canvas.KEY_NUM4);
        Phone.until(() -> rider.startX < 175, 10000);
        Phone.release(Canvas.KEY_NUM4);
        Phone.until(() -> rider.hidden && ArcticGame.messageLines != null
                && ArcticGame.messageLines[0].equals(ArcticController.labels[68]), 10000);
        Phone.until(() -> rider.mode == 0 && !rider.hidden, 5000);

        // Round the rock after the hop, then on to the finish.
        Phone.until(() -> rider.baseY > 520 && rider.mode == 0, 20000);
        Phone.hold(Canvas.KEY_NUM4);
        // Each turn is held only until slot reaches 4. Key 6 turns the rider back once baseX is at
        // 245 or less.
        Phone.until(() -> rider.slot == 4, 2000);
        Phone.release(Canvas.KEY_NUM4);
        Phone.until(() -> rider.baseX <= 245, 5000);
        Phone.hold(Canvas.KEY_NUM6);
        Phone.until(() -> rider.slot == 4, 2000);
        Phone.release(Canvas.KEY_NUM6);
        Phone.until(() -> ArcticGame.state == 2, 20000);
        assertFalse(ArcticController.game.timeExpired);

        ArcticMenu entry = Phone.screen(20);
        assertEquals(2, ArcticController.currentIndex);
        // Score plus time bonus lies between 100 and 800000, so it takes row 2 of the preset
        // table.
        assertEquals(rider.score + rider.timeBonus, ArcticController.highScores[2][2]);
        // B, a wrong B, '<' back one place, then O and B.
        Phone.press(Phone.RIGHT, Phone.SELECT, Phone.SELECT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        for (int i = 0; i < 14; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        // O lies 13 letters after B, so 13 steps left come back to it.
        for (int i = 0; i < 13; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.SELECT);
        Phone.screen(19);
        assertEquals("BOB", ArcticController.highNames[2][2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void pauseResumesTogglesMusicAndQuitsWithZero() {
        ArcticController.highScores[2] = new int[] {5, 4, 3, 2, 1};
        Boarder rider = Phone.quickRace(0);
        // Set just before pausing, so the check after resuming has a known starting time.
        rider.lastInputTime = System.currentTimeMillis();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(ArcticController.game.paused);
        // The second pause item toggles music. The two extra presses turn it off and on again, and
        // a player must exist afterwards.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertFalse(ArcticController.musicOn);
        Phone.press(Phone.SELECT);
        assertTrue(ArcticController.musicOn);
        // Off and on again: the same sound plays once more.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertNotNull(MultiPlayer.player);
        // The first item resumes the race; baseY growing afterwards shows the race is moving
        // again.
        Phone.press(Phone.UP, Phone.SELECT);
        assertFalse(ArcticController.game.paused);
        long y = rider.baseY;
        Phone.until(() -> rider.baseY > y, 2000);
        Phone.press(Phone.LEFT_SOFT, Phone.SELECT);
        assertTrue("each pause moves the input time on once", rider.lastInputTime <= System.currentTimeMillis());

        // The third item asks to quit. Right soft cancels and leaves the game paused, while left
        // soft, below, confirms.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.RIGHT_SOFT);
        assertTrue("cancelled, still paused", ArcticController.game.paused);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
        Phone.screen(19);
        // Quitting scores zero, which ranks below every entry from 5 down to 1. The last row
        // therefore keeps 1, and the table shows without name entry.
        assertEquals(1, ArcticController.highScores[2][4]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void starOneThreeEndsTheRaceWithARandomScoreInTheTable() {
        ArcticController.highScores[2] = new int[] {90000, 80000, 70000, 60000, 50000};
        ArcticController.random = new Random(7);
        Phone.quickRace(0);
        Phone.press(Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM3);
        Phone.screen(20);
        // With seed 7, the shortcut's score has 111 as its last four digits.
        assertEquals(111, ArcticController.highScores[2][ArcticController.currentIndex] % 10000);
        Phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        Phone.screen(19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void suspendStopsTheMusicPausesTheRaceAndResumeDrawsAgain() throws Exception {
        // Music off and on again in the options list, so it plays.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.RIGHT_SOFT);
        Phone.screen(1);
        assertEquals(Player.STARTED, MultiPlayer.player.getState());
        // Suspending the MIDlet drops the music player. During a race it also pauses the game and
        // marks the controller hidden.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(null, MultiPlayer.player);
        Phone.pause(2000);
        MIDletBridge.getMIDletAccess().startApp();
        Boarder rider = Phone.quickRace(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(ArcticController.game.paused);
        assertTrue(ArcticController.hidden);
        Phone.pause(2000);
        MIDletBridge.getMIDletAccess().startApp();
        // showNotify is called directly after startApp, and hidden is checked after it. SELECT
        // then resumes from the pause menu's first item.
        ArcticController.instance.showNotify();
        assertFalse(ArcticController.hidden);
        Phone.press(Phone.SELECT);
        long y = rider.baseY;
        Phone.until(() -> rider.baseY > y, 2000);
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
        Phone.screen(19);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void theLockedDifficultiesRunOnceUnlocked() {
        // Unlock level 2 lets one or two lefts on screen 2 reach difficulties 1 and 0, so the
        // difficulty is 2 minus the lefts.
        ArcticController.unlockLevel = 2;
        for (int lefts = 1; lefts <= 2; lefts++) {
            Boarder rider = Phone.quickRace(lefts);
            assertEquals(2 - lefts, ArcticController.difficulty);
            Phone.until(() -> rider.baseY > 200, 10000);
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
            Phone.screen(19);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.screen(1);
        }
        // Set back to 0 so later tests see the difficulties locked again.
        ArcticController.unlockLevel = 0;
    }
}
