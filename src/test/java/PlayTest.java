import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    // A game of the first arcade set under way, its first piece at the cursor
    private static Save playing() throws Exception {
        if (Game.state != Game.PLAY) {
            Phone.home();
            Phone.newGame(51, 60, 0, 0);
            Phone.press(Canvas.FIRE);
        }
        Save save = Phone.waitForGameState(2);
        for (int i = 0; i < 100 && save.rest[save.tail() + Save.CUR_TYPE] == -1; i++) {
            Thread.sleep(20);
            save = Save.read();
        }
        return save;
    }

    // Drops the current piece and waits until the board is still and the next piece is there
    private static Save drop() throws Exception {
        Phone.press(Canvas.FIRE);
        Save save = Save.read();
        for (int still = 0, i = 0; still < 3 && i < 300; i++) {
            Thread.sleep(20);
            save = Save.read();
            boolean moving = save.rest[save.tail() + 14] != 0;
            for (int flag = 9; flag < save.flags.length; flag++)
                moving |= flag != 16 && save.flags[flag] != 0;
            still = moving ? 0 : still + 1;
        }
        return save;
    }

    @Test
    public void newGameShowsTheTargetThenFillsTheBoard() throws Exception {
        // mode, level set, its target, its board cells
        int[][] sets = { { 51, 0, 15, 0 }, { 51, 1, 15, 1 }, { 51, 2, 15, 2 }, { 52, 1, 3, 3 } };
        int[] percent = { 150, 100, 80 };
        int game = 0;
        for (int i = 0; i < sets.length; i++) {
            for (int subMode = 60; subMode <= 61; subMode++, game++) {
                Phone.home();
                Phone.newGame(sets[i][0], subMode, sets[i][1], game % 3);
                assertEquals(Game.PLAY, Game.state);
                Save save = Save.read();
                assertEquals(0, save.flags[Save.GAME_STATE]);
                assertEquals(sets[i][2], save.movesLeft);
                assertEquals((sets[i][0] == 51 ? 150000 : 180000) * percent[game % 3] / 100, save.timeLeft);
                assertTrue(((String) Game.messageBox.lines.elementAt(0)).trim().startsWith("" + sets[i][2]));
                assertEquals(sets[i][3], save.cells());
                Phone.press(Canvas.FIRE);
                save = playing();
                assertTrue(save.cells() >= sets[i][3]);
                assertTrue(save.rest[save.tail() + Save.CUR_TYPE] != -1);
                Phone.key(Game.RIGHT_SOFT_KEY);
            }
        }
    }

    @Test
    public void cursorRunsRoundTheEdgeAndFireDropsThePiece() throws Exception {
        Phone.play(playing().still(0, 1, -1, 0, 7));
        Phone.hold(Canvas.DOWN, 150);
        Save save = Save.read();
        assertEquals(1, save.rest[save.tail() + Save.CURSOR_X]);
        Phone.hold(Canvas.UP, 150);
        Phone.hold(Canvas.UP, 150);
        save = Save.read();
        assertEquals(7, save.rest[save.tail() + Save.CURSOR_X]);
        assertEquals(0, save.rest[save.tail() + Save.CURSOR_Y]);
        int code = Game.canvas.getKeyCode(Canvas.DOWN);
        Phone.display.keyPressed(code);
        int moves = 0;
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
        int queue = before.queue();
        Save after = drop();
        assertEquals(1, after.cells());
        assertEquals(before.rest[queue + 1], after.rest[after.tail() + Save.CUR_COLOR]);
        assertEquals(before.rest[queue + 4], after.rest[after.queue() + 1]);
        assertEquals(before.rest[queue + 7], after.rest[after.queue() + 4]);
    }

    @Test
    public void matchesClearScoreAndChainAsCellsFall() throws Exception {
        Save save = playing().still(0, 0, -1, 0, 7);
        save.movesLeft = 15;
        save.scores[Save.SCORE] = 0;
        save.setCell(0, 0, 0, 0, 0);
        save.setCell(0, 1, 0, 0, 0);
        save.setCell(0, 0, 1, 0, 1);
        save.setCell(1, 0, 0, 0, 1);
        save.setCell(2, 0, 0, 0, 1);
        Phone.play(save);
        save = drop();
        assertEquals(0, save.cells());
        assertEquals(9, save.movesLeft);
        assertEquals(90, save.scores[Save.BONUS]);
        assertEquals(270, save.scores[Save.SCORE]);
    }
}
