/*
 * Exercises the menus through the Phone helpers on one started game: @BeforeClass starts it once
 * and records the first selection, and @Before returns to the main menu before each test. The
 * tests cover hidden items, wrap-around, moving between menus by item code, option changes, the
 * sound switch and scrolling the help pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static int firstSelected;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        // Taken right after start, before any test moves the selection.
        firstSelected = selected();
    }

    @Before
    public void backToMainMenu() throws Exception {
        Phone.home();
    }

    private static int selected() {
        // The item code at the selection, not its index.
        return Game.menuItems[Game.selectedItem];
    }

    @Test
    public void startLoadsThenShowsTheMainMenuWithoutContinue() {
        assertEquals(100, Game.progress);
        assertEquals(Game.MENU, Game.state);
        assertTrue(Game.mainMenu == Game.menuItems);
        // Seven entries less the -1 and the continue item, which is hidden without a save.
        assertEquals(5, Game.itemCount);
        assertEquals(51, firstSelected);
    }

    @Test
    public void upAndDownSkipTheHiddenContinue() throws Exception {
        Phone.select(51);
        // Up from 51 skips the hidden 4 and the -1, wrapping to 90 at the end.
        Phone.press(Canvas.UP);
        assertEquals(90, selected());
        Phone.press(Canvas.DOWN);
        assertEquals(51, selected());
        Phone.press(Canvas.DOWN);
        assertEquals(52, selected());
    }

    @Test
    public void modeMenusLeadToTheLevelOptionsAndBack() throws Exception {
        Phone.choose(52);
        // Each menu here also starts with -1, so index 0 is never selectable.
        assertArrayEquals(new byte[] { -1, 60, 61, 62 }, Game.menuItems);
        assertEquals(60, selected());
        Phone.choose(61);
        assertArrayEquals(new byte[] { -1, 70, 71, 72, 73, 74 }, Game.menuItems);
        assertEquals(70, selected());
        Phone.choose(74);
        // Choosing 74 returns to the previous menu with 61 selected.
        assertEquals(61, selected());
        Phone.choose(62);
        assertTrue(Game.mainMenu == Game.menuItems);
        assertEquals(52, selected());
    }

    @Test
    public void leftRightAndFireChangeTheLevelOptions() throws Exception {
        Phone.choose(51);
        Phone.choose(60);
        Phone.choose(71);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.RIGHT);
        assertEquals(0, Phone.options()[0]);
        Phone.press(Canvas.LEFT);
        // Right gives 0 and then left gives 2, so left from 0 wraps to the top of the range.
        assertEquals(2, Phone.options()[0]);
        Phone.press(Canvas.DOWN);
        assertEquals(" " + " " + 1 + " ", CubisGame.optionLabel(72));
        Phone.press(Canvas.LEFT);
        // Left from 1 gives 50 in the label of item 72.
        assertEquals(" " + " " + 50 + " ", CubisGame.optionLabel(72));
        Phone.press(Canvas.RIGHT);
        assertEquals(0, Phone.options()[1]);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.LEFT);
        assertEquals(2, Phone.options()[2]);
        Phone.press(Canvas.FIRE);
        assertEquals(0, Phone.options()[2]);
    }

    @Test
    public void soundSwitchFlipsTheSoundAndItsLabel() throws Exception {
        Phone.choose(80);
        // Item 12 is listed but is visible only when there is more than one language file.
        assertArrayEquals(new byte[] { -1, 10, 12, 81 }, Game.menuItems);
        Phone.press(Canvas.UP);
        assertEquals(10, selected());
        assertEquals(" ", CubisGame.optionLabel(10));
        Phone.press(Canvas.FIRE);
        // Turning sound off sets musicMuted to 0, disables the bank and leaves pendingOff at 0;
        // the second fire restores both.
        assertEquals(0, Game.musicMuted);
        assertFalse(Game.soundBank.enabled);
        assertEquals(0, Game.pendingOff);
        assertEquals(" off", CubisGame.optionLabel(10));
        Phone.press(Canvas.FIRE);
        assertEquals(1, Game.musicMuted);
        assertTrue(Game.soundBank.enabled);
        assertEquals(10, selected());
    }

    @Test
    public void helpPagesOpenScrollAndReturnToTheirItem() throws Exception {
        Phone.choose(100);
        assertArrayEquals(new byte[] { -1, 101, 102, 103, 104, 105, 106 }, Game.menuItems);
        for (int page = 101; page <= 104; page++) {
            Phone.choose(page);
            assertEquals(Game.INFO, Game.state);
            // Pages 101 to 104 each lay out as one line, and the star key leaves INFO with the
            // same item still selected.
            assertEquals(1, Game.messageBox.lines.size());
            Phone.key(Canvas.KEY_STAR);
            assertEquals(Game.MENU, Game.state);
            assertEquals(page, selected());
        }
        Phone.choose(105);
        assertEquals("credits", Game.messageBox.lines.elementAt(0));
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        assertEquals(2, Game.messageBox.first);
        Phone.press(Canvas.UP);
        assertEquals(1, Game.messageBox.first);
        Phone.press(Canvas.RIGHT);
        // The page size, worked out as in MessageBox.pageLines: with viewHeight 100 and 140 pixels
        // over 10 lines it is 100 / 14 = 7, so right moves first from 1 to 8.
        int page = Game.messageBox.viewHeight / (Game.messageBox.contentHeight / Game.messageBox.lines.size());
        assertEquals(1 + page, Game.messageBox.first);
        Phone.press(Canvas.LEFT);
        // Two page-ups from there stop at 0.
        Phone.press(Canvas.LEFT);
        assertEquals(0, Game.messageBox.first);
        // The pound key also leaves the info screen.
        Phone.key(Canvas.KEY_POUND);
        assertEquals(Game.MENU, Game.state);
        assertEquals(105, selected());
    }
}
