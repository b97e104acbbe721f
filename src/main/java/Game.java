/*
 * Runs the game on its own thread as a full-screen canvas. It loads text, scores, sounds and any
 * saved state, then shows the main menu and loops until running is cleared. Each pass drains the
 * queued key events, advances the game one frame when playing and the interval has passed, and
 * repaints. The state field decides which screen handles keys and which is painted. The loop body,
 * paint and writeSave all hold the canvas lock, so a frame, a paint and a save never overlap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable, CommandListener {
    // Screens
    static final int LOADING = 0;
    static final int MENU = 1;
    static final int INFO = 2;
    static final int PLAY = 3;
    static final int SCORES = 4;
    /**
     * A raw key code compared in handleKey: while playing it saves, leaves the level and returns
     * to the main menu.
     */
    static final int RIGHT_SOFT_KEY = -7;
    private static final String SAVE = "save";
    // The main menu: continue, the two modes, settings, help, exit
    public static final byte[] mainMenu = { -1, 4, 51, 52, 80, 100, 90 };
    public static Image backgroundImage;
    public static Image boardImage;
    public static Image cursorImage;
    public static Image menuIcon1;
    /**
     * The item codes shown now; handleKey passes the code at selectedItem to
     * CubisGame.handleMenuKey.
     */
    public static byte[] menuItems = mainMenu;
    public static int itemCount;
    /**
     * An index into menuItems, not an item code; index 0 of the main menu holds -1, which visible
     * rejects, so selection starts at 1.
     */
    public static int selectedItem = 1;
    public static int menuX;
    public static int menuY;
    public static int level;
    /**
     * Nonzero makes item 4 (continue) visible; set when a new game starts and cleared in endGame.
     */
    public static int saveValid;
    public static int musicMuted = 1;
    /**
     * When 1, lets playSound play one sound even with the bank disabled, then resets to 0.
     */
    public static int pendingOff;
    public static int sfxSelect;
    public static boolean menuConfirmed;
    public static MessageBox messageBox;
    public static Text textBundle;
    public static ScoreTable scoreTable;
    public static SoundBank soundBank;
    static Game canvas;
    static int state = LOADING;
    /**
     * Loading percentage from 0 to 100, drawn as the loading bar.
     */
    static int progress;
    private MIDlet midlet;
    boolean running = true;
    // Key presses and releases, as { key, 1 pressed or 0 released }, handled on the game thread
    Vector keys = new Vector();
    private Image buffer;
    private boolean force;
    private boolean paused;
    private TextBox nameBox;
    private int nameScore;

    public Game(MIDlet midlet) {
        this.midlet = midlet;
        canvas = this;
        state = LOADING;
    }

    // === Loading and the frame loop ===
    public void run() {
        // Text counts the language files and loads the first one; sfxSelect keeps the handle
        // SoundBank.load returns, for menuKey.
        textBundle = new Text();
        messageBox = new MessageBox();
        scoreTable = new ScoreTable();
        soundBank = new SoundBank();
        sfxSelect = soundBank.load("/select.wav");
        CubisGame.setViewport(getWidth(), getHeight());
        // Stored state is read back only when a save record exists; readRecord gives null on any
        // failure.
        byte[] save = readRecord(SAVE);
        if (save != null)
            CubisGame.readState(new DataInputStream(new ByteArrayInputStream(save)));
        CubisGame.initGame();
        // created is true when the score store had no record, and that makes CubisGame reset its
        // scores.
        if (scoreTable.created)
            CubisGame.resetScores();
        // Centres the background: on a 240-wide screen with a 176-wide image, menuX is (240 - 176)
        // / 2 = 32.
        menuX = (getWidth() - backgroundImage.getWidth()) / 2;
        menuY = (getHeight() - backgroundImage.getHeight()) / 2;
        showMainMenu();
        // Starting at 0 makes the first frame in play update at once.
        long lastFrame = 0;
        while (running) {
            // The same lock as paint and writeSave, so queued keys and the frame update run as one
            // step between paints and saves.
            synchronized (this) {
                // Every queued event is handled, oldest first, before the frame advances.
                while (keys.size() > 0) {
                    int[] key = (int[]) keys.elementAt(0);
                    handleKey(key[0], key[1] == 1);
                    keys.removeElementAt(0);
                }
                long now = System.currentTimeMillis();
                // Frames are at least CubisGame.speed ms apart; with 100 and the 10 ms sleep
                // below, updates come about every 100 to 110 ms, and none come while paused.
                if (state == PLAY && !paused && now - lastFrame >= CubisGame.speed) {
                    lastFrame = now;
                    CubisGame.updateFrame();
                }
            }
            // Exiting from the menu clears running during key handling; leaving here stops any
            // repaint after notifyDestroyed.
            if (!running)
                break;
            // serviceRepaints paints at once, outside the lock, so paint can take it.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Called while loading; the bar repaints at once only in LOADING, e.g. on a 240-wide screen 50
     * fills (240 - 24) * 50 / 100 = 108 pixels.
     */
    public static void setProgress(int percent) {
        progress = percent;
        if (state == LOADING) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    private static boolean visible(int item) {
        // Negative codes are never visible; item 4 needs a valid save and item 12 more than one
        // language.
        return item >= 0 && (item != 4 || saveValid != 0) && (item != 12 || Text.langCount() > 1);
    }

    // The main menu, on the selected item or the first visible one after it
    private static void showMainMenu() {
        menuItems = mainMenu;
        // With no save, -1 and 4 are hidden, so itemCount is 5.
        itemCount = 0;
        for (int i = 0; i < mainMenu.length; i++)
            if (visible(mainMenu[i]))
                itemCount++;
        selectedItem = 1;
        // Steps past hidden items; with no save, index 1 (item 4) is skipped and index 2 (51) is
        // selected. Needs a visible item after index 1 to stop.
        while (!visible(mainMenu[selectedItem]))
            selectedItem++;
        state = MENU;
    }

    private void startPlay() {
        // force makes the next paint render the whole board.
        force = true;
        paused = false;
        state = PLAY;
    }

    // === Keys ===
    protected void keyPressed(int key) {
        // Runs on the UI thread; the event is only queued and handled later by run on the game
        // thread.
        keys.addElement(new int[] { key, 1 });
    }

    protected void keyReleased(int key) {
        keys.addElement(new int[] { key, 0 });
    }

    /**
     * The bit in Input.heldKeys for up (4) or down (8); other keys have none.
     */
    private static int heldBit(int key) {
        if (Input.isUp(key))
            return 4;
        if (Input.isDown(key))
            return 8;
        return 0;
    }

    private void handleKey(int key, boolean pressed) {
        // A release only clears the held bit; nothing else reacts to it.
        if (!pressed) {
            Input.heldKeys &= ~heldBit(key);
            return;
        }
        if (state == MENU) {
            // CubisGame gets the key first; menuKey sets menuConfirmed on fire, and then the
            // selected code goes to handleMenuKey and its action to menuAction.
            CubisGame.handleOptionKey(key, state);
            if (menuConfirmed) {
                menuConfirmed = false;
                menuAction(CubisGame.handleMenuKey(menuItems[selectedItem]));
            }
        } else if (state == INFO) {
            CubisGame.handleCreditsKey(key);
        } else if (state == PLAY) {
            // Any key while paused only resumes and forces a full redraw; the key is not passed
            // on.
            if (paused) {
                paused = false;
                force = true;
            } else if (key == RIGHT_SOFT_KEY) {
                writeSave();
                CubisGame.exitLevel();
                showMainMenu();
            } else {
                // The held bit is set before the game sees the key.
                Input.heldKeys |= heldBit(key);
                CubisGame.handleKey(key);
            }
        } else if (state == SCORES) {
            showMainMenu();
        }
    }

    /**
     * Action codes from handleMenuKey: 2 new game, 3 info screen, 4 restart, 5 save and exit, 12
     * next language; any other code does nothing.
     */
    private void menuAction(int action) {
        if (action == 2) {
            CubisGame.resetGame();
            // A new game makes continue visible from now on.
            saveValid = 1;
            startPlay();
        } else if (action == 3) {
            state = INFO;
        } else if (action == 4) {
            CubisGame.restartGame();
            startPlay();
        } else if (action == 5) {
            // The save is written before running is cleared; the loop then ends after this pass.
            writeSave();
            running = false;
            midlet.notifyDestroyed();
        } else if (action == 12) {
            Text.nextLanguage();
        }
    }

    // Up and down move over the visible items from index first on; fire confirms the selected one
    public static void menuKey(int key, byte[] items, int first) {
        if (Input.isUp(key) || Input.isDown(key)) {
            int step = Input.isUp(key) ? -1 : 1;
            // Walks from the current index, wrapping between first and the last index. With no
            // save and 51 at index 2 selected, up goes to 1 (item 4, hidden), then 0 < first wraps
            // to 6 (90).
            int i = selectedItem;
            do {
                i += step;
                if (i >= items.length)
                    i = first;
                if (i < first)
                    i = items.length - 1;
            } while (!visible(items[i]) && i != selectedItem);
            selectedItem = i;
        } else if (Input.pressed(key)) {
            menuConfirmed = true;
            playSound(sfxSelect, 0);
        }
    }

    public static void closeCredits() {
        state = MENU;
    }

    // === Painting ===
    // Painted while the game thread is not changing the game, and no more once it has ended
    protected synchronized void paint(Graphics g) {
        if (!running)
            return;
        if (state == LOADING) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            // The bar's outline, filled below in proportion to progress.
            g.drawRect(10, getHeight() / 2 - 4, getWidth() - 21, 8);
            g.fillRect(12, getHeight() / 2 - 2, (getWidth() - 24) * progress / 100, 5);
        } else if (state == MENU) {
            CubisGame.drawCredits(g);
        } else if (state == INFO) {
            CubisGame.drawCreditsScreen(g);
        } else if (state == PLAY && paused) {
            // While paused the game draws straight to the screen, without the buffer.
            CubisGame.renderRegion(g, 0, 0, getWidth(), getHeight());
        } else if (state == PLAY) {
            // The off-screen buffer is made once at screen size; the game renders into it and it
            // is then copied whole to the screen.
            if (buffer == null)
                buffer = Image.createImage(getWidth(), getHeight());
            Graphics bufferGraphics = buffer.getGraphics();
            CubisGame.clipToScreen(bufferGraphics);
            CubisGame.renderAll(bufferGraphics, force);
            // Only the first paint after force redraws everything; later frames pass false.
            force = false;
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (state == SCORES) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            int lineHeight = Gfx.fontHeight(0);
            for (int i = 0; i < scoreTable.count; i++) {
                // Each score row sits 2 pixels below the last one's font height.
                int y = 10 + i * (lineHeight + 2);
                g.drawString(scoreTable.names[i], 10, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + scoreTable.scores[i], getWidth() - 10, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected void showNotify() {
        // Coming back on screen forces a full redraw of the board.
        force = true;
    }

    protected void hideNotify() {
        // Hiding pauses play; the next key press resumes it.
        if (state == PLAY)
            paused = true;
    }

    // The title image centred across the panel (width 0: the screen) at its top, offset by imageX and imageY;
    // the panel is filled in fill when it has a height, and the text drawn at textX, textY
    public static void drawPanel(Graphics g, int x, int y, int width, int height, Image image, int imageX,
            int imageY, int fill, int textColor, String text, int textX, int textY) {
        // With x 10 on a 240-wide screen, width 0 becomes 230; a 100-wide image with imageX 0 is
        // then drawn at 10 + 65 = 75.
        if (width == 0)
            width = canvas.getWidth() - x;
        if (height > 0) {
            g.setColor(fill);
            g.fillRect(x, y, width, height);
        }
        if (image != null)
            g.drawImage(image, x + (width - image.getWidth()) / 2 + imageX, y + imageY, Graphics.TOP | Graphics.LEFT);
        if (text != null) {
            g.setColor(textColor);
            Gfx.drawText(g, text, x + textX, y + textY, 0);
        }
    }

    // The visible items' labels, the selected one in selectedColor between the two marks; the list scrolls
    // to keep the selected item in the box
    public static void drawMenu(Graphics g, byte[] items, int x, int y, int width, int height, int centred,
            int color, int selectedColor, int count) {
        // row counts the visible items before the selection, which is the selection's position
        // among the visible lines.
        int lineHeight = Gfx.fontHeight(Gfx.currentFont(g)) + 2;
        int rows = height / lineHeight;
        int row = 0;
        for (int i = 0; i < selectedItem; i++)
            if (visible(items[i]))
                row++;
        // Scrolls so the selection is the last row: with 60 pixels and 16-pixel lines there are 3
        // rows, and the fifth visible item (row 4) gives firstRow 2, showing rows 2 to 4.
        int firstRow = row >= rows ? row - rows + 1 : 0;
        int line = 0;
        for (int i = 0; i < items.length; i++) {
            if (!visible(items[i]))
                continue;
            if (line >= firstRow && line < firstRow + rows) {
                String label = CubisGame.optionLabel(items[i]);
                int labelWidth = Gfx.stringWidth(Gfx.currentFont(g), label);
                // Centred labels sit mid-box; otherwise each leaves room for the cursor image at
                // the left.
                int lx = centred == 1 ? x + (width - labelWidth) / 2 : x + cursorImage.getWidth() + 2;
                int ly = y + (line - firstRow) * lineHeight;
                g.setColor(i == selectedItem ? selectedColor : color);
                Gfx.drawText(g, label, lx, ly, 0);
                if (i == selectedItem) {
                    g.drawImage(cursorImage, lx - 2, ly, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(menuIcon1, lx + labelWidth + 2, ly, Graphics.TOP | Graphics.LEFT);
                }
            }
            line++;
        }
    }

    // === Scores ===
    // A game is over: a score that makes the table is entered under a name asked for, and the table shown
    public static void endGame(boolean finished, int score) {
        // A finished or lost game hides continue.
        saveValid = 0;
        state = SCORES;
        // Only a finished game with a score that makes the table asks for a name; the text box
        // replaces the canvas and saving waits for commandAction.
        if (finished && scoreTable.rank(score) != -1) {
            canvas.nameScore = score;
            canvas.nameBox = new TextBox("Name", "", 10, TextField.ANY);
            canvas.nameBox.addCommand(new Command("OK", Command.OK, 1));
            canvas.nameBox.setCommandListener(canvas);
            Display.getDisplay(canvas.midlet).setCurrent(canvas.nameBox);
            return;
        }
        scoreTable.save();
        writeSave();
    }

    public void commandAction(Command command, Displayable displayable) {
        // The box has only the OK command, so any action here takes the name, adds the score and
        // saves the table and the game. The state stays SCORES, so the table is shown and the next
        // key returns to the menu.
        scoreTable.addScore(nameBox.getString(), nameScore);
        scoreTable.save();
        writeSave();
        nameBox = null;
        Display.getDisplay(midlet).setCurrent(this);
    }

    // === Sound ===
    public static void playSound(int handle, int priority) {
        // A disabled bank still plays one sound when pendingOff is 1.
        if (soundBank.enabled || pendingOff == 1) {
            pendingOff = 0;
            soundBank.play(handle);
        }
    }

    public static void resetMusic() {
        soundBank.stop();
    }

    // === Record stores ===
    static byte[] readRecord(String name) {
        try {
            // Reads record 1 only; a missing store or any other failure gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // In a fresh store the first record added gets ID 1, so later writes overwrite that
            // one record; failures are ignored.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Writes the save, once the game has read it back at start-up, between the game thread's changes
    static void writeSave() {
        if (state == LOADING)
            return;
        // pauseApp and destroyApp call this from other threads; the lock keeps the state from
        // being written in the middle of a frame.
        synchronized (canvas) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The byte layout is CubisGame's own, read back by readState in run.
            CubisGame.writeState(new DataOutputStream(bytes));
            writeRecord(SAVE, bytes.toByteArray());
        }
    }
}
