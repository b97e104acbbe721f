import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator, headless, and presses keys on its screen as a user would
final class Phone {
    static DisplayAccess display;

    static void start() throws Exception {
        // The system class loader puts the MIDlet in the test's own classes, so the statics of
        // Game and CubisGame read here are the running game's.
        Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor(Game.MENU);
    }

    // Starts the MIDlet again in the same emulator, with the record stores it left
    static void restart() throws Exception {
        // Kept so the wait below can tell the new MIDlet's canvas from the old one, whose state
        // may still read MENU.
        Game before = Game.canvas;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Up to 400 × 25 ms = 10 s; if no new canvas appears, it goes on with the old one.
        for (int i = 0; i < 400 && Game.canvas == before; i++)
            Thread.sleep(25);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor(Game.MENU);
    }

    /**
     * Gives up after 400 × 25 ms = 10 s without failing; callers assert the state afterwards.
     */
    static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 400 && Game.state != state; i++)
            Thread.sleep(25);
        settle();
    }

    // Waits until the keys reached the game, the game thread has handled them and drawn a few frames
    static void settle() throws InterruptedException {
        // callSerially runs after the display's pending events, so once it has run the key events
        // sent before it have been dispatched.
        final boolean[] delivered = { false };
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (delivered) {
                    delivered[0] = true;
                    delivered.notify();
                }
            }
        });
        synchronized (delivered) {
            if (!delivered[0])
                delivered.wait(2000);
        }
        // The game thread empties the canvas key queue; this waits up to 400 × 10 ms = 4 s for
        // that.
        for (int i = 0; i < 400 && Game.canvas.keys.size() > 0; i++)
            Thread.sleep(10);
        // Time for the frames that follow the handled keys.
        Thread.sleep(80);
    }

    static void press(int action) throws InterruptedException {
        key(Game.canvas.getKeyCode(action));
    }

    /**
     * Keeping the key down between press and release lets the game see a held key rather than a
     * single tap.
     */
    static void hold(int action, int millis) throws InterruptedException {
        int code = Game.canvas.getKeyCode(action);
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        settle();
    }

    static void key(int code) throws InterruptedException {
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    // Moves the menu selection down to the item
    static void select(int item) throws InterruptedException {
        // At most 10 presses; if the item is not on the menu, the selection stays wherever the
        // presses left it.
        for (int i = 0; i < 10 && Game.menuItems[Game.selectedItem] != item; i++)
            press(Canvas.DOWN);
    }

    static void choose(int item) throws InterruptedException {
        select(item);
        press(Canvas.FIRE);
    }

    // Back to the main menu through the menus' back items
    static void home() throws InterruptedException {
        if (Game.state != Game.MENU)
            key(Game.state == Game.PLAY ? Game.RIGHT_SOFT_KEY : Canvas.KEY_POUND);
        // The last item of each menu is taken as its back item; at most 4 levels are climbed.
        for (int i = 0; i < 4 && Game.menuItems != Game.mainMenu; i++)
            choose(Game.menuItems[Game.menuItems.length - 1]);
    }

    // A new game from the main menu: mode 51 or 52, sub mode 60 or 61, level set and difficulty
    static void newGame(int mode, int subMode, int set, int difficulty) throws InterruptedException {
        choose(mode);
        choose(subMode);
        select(71);
        // Right steps the option on item 71; options()[0] is the level set it holds. This has no
        // bound and needs a reachable set.
        while (options()[0] != set)
            press(Canvas.RIGHT);
        select(73);
        while (options()[2] != difficulty)
            press(Canvas.RIGHT);
        choose(70);
    }

    // Leaves the game for the menu, hands the save to the game and continues it
    static void play(Save save) throws Exception {
        // The save is handed over from the menu, and item 4 continues the game with it.
        home();
        save.load();
        choose(4);
    }

    static Save waitForGameState(int gameState) throws Exception {
        Save save = Save.read();
        // Up to 200 × 25 ms = 5 s; the last save read is returned even if the state never came.
        for (int i = 0; i < 200 && save.flags[Save.GAME_STATE] != gameState; i++) {
            Thread.sleep(25);
            save = Save.read();
        }
        return save;
    }

    // The level set, level and difficulty chosen in the options, from the save the game writes
    static int[] options() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CubisGame.writeState(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        // A five-byte version string, as load writes, takes bytes 0–6 with its 2-byte length, so
        // bytes 7–9 are the first three option bytes.
        return new int[] { data[7], data[8], data[9] };
    }

    // A game of the first arcade set under way, its first piece at the cursor
    static Save playing() throws Exception {
        home();
        newGame(51, 60, 0, 0);
        press(Canvas.FIRE);
        return started();
    }

    static Save started() throws Exception {
        Save save = waitForGameState(2);
        // CUR_TYPE -1 means no piece is at the cursor yet; waits up to 100 × 20 ms = 2 s for one.
        for (int i = 0; i < 100 && save.rest[save.tail() + Save.CUR_TYPE] == -1; i++) {
            Thread.sleep(20);
            save = Save.read();
        }
        return save;
    }

    // Drops the current piece and waits until the board is still and the next piece is there
    static Save drop() throws Exception {
        press(Canvas.FIRE);
        Save save = Save.read();
        // The board counts as still only after three reads in a row show no movement, checked for
        // at most 300 × 20 ms = 6 s.
        for (int still = 0, i = 0; still < 3 && i < 300; i++) {
            Thread.sleep(20);
            save = Save.read();
            // Byte 14 of the tail and the flags from 9 on, apart from 16, are taken as a move
            // under way; still() clears all of them.
            boolean moving = save.rest[save.tail() + 14] != 0;
            for (int flag = 9; flag < save.flags.length; flag++)
                moving |= flag != 16 && save.flags[flag] != 0;
            still = moving ? 0 : still + 1;
        }
        return save;
    }

    // The game under way with its clock at millis and the scores at 0 but the game's total
    static void clockAt(long millis, int total) throws Exception {
        // Empty board, piece of type 0 and colour 0 at cursor (0, 7).
        Save save = playing().still(0, 0, -1, 0, 7);
        save.timeLeft = millis;
        for (int i = 0; i < save.scores.length; i++)
            save.scores[i] = 0;
        // Only the total is kept, so the end of the game sees exactly this total.
        save.scores[Save.TOTAL] = total;
        play(save);
    }
}
