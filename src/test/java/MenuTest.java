/*
 * Checks the main list and the screens under it by pressing keys on the emulated phone. It covers
 * the start state, turning music off and on in the options list, scrolling the help text, the two
 * info texts and switching high-score tables. Each test ends back on screen 1, so the next can
 * begin there in any order, because they share one running MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the menu screens. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMainListWithItsLabelsAndPlaysTheMenuMusic() {
        Phone.screen(1);
        assertTrue(ArcticController.menuReady);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, ArcticMenu.menuItems);
        assertEquals("Quick race", ArcticController.labels[2]);
        assertEquals("a character outside the font measures as the last glyph, which is drawn for it",
                Text.measureString("\u00a9"), Text.measureString("z"));
        // Sound 0 is the one started with the menu, and its player must already be running.
        assertEquals(0, MultiPlayer.lastPlayed);
        assertEquals(Player.STARTED, MultiPlayer.player.getState());
    }

    @Test
    public void optionsListTurnsTheMusicOffAndOn() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(16);
        Phone.press(Phone.SELECT);
        assertFalse(ArcticController.musicOn);
        // Turning music off drops the player altogether rather than leaving a stopped one.
        assertEquals(null, MultiPlayer.player);
        // Gives the list time to be rebuilt after the toggle before its item codes are read.
        Phone.pause(200);
        assertArrayEquals(new byte[] {50, 51, 88}, ArcticMenu.menuItems);
        Phone.press(Phone.SELECT);
        assertTrue(ArcticController.musicOn);
        // Music comes back through a new player, so this waits up to five seconds for it to start
        // rather than asserting at once.
        Phone.until(() -> MultiPlayer.player != null && MultiPlayer.player.getState() == Player.STARTED, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void helpTextScrollsAndStopsAtItsEnd() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(16);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.screen(18);
        // maxScroll is only set once the text has been laid out, so scrolling before it would test
        // nothing.
        Phone.until(() -> ArcticMenu.maxScroll > 0, 2000);
        Phone.press(Phone.DOWN);
        assertEquals(ArcticMenu.scrollStep, ArcticMenu.scrollOffset);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.DOWN);
        }
        // Ten more steps would pass the end, but the offset stops at maxScroll.
        assertEquals(ArcticMenu.maxScroll, ArcticMenu.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(ArcticMenu.maxScroll - ArcticMenu.scrollStep, ArcticMenu.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(16);
        // Leaving the help text resets the offset to zero for the next visit.
        assertEquals(0, ArcticMenu.scrollOffset);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(16);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void infoListOpensItsTwoTexts() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.screen(13);
        Phone.press(Phone.SELECT);
        Phone.screen(15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(13);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.screen(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(13);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }

    @Test
    public void highScoreTablesSwitchLeftAndRight() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        ArcticMenu menu = Phone.screen(19);
        // The tables open on focus 2. Right wraps from 2 to 0, and two lefts go from 0 to 2 to 1,
        // so focus wraps both ways over three tables.
        assertEquals(2, ArcticMenu.focus);
        Phone.press(Phone.RIGHT);
        assertEquals(0, ArcticMenu.focus);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(1, ArcticMenu.focus);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key does nothing on the table", 19, menu.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.screen(1);
    }
}
