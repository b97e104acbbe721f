/*
 * Checks that a game in progress outlives leaving to the menu, exiting and restarting, or
 * destroying the MIDlet, that an ended game leaves nothing to continue, and that hiding the canvas
 * stops the clock. gameUnderWay builds a game with its own set, level and difficulty and one piece
 * dropped. Before each restart, forget loads a different game into the running code, so matching
 * the first game afterwards shows it came back from what was stored. assertSameGame and
 * assertDropped then check that it continues where it stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    /**
     * Compares options, the three lowest board layers, rest from the queue to the end of the
     * cursor (tail + 5), scores and moves; time may differ by under 300 ms because the clock runs
     * between reads.
     */
    private static void assertSameGame(Save expected, Save actual) {
        assertArrayEquals(expected.options, actual.options);
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                for (int z = 0; z < 3; z++)
                    assertEquals(expected.cellType(x, y, z), actual.cellType(x, y, z));
        int queue = expected.queue();
        for (int i = queue; i < expected.tail() + 5; i++)
            assertEquals(expected.rest[i], actual.rest[i]);
        assertArrayEquals(expected.scores, actual.scores);
        assertEquals(expected.movesLeft, actual.movesLeft);
        assertTrue(Math.abs(expected.timeLeft - actual.timeLeft) < 300);
    }

    // The next piece was dropped: the one that was first in the queue is at the cursor
    private static void assertDropped(Save before) throws Exception {
        Save after = Phone.drop();
        // The first queue entry's type and colour become the current piece's.
        assertEquals(before.rest[before.queue()], after.rest[after.tail() + Save.CUR_TYPE]);
        assertEquals(before.rest[before.queue() + 1], after.rest[after.tail() + Save.CUR_COLOR]);
    }

    // A game of the last arcade set at level 5, hard, with a piece dropped
    private static Save gameUnderWay() throws Exception {
        Phone.home();
        Phone.choose(51);
        Phone.choose(60);
        // Sets the level option to 4 by pressing RIGHT, then starts set 2 on hard.
        Phone.select(72);
        while (Phone.options()[1] != 4)
            Phone.press(Canvas.RIGHT);
        Phone.newGame(51, 60, 2, 2);
        Phone.home();
        // Continue (item 4) and FIRE start play from the saved game.
        Phone.choose(4);
        Phone.press(Canvas.FIRE);
        Phone.started();
        Phone.hold(Canvas.DOWN, 150);
        return Phone.drop();
    }

    // Hands the game other options and an empty board, as a new start would have them
    private static void forget(Save save) throws Exception {
        Save other = Save.read();
        other.options = new byte[] { 0, 0, 0, 1 };
        // options[3] stays 1 so load still writes a game section; 99 moves tell this game apart.
        other.still(0, 0, -1, 0, 7).movesLeft = 99;
        other.load();
    }

    @Test
    public void leaveThenContinueGoesOnWithTheSameGame() throws Exception {
        Save before = gameUnderWay();
        Phone.key(Game.RIGHT_SOFT_KEY);
        assertEquals(Game.MENU, Game.state);
        // Leaving a game selects the continue item.
        assertEquals(4, Game.menuItems[Game.selectedItem]);
        assertSameGame(before, Save.read());
        Phone.press(Canvas.FIRE);
        assertEquals(Game.PLAY, Game.state);
        assertDropped(before);
        // The clock has run on since before was taken.
        assertTrue(Save.read().timeLeft < before.timeLeft);
    }

    @Test
    public void exitOrDestroyThenStartAgainContinuesTheGame() throws Exception {
        Save before = gameUnderWay();
        Phone.key(Game.RIGHT_SOFT_KEY);
        Phone.choose(90);
        forget(before);
        Phone.restart();
        assertEquals(4, Game.menuItems[Game.selectedItem]);
        // Six items with continue, against five once a game has ended.
        assertEquals(6, Game.itemCount);
        assertSameGame(before, Save.read());
        Phone.press(Canvas.FIRE);
        assertEquals(Game.PLAY, Game.state);
        assertDropped(before);
        before = Save.read();

        // Ends the MIDlet the way the system would, instead of through the menu.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        forget(before);
        Phone.restart();
        assertSameGame(before, Save.read());
        Phone.press(Canvas.FIRE);
        assertDropped(before);
    }

    @Test
    public void endedGameLeavesNoContinue() throws Exception {
        Phone.clockAt(300, 0);
        Phone.waitForGameState(4);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Three FIREs lead from time-up through the score screens to the menu.
        Phone.press(Canvas.FIRE);
        assertEquals(Game.MENU, Game.state);
        assertEquals(5, Game.itemCount);
        assertEquals(51, Game.menuItems[Game.selectedItem]);
        Phone.choose(90);
        Phone.restart();
        // After the restart the stored game is marked invalid, and new game is selected.
        assertEquals(0, Game.saveValid);
        assertEquals(51, Game.menuItems[Game.selectedItem]);
    }

    @Test
    public void pauseStopsTheClockUntilAKey() throws Exception {
        Phone.playing();
        // Showing another screen hides the canvas and pauses the game.
        Phone.display.setCurrent(new Form(""));
        Phone.settle();
        long paused = Save.read().timeLeft;
        Thread.sleep(500);
        Phone.display.setCurrent(Game.canvas);
        Thread.sleep(500);
        // Showing the canvas again does not restart the clock.
        assertEquals(paused, Save.read().timeLeft);
        Phone.key(Canvas.KEY_NUM0);
        Thread.sleep(300);
        long resumed = Save.read().timeLeft;
        // After a key the clock runs again: 300 ms later it is lower, by less than 800 ms.
        assertTrue(resumed < paused && resumed > paused - 800);
    }
}
