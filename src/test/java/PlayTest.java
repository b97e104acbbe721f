/*
 * Runs the game in the shared emulator and checks what the player sees and what the game saves.
 * Most tests read the save with Save.read, edit it (still clears the board and sets the piece),
 * load it back through Phone.play, press keys and check the save again. The tests share one
 * running game, so each begins with Phone.home or Phone.playing to start from the main menu. The
 * flow covers new games per mode and level set, cursor and drop, matches and special pieces, game
 * end by clock or full board, level end and high-score entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    /**
     * Built once in startGame, before any test plays, so the high-score test can compare the table
     * after an entry with the table the game began with.
     */
    private static ScoreTable firstTable;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        firstTable = new ScoreTable();
    }

    @Test
    public void newGameShowsTheTargetThenFillsTheBoard() throws Exception {
        // mode, level set, its target, its board cells
        int[][] sets = { { 51, 0, 15, 0 }, { 51, 1, 15, 1 }, { 51, 2, 15, 2 }, { 52, 1, 3, 3 } };
        // Time share per difficulty: 0 gives 150 percent, 1 gives 100 and 2 gives 80.
        int[] percent = { 150, 100, 80 };
        // Counts games across both loops, so the eight games get difficulties 0, 1, 2, 0, 1, 2, 0,
        // 1 from game % 3.
        int game = 0;
        for (int i = 0; i < sets.length; i++) {
            for (int subMode = 60; subMode <= 61; subMode++, game++) {
                Phone.home();
                Phone.newGame(sets[i][0], subMode, sets[i][1], game % 3);
                assertEquals(Game.PLAY, Game.state);
                Save save = Save.read();
                // Before FIRE the game is in state 0, showing the target, and play has not begun.
                assertEquals(0, save.flags[Save.GAME_STATE]);
                assertEquals(sets[i][2], save.movesLeft);
                // Arcade starts from 150000 ms and puzzle from 180000, scaled by the difficulty
                // share; the puzzle games are 6 and 7, so 180000 * 150 / 100 = 270000, then
                // 180000.
                assertEquals((sets[i][0] == 51 ? 150000 : 180000) * percent[game % 3] / 100, save.timeLeft);
                assertTrue(((String) Game.messageBox.lines.elementAt(0)).trim().startsWith("" + sets[i][2]));
                assertEquals(sets[i][3], save.cells());
                Phone.press(Canvas.FIRE);
                save = Phone.started();
                // The fill can only add cells, so the count never drops below the level's own
                // cells.
                assertTrue(save.cells() >= sets[i][3]);
                assertTrue(save.rest[save.tail() + Save.CUR_TYPE] != -1);
                Phone.key(Game.RIGHT_SOFT_KEY);
            }
        }
        // a level whose two cells are a door and a block draws the door once the fill reaches it
        Phone.home();
        Phone.newGame(51, 60, 0, 0);
        Save save = Save.read();
        save.counts[0] = 2;
        save.setCell(0, 0, 0, 6, 0);
        save.setCell(6, 6, 0, 0, 1);
        Phone.play(save);
        Phone.press(Canvas.FIRE);
        // An off-screen image that lets the loop below call paint itself while the state is 1.
        Graphics screen = Image.createImage(Game.canvas.getWidth(), Game.canvas.getHeight()).getGraphics();
        // Paints up to 200 times, 10 ms apart, for as long as the fill phase (state 1) lasts, so
        // the door is drawn during the fill.
        for (int i = 0; i < 200 && Save.read().flags[Save.GAME_STATE] == 1; i++) {
            Game.canvas.paint(screen);
            Thread.sleep(10);
        }
        save = Phone.started();
        // The door, type 6, is still at the corner once play has begun.
        assertEquals(6, save.cellType(0, 0, 0));
    }

    @Test
    public void cursorRunsRoundTheEdgeAndFireDropsThePiece() throws Exception {
        // An empty board with a type 0 piece at cursor x 0, y 7.
        Phone.play(Phone.playing().still(0, 1, -1, 0, 7));
        // A short DOWN hold moves the cursor one step, from x 0 to x 1.
        Phone.hold(Canvas.DOWN, 150);
        Save save = Save.read();
        assertEquals(1, save.rest[save.tail() + Save.CURSOR_X]);
        Phone.hold(Canvas.UP, 150);
        Phone.hold(Canvas.UP, 150);
        save = Save.read();
        // Two UP holds take the cursor to x 7, y 0, so it follows the edge rather than stopping at
        // a corner.
        assertEquals(7, save.rest[save.tail() + Save.CURSOR_X]);
        assertEquals(0, save.rest[save.tail() + Save.CURSOR_Y]);
        int code = Game.canvas.getKeyCode(Canvas.DOWN);
        // Pressed and not released, so any movement in the loop comes from the game repeating the
        // held key.
        Phone.display.keyPressed(code);
        int moves = 0;
        // Polls for about a second and counts each change of CURSOR_Y; last starts at 0 because
        // the cursor is at y 0 here.
        for (int i = 0, last = 0; i < 50; i++) {
            Thread.sleep(20);
            save = Save.read();
            if (save.rest[save.tail() + Save.CURSOR_Y] != last)
                moves++;
            last = save.rest[save.tail() + Save.CURSOR_Y];
        }
        Phone.display.keyReleased(code);
        assertTrue(moves >= 4);
        Save before = Phone.waitForGameState(2);
        // Queue entries are three bytes (type, colour, extra), so queue + 1, + 4 and + 7 are the
        // colours of the first three queued pieces.
        int queue = before.queue();
        Save after = Phone.drop();
        assertEquals(1, after.cells());
        assertEquals(before.rest[queue + 1], after.rest[after.tail() + Save.CUR_COLOR]);
        // After the drop the first queued piece is current and the rest move up one slot: the old
        // second becomes the new first and the old third the new second.
        assertEquals(before.rest[queue + 4], after.rest[after.queue() + 1]);
        assertEquals(before.rest[queue + 7], after.rest[after.queue() + 4]);
    }

    // Drops the piece down the first column onto the cells { x, y, z, colour } and gives the board after
    private static Save dropOn(int type, int color, int extra, int[][] cells) throws Exception {
        // Cursor at x 0, y 7, the end of the first column, with no moves left over from the
        // earlier game.
        Save save = Phone.playing().still(type, color, extra, 0, 7);
        save.movesLeft = 15;
        for (int i = 0; i < cells.length; i++)
            save.setCell(cells[i][0], cells[i][1], cells[i][2], 0, cells[i][3]);
        Phone.play(save);
        return Phone.drop();
    }

    @Test
    public void matchesClearScoreAndChainAsCellsFall() throws Exception {
        // The piece completes a line of three colour-0 cells. The colour-1 cell resting on it then
        // falls and makes a second line with the two colour-1 cells beside it. Six cells clear in
        // all, so 15 moves become 9.
        Save save = dropOn(0, 0, -1, new int[][] { { 0, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 1 }, { 1, 0, 0, 1 },
                { 2, 0, 0, 1 } });
        assertEquals(0, save.cells());
        assertEquals(9, save.movesLeft);
        assertEquals(90, save.scores[Save.BONUS]);
        assertEquals(270, save.scores[Save.SCORE]);
        // in a puzzle only the marked cells that a match clears count towards the target
        Phone.home();
        // Puzzle mode with level set 1, whose target is 3 moves, as in the table of the first
        // test.
        Phone.newGame(52, 60, 1, 0);
        Phone.press(Canvas.FIRE);
        save = Phone.started().still(0, 0, -1, 0, 7);
        // A marked cell (type 10) under a plain one of the same colour.
        save.setCell(0, 0, 0, 10, 0);
        save.setCell(0, 1, 0, 0, 0);
        Phone.play(save);
        save = Phone.drop();
        assertEquals(0, save.cells());
        // Of the three cells cleared, only the marked one counts, so the target goes from 3 to 2.
        assertEquals(2, save.movesLeft);
        assertEquals(760, save.scores[Save.SCORE]);
    }

    @Test
    public void specialPiecesActOnTheBoard() throws Exception {
        // 3 runs to the first cell and destroys it
        Save save = dropOn(3, -1, -1, new int[][] { { 0, 0, 0, 2 } });
        assertEquals(0, save.cells());
        assertEquals(14, save.movesLeft);
        // 4 blows up the cells round the one it hits
        save = dropOn(4, -1, -1, new int[][] { { 0, 0, 0, 0 }, { 1, 0, 0, 1 }, { 1, 1, 0, 2 }, { 3, 3, 0, 0 } });
        // Three cells go and 15 moves become 12; only the far block at (3, 3, 0) stays.
        assertEquals(1, save.cells());
        assertEquals(0, save.cellType(3, 3, 0));
        assertEquals(12, save.movesLeft);
        // 5 matches by its second colour and stays as a block of its first
        save = dropOn(5, 0, 1, new int[][] { { 0, 0, 0, 1 }, { 0, 1, 0, 1 } });
        assertEquals(1, save.cells());
        assertEquals(0, save.cellType(0, 2, 0));
        assertEquals(0, save.board[0][2][0][2]);
        // 1 slides under the cell it meets and lifts it
        save = dropOn(1, 0, -1, new int[][] { { 0, 0, 0, 2 } });
        assertEquals(0, save.board[0][0][0][2]);
        assertEquals(2, save.board[0][0][1][2]);
        // 2 paints the cell it meets in its colour and sits on it
        save = dropOn(2, 0, -1, new int[][] { { 0, 0, 0, 2 } });
        assertEquals(0, save.board[0][0][0][2]);
        assertEquals(0, save.cellType(0, 0, 1));
        assertEquals(0, save.board[0][0][1][2]);
        // on the other side of the board 1 is 7 and 5 is 8
        Phone.play(Phone.playing().still(1, 0, -1, 0, 7));
        Phone.hold(Canvas.UP, 150);
        save = Save.read();
        assertEquals(7, save.rest[save.tail() + Save.CUR_TYPE]);
        // Loads a type 5 piece at x 7, y 0, with two colour-1 cells in the first column.
        save.still(5, 0, 1, 7, 0);
        save.setCell(0, 0, 0, 0, 1);
        save.setCell(0, 1, 0, 0, 1);
        Phone.play(save);
        // DOWN then UP moves the cursor away and back, after which the type reads 8.
        Phone.hold(Canvas.DOWN, 150);
        Phone.hold(Canvas.UP, 150);
        save = Save.read();
        assertEquals(8, save.rest[save.tail() + Save.CUR_TYPE]);
        save = Phone.drop();
        assertEquals(1, save.cells());
        assertEquals(0, save.board[1][0][0][2]);
    }

    @Test
    public void clockOrAFullBoardEndsTheGame() throws Exception {
        // A game with 1000 ms left and every score at zero.
        Phone.clockAt(1000, 0);
        Thread.sleep(300);
        long left = Save.read().timeLeft;
        // After 300 ms the clock has run down but not yet out.
        assertTrue(left > 0 && left < 1000);
        Save save = Phone.waitForGameState(4);
        assertTrue(save.timeLeft <= 0);
        Phone.press(Canvas.FIRE);
        // FIRE leads from the time-up state 4 to state 6, then on to the score screen.
        assertEquals(6, Save.read().flags[Save.GAME_STATE]);
        Phone.press(Canvas.FIRE);
        assertEquals(Game.SCORES, Game.state);
        // With the game ended, no save is kept to continue.
        assertEquals(0, Game.saveValid);
        Phone.press(Canvas.FIRE);
        assertEquals(Game.MENU, Game.state);
        // Back in the menu, the new-game item 51 is selected.
        assertEquals(51, Game.menuItems[Game.selectedItem]);
        save = Phone.playing().still(0, 5, -1, 0, 7);
        // Fills all cells but (0, 6) with colour (x + 2y) % 4. Along x neighbours differ by 1 and
        // along y by 2, so no three in a row or column share a colour. The colour-5 piece matches
        // none of them, so it fills the gap: 49 cells and game over.
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                if (x != 0 || y != 6)
                    save.setCell(x, y, 0, 0, (x + 2 * y) % 4);
        Phone.play(save);
        Phone.press(Canvas.FIRE);
        save = Phone.waitForGameState(4);
        assertEquals(4, save.flags[Save.GAME_STATE]);
        assertEquals(49, save.cells());
    }

    @Test
    public void longPanelScrollsWithUpAndDown() throws Exception {
        // 300 ms is short enough that the time-up panel comes almost at once.
        Phone.clockAt(300, 0);
        Phone.waitForGameState(4);
        assertTrue(Game.messageBox.contentHeight > Game.messageBox.viewHeight);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        assertEquals(2, Game.messageBox.first);
        Phone.press(Canvas.UP);
        assertEquals(1, Game.messageBox.first);
    }

    @Test
    public void levelEndScoresThenTheNextLevelAndAfterTheLastARoundHarder() throws Exception {
        Save save = Phone.playing().still(0, 0, -1, 0, 7);
        // With a target of 3 moves, clearing the three colour-0 cells finishes the level; the
        // block at (4, 4) is left over.
        save.movesLeft = 3;
        save.setCell(0, 0, 0, 0, 0);
        save.setCell(0, 1, 0, 0, 0);
        save.setCell(4, 4, 0, 0, 1);
        Phone.play(save);
        Phone.press(Canvas.FIRE);
        Phone.waitForGameState(3);
        Phone.press(Canvas.FIRE);
        save = Save.read();
        assertEquals(5, save.flags[Save.GAME_STATE]);
        // Time bonus is 2 points for each whole 100 ms left.
        assertEquals(save.timeLeft / 100 * 2, save.scores[Save.TIME_BONUS]);
        // scores[6] holds the penalties; with the block at (4, 4) left it is -15, and scores[5] is
        // 0.
        assertEquals(-15, save.scores[6]);
        assertEquals(0, save.scores[5]);
        Phone.press(Canvas.FIRE);
        save = Save.read();
        assertEquals(0, save.flags[Save.GAME_STATE]);
        assertEquals(1, save.flags[Save.LEVEL]);
        assertEquals(15, save.movesLeft);

        save = Phone.playing().still(0, 0, -1, 0, 7);
        // Level 49 of the set, after which the game goes to state 7 instead of 3.
        save.flags[Save.LEVEL] = 49;
        save.movesLeft = 3;
        save.setCell(0, 0, 0, 0, 0);
        save.setCell(0, 1, 0, 0, 0);
        Phone.play(save);
        Phone.press(Canvas.FIRE);
        Phone.waitForGameState(7);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        save = Save.read();
        assertEquals(save.scores[2], save.scores[5]);
        Phone.press(Canvas.FIRE);
        assertEquals(5, Save.read().flags[Save.GAME_STATE]);
        Phone.press(Canvas.FIRE);
        save = Save.read();
        assertEquals(0, save.flags[Save.LEVEL]);
        assertEquals(1, save.stages[0]);
        // The next round starts at level 0 with stages[0] set to 1 and the clock cut to 85
        // percent: 150000 * 150 / 100 = 225000, then 225000 * 85 / 100 = 191250 ms.
        assertEquals(150000 * 150 / 100 * 85 / 100, save.timeLeft);
    }

    @Test
    public void gameOverEntersANameForAHighScore() throws Exception {
        // The table the game started with is full, with names from its own list.
        assertEquals(10, firstTable.count);
        for (int i = 0; i < 10; i++)
            assertTrue("Quill Ansel Mabel Tobi Ricky Lars Greta JCool Pogo Tim".indexOf(firstTable.names[i]) >= 0);
        // A total of 600000 puts the game at the top of the table.
        Phone.clockAt(300, 600000);
        Phone.waitForGameState(4);
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        // Two FIREs after time-up lead to a name entry box instead of the score screen.
        TextBox box = (TextBox) Phone.display.getCurrent();
        box.setString("Ann");
        Phone.display.commandAction(new Command("OK", Command.OK, 1), box);
        Phone.settle();
        assertTrue(Phone.display.getCurrent() == Game.canvas);
        ScoreTable stored = new ScoreTable();
        assertEquals("Ann", stored.names[0]);
        assertEquals(600000, stored.scores[0]);
        assertEquals(10, stored.count);
        // With count still 10, the new entry pushes out or changes the last one.
        assertFalse(stored.names[9].equals(firstTable.names[9]) && stored.scores[9] == firstTable.scores[9]);
        Phone.press(Canvas.FIRE);
        assertEquals(Game.MENU, Game.state);
    }
}
