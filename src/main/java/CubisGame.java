/*
 * Runs a falling-block puzzle on a 7×7 board with up to six layers. Level data comes from resource
 * streams, the player slides pieces in from the board's rim, and groups of three or more
 * same-coloured cells vanish and score. All state lives in static fields shared by every method.
 * The host calls initGame once, then resetGame or readState to begin, and then handleKey,
 * updateFrame and renderAll on each tick. updateFrame is a state machine on gameState that
 * resolves drops, falls, matches, chain scoring and the clock, while setDirty and markDirty record
 * what changed so renderAll can repaint only clipped regions.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CubisGame {
    // Fields
    private static ScoreTable scoreTable;
    private static Text textBundle;
    private static MessageBox messageBox;
    /**
     * A java.util.Random used for the seeded high-score table and door highlights. It is separate
     * from the generator in nextRandom, which deals queue pieces and picks spawn positions.
     */
    private static Random random = new Random();
    /**
     * State of the generator in nextRandom. It is reseeded from the clock right after each level
     * load, so the load itself still continues the previous sequence.
     */
    private static int seed;
    private static int screenWidth;
    private static int screenHeight;
    public static int speed = 50;
    private static final String[] playerNames = { "Quill", "Ansel", "Mabel", "Tobi", "Ricky", "Lars", "Greta",
            "JCool", "Pogo", "Tim" };
    /**
     * Each playSoundN flag is raised by game logic and consumed at the start of the next
     * updateFrame, which plays the matching soundN handle once and clears the flag; the handles
     * come from loadSounds.
     */
    private static byte playSound1;
    private static int sound1;
    private static byte playSound2;
    private static int sound2;
    private static byte playSound3;
    private static int sound3;
    private static byte playSound4;
    private static int sound4;
    private static byte playSound5;
    private static int sound5;
    // [x][y][z][0] type, [1] pending type, [2] color, [3] second color, [4] motion state
    private static byte[][][][] board;
    /**
     * Top-left corner of the 176×220 board area, centred by resetGame. A cell (x,y,z) is drawn at
     * boardX+76+11x−11y, boardY+55+9x+9y−11z, so for example (2,1,0) lands at boardX+87, boardY+82
     * and each step up a layer rises 11 pixels.
     */
    private static int boardX;
    private static int boardY;
    /**
     * Per-cell reveal counters for gameState 1, running from 0 to 6. drawCells draws a cell
     * normally once its counter is 6 and draws appearing frames before that.
     */
    private static byte[][][] cellTimers;
    /**
     * These byte flags sequence one turn in updateFrame. slidePending asks to place the piece and
     * busy mirrors animateCells. dropActive and dropPending schedule falling and then matching
     * once motion stops. settling and waitLevel gate the end of a turn, shifting covers the queue
     * slide, and undoRequested applies pending types after falls. The clock runs only while all of
     * them are zero.
     */
    private static byte dropPending;
    private static byte dropActive;
    private static byte slidePending;
    private static byte busy;
    private static byte settling;
    private static byte shifting;
    private static byte waitLevel;
    /**
     * Set for a new level, so the first selector landing in animateCells also clears dropActive.
     */
    private static byte firstSelector;
    /**
     * Set after a match, so a further match before the turn ends counts as a chain and raises
     * multiplier; a search with no match clears it.
     */
    private static byte chainFlag;
    private static byte undoRequested;
    /**
     * Upcoming pieces in parallel arrays, with index 0 dealt next. The length is queueLength but
     * at least 3, because drawQueue and tickFrame read slots 0 to 2.
     */
    private static byte[] queueTypes;
    private static byte[] queueColors;
    private static byte[] queueExtras;
    /**
     * Piece waiting at the cursor; −1 until spawnNextPiece runs. Types 1/7 and 5/8 are
     * edge-specific pairs: 1 and 5 belong to the y=7 edge, and 7 and 8 to the x=7 edge, and cursor
     * moves swap between them.
     */
    private static byte curType;
    private static byte curColor;
    private static byte curExtra;
    /**
     * The cursor rides the rim outside the board: either cursorY is 7 with cursorX 0..6, or
     * cursorX is 7 with cursorY 0..6, giving 14 positions in a ring.
     */
    private static byte cursorX;
    private static byte cursorY;
    /**
     * Piece types and colours a level may deal. Picks are uniform by index, so an entry listed
     * twice is dealt twice as often.
     */
    private static byte[] blockTypes;
    private static byte[] blockColors;
    /**
     * Distinct colours (0..5) found in the level's block list, in ascending order; a load leaves
     * colorCount equal to its length.
     */
    private static byte[] colorIndexes;
    private static int colorCount;
    /**
     * Scratch state for findMatch and floodMatch, rebuilt for each colour pass. visited marks
     * cells in the current flood and visitCount counts them. foundCells holds the first two cells,
     * which are marked only after the group proves to have a third.
     */
    private static byte[][][] visited;
    private static int visitCount;
    private static byte[][] foundCells;
    /**
     * Selector progress for advanceStage: stages 0 and 1 are the two relocating phases of a
     * waiting selector (type 33), and stage 2 means the next call spawns a new one. stageCount
     * counts settled turns since the last change.
     */
    private static int stage;
    private static int stageCount;
    /**
     * Half-step phase flipped every play frame by toggleSelect. animateCells advances sliding
     * cells on frames where it is 0 and completes falls and lifts on frames where it is 1.
     * drawBlocks shifts moving cells by selected times half a cell.
     */
    private static byte selected;
    /**
     * Animation counters restarted at −1 and stepped once per frame up to 6. animateCells acts
     * when a counter reaches 5, and drawSprite adds the counter to the sprite frame.
     */
    private static byte vanishFrame;
    private static byte growFrame;
    private static byte selectorFrame;
    /**
     * Runs from −1 (set by clearFlag) up to 24 while drawHint shows the chain marker; 24 means
     * hidden, which is the value set at level start.
     */
    private static byte comboFrame;
    private static int comboColor;
    /**
     * Steps left in the slide of a new piece from the queue to the cursor, counting 5 down to 0.
     */
    private static byte slideStep;
    /**
     * Pixel offset of the HUD images. It starts at the tallest HUD height and shrinks by 3 per
     * frame, so the HUD slides onto the screen.
     */
    private static byte curMark;
    private static int slideType;
    private static int slideColor;
    private static int slideExtra;
    /**
     * Per-step pixel offset from the cursor cell toward queue slot 0, computed by startSlide.
     */
    private static int dropOffsetX;
    private static int dropOffsetY;
    /**
     * Frame counter 0..7 used by drawTopHud to blink the low-time icon: four frames shown, four
     * hidden.
     */
    private static int lastSecondFlash;
    /**
     * Index into buttonWidths and buttonHeights. −1 means no panel, 0 and 1 are grow steps, and 2
     * is full size, where text and marker are drawn.
     */
    private static int dialogSize;
    private static int walkFrame;
    private static int spinFrame;
    private static int pulseFrame;
    private static int flashFrame;
    /**
     * Door highlight state per cell, used by pulseCells. The flag gives the direction and the
     * counter gives the extra sprite frame 0..3.
     */
    private static byte[][][] highlightFlags;
    private static byte[][][] highlightCounters;
    private static byte blinkCount;
    /**
     * Centre of the last type-4 blast, and the frames left before lifted cells are pushed outward.
     * updateFrame decrements blastTimer every play frame, so it goes negative between blasts.
     */
    private static int blastX;
    private static int blastY;
    private static int blastTimer;
    /**
     * Per-level score parts. scoreBase comes from cleared cells and scoreBonus from chains;
     * scoreTime, scoreDone and the three penalties (zero or negative) come from computeScore.
     * scoreTotal is recomputed from the parts after each change, and the total* fields accumulate
     * finished levels.
     */
    private static int scoreTotal;
    private static int scoreBase;
    private static int scoreBonus;
    private static int scoreTime;
    private static int scoreDone;
    private static int blockPenalty;
    private static int markedPenalty;
    private static int doorPenalty;
    private static int totalBase;
    private static int totalBonus;
    private static int totalTime;
    private static int totalDone;
    private static int totalBlockPenalty;
    private static int totalMarkedPenalty;
    private static int totalDoorPenalty;
    /**
     * Score of the latest match group. pendingScore and pendingCount collect cell points and the
     * group size while floodMatch runs, and multiplier counts chained matches within one turn.
     */
    private static int rowScore;
    private static int pendingScore;
    private static int pendingCount;
    private static int multiplier;
    /**
     * Panel frame sizes for dialogSize 0..2. Each equals 20 plus (size+1) border tiles of 42×50,
     * so size 2 gives 20+126=146 by 20+150=170.
     */
    private static final int[] buttonWidths = { 62, 104, 146 };
    private static final int[] buttonHeights = { 70, 120, 170 };
    /**
     * State of the marker drawn by drawDialog. It walks between two x bounds, dialogPos picks its
     * sprite frame, dialogTurning covers the turn at each bound, and frameBit alternates every
     * fourth frame.
     */
    private static byte dialogDir;
    private static byte dialogTurning;
    private static int frameBit;
    private static int frameCounter;
    private static int dialogPos;
    private static int dialogOffset;
    /**
     * Milliseconds remaining. The level file gives it in seconds, and difficulty and hardness then
     * scale it.
     */
    private static long timeLeft;
    /**
     * Decremented by consumeMove and clamped at 0; the level ends once it reaches zero while the
     * board is idle.
     */
    private static int movesLeft;
    private static int specialCount;
    private static int blockCount;
    private static int pieceCount;
    private static int queueLength;
    /**
     * Selects the level resource family together with gameMode; levelNumber runs 0..49 within it.
     */
    private static int levelKind;
    private static int levelNumber;
    private static int difficulty;
    /**
     * gameMode picks the level files and whether every consumed cell or only type-10 cells spend
     * moves. subMode 0 adds selector doors, the stage steps and the door penalty line.
     */
    private static byte gameMode;
    private static byte subMode;
    /**
     * Panel currently open (0..8), or −1 for none.
     */
    private static int dialogMode;
    private static boolean dialogScrollable;
    private static long lastTick;
    private static int fontIndex;
    private static int fontHandle;
    /**
     * Menu selections, copied into the live fields when item 70 starts a game. writeState stores
     * them even when no game is saved.
     */
    private static int chosenLevelKind;
    private static int chosenLevel;
    private static int chosenDifficulty;
    private static byte chosenGameMode;
    private static byte chosenSubMode;
    /**
     * Number of times the 50-level cycle has wrapped in this game; each wrap cuts the next level's
     * time by 15% per count.
     */
    private static int hardness;
    /**
     * Slot 0..11 derived in handleMenuKey from mode, sub-mode and difficulty, and handed to
     * Game.level.
     */
    private static int levelSave;
    /**
     * 0 intro panel, 1 board reveal, 2 play, 3 level-complete panel, 4 panel after time ran out or
     * no entry cell, 5 level score, 6 game totals, 7 cleared-board panel shown before 3.
     */
    private static int gameState;
    private static int totalScore;
    /**
     * Forces a full repaint on the next renderAll call, which clears it.
     */
    private static int redrawAll;
    /**
     * Key-repeat state for cursor movement in updateFrame: the bit currently held and the frames
     * it has been held.
     */
    private static int holdTicks;
    private static int heldKey;
    // Sprites
    private static Image logoImage;
    /**
     * HUD images 0 to 4: top-left panel, top-right panel, bottom panel, the low-time icon and the
     * mode-0 icon.
     */
    private static Image[] hudImages;
    private static Sprite backgroundSprite;
    private static Image[] menuImages;
    private static Sprite scrollBar;
    private static Image pathImage;
    private static Image stoneImage;
    private static Sprite blockSprite;
    private static Sprite frameSprite;
    private static Sprite frameOverlay;
    private static Sprite overlaySprite;
    private static Sprite flashSprite;
    private static Sprite walkSprite;
    private static Sprite fallSprite;
    private static Sprite doorSprite;
    private static Sprite hopSprite;
    private static Sprite selectorSprite;
    private static Sprite markSprite;
    private static Sprite pieceSprite;
    private static Sprite blinkSprite;
    private static Sprite rollSprite;
    private static Sprite sparkSprite;
    private static Sprite cellSprite;
    private static Sprite spinSprite;
    private static Sprite pulseSprite;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static int logoWidth;
    private static int logoHeight;
    /**
     * Bit set of screen parts to repaint: 1 board rectangle, 2 sliding piece, 4 queue strip, 8
     * cursor lane, 16 top HUD, 32 right HUD, 64 bottom HUD, 128 chain hint, 256 panel, 512 panel
     * marker. dirtyLeft to dirtyBottom hold the union rectangle for bit 1, and all zero means
     * empty.
     */
    private static int dirtyMask;
    private static int dirtyLeft;
    private static int dirtyRight;
    private static int dirtyTop;
    private static int dirtyBottom;
    /**
     * Values captured at the end of renderAll, so the next partial repaint can erase where the
     * cursor and sliding piece were and tell whether the shown second changed.
     */
    private static int lastCursorX;
    private static int lastCursorY;
    private static long lastSecond;
    private static int lastSlideStep;
    /**
     * Set while the HUD slides or time runs short, so the HUD passes repaint the board beneath
     * before the HUD images. Both are cleared after each renderAll.
     */
    private static byte blinkFlag;
    private static byte timeWarning;
    private static final byte[][] comboSequences = {};
    /**
     * The last 11 keys, newest last, compared by pushKeyHistory against the end of each entry of
     * comboSequences.
     */
    private static int[] keyHistory = new int[11];
    /**
     * Set when a key sequence matches; finishGame then submits 0 instead of the total.
     * clockStopped halts the countdown in updateFrame.
     */
    private static int cheatUsed;
    private static int clockStopped;
    /**
     * Info page code 101..105 chosen from the menu. pageReady and pageDrawn drive the two-step
     * setup in drawCreditsScreen.
     */
    private static byte infoPage = 0;
    private static byte pageReady = 0;
    private static byte pageDrawn = 0;

    // === Resource loading ===
    private static void loadBackground() {
        // Loads each shared menu image only if Game does not hold it already, reporting progress
        // 80 to 95. It then caches the background size that drawFrame compares against the screen.
        // drawFrame and drawCredits read these images, so this must run first.
        Game.setProgress(80);
        if (Game.backgroundImage == null)
            Game.backgroundImage = Gfx.loadImage("");
        Game.setProgress(85);
        if (Game.boardImage == null)
            Game.boardImage = Gfx.loadImage("");
        Game.setProgress(90);
        if (Game.cursorImage == null)
            Game.cursorImage = Gfx.loadImage("/mi0.png");
        Game.setProgress(95);
        if (Game.menuIcon1 == null)
            Game.menuIcon1 = Gfx.loadImage("/mi1.png");
        backgroundWidth = Game.backgroundImage.getWidth();
        backgroundHeight = Game.backgroundImage.getHeight();
        collectGarbage();
    }

    /**
     * Drops the shared menu images before gameplay sprites load, so the two sets are not held at
     * once; loadBackground restores them.
     */
    private static void unloadBackground() {
        Game.backgroundImage = null;
        Game.boardImage = null;
        Game.cursorImage = null;
        Game.menuIcon1 = null;
        collectGarbage();
    }

    /**
     * Builds every gameplay sprite. Most sheets use 22×24 cell frames. The selector uses 22×42
     * because it is drawn 18 pixels above its cell, the hint backdrop uses 31×16 and the panel
     * marker 18×12. The logo size and HUD images read here feed drawLevelBanner and
     * measureHudHeight.
     */
    private static void loadSprites() {
        logoImage = Gfx.loadImage("");
        selectorSprite = new Sprite(Gfx.loadImage(""), 22, 42);
        markSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        walkSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        blinkSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        rollSprite = new Sprite(Gfx.loadImage("/gcm"), 22, 24);
        doorSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        hopSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        overlaySprite = new Sprite(Gfx.loadImage(""), 22, 24);
        frameOverlay = new Sprite(Gfx.loadImage(""), 22, 24);
        backgroundSprite = new Sprite(Gfx.loadImage(""), 31, 16);
        flashSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        blockSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        frameSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        spinSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        fallSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        sparkSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        cellSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        pulseSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        pieceSprite = new Sprite(Gfx.loadImage(""), 22, 24);
        hudImages = new Image[5];
        for (int i = 0; i < 5; i++)
            hudImages[i] = Gfx.loadImage("" + i);
        scrollBar = new Sprite(Gfx.loadImage(""), 18, 12);
        menuImages = new Image[6];
        for (int i = 0; i < 6; i++)
            menuImages[i] = Gfx.loadImage("" + i);
        stoneImage = Gfx.loadImage("");
        pathImage = Gfx.loadImage("");
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        collectGarbage();
    }

    /**
     * Releases each sprite before dropping its reference, then clears the HUD and menu image
     * arrays. The array loops index hudImages and menuImages directly, so loadSprites must have
     * run first.
     */
    private static void unloadSprites() {
        logoImage = null;
        if (selectorSprite != null)
            selectorSprite.release();
        selectorSprite = null;
        if (markSprite != null)
            markSprite.release();
        markSprite = null;
        if (walkSprite != null)
            walkSprite.release();
        walkSprite = null;
        if (blinkSprite != null)
            blinkSprite.release();
        blinkSprite = null;
        if (rollSprite != null)
            rollSprite.release();
        rollSprite = null;
        if (doorSprite != null)
            doorSprite.release();
        doorSprite = null;
        if (hopSprite != null)
            hopSprite.release();
        hopSprite = null;
        if (overlaySprite != null)
            overlaySprite.release();
        overlaySprite = null;
        if (frameOverlay != null)
            frameOverlay.release();
        frameOverlay = null;
        if (backgroundSprite != null)
            backgroundSprite.release();
        backgroundSprite = null;
        if (flashSprite != null)
            flashSprite.release();
        flashSprite = null;
        if (blockSprite != null)
            blockSprite.release();
        blockSprite = null;
        if (frameSprite != null)
            frameSprite.release();
        frameSprite = null;
        if (spinSprite != null)
            spinSprite.release();
        spinSprite = null;
        if (fallSprite != null)
            fallSprite.release();
        fallSprite = null;
        if (sparkSprite != null)
            sparkSprite.release();
        sparkSprite = null;
        if (cellSprite != null)
            cellSprite.release();
        cellSprite = null;
        if (pulseSprite != null)
            pulseSprite.release();
        pulseSprite = null;
        if (pieceSprite != null)
            pieceSprite.release();
        pieceSprite = null;
        for (int i = 0; i < 5; i++)
            hudImages[i] = null;
        hudImages = null;
        if (scrollBar != null)
            scrollBar.release();
        scrollBar = null;
        for (int i = 0; i < 6; i++)
            menuImages[i] = null;
        menuImages = null;
        stoneImage = null;
        pathImage = null;
        collectGarbage();
    }

    // === Utility ===
    private static void setSeed(int s) {
        // Replaces the generator state; only calls after this one see the new sequence.
        seed = s;
    }

    // Linear congruential generator, 15-bit output
    private static int nextRandom() {
        // The multiply and add wrap in 32-bit int. Shifting right by 16 and masking with 0x7FFF
        // keeps bits 16..30, so results lie in 0..32767 and callers reduce them with %.
        return (seed = seed * 214013 + 2531011) >> 16 & 0X7FFF;
    }

    private static String numberToText(int n) {
        // Splits n into its decimal characters and replaces each one-character substring through
        // digitToText, concatenating the results. A negative value passes its leading '-' through
        // the same mapping. Used for the score lines of panels 5 and 6.
        StringBuffer buffer = new StringBuffer("");
        String digits;
        int length = (digits = Integer.toString(n)).length();
        for (int i = 0; i < length; i++)
            buffer.append(digitToText(digits.substring(i, i + 1)));
        return buffer.toString();
    }

    private static String digitToText(String digit) {
        // Maps one character of a decimal string to its display text; characters other than digits
        // and '-' take the final branch.
        if (digit.equals("1"))
            return "";
        else if (digit.equals("2"))
            return "";
        else if (digit.equals("3"))
            return "";
        else if (digit.equals("4"))
            return "";
        else if (digit.equals("5"))
            return "";
        else if (digit.equals("6"))
            return "";
        else if (digit.equals("7"))
            return "";
        else if (digit.equals("8"))
            return "";
        else if (digit.equals("9"))
            return "";
        else if (digit.equals("0"))
            return "";
        else if (digit.equals("-"))
            return "";
        else
            return "";
    }

    // === Board ===
    private static void moveCursorUp() {
        // Steps the cursor one position around the rim ring; the call does nothing while any turn
        // flag is set. On the x=7 edge cursorY rises, and at 7 the cursor turns the corner to
        // (6,7). On the y=7 edge cursorX falls, and below 0 it wraps to (7,0). Crossing between
        // edges swaps the edge-specific piece types, so type 1 becomes 7 when entering the x=7
        // edge.
        if (slidePending != 0 || busy != 0 || dropPending != 0 || dropActive != 0 || settling != 0 || shifting != 0)
            return;
        if (cursorX == 7) {
            cursorY++;
            if (cursorY == 7) {
                cursorX = 6;
                if (curType == 7) {
                    curType = 1;
                    return;
                }
                if (curType == 8) {
                    curType = 5;
                    return;
                }
            }
        } else if (cursorY == 7) {
            cursorX--;
            if (cursorX < 0) {
                cursorX = 7;
                cursorY = 0;
                if (curType == 1) {
                    curType = 7;
                    return;
                }
                if (curType == 5)
                    curType = 8;
            }
        }
    }

    private static void moveCursorDown() {
        // Mirror of moveCursorUp. On the y=7 edge cursorX rises and at 7 turns to (7,6); on the
        // x=7 edge cursorY falls and below 0 wraps to (0,7). The two methods walk the same
        // 14-position ring in opposite directions.
        if (slidePending != 0 || busy != 0 || dropPending != 0 || dropActive != 0 || settling != 0 || shifting != 0)
            return;
        if (cursorX == 7) {
            cursorY--;
            if (cursorY < 0) {
                cursorX = 0;
                cursorY = 7;
                if (curType == 7) {
                    curType = 1;
                    return;
                }
                if (curType == 8) {
                    curType = 5;
                    return;
                }
            }
        } else if (cursorY == 7) {
            cursorX++;
            if (cursorX == 7) {
                cursorY = 6;
                if (curType == 1) {
                    curType = 7;
                    return;
                }
                if (curType == 5)
                    curType = 8;
            }
        }
    }

    // === Level & cells ===
    private static void loadLevelFile(String name, int index) {
        // Allocates six layers per column: layers 0 to 2 form the playable stack, and 3 to 5 take
        // cells pushed upward by lifts and blasts. Most scans stop at z < 3, while animation and
        // save code cover all six. Every cell starts empty.
        board = new byte[7][7][6][5];
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                for (int z = 0; z < 6; z++)
                    clearCell(x, y, z);
        // The .cfg table holds a 2-byte offset per level (index 3 skips 6 bytes), and that offset
        // locates the level record in the main file. The header gives seconds, moves, then counts
        // of preset cells, block kinds, preset queue entries and queue length. Any read error is
        // swallowed and leaves the level partly loaded.
        try {
            DataInputStream stream1 = new DataInputStream(Gfx.openStream(name + ".cfg"));
            stream1.skipBytes(index * 2);
            short readShort = stream1.readShort();
            stream1.close();
            DataInputStream stream3 = new DataInputStream(Gfx.openStream(name + ""));
            stream3.skipBytes(readShort);
            timeLeft = stream3.readShort();
            movesLeft = stream3.readShort();
            specialCount = stream3.readUnsignedByte();
            blockCount = stream3.readUnsignedByte();
            pieceCount = stream3.readUnsignedByte();
            queueLength = stream3.readUnsignedByte();
            // Seconds become milliseconds, so 90 becomes 90000.
            timeLeft *= 1000L;
            // Preset cells. pos packs x in bits 0..2, y in bits 3..5 and z in bits 6..7, so 0x53
            // gives x=3, y=2, z=1. value1 holds the colour in its low nibble and, for two-colour
            // types 5 and 8, the second colour in its high nibble. Stones (11) get no colour.
            for (int i = 0; i < specialCount; i++) {
                int type = stream3.readUnsignedByte();
                int value1 = stream3.readUnsignedByte();
                int pos = stream3.readUnsignedByte();
                int cellColor;
                if (type == 11)
                    cellColor = -1;
                else
                    cellColor = value1 & 0XF;
                int cellExtra;
                if (type != 5 && type != 8)
                    cellExtra = -1;
                else
                    cellExtra = (value1 & 0XF0) >> 4;
                setCell(pos & 7, (pos & 0X38) >> 3, (pos & 0XC0) >> 6, type, cellColor, cellExtra, -1);
            }
            blockTypes = new byte[blockCount];
            blockColors = new byte[blockCount];
            byte[] used = new byte[6];
            int colorTotal = 0;
            // Block list. Types 3, 4, 5 and 8 carry no fixed colour; every other entry's colour is
            // flagged in used, so the next loop can list the distinct colours in ascending order.
            for (int i = 0; i < blockCount; i++) {
                int type = stream3.readUnsignedByte();
                int value1 = stream3.readUnsignedByte();
                int color;
                if (type != 5 && type != 8 && type != 3 && type != 4)
                    color = value1 & 0XF;
                else
                    color = -1;
                blockTypes[i] = (byte) type;
                blockColors[i] = (byte) color;
                if (color != -1 && used[color] == 0) {
                    used[color] = 1;
                    colorTotal++;
                }
            }
            colorIndexes = new byte[colorTotal];
            colorCount = 0;
            for (byte c = 0; c < 6; c++) {
                if (used[c] == 1) {
                    colorIndexes[colorCount] = c;
                    colorCount++;
                }
            }
            // The queue has at least 3 slots, because drawQueue and tickFrame read slots 0..2
            // whatever queueLength the file gives.
            if (queueLength >= 3) {
                queueTypes = new byte[queueLength];
                queueColors = new byte[queueLength];
                queueExtras = new byte[queueLength];
            } else {
                queueTypes = new byte[3];
                queueColors = new byte[3];
                queueExtras = new byte[3];
            }
            for (int i = 0; i < queueTypes.length; i++)
                queueTypes[i] = -1;
            // Preset queue entries go to the slot given by pos. Types 5 and 8 get two different
            // random colours instead of file colours. Slots still at −1 are filled randomly
            // afterwards.
            for (int i = 0; i < pieceCount; i++) {
                int type = stream3.readUnsignedByte();
                int value1 = stream3.readUnsignedByte();
                int pos = stream3.readUnsignedByte();
                int color;
                byte extra;
                if (type != 5 && type != 8) {
                    if (type != 3 && type != 4) {
                        color = value1 & 0XF;
                        extra = -1;
                    } else {
                        color = -1;
                        extra = -1;
                    }
                } else {
                    // The second colour sits 1 to colorCount−1 steps past the first, modulo
                    // colorCount, so it differs from the first. With 3 colours, first=2 and a draw
                    // of 1, it is (2+1+1)%3=1. The modulo by colorCount−1 needs at least two
                    // colours.
                    int first = nextRandom() % colorCount;
                    color = colorIndexes[first];
                    int second = (first + 1 + nextRandom() % (colorCount - 1)) % colorCount;
                    extra = colorIndexes[second];
                }
                queueTypes[pos] = (byte) type;
                queueColors[pos] = (byte) color;
                queueExtras[pos] = (byte) extra;
            }
            // Remaining slots draw a random block-list entry, with the same two-colour rule.
            for (int i = 0; i < queueTypes.length; i++) {
                if (queueTypes[i] == -1) {
                    int pick = nextRandom() % blockCount;
                    queueTypes[i] = blockTypes[pick];
                    if (queueTypes[i] != 5 && queueTypes[i] != 8) {
                        queueColors[i] = blockColors[pick];
                        queueExtras[i] = -1;
                    } else {
                        int first = nextRandom() % colorCount;
                        queueColors[i] = colorIndexes[first];
                        int second = (first + 1 + nextRandom() % (colorCount - 1)) % colorCount;
                        queueExtras[i] = colorIndexes[second];
                    }
                }
            }
            // No current piece until spawnNextPiece runs; the cursor starts at rim position (0,7).
            curType = -1;
            curColor = -1;
            curExtra = -1;
            cursorX = 0;
            cursorY = 7;
            // Difficulty scales the time limit: 0 gives 150%, 1 keeps it, 2 gives 80%, so 60000 ms
            // becomes 90000, 60000 or 48000.
            if (difficulty == 0)
                timeLeft = timeLeft * 150L / 100L;
            else if (difficulty == 1)
                timeLeft = timeLeft * 100L / 100L;
            else if (difficulty == 2)
                timeLeft = timeLeft * 80L / 100L;
            stream3.close();
        } catch (Exception e1) {
        }
        collectGarbage();
    }

    // === Mechanics ===
    private static void advanceStage() {
        // Moves the selector-door mechanic on by one settled turn. In stage 2 it resets to stage 0
        // and spawns a selector (31) on the lowest empty layer of the first column in a randomly
        // rotated scan whose top layer is empty. Otherwise it finds the first waiting selector
        // (33) on layers 0..2. When stageCount has reached 3, it advances stage and turns that
        // selector into 32, which animateCells relocates. With no 33 present it falls back to
        // stage 2 and sets waitLevel, so the next settle spawns one.
        if (stage == 2) {
            stage = 0;
            stageCount = 0;
            // nextRandom is non-negative, so the modulo offsets lie in 0..6; rotating the scan
            // start spreads spawn positions without building a candidate list.
            int startX = nextRandom();
            int startY = nextRandom();
            byte color = colorIndexes[nextRandom() % colorCount];
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    int cx = (x + startX) % 7;
                    int cy = (y + startY) % 7;
                    if (cellType(cx, cy, 2) != -1)
                        continue;
                    for (int z = 0; z < 3; z++) {
                        if (cellType(cx, cy, z) == -1) {
                            setCell(cx, cy, z, 31, color, -1, -1);
                            startSelector();
                            return;
                        }
                    }
                }
            }
        } else {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    for (int z = 0; z < 3; z++) {
                        if (cellType(x, y, z) == 33) {
                            if (stageCount == 3) {
                                stageCount = 0;
                                stage++;
                                setCellType(x, y, z, 32);
                                startSelector();
                            }
                            return;
                        }
                    }
                }
            }
            stage = 2;
            stageCount = 0;
            waitLevel = 1;
        }
    }

    private static void measureHudHeight() {
        // Sets curMark to the tallest HUD image height, so tickDown slides the HUD in from fully
        // hidden; hudImages must be loaded.
        curMark = 0;
        for (int i = 0; i < 5; i++) {
            if (curMark < hudImages[i].getHeight())
                curMark = (byte) hudImages[i].getHeight();
        }
    }

    private static void startNextRound() {
        // Moves to the next level of the same family. The level loads, turn flags reset, and this
        // level's score parts are added to the totals and then zeroed. Unlike resetGame, it keeps
        // the totals, sprites and highlight arrays. It ends on the intro panel in gameState 0.
        clockStopped = 0;
        levelNumber++;
        int bump = 0;
        // After the 50th level the cycle restarts harder: with hardness 1 the loaded time is cut
        // to 85%, with 2 to 70%.
        if (levelNumber >= 50) {
            levelNumber = 0;
            bump = 1;
            hardness++;
        }
        String levelName = "";
        if (gameMode == 1) {
            if (levelKind == 0)
                levelName = "/laff";
            else if (levelKind == 1)
                levelName = "/laco";
            else if (levelKind == 2)
                levelName = "/laby";
        } else {
            if (levelKind == 0)
                levelName = "";
            else if (levelKind == 1)
                levelName = "/lpco";
            else if (levelKind == 2)
                levelName = "";
        }
        loadLevelFile(levelName, levelNumber);
        // Reseeding happens only after the load, so the queue dealt by loadLevelFile still comes
        // from the previous seed's sequence.
        setSeed((int) System.currentTimeMillis());
        if (bump == 1)
            timeLeft = timeLeft * (100 - hardness * 15) / 100L;
        dropPending = 0;
        dropActive = 0;
        slidePending = 0;
        busy = 0;
        settling = 0;
        shifting = 0;
        waitLevel = 0;
        firstSelector = 1;
        chainFlag = 0;
        undoRequested = 0;
        // Adds the finished level's parts to the running totals. In the usual flow, computeScore
        // has already filled scoreTime, scoreDone and the penalties on the way to gameState 5.
        totalScore += scoreTotal;
        totalBase += scoreBase;
        totalBonus += scoreBonus;
        totalTime += scoreTime;
        totalDone += scoreDone;
        totalBlockPenalty += blockPenalty;
        totalMarkedPenalty += markedPenalty;
        totalDoorPenalty += doorPenalty;
        scoreTotal = 0;
        scoreBase = 0;
        scoreBonus = 0;
        scoreTime = 0;
        scoreDone = 0;
        blockPenalty = 0;
        markedPenalty = 0;
        doorPenalty = 0;
        rowScore = 0;
        pendingScore = 0;
        pendingCount = 0;
        multiplier = 0;
        // 24 hides the chain hint until the next chain.
        comboFrame = 24;
        cellTimers = new byte[7][7][3];
        stageCount = 0;
        stage = 0;
        lastTick = 0L;
        // Panel 0 or 1 introduces the level with its move count, and gameState 0 waits for a key.
        if (gameMode == 1)
            showPanel(0);
        else
            showPanel(1);
        gameState = 0;
    }

    // === Cell helpers ===
    private static void setCell(int x, int y, int z, int type, int color, int extra, int motion) {
        // Writes all five cell fields. The pending type is reset to −1, so a caller that needs one
        // sets it afterwards, as readState does.
        board[x][y][z][0] = (byte) type;
        board[x][y][z][1] = -1;
        board[x][y][z][2] = (byte) color;
        board[x][y][z][3] = (byte) extra;
        board[x][y][z][4] = (byte) motion;
    }

    private static void copyCell(int x, int y, int z, int sx, int sy, int sz) {
        // Copies all five fields of (sx,sy,sz) into (x,y,z) and leaves the source as it was, so
        // moves pair this with clearCell.
        board[x][y][z][0] = board[sx][sy][sz][0];
        board[x][y][z][1] = board[sx][sy][sz][1];
        board[x][y][z][2] = board[sx][sy][sz][2];
        board[x][y][z][3] = board[sx][sy][sz][3];
        board[x][y][z][4] = board[sx][sy][sz][4];
    }

    private static void clearCell(int x, int y, int z) {
        // −1 in every field marks an empty cell; the loops elsewhere test field 0 for −1 to detect
        // emptiness.
        board[x][y][z][0] = -1;
        board[x][y][z][1] = -1;
        board[x][y][z][2] = -1;
        board[x][y][z][3] = -1;
        board[x][y][z][4] = -1;
    }

    private static void setCellType(int x, int y, int z, int type) {
        board[x][y][z][0] = (byte) type;
    }

    private static void setCellPendingType(int x, int y, int z, int value) {
        // A pending type waits in field 1 until updateFrame's undoRequested pass copies it into
        // field 0, after falls have finished.
        board[x][y][z][1] = (byte) value;
    }

    private static void setCellMotion(int x, int y, int z, int value) {
        // Motion −1 means at rest. animateCells reads values 0 to 13 as steps of sliding, pushing,
        // lifting, falling and blast motion.
        board[x][y][z][4] = (byte) value;
    }

    private static void setCellColor(int x, int y, int z, int value) {
        board[x][y][z][2] = (byte) value;
    }

    private static void setCellExtra(int x, int y, int z, int value) {
        board[x][y][z][3] = (byte) value;
    }

    private static byte cellType(int x, int y, int z) {
        return board[x][y][z][0];
    }

    private static byte cellPendingType(int x, int y, int z) {
        return board[x][y][z][1];
    }

    private static byte cellMotion(int x, int y, int z) {
        return board[x][y][z][4];
    }

    private static byte cellColor(int x, int y, int z) {
        return board[x][y][z][2];
    }

    private static byte cellExtra(int x, int y, int z) {
        return board[x][y][z][3];
    }

    // Advances cell animations; returns 1 while any cell is still animating
    private static byte animateCells() {
        // Walks every cell on all six layers and performs one step of its type animation and then
        // one step of its motion, marking each touched screen box dirty. Vanish types finish when
        // vanishFrame reaches 5, grow cells when growFrame does, and selectors when selectorFrame
        // does. The return value is the last value given to moved: normally 1 while anything is
        // mid-animation, but a finishing selector landing resets it to 0.
        int moved = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int z = 0; z < 6; z++) {
                    if (cellType(x, y, z) != -1) {
                        switch (cellType(x, y, z)) {
                            // Type 20: a matched single-colour cell, removed at vanishFrame 5.
                            case 20: {
                                if (vanishFrame == 5)
                                    clearCell(x, y, z);
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // Type 21: a two-colour cell that lost its first colour. At frame 5
                            // its second colour becomes its only colour and it turns into a plain
                            // block (0). A pending two-colour frame type (13 or 14) becomes the
                            // single-colour frame type 12.
                            case 21: {
                                if (vanishFrame == 5) {
                                    setCellColor(x, y, z, cellExtra(x, y, z));
                                    setCellExtra(x, y, z, -1);
                                    setCellType(x, y, z, 0);
                                    if (cellPendingType(x, y, z) == 14 || cellPendingType(x, y, z) == 13)
                                        setCellPendingType(x, y, z, 12);
                                }
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // Type 22: the second colour was matched, so the cell keeps its first
                            // colour as a plain block.
                            case 22: {
                                if (vanishFrame == 5) {
                                    setCellExtra(x, y, z, -1);
                                    setCellType(x, y, z, 0);
                                    if (cellPendingType(x, y, z) == 14 || cellPendingType(x, y, z) == 13)
                                        setCellPendingType(x, y, z, 12);
                                }
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // Types 23 to 25 and 27 are destruction effects that clear the cell at
                            // frame 5.
                            case 23:
                            case 24:
                            case 25:
                            case 27: {
                                if (vanishFrame == 5)
                                    clearCell(x, y, z);
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // Type 26 is the growing cell added by a type-2 piece; it becomes a
                            // plain block when growFrame reaches 5.
                            case 26: {
                                if (growFrame == 5)
                                    setCellType(x, y, z, 0);
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // A landing selector (31) becomes a door (6) in stage 2, or a waiting
                            // selector (33) otherwise. It resets moved and clears dropPending, and
                            // on a level's first landing also dropActive. This skips the
                            // fall-and-match pass that would otherwise follow.
                            case 31: {
                                if (selectorFrame == 5) {
                                    if (stage == 2)
                                        setCellType(x, y, z, 6);
                                    else
                                        setCellType(x, y, z, 33);
                                    moved = 0;
                                    dropPending = 0;
                                    if (firstSelector == 1) {
                                        firstSelector = 0;
                                        dropActive = 0;
                                    }
                                } else
                                    moved = 1;
                                // Selector sprites are 42 pixels tall and drawn 18 pixels above
                                // the cell, so this dirty box is raised by 18.
                                int px = boardX + 76 + 11 * x - 11 * y + 0;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11 - 18;
                                markDirty(px, py, px + 22, py + 42);
                                break;
                            }
                            case 32: {
                                // A departing selector (32) at frame 5 moves its colour to the
                                // first empty cell of a randomly rotated scan and restarts the
                                // selector animation there as a new 31. placed breaks all three
                                // loops after one placement.
                                if (selectorFrame == 5) {
                                    int startX = nextRandom();
                                    int startY = nextRandom();
                                    boolean placed = false;
                                    for (int i = 0; i < 7; i++) {
                                        for (int j = 0; j < 7; j++) {
                                            for (int k = 0; k < 3; k++) {
                                                int cx = (i + startX) % 7;
                                                int cy = (j + startY) % 7;
                                                if (cellType(cx, cy, k) != -1)
                                                    continue;
                                                startSelector();
                                                byte color = cellColor(x, y, z);
                                                clearCell(x, y, z);
                                                setCell(cx, cy, k, 31, color, -1, -1);
                                                placed = true;
                                                break;
                                            }
                                            if (placed)
                                                break;
                                        }
                                        if (placed)
                                            break;
                                    }
                                }
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y + 0;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11 - 18;
                                markDirty(px, py, px + 22, py + 42);
                                break;
                            }
                            default:
                                break;
                        }
                        // Motion step, applied to the same cell after its type step.
                        switch (cellMotion(x, y, z)) {
                            // Motion 0 or 1: sliding toward lower x or lower y, one cell per call
                            // to moveCell on frames where selected is 0. The dirty box is widened
                            // by 5 and 4 pixels to cover the half-step drawBlocks adds.
                            case 0: {
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22 + 5, py + 24 + 4);
                                if (selected == 0)
                                    moveCell(x, y, z, (byte) 0);
                                moved = 1;
                                break;
                            }
                            case 1: {
                                int px = boardX + 76 + 11 * x - 11 * y - 5;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22 + 5, py + 24 + 4);
                                if (selected == 0)
                                    moveCell(x, y, z, (byte) 1);
                                moved = 1;
                                break;
                            }
                            // Motion 2 or 3: the cell pushed another one step ahead and stops
                            // after the half-step. Hop pieces (1 and 7) switch to motion 6
                            // instead.
                            case 2:
                            case 3: {
                                int px;
                                int py;
                                int qx;
                                int qy;
                                if (cellMotion(x, y, z) == 2) {
                                    px = boardX + 76 + 11 * x - 11 * y;
                                    py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    qx = px + 22 + 5;
                                    qy = py + 24 + 4;
                                    markDirty(px, py, qx, qy);
                                } else {
                                    px = boardX + 76 + 11 * x - 11 * y - 5;
                                    py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    qx = px + 22 + 5;
                                    qy = py + 24 + 4;
                                }
                                markDirty(px, py, qx, qy);
                                if (selected == 0) {
                                    if (cellType(x, y, z) != 1 && cellType(x, y, z) != 7)
                                        setCellMotion(x, y, z, -1);
                                    else {
                                        setCellMotion(x, y, z, 6);
                                        clearSelected();
                                    }
                                }
                                moved = 1;
                                break;
                            }
                            // Motion 4: falling one layer, started by startFalling. On a
                            // selected==1 frame the cell moves to z−1 and rests; further layers
                            // wait for the next startFalling round.
                            case 4: {
                                if (selected == 1) {
                                    setCellMotion(x, y, z, -1);
                                    copyCell(x, y, z - 1, x, y, z);
                                    clearCell(x, y, z);
                                    int px = boardX + 76 + 11 * x - 11 * y;
                                    int py = boardY + 55 + 9 * y + 9 * x + (z - 1) * -11;
                                    markDirty(px, py, px + 22, py + 24);
                                } else
                                    moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24 + 4);
                                break;
                            }
                            // Motion 5: cells raised by a hop piece sliding underneath; they stop
                            // on the next selected==1 frame.
                            case 5: {
                                if (selected == 1)
                                    setCellMotion(x, y, z, -1);
                                else
                                    moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24 + 4);
                                break;
                            }
                            // Motion 6: a stopped hop piece becomes a plain block (type 0) of its
                            // colour.
                            case 6: {
                                if (selected == 1) {
                                    board[x][y][z][0] = 0;
                                    board[x][y][z][4] = -1;
                                } else
                                    moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // Motion 7: lifted by a grow piece; it ends together with the grow
                            // animation.
                            case 7: {
                                if (growFrame == 5)
                                    setCellMotion(x, y, z, -1);
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                                break;
                            }
                            // Motion 10: raised by a blast; it becomes motion 12 on the next
                            // selected==1 frame.
                            case 10: {
                                if (selected == 1)
                                    setCellMotion(x, y, z, 12);
                                moved = 1;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24 + 4);
                                break;
                            }
                            // Motion 11: dropping back after a blast. Each selected==1 frame moves
                            // the cell down one layer with motion 13, which decides whether to
                            // continue.
                            case 11:
                                if (selected == 1) {
                                    setCellMotion(x, y, z, 13);
                                    copyCell(x, y, z - 1, x, y, z);
                                    clearCell(x, y, z);
                                    int px = boardX + 76 + 11 * x - 11 * y;
                                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    markDirty(px, py, px + 22, py + 24);
                                    int qx = boardX + 76 + 11 * x - 11 * y;
                                    int qy = boardY + 55 + 9 * y + 9 * x + (z - 1) * -11;
                                    markDirty(qx, qy, qx + 22, qy + 24 + 4);
                                }
                                moved = 1;
                                break;
                            // Motion 12: while blastTimer is positive, the column from layer 5
                            // down to z is raised one more layer. Once the timer expires, the cell
                            // tries one step away from the blast centre: first diagonally, then
                            // along y, then along x. The target column must have layers 1, 2 and z
                            // empty. Motion 11 then lowers the cell.
                            case 12:
                                if (blastTimer <= 0) {
                                    setCellMotion(x, y, z, 11);
                                    // A cell at (4,4) with the blast at (3,3) tries (5,5), then
                                    // (4,5), then (5,4).
                                    int sx = x + (x - blastX);
                                    int sy = y + (y - blastY);
                                    int moving = 1;
                                    if (sx >= 0 && sx < 7 && sy >= 0 && sy < 7 && cellType(sx, sy, 2) == -1
                                            && cellType(sx, sy, 1) == -1 && cellType(sx, sy, z) == -1) {
                                        copyCell(sx, sy, z, x, y, z);
                                        clearCell(x, y, z);
                                        moving = 0;
                                        int px = boardX + 76 + 11 * sx - 11 * sy;
                                        int py = boardY + 55 + 9 * sy + 9 * sx + z * -11;
                                        markDirty(px, py, px + 22, py + 24);
                                    }
                                    int tx = x;
                                    int ty = y + (y - blastY);
                                    if (tx >= 0 && tx < 7 && moving == 1 && ty >= 0 && ty < 7
                                            && cellType(tx, ty, 2) == -1 && cellType(tx, ty, 1) == -1
                                            && cellType(tx, ty, z) == -1) {
                                        copyCell(tx, ty, z, x, y, z);
                                        clearCell(x, y, z);
                                        moving = 0;
                                        int px = boardX + 76 + 11 * tx - 11 * ty;
                                        int py = boardY + 55 + 9 * ty + 9 * tx + z * -11;
                                        markDirty(px, py, px + 22, py + 24);
                                    }
                                    int ux = x + (x - blastX);
                                    int uy = y;
                                    if (ux >= 0 && ux < 7 && moving == 1 && uy >= 0 && uy < 7
                                            && cellType(ux, uy, 2) == -1 && cellType(ux, uy, 1) == -1
                                            && cellType(ux, uy, z) == -1) {
                                        copyCell(ux, uy, z, x, y, z);
                                        clearCell(x, y, z);
                                        int px = boardX + 76 + 11 * ux - 11 * uy;
                                        int py = boardY + 55 + 9 * uy + 9 * ux + z * -11;
                                        markDirty(px, py, px + 22, py + 24);
                                    }
                                    int px = boardX + 76 + 11 * x - 11 * y;
                                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    markDirty(px, py, px + 22, py + 24);
                                } else {
                                    for (int i = 5; i >= z; i--) {
                                        if (cellType(x, y, i) != -1) {
                                            setCellMotion(x, y, i, 10);
                                            clearSelected();
                                            copyCell(x, y, i + 1, x, y, i);
                                            clearCell(x, y, i);
                                            int px = boardX + 76 + 11 * x - 11 * y;
                                            int py = boardY + 55 + 9 * y + 9 * x + (i + 1) * -11;
                                            markDirty(px, py, px + 22, py + 24 + 4);
                                        }
                                    }
                                }
                                moved = 1;
                                break;
                            // Motion 13: after dropping a layer, the cell keeps motion 11 and
                            // drops again if any lower layer is empty or still a blast remnant
                            // (27); otherwise it rests.
                            case 13: {
                                setCellMotion(x, y, z, -1);
                                int i = 0;
                                while (i < z) {
                                    if (cellType(x, y, i) != -1 && cellType(x, y, i) != 27) {
                                        i++;
                                        continue;
                                    }
                                    clearSelected();
                                    setCellMotion(x, y, z, 11);
                                    int px = boardX + 76 + 11 * x - 11 * y;
                                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    markDirty(px, py, px + 22, py + 24 + 4);
                                    break;
                                }
                                moved = 1;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return (byte) moved;
    }

    private static void moveCell(int x, int y, int z, byte dir) {
        // Advances a sliding cell one step toward lower y (dir 1) or lower x (dir 0) when canPlace
        // allows, handing the landing to placeCell. If it cannot move, it settles by type: hop
        // pieces (1, 7) start motion 6, pieces 3, 15 and 16 vanish, a type-2 piece becomes a plain
        // block, and others just stop.
        byte type = cellType(x, y, z);
        byte color = cellColor(x, y, z);
        byte extra = cellExtra(x, y, z);
        if (dir == 1) {
            if (y > 0 && canPlace(x, y - 1, z, dir, type) == 1) {
                clearCell(x, y, z);
                placeCell(x, y - 1, z, dir, type, color, extra);
                // The box starts 5 pixels left of the new cell because drawBlocks still shows it
                // half a step back on the next frame.
                int px = boardX + 76 + 11 * x - 11 * (y - 1) - 5;
                int py = boardY + 55 + 9 * (y - 1) + 9 * x + z * -11;
                markDirty(px, py, px + 22 + 5, py + 24 + 4);
                return;
            }
        } else if (x > 0 && canPlace(x - 1, y, z, dir, type) == 1) {
            clearCell(x, y, z);
            placeCell(x - 1, y, z, dir, type, color, extra);
            int px = boardX + 76 + 11 * (x - 1) - 11 * y;
            int py = boardY + 55 + 9 * y + 9 * (x - 1) + z * -11;
            markDirty(px, py, px + 22 + 5, py + 24 + 4);
            return;
        }
        if (type == 7 || type == 1) {
            setCellMotion(x, y, z, 6);
            return;
        }
        if (type == 3 || type == 15 || type == 16) {
            clearCell(x, y, z);
            return;
        }
        if (type == 2) {
            setCellMotion(x, y, z, -1);
            setCellType(x, y, z, 0);
        } else
            setCellMotion(x, y, z, -1);
    }

    private static byte canPlace(int x, int y, int z, byte dir, int type) {
        // Returns 1 if a piece of the given type may enter (x,y,z) moving in dir. Blocks (0, 5, 8)
        // may enter empty or framed cells (12 to 14), never a stone. They may push another
        // occupant only if the next cell ahead exists and is empty or framed. Hop and grow pieces
        // (1, 7, 2) test the column: a stone on layer 0 refuses, a higher stone accepts only if
        // the layer below it is empty, and otherwise any empty layer among 0..2 accepts. Types 3,
        // 4, 15 and 16 accept any cell with non-negative coordinates.
        if (type == 0 || type == 5 || type == 8) {
            byte neighbour = -1;
            byte here = cellType(x, y, z);
            // The next cell ahead is at y−1 for dir 1 and at x−1 otherwise. At the board edge it
            // stays −1, but the direction test below then refuses the push.
            if (dir == 1 && y > 0)
                neighbour = cellType(x, y - 1, z);
            else if (x > 0)
                neighbour = cellType(x - 1, y, z);
            if (here == 11)
                return 0;
            if (here != -1 && here != 12 && here != 13 && here != 14) {
                if (here != -1 && here != 12
                        && (neighbour == -1 || neighbour == 12 || neighbour == 13 || neighbour == 14)
                        && (dir == 1 && y > 0 || dir == 0 && x > 0))
                    return 1;
                return 0;
            }
            return 1;
        }
        if (type == 7 || type == 1 || type == 2) {
            int empty = 0;
            for (int i = 0; i < 3; i++) {
                if (cellType(x, y, i) == -1)
                    empty++;
                else if (cellType(x, y, i) == 11) {
                    if (i > 0) {
                        if (cellType(x, y, i - 1) != -1)
                            return 0;
                        return 1;
                    }
                    return 0;
                }
            }
            if (empty > 0)
                return 1;
            return 0;
        }
        if (type != 3 && type != 15 && type != 16 && type != 4)
            return 0;
        if (x >= 0 && y >= 0)
            return 1;
        else
            return 0;
    }

    private static void placeCell(int x, int y, int z, byte dir, int type, int color, int extra) {
        // Lands a moving piece at (x,y,z) and applies its effect to whatever is there.
        // clearSelected first resets the half-step phase, so the motion set here starts in step
        // with drawBlocks. Blocks push or replace, hop pieces slide under a stack, types 3, 15 and
        // 16 destroy, type 4 explodes a 3×3 area, and type 2 grows the stack.
        clearSelected();
        // Blocks: running over a framed cell scores it and spends a move. If the target is
        // occupied with room ahead, the occupant moves one step on, and both get push motion 2 or
        // 3 and stop after the half-step. Otherwise the block lands with slide motion 0 or 1 and
        // keeps sliding.
        if (type == 0 || type == 5 || type == 8) {
            addCellScore(cellType(x, y, z));
            if (cellType(x, y, z) == 12 || cellType(x, y, z) == 14 || cellType(x, y, z) == 13)
                consumeMove(cellType(x, y, z));
            int flag;
            if (dir == 1) {
                if (cellType(x, y, z) != -1 && cellType(x, y, z) != 12 && cellType(x, y, z) != 13
                        && cellType(x, y, z) != 14 && y > 0) {
                    flag = 3;
                    setCellMotion(x, y, z, 3);
                    addCellScore(cellType(x, y - 1, z));
                    if (cellType(x, y - 1, z) == 12 || cellType(x, y - 1, z) == 14 || cellType(x, y - 1, z) == 13)
                        consumeMove(cellType(x, y - 1, z));
                    copyCell(x, y - 1, z, x, y, z);
                    int px = boardX + 76 + 11 * x - 11 * (y - 1) - 5;
                    int py = boardY + 55 + 9 * (y - 1) + 9 * x + z * -11;
                    markDirty(px, py, px + 22 + 5, py + 24 + 4);
                } else
                    flag = 1;
            } else if (cellType(x, y, z) != -1 && cellType(x, y, z) != 12 && cellType(x, y, z) != 13
                    && cellType(x, y, z) != 14 && x > 0) {
                flag = 2;
                setCellMotion(x, y, z, 2);
                addCellScore(cellType(x - 1, y, z));
                if (cellType(x - 1, y, z) == 12 || cellType(x - 1, y, z) == 14 || cellType(x - 1, y, z) == 13)
                    consumeMove(cellType(x - 1, y, z));
                copyCell(x - 1, y, z, x, y, z);
                int px = boardX + 76 + 11 * (x - 1) - 11 * y;
                int py = boardY + 55 + 9 * y + 9 * (x - 1) + z * -11;
                markDirty(px, py, px + 22 + 5, py + 24 + 4);
            } else
                flag = 0;
            setCell(x, y, z, type, color, extra, flag);
            return;
        }
        // Hop pieces: on an occupied cell, layers 1 and then 0 (unless stone) are copied up one
        // layer with motion 5. The piece takes layer 0 with push motion, which turns into motion 6
        // when it ends.
        if (type == 7 || type == 1) {
            int flag;
            if (cellType(x, y, z) != -1) {
                clearSelected();
                for (int i = 1; i >= 0; i--) {
                    if (cellType(x, y, i) != 11 && cellType(x, y, i) != -1) {
                        setCellMotion(x, y, i, 5);
                        copyCell(x, y, i + 1, x, y, i);
                        int px = boardX + 76 + 11 * x - 11 * y;
                        int py = boardY + 55 + 9 * y + 9 * x + (i + 1) * -11;
                        markDirty(px, py, px + 22, py + 24 + 4);
                    }
                }
                if (dir == 1)
                    flag = 3;
                else
                    flag = 2;
                clearCell(x, y, z);
            } else if (dir == 1)
                flag = 1;
            else
                flag = 0;
            setCell(x, y, z, type, color, extra, flag);
            return;
        }
        // Types 3, 15 and 16 destroy an occupant with points and a spent move: a stone becomes
        // effect 25, anything else effect 24. Into an empty cell they keep sliding.
        if (type == 3 || type == 15 || type == 16) {
            if (cellType(x, y, z) != -1) {
                consumeMove(cellType(x, y, z));
                scoreForCell(cellType(x, y, z));
                if (cellType(x, y, z) == 11)
                    setCellType(x, y, z, 25);
                else
                    setCellType(x, y, z, 24);
                startVanish();
                return;
            }
            int flag;
            if (dir == 1)
                flag = 1;
            else
                flag = 0;
            setCell(x, y, z, type, color, extra, flag);
            return;
        }
        // Type 4 keeps sliding through empty cells until the far edge in its direction; there, or
        // on hitting anything, it explodes.
        if (type == 4) {
            if (cellType(x, y, z) == -1 && (y != 0 || dir != 1) && (x != 0 || dir != 0)) {
                int flag;
                if (dir == 1)
                    flag = 1;
                else
                    flag = 0;
                setCell(x, y, z, type, color, extra, flag);
                return;
            }
            // The blast turns every in-board cell of the 3×3 square on layer z, empty or not, into
            // effect 27, scoring and spending a move for each. What sits above is raised with
            // motion 10. Raised cells other than types 6, 10 to 14 and 33 get a pending frame
            // type: 13 for 5, 14 for 8, 12 otherwise.
            blastX = x;
            blastY = y;
            // Six frames of blastTimer hold the raised cells before motion 12 pushes them outward.
            blastTimer = 6;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    int nx = x - 1 + i;
                    int ny = y - 1 + j;
                    if (nx >= 0 && nx < 7 && ny >= 0 && ny < 7) {
                        consumeMove(cellType(nx, ny, z));
                        scoreForCell(cellType(nx, ny, z));
                        setCellType(nx, ny, z, 27);
                        setCellMotion(x, y, z, -1);
                        for (int h = 2; h >= z + 1; h--) {
                            if (cellType(nx, ny, h) != -1) {
                                setCellMotion(nx, ny, h, 10);
                                if (cellType(nx, ny, h) != 10 && cellType(nx, ny, h) != 12
                                        && cellType(nx, ny, h) != 14 && cellType(nx, ny, h) != 13
                                        && cellType(nx, ny, h) != 11 && cellType(nx, ny, h) != 6
                                        && cellType(nx, ny, h) != 33) {
                                    if (cellType(nx, ny, h) == 5)
                                        setCellPendingType(nx, ny, h, 13);
                                    else if (cellType(nx, ny, h) == 8)
                                        setCellPendingType(nx, ny, h, 14);
                                    else
                                        setCellPendingType(nx, ny, h, 12);
                                }
                                copyCell(nx, ny, h + 1, nx, ny, h);
                                clearCell(nx, ny, h);
                                int px = boardX + 76 + 11 * nx - 11 * ny;
                                int py = boardY + 55 + 9 * ny + 9 * nx + (h + 1) * -11;
                                markDirty(px, py, px + 22, py + 24 + 4);
                            }
                        }
                    }
                }
            }
            clearSelected();
            startVanish();
            return;
        }
        // Type 2 (grow): into an empty cell it keeps sliding. On an occupied cell it lifts layer 1
        // to layer 2 with motion 7. The target becomes a plain block of the piece's colour,
        // keeping types 10, 6 and 33, and a growing cell (26) is placed on top.
        if (type == 2) {
            if (cellType(x, y, z) == -1) {
                int flag;
                if (dir == 1)
                    flag = 1;
                else
                    flag = 0;
                setCell(x, y, z, type, color, extra, flag);
                return;
            }
            startGrow();
            // Runs once with i unused, so only layer 1 is lifted.
            for (int i = 1; i >= 1; i--) {
                if (cellType(x, y, 1) != 11 && cellType(x, y, 1) != -1) {
                    setCellMotion(x, y, 1, 7);
                    copyCell(x, y, 2, x, y, 1);
                    int px = boardX + 76 + 11 * x - 11 * y;
                    int py = boardY + 55 + 9 * y + 9 * x - 22;
                    markDirty(px, py, px + 22, py + 24);
                }
            }
            int newType = 0;
            if (cellType(x, y, z) == 10)
                newType = 10;
            else if (cellType(x, y, z) == 6)
                newType = 6;
            else if (cellType(x, y, z) == 33)
                newType = 33;
            setCell(x, y, z, newType, color, -1, -1);
            setCell(x, y, z + 1, 26, color, -1, -1);
            int px = boardX + 76 + 11 * x - 11 * y;
            int py = boardY + 55 + 9 * y + 9 * x + z * -11;
            markDirty(px, py, px + 22, py + 24);
            int qx = boardX + 76 + 11 * x - 11 * y;
            int qy = boardY + 55 + 9 * y + 9 * x + (z + 1) * -11;
            markDirty(qx, qy, qx + 22, qy + 24);
        }
    }

    private static void spawnNextPiece() {
        // Takes queue slot 0 as the current piece, shifts the queue down and deals a fresh random
        // entry at the end. It then converts hop and two-colour types to the variant for the
        // cursor's edge. If no rim entry accepts the piece, panel 4 opens in gameState 4;
        // otherwise startSlide animates the piece from the queue to the cursor. A type-3 piece is
        // drawn at the cursor even during a turn, so its cell is marked first.
        if (curType == 3)
            setDirty(8);
        curType = queueTypes[0];
        curColor = queueColors[0];
        curExtra = queueExtras[0];
        for (int i = 0; i < queueTypes.length - 1; i++) {
            queueTypes[i] = queueTypes[i + 1];
            queueColors[i] = queueColors[i + 1];
            queueExtras[i] = queueExtras[i + 1];
        }
        int pick = nextRandom() % blockCount;
        queueTypes[queueTypes.length - 1] = blockTypes[pick];
        if (queueTypes[queueTypes.length - 1] != 8 && queueTypes[queueTypes.length - 1] != 5) {
            queueColors[queueTypes.length - 1] = blockColors[pick];
            queueExtras[queueTypes.length - 1] = -1;
        } else {
            int first = nextRandom() % colorCount;
            queueColors[queueTypes.length - 1] = colorIndexes[first];
            int second = (first + 1 + nextRandom() % (colorCount - 1)) % colorCount;
            queueExtras[queueTypes.length - 1] = colorIndexes[second];
        }
        if (curType != 1 && curType != 7) {
            if (curType == 5 || curType == 8) {
                if (cursorX == 7)
                    curType = 8;
                else
                    curType = 5;
            }
        } else if (cursorX == 7)
            curType = 7;
        else
            curType = 1;
        if (hasFreeSlot() == 0) {
            playSound3 = 1;
            showPanel(4);
            gameState = 4;
            return;
        }
        startSlide(curType, curColor, curExtra);
    }

    private static byte hasFreeSlot() {
        // Checks the 14 entry cells on layer 0, (i,6) entered along y and (6,i) along x, and
        // returns 1 at the first that canPlace accepts for curType.
        for (int i = 0; i < 7; i++) {
            if (canPlace(i, 6, 0, (byte) 1, curType) == 1)
                return 1;
        }
        for (int i = 0; i < 7; i++) {
            if (canPlace(6, i, 0, (byte) 0, curType) == 1)
                return 1;
        }
        return 0;
    }

    private static byte findMatch() {
        // Looks for the first group of three or more cells, joined face to face across layers
        // 0..2, that share a colour. It tries each cell's first colour and then its second.
        // floodMatch marks and scores the third and later cells during the flood. Once a group
        // reaches three, this method marks the first two, settles the group score, starts the
        // vanish animation and returns 1. Returns 0 with the board untouched when no group exists.
        for (byte z = 0; z < 3; z++) {
            for (byte y = 0; y < 7; y++) {
                for (byte x = 0; x < 7; x++) {
                    if (cellType(x, y, z) != -1 && cellType(x, y, z) != 11) {
                        for (int pass = 0; pass < 2; pass++) {
                            visitCount = 0;
                            foundCells = new byte[2][3];
                            visited = new byte[7][7][3];
                            byte color;
                            if (pass == 0) {
                                color = cellColor(x, y, z);
                            } else {
                                // Single-colour cells have no second colour, so the second pass is
                                // skipped.
                                if (cellExtra(x, y, z) == -1)
                                    break;
                                color = cellExtra(x, y, z);
                            }
                            floodMatch(x, y, z, color);
                            // For example, three red blocks in a row on layer 0 give visitCount 3.
                            // The third was scored during the flood with count 3; the first two
                            // are scored here with count 0, leaving pendingCount at 3.
                            if (visitCount > 2) {
                                comboColor = color;
                                startVanish();
                                for (int i = 0; i < 2; i++) {
                                    byte fx = foundCells[i][0];
                                    byte fy = foundCells[i][1];
                                    byte fz = foundCells[i][2];
                                    consumeMove(cellType(fx, fy, fz));
                                    accumulateScore(cellType(fx, fy, fz), fz, 0);
                                    // The vanish type records which colour went: 20 for a
                                    // single-colour cell, 21 when a two-colour cell lost its first
                                    // colour, 22 when it lost its second.
                                    if (color == cellColor(fx, fy, fz) && cellExtra(fx, fy, fz) == -1)
                                        setCellType(fx, fy, fz, 20);
                                    else if (color == cellColor(fx, fy, fz) && cellExtra(fx, fy, fz) != -1)
                                        setCellType(fx, fy, fz, 21);
                                    else if (color == cellExtra(fx, fy, fz))
                                        setCellType(fx, fy, fz, 22);
                                }
                                settleScore();
                                return 1;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    private static void floodMatch(int x, int y, int z, int color) {
        // Depth-first flood over the six face neighbours within the 7×7×3 block. While fewer than
        // two cells have been seen, cells go into foundCells; from the third on, each is marked
        // for vanishing at once and scored with count visitCount+1. pendingCount therefore ends as
        // the group size. Recursion depth is at most the group size, and no more than 147 cells.
        visited[x][y][z] = 1;
        if (visitCount < 2) {
            foundCells[visitCount][0] = (byte) x;
            foundCells[visitCount][1] = (byte) y;
            foundCells[visitCount][2] = (byte) z;
        } else {
            consumeMove(cellType(x, y, z));
            accumulateScore(cellType(x, y, z), z, visitCount + 1);
            if (color == cellColor(x, y, z) && cellExtra(x, y, z) == -1)
                setCellType(x, y, z, 20);
            else if (color == cellColor(x, y, z) && cellExtra(x, y, z) != -1)
                setCellType(x, y, z, 21);
            else if (color == cellExtra(x, y, z))
                setCellType(x, y, z, 22);
        }
        visitCount++;
        if (matchTypeAt(x - 1, y, z, color) != -1)
            floodMatch(x - 1, y, z, color);
        if (matchTypeAt(x, y - 1, z, color) != -1)
            floodMatch(x, y - 1, z, color);
        if (matchTypeAt(x + 1, y, z, color) != -1)
            floodMatch(x + 1, y, z, color);
        if (matchTypeAt(x, y + 1, z, color) != -1)
            floodMatch(x, y + 1, z, color);
        if (matchTypeAt(x, y, z - 1, color) != -1)
            floodMatch(x, y, z - 1, color);
        if (matchTypeAt(x, y, z + 1, color) != -1)
            floodMatch(x, y, z + 1, color);
    }

    private static int matchTypeAt(int x, int y, int z, int color) {
        // Returns −1 for out-of-range, already visited or differently coloured cells, and the cell
        // type otherwise, so an empty cell (type −1) also stops the flood.
        if (x >= 0 && y >= 0 && z >= 0 && x < 7 && y < 7 && z < 3) {
            if (visited[x][y][z] == 1)
                return -1;
            if (cellColor(x, y, z) != color && cellExtra(x, y, z) != color)
                return -1;
            return cellType(x, y, z);
        }
        return -1;
    }

    // Starts cells falling into gaps below them; returns 1 if any cell falls
    private static final byte startFalling() {
        // Gives fall motion 4 to cells on layers 1 and 2 that have at least one empty layer below,
        // unless the cell or the one beneath it is a stone. animateCells drops each cell one layer
        // per round, and updateFrame calls this again until it returns 0. A cell falling more than
        // one layer, or one layer with a cell on top, gets a pending frame type (13 for 5, 14 for
        // 8, 12 otherwise). Types 6, 10, 12 to 14 and 33 are exempt.
        int moved = 0;
        for (int z = 1; z < 3; z++) {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    if (cellType(x, y, z) != -1 && cellType(x, y, z) != 11 && cellType(x, y, z - 1) != 11) {
                        int gaps = 0;
                        // Counts every empty layer below, not just the adjacent one: a cell on
                        // layer 2 over an empty layer 1 and an occupied layer 0 counts 1.
                        for (int below = z - 1; below >= 0; below--) {
                            if (board[x][y][below][0] == -1)
                                gaps++;
                        }
                        if (gaps > 0) {
                            moved = 1;
                            clearSelected();
                            board[x][y][z][4] = 4;
                            int px = boardX + 76 + 11 * x - 11 * y;
                            int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                            markDirty(px, py, px + 22, py + 24 + 4);
                            if (cellType(x, y, z) != 10 && cellType(x, y, z) != 12 && cellType(x, y, z) != 14
                                    && cellType(x, y, z) != 13 && cellType(x, y, z) != 6 && cellType(x, y, z) != 33) {
                                if (gaps > 1) {
                                    if (cellType(x, y, z) == 5)
                                        setCellPendingType(x, y, z, 13);
                                    else if (cellType(x, y, z) == 8)
                                        setCellPendingType(x, y, z, 14);
                                    else
                                        setCellPendingType(x, y, z, 12);
                                } else if (gaps == 1 && z < 2 && cellType(x, y, z + 1) != -1
                                        && cellType(x, y, z + 1) != 11) {
                                    if (cellType(x, y, z) == 5)
                                        setCellPendingType(x, y, z, 13);
                                    else if (cellType(x, y, z) == 8)
                                        setCellPendingType(x, y, z, 14);
                                    else
                                        setCellPendingType(x, y, z, 12);
                                }
                            }
                        }
                    }
                }
            }
        }
        return (byte) moved;
    }

    private static void consumeMove(byte type) {
        // In gameMode 1 every non-empty cell consumed spends one move; in gameMode 0 only type-10
        // cells do. The count is clamped at 0.
        if (gameMode == 1) {
            if (type != -1)
                movesLeft--;
        } else if (type == 10)
            movesLeft--;
        if (movesLeft < 0)
            movesLeft = 0;
    }

    private static void addCellScore(int type) {
        // A framed cell (12 to 14) run over by a block is worth 30 at once.
        if (type == 12 || type == 14 || type == 13) {
            scoreBase += 30;
            scoreTotal = scoreBase + scoreBonus;
            setDirty(32);
        }
    }

    private static void scoreForCell(int type) {
        // Immediate points for a cell destroyed by a type 3, 15, 16 or 4 piece: 30 for blocks,
        // stones and framed cells, 500 for doors, 700 for type 10, and nothing for empty or effect
        // cells.
        int points = 0;
        if (type == 0 || type == 8 || type == 5 || type == 11 || type == 12 || type == 14 || type == 13)
            points = 30;
        else if (type == 10)
            points = 700;
        else if (type == 6 || type == 33)
            points = 500;
        if (points != 0) {
            scoreBase += points;
            scoreTotal = scoreBase + scoreBonus;
            setDirty(32);
        }
    }

    private static void accumulateScore(int type, int depth, int count) {
        // Adds a matched cell's points to pendingScore, scaled by its layer: 30, 700 or 500 times
        // (depth+1), so a block on layer 2 adds 90. pendingCount keeps the largest count seen.
        int points = 0;
        if (type == 0 || type == 8 || type == 5 || type == 11 || type == 12 || type == 14 || type == 13)
            points = 30 * (depth + 1);
        else if (type == 10)
            points = 700 * (depth + 1);
        else if (type == 6 || type == 33)
            points = 500 * (depth + 1);
        if (pendingCount < count)
            pendingCount = count;
        pendingScore += points;
    }

    private static void settleScore() {
        // Multiplies the collected points by the group size minus 2: three layer-0 blocks give
        // 90×1=90, four give 120×2=240. The result stays in rowScore for addMultiplier.
        rowScore = pendingScore * (pendingCount - 2);
        scoreBase += rowScore;
        pendingScore = 0;
        pendingCount = 0;
        scoreTotal = scoreBase + scoreBonus;
        setDirty(32);
    }

    private static void addMultiplier() {
        // Chain bonus is the latest group's rowScore times the chain multiplier, so with groups
        // worth 90 the second chained group adds 90 and the third adds 180.
        scoreBonus += multiplier * rowScore;
        scoreTotal = scoreBase + scoreBonus;
        setDirty(32);
    }

    private static void computeScore() {
        // End-of-level tally over layers 0..2. Each remaining block, two-colour, framed or stone
        // cell costs 15, each type-10 cell 350 and each door 250; empty and effect cells cost
        // nothing. A board with nothing penalised copies scoreBase into scoreDone, which counts
        // the base twice.
        boolean allClear = true;
        blockPenalty = 0;
        markedPenalty = 0;
        doorPenalty = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int z = 0; z < 3; z++) {
                    byte type;
                    if ((type = cellType(x, y, z)) != 0 && type != 8 && type != 5 && type != 11 && type != 12
                            && type != 14 && type != 13) {
                        if (type == 10) {
                            markedPenalty -= 350;
                            allClear = false;
                        } else if (type == 6 || type == 33) {
                            doorPenalty -= 250;
                            allClear = false;
                        }
                    } else {
                        blockPenalty -= 15;
                        allClear = false;
                    }
                }
            }
        }
        if (allClear)
            scoreDone = scoreBase;
        int bonus;
        // Leftover time is worth 2 per full 100 ms, so 12345 ms gives 123×2=246.
        scoreTime = (bonus = (int) (timeLeft / 100L)) * 2;
        scoreTotal = scoreBase + scoreBonus + scoreDone + scoreTime + blockPenalty + markedPenalty + doorPenalty;
        setDirty(32);
    }

    // === Animations ===
    private static void clearSelected() {
        // Resets the half-step phase; updateFrame toggles it after the logic, so the following
        // frame runs with selected at 1.
        selected = 0;
    }

    private static void startVanish() {
        // Restarts at −1, so the tick after this frame's logic makes the first drawn frame 0.
        vanishFrame = -1;
    }

    private static void startGrow() {
        growFrame = -1;
    }

    private static void startSelector() {
        selectorFrame = -1;
    }

    private static void startSlide(int type, int color, int extra) {
        // Stores the piece being slid in and the per-step offset from the cursor cell to queue
        // slot 0, which is drawn at x=44, y=screenHeight−25. drawMoving adds slideStep times this
        // offset, so step 5 sits near the slot and step 0 on the cursor cell. A cursor cell at x
        // 100 gives (44−100)/5=−11, placing step 5 at x 45.
        slideType = type;
        slideColor = color;
        slideExtra = extra;
        dropOffsetX = (44 - (boardX + 76 + 11 * cursorX - 11 * cursorY)) / 5;
        dropOffsetY = (screenHeight - 24 - 1 - (boardY + 55 + 9 * cursorY + 9 * cursorX)) / 5;
        slideStep = 5;
    }

    private static void clearFlag() {
        // Starts the chain hint; drawHint shows it until tickFade brings comboFrame back to 24, 25
        // frames later.
        comboFrame = -1;
    }

    private static void toggleSelect() {
        if (selected == 0) {
            selected = 1;
            return;
        }
        selected = 0;
    }

    private static void tickVanish() {
        // The counter stops at 6, one past the last action frame 5, so a finished animation does
        // not repeat.
        if (vanishFrame < 6)
            vanishFrame++;
    }

    private static void tickGrow() {
        if (growFrame < 6)
            growFrame++;
    }

    private static void tickSelector() {
        if (selectorFrame < 6)
            selectorFrame++;
    }

    private static void pulseCells() {
        // Runs its body on every second call. A door (6 or 33) whose counter is 0 starts a
        // highlight on a random 1-in-16 draw. A rising counter climbs to 3, then the flag flips
        // and it counts back to 0, giving door frames 0..3 on top of color×4.
        blinkCount++;
        if (blinkCount % 2 == 0) {
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    for (int z = 0; z < 6; z++) {
                        if (cellType(x, y, z) == 6 || cellType(x, y, z) == 33) {
                            if (highlightCounters[x][y][z] == 0) {
                                if (Math.abs(random.nextInt()) % 16 == 5) {
                                    highlightFlags[x][y][z] = 1;
                                    highlightCounters[x][y][z]++;
                                    int px = boardX + 76 + 11 * x - 11 * y;
                                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    markDirty(px, py, px + 22, py + 24);
                                }
                            } else if (highlightCounters[x][y][z] == 3 && highlightFlags[x][y][z] == 1) {
                                highlightFlags[x][y][z] = 0;
                                highlightCounters[x][y][z]--;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                            } else if (highlightFlags[x][y][z] == 1) {
                                highlightCounters[x][y][z]++;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                            } else if (highlightFlags[x][y][z] == 0) {
                                highlightCounters[x][y][z]--;
                                int px = boardX + 76 + 11 * x - 11 * y;
                                int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                markDirty(px, py, px + 22, py + 24);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void tickDown() {
        // While the HUD offset curMark is positive it shrinks by 3 per frame, clamped at 0. All
        // three HUD areas repaint with the board beneath them (blinkFlag), so the moving images
        // leave no trail.
        if (curMark != 0) {
            setDirty(16);
            setDirty(32);
            setDirty(64);
            blinkFlag = 1;
        }
        if (curMark > 0)
            curMark -= 3;
        if (curMark < 0)
            curMark = 0;
    }

    private static void tickCounter() {
        // Counts the new-piece slide down, repainting the slide and queue areas. When it reaches
        // 0, shifting clears and the cursor lane repaints, which lets input and the clock run
        // again.
        if (slideStep > 0) {
            slideStep--;
            setDirty(2);
            setDirty(4);
            return;
        }
        if (slideStep == 0 && shifting == 1) {
            shifting = 0;
            setDirty(8);
            refreshCursorCells();
        }
    }

    private static void tickFrame() {
        // Looping counters for animated pieces: 12 ticks shown as 6 frames for walk and spin, 8
        // ticks shown as 4 frames for pulse and flash. Animated types 2, 3 and 4 in the first
        // three queue slots or at the cursor get their area repainted each tick.
        walkFrame++;
        if (walkFrame >= 12)
            walkFrame = 0;
        spinFrame++;
        if (spinFrame >= 12)
            spinFrame = 0;
        pulseFrame++;
        if (pulseFrame >= 8)
            pulseFrame = 0;
        flashFrame++;
        if (flashFrame >= 8)
            flashFrame = 0;
        for (int i = 0; i < 3; i++) {
            byte type;
            if ((type = queueTypes[i]) == 2 || type == 3 || type == 4)
                setDirty(4);
        }
        if (curType == 2 || curType == 3 || curType == 4)
            setDirty(8);
    }

    private static void tickFade() {
        // Advances the chain hint one frame and repaints its area until comboFrame reaches 24.
        if (comboFrame < 24) {
            comboFrame++;
            setDirty(128);
        }
    }

    private static void collectGarbage() {
        // Requests a collection, then pauses 50 ms; an interruption just ends the pause.
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    public static void setViewport(int width, int height) {
        // These sizes are read by resetGame, restartGame, readState and showPanel to centre the
        // board, panel and marker.
        screenWidth = width;
        screenHeight = height;
    }

    public static void resetScores() {
        // Fills the high-score table with one entry per built-in name and a random score in
        // hundreds below 500000, then saves it. A remainder of −123456 becomes 123400.
        scoreTable = Game.scoreTable;
        for (int i = 0; i < playerNames.length; i++) {
            scoreTable.addScore(playerNames[i], Math.abs(random.nextInt() % 500000) / 100 * 100);
        }
        scoreTable.save();
    }

    public static void initGame() {
        // One-time setup in progress order 70 to 100: binds the shared Game objects, then loads
        // sounds, the font and the menu images.
        scoreTable = Game.scoreTable;
        textBundle = Game.textBundle;
        messageBox = Game.messageBox;
        Game.setProgress(70);
        loadSounds();
        fontIndex = 0;
        fontHandle = Gfx.loadFont("/f1.png");
        Gfx.setFont(fontIndex);
        Game.setProgress(75);
        loadBackground();
        collectGarbage();
        Game.setProgress(100);
    }

    public static void resetGame() {
        // Starts a fresh game from the current mode, kind and levelNumber. It swaps menu images
        // for gameplay sprites, loads the level, zeroes every score total and hardness, centres
        // the board, allocates the highlight arrays and opens the intro panel in gameState 0.
        // Unlike startNextRound, it resets the totals rather than adding to them.
        cheatUsed = 0;
        clockStopped = 0;
        totalScore = 0;
        unloadBackground();
        loadSprites();
        String levelName = "";
        if (gameMode == 1) {
            if (levelKind == 0)
                levelName = "/laff";
            else if (levelKind == 1)
                levelName = "/laco";
            else if (levelKind == 2)
                levelName = "/laby";
        } else {
            if (levelKind == 0)
                levelName = "";
            else if (levelKind == 1)
                levelName = "/lpco";
            else if (levelKind == 2)
                levelName = "";
        }
        loadLevelFile(levelName, levelNumber);
        setSeed((int) System.currentTimeMillis());
        dropPending = 0;
        dropActive = 0;
        slidePending = 0;
        busy = 0;
        settling = 0;
        shifting = 0;
        waitLevel = 0;
        firstSelector = 1;
        chainFlag = 0;
        undoRequested = 0;
        totalBase = 0;
        totalBonus = 0;
        totalTime = 0;
        totalDone = 0;
        totalBlockPenalty = 0;
        totalMarkedPenalty = 0;
        totalDoorPenalty = 0;
        scoreTotal = 0;
        scoreBase = 0;
        scoreBonus = 0;
        scoreTime = 0;
        scoreDone = 0;
        blockPenalty = 0;
        markedPenalty = 0;
        doorPenalty = 0;
        rowScore = 0;
        pendingScore = 0;
        pendingCount = 0;
        multiplier = 0;
        hardness = 0;
        dialogMode = -1;
        dialogSize = -1;
        // Centres the 176×220 board, so a 240×320 screen gives boardX 32 and boardY 50.
        boardX = screenWidth - 176 >> 1;
        boardY = screenHeight - 220 >> 1;
        comboFrame = 24;
        highlightFlags = new byte[7][7][6];
        highlightCounters = new byte[7][7][6];
        measureHudHeight();
        cellTimers = new byte[7][7][3];
        stageCount = 0;
        stage = 0;
        lastTick = 0L;
        if (gameMode == 1)
            showPanel(0);
        else
            showPanel(1);
        gameState = 0;
        collectGarbage();
        // Clearing held keys and the repeat state stops a key still held from the menu from moving
        // the cursor.
        Input.heldKeys = 0;
        holdTicks = 0;
        heldKey = 0;
    }

    public static int exitLevel() {
        // Leaves gameplay: frees the sprites, restores the menu images and returns −1.
        Game.selectedItem = 1;
        Gfx.setFont(fontIndex);
        unloadSprites();
        loadBackground();
        return -1;
    }

    public static void restartGame() {
        // Reloads gameplay sprites and re-centres the board, then reopens the current panel
        // directly at full size (dialogSize 2) without the grow steps. The game fields themselves
        // are left as they are.
        Input.heldKeys = 0;
        Game.resetMusic();
        unloadBackground();
        loadSprites();
        boardX = screenWidth - 176 >> 1;
        boardY = screenHeight - 220 >> 1;
        showPanel(dialogMode);
        dialogSize = 2;
    }

    private static void finishGame() {
        // Reports the game total to Game.endGame, or 0 when cheatUsed is set, then swaps back to
        // the menu images.
        if (cheatUsed == 1)
            Game.endGame(true, 0);
        else
            Game.endGame(true, totalScore);
        unloadSprites();
        loadBackground();
    }

    // === Input ===
    private static void pushKeyHistory(int key) {
        // Shifts the 11-key history left and appends key, then compares the newest keys with each
        // sequence in comboSequences. A full match of entry 0 stops the clock and entry 1 cuts
        // movesLeft to 1. Any match sets cheatUsed and repaints the top HUD.
        int i;
        for (i = 0; i < keyHistory.length - 1; i++)
            keyHistory[i] = keyHistory[i + 1];
        keyHistory[i] = key;
        for (int j = 0; j < comboSequences.length; j++) {
            int k;
            for (k = 0; k < comboSequences[j].length
                    && comboSequences[j][k] == keyHistory[keyHistory.length - comboSequences[j].length + k]; k++) {
            }
            if (k == comboSequences[j].length) {
                switch (j) {
                    case 0:
                        clockStopped = 1;
                        break;
                    case 1:
                        if (movesLeft > 0)
                            movesLeft = 1;
                        break;
                    default:
                        break;
                }
                cheatUsed = 1;
                setDirty(16);
            }
        }
    }

    public static void handleKey(int key) {
        // Routes one key by gameState. State 0 closes the intro; state 2 requests a drop when no
        // turn is running and canPlace accepts the entry cell; states 3 to 7 step through the
        // end-of-level panels. Afterwards, while a scrollable panel is open, up and down scroll
        // it. Cursor movement is read from Input.heldKeys in updateFrame instead.
        pushKeyHistory(key);
        if (gameState == 0) {
            if (Input.pressed(key)) {
                playSound5 = 1;
                showPanel(-1);
                gameState = 1;
            }
        } else if (gameState == 2) {
            if (Input.pressed(key) && slidePending == 0 && busy == 0 && dropPending == 0 && dropActive == 0
                    && shifting == 0) {
                // From the x=7 edge the entry cell is (6,cursorY) moving along x; from the y=7
                // edge it is (cursorX,6) moving along y. Only layer 0 is tested.
                if (cursorX == 7) {
                    if (canPlace(cursorX - 1, cursorY, 0, (byte) 0, curType) == 1)
                        slidePending = 1;
                } else if (canPlace(cursorX, cursorY - 1, 0, (byte) 1, curType) == 1)
                    slidePending = 1;
            }
        } else if (gameState == 3) {
            if (Input.pressed(key)) {
                computeScore();
                showPanel(5);
                gameState = 5;
            }
        } else if (gameState == 4) {
            if (Input.pressed(key)) {
                // A level ended this way adds only base and bonus to the totals; no time bonus or
                // penalties are computed.
                totalBase += scoreBase;
                totalBonus += scoreBonus;
                totalScore += scoreBase + scoreBonus;
                scoreTotal = 0;
                showPanel(6);
                gameState = 6;
            }
        } else if (gameState == 5) {
            if (Input.pressed(key)) {
                // After level 49, panel 8 is shown once; the next key, with dialogMode already 8,
                // starts the round that wraps to level 0 at higher hardness.
                if (dialogMode != 8 && levelNumber == 49)
                    showPanel(8);
                else
                    startNextRound();
            }
        } else if (gameState == 6) {
            if (Input.pressed(key)) {
                showPanel(-1);
                finishGame();
            }
        } else if (gameState == 7 && Input.pressed(key)) {
            playSound4 = 1;
            showPanel(2);
            gameState = 3;
        }
        if (dialogMode != -1 && dialogScrollable) {
            if (Input.isUp(key)) {
                messageBox.scroll(-1);
                setDirty(256);
                return;
            }
            if (Input.isDown(key)) {
                messageBox.scroll(1);
                setDirty(256);
            }
        }
    }

    // === Frame loop ===
    public static void updateFrame() {
        // Per-tick driver. It first plays any flagged sounds, then runs the state logic: gameState
        // 1 advances the board reveal, and gameState 2 runs key repeat, the end checks and one
        // step of the turn cycle, followed by all animation ticks. Last, while a panel is open, it
        // grows the panel and moves its marker; every early return sits in that final section.
        if (playSound1 == 1) {
            playSound1 = 0;
            Game.playSound(sound1, 1);
        }
        if (playSound2 == 1) {
            playSound2 = 0;
            Game.playSound(sound2, 1);
        }
        if (playSound3 == 1) {
            playSound3 = 0;
            Game.playSound(sound3, 1);
        }
        if (playSound4 == 1) {
            playSound4 = 0;
            Game.playSound(sound4, 1);
        }
        if (playSound5 == 1) {
            playSound5 = 0;
            Game.playSound(sound5, 1);
        }
        if (gameState == 1) {
            // Reveal wave. The scan goes layer by layer and row by row, stepping each counter
            // below 6, and stops after the first row that held a fresh counter, so one more row
            // starts each frame. done stays 1 if every scanned counter was already 6. It is also
            // forced to 1 when a finished counter is met just as the occupied cells counted so far
            // equal specialCount.
            int done = 1;
            int filled = 0;
            boolean found = false;
            for (int z = 0; z < 3; z++) {
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        if (board[x][y][z][0] != -1)
                            filled++;
                        if (cellTimers[x][y][z] < 6) {
                            done = 0;
                            if (cellTimers[x][y][z] == 0)
                                found = true;
                            cellTimers[x][y][z]++;
                        }
                        if (cellTimers[x][y][z] == 6 && filled == specialCount) {
                            done = 1;
                            found = true;
                        }
                    }
                    if (found)
                        break;
                }
                if (found)
                    break;
            }
            // Reveal finished. subMode 1 deals the first piece at once; subMode 0 first runs a
            // settle in stage 2, so a selector spawns.
            if (done == 1) {
                gameState = 2;
                redrawAll = 1;
                shifting = 1;
                if (subMode == 1) {
                    spawnNextPiece();
                } else {
                    settling = 1;
                    waitLevel = 1;
                    stage = 2;
                }
            }
        } else if (gameState == 2) {
            // Cursor keys repeat while held. The first frame moves at once; after that holdTicks
            // must exceed 8, so movement resumes on the tenth consecutive frame and then repeats
            // every frame.
            boolean hold = false;
            if ((Input.heldKeys & 4) == 4) {
                if (heldKey != 4 || holdTicks > 8) {
                    moveCursorUp();
                    setDirty(8);
                    refreshCursorCells();
                }
                if (heldKey != 4)
                    holdTicks = 0;
                heldKey = 4;
                hold = true;
            }
            if ((Input.heldKeys & 8) == 8) {
                if (heldKey != 8 || holdTicks > 8) {
                    moveCursorDown();
                    setDirty(8);
                    refreshCursorCells();
                }
                if (heldKey != 8)
                    holdTicks = 0;
                heldKey = 8;
                hold = true;
            }
            if (!hold)
                heldKey = 0;
            else
                holdTicks++;
            // End checks come first. Running out of time opens panel 3 with gameState 4. No moves
            // left with every turn flag clear ends the level: panel 7 if layers 0..2 are empty,
            // else panel 2.
            if (timeLeft <= 0L) {
                playSound3 = 1;
                showPanel(3);
                gameState = 4;
            } else if (movesLeft <= 0 && dropPending == 0 && dropActive == 0 && busy == 0 && settling == 0
                    && shifting == 0 && waitLevel == 0 && chainFlag == 0 && undoRequested == 0) {
                boolean empty = true;
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 7; y++) {
                        for (int z = 0; z < 3; z++) {
                            if (cellType(x, y, z) != -1) {
                                empty = false;
                                break;
                            }
                        }
                    }
                }
                if (empty) {
                    showPanel(7);
                    gameState = 7;
                } else {
                    playSound4 = 1;
                    showPanel(2);
                    gameState = 3;
                }
            } else if (slidePending == 1) {
                // Drop the current piece at the cursor
                slidePending = 0;
                busy = 1;
                settling = 1;
                if (subMode == 0)
                    waitLevel = 1;
                int nx;
                int ny;
                int nz;
                // nz carries the entry direction: 0 along x from the x=7 edge, 1 along y from the
                // y=7 edge. The piece enters on layer 0.
                if (cursorX == 7) {
                    nx = cursorX - 1;
                    ny = cursorY;
                    nz = 0;
                } else {
                    nx = cursorX;
                    ny = cursorY - 1;
                    nz = 1;
                }
                byte fromType;
                // A type-3 piece enters as 16 from the x=7 edge and as 15 from the y=7 edge;
                // drawSprite gives the two different flash frames.
                if (curType == 3) {
                    if (cursorX == 7)
                        fromType = 16;
                    else
                        fromType = 15;
                } else {
                    fromType = curType;
                }
                setDirty(8);
                refreshCursorCells();
                placeCell(nx, ny, 0, (byte) nz, fromType, curColor, curExtra);
            } else {
                // While cells move, busy stays 1 and both dropActive and dropPending are armed.
                // When motion stops, falls are started round by round until none remain, and each
                // round also requests the pending-type pass. Then one match search runs, and a
                // match sets busy again, so the cycle repeats.
                busy = animateCells();
                if (busy == 0) {
                    if (dropActive == 1) {
                        if (startFalling() == 0)
                            dropActive = 0;
                        undoRequested = 1;
                    } else if (dropPending == 1) {
                        dropPending = 0;
                        busy = findMatch();
                        // A match while chainFlag is set is a chain: multiplier rises and the
                        // bonus is added. The first match only sets chainFlag, and a search with
                        // no match resets both.
                        if (busy == 1 && chainFlag == 1) {
                            playSound1 = 1;
                            clearFlag();
                            multiplier++;
                            addMultiplier();
                        } else if (busy == 1) {
                            playSound2 = 1;
                            chainFlag = 1;
                        } else {
                            chainFlag = 0;
                            multiplier = 0;
                        }
                    }
                } else {
                    dropPending = 1;
                    dropActive = 1;
                }
                // Turn end with everything still. A pending waitLevel runs one advanceStage step,
                // only while moves remain, and holds busy for one more frame. After that the next
                // piece is dealt and the queue slide starts.
                if (settling == 1 && busy == 0 && dropPending == 0 && dropActive == 0) {
                    if (waitLevel == 1) {
                        waitLevel = 0;
                        busy = 1;
                        if (movesLeft > 0) {
                            advanceStage();
                            stageCount++;
                        }
                    } else {
                        settling = 0;
                        shifting = 1;
                        spawnNextPiece();
                    }
                }
                // Applies pending types once falls are over; this happens in the same frame as the
                // last fall round, so the match search on the next frame sees the new types.
                if (undoRequested == 1 && busy == 0 && dropActive == 0) {
                    undoRequested = 0;
                    for (int x = 0; x < 7; x++) {
                        for (int y = 0; y < 7; y++) {
                            for (int z = 0; z < 3; z++) {
                                if (board[x][y][z][1] != -1) {
                                    board[x][y][z][0] = board[x][y][z][1];
                                    board[x][y][z][1] = -1;
                                    int px = boardX + 76 + 11 * x - 11 * y;
                                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                                    markDirty(px, py, px + 22, py + 24);
                                }
                            }
                        }
                    }
                }
                // The clock runs only while the board is idle. Frame gaps of 800 ms or more, or
                // not positive, are not subtracted, so pauses cost no time. Below 15 s the top HUD
                // repaints every frame; above that it repaints only when the shown second changes.
                if (clockStopped == 0 && dropPending == 0 && dropActive == 0 && slidePending == 0 && busy == 0
                        && settling == 0 && shifting == 0 && waitLevel == 0 && chainFlag == 0
                        && undoRequested == 0) {
                    long now;
                    long delta;
                    if ((delta = (now = System.currentTimeMillis()) - lastTick) < 800L && delta > 0L)
                        timeLeft -= delta;
                    lastTick = now;
                    if (timeLeft <= 15000L) {
                        setDirty(16);
                        timeWarning = 1;
                    } else if (lastSecond != timeLeft / 1000L)
                        setDirty(16);
                } else {
                    // While busy, lastTick only follows the clock, so time spent animating is not
                    // charged when the board goes idle.
                    lastTick = System.currentTimeMillis();
                }
            }
            // Animation counters step after the logic, so counters restarted at −1 above are 0
            // when drawn.
            toggleSelect();
            tickVanish();
            tickGrow();
            tickSelector();
            if (subMode == 0)
                pulseCells();
            tickDown();
            tickFrame();
            tickCounter();
            tickFade();
            // Counts down the blast hold; it keeps decreasing below 0 between blasts.
            blastTimer--;
        }
        // Panel animation: dialogSize grows one step per frame up to 2. At full size, the marker
        // band above the frame is repainted every frame.
        if (dialogMode != -1) {
            if (dialogSize < 2) {
                dialogSize++;
                setDirty(256);
            } else {
                setDirty(512);
                setDirty(128);
                // 40% of the 146-pixel full width is 58, so the marker runs between
                // (screenWidth−58)/2−9 and (screenWidth+58)/2−9; at width 240 that is 82 to 140.
                int px = (screenWidth - 40 * buttonWidths[2] / 100 >> 1) - 9;
                int py = (screenHeight - buttonHeights[2] >> 1) - 12 + 5;
                markDirty(px, py, (screenWidth - -40 * buttonWidths[2] / 100 >> 1) - 9 + 18, py + 12);
            }
            // Every fourth frame the marker moves 2 pixels, alternating frames 5/6 going right and
            // 0/1 going left. At a bound it turns through frames 4, 3, 2, 1 or 2, 3, 4, 5 before
            // reversing.
            frameCounter++;
            if (frameCounter % 4 == 0) {
                frameBit = (frameBit + 1) % 2;
                if (dialogTurning == 1) {
                    if (dialogDir == 0) {
                        dialogPos--;
                        if (dialogPos == 1) {
                            dialogTurning = 0;
                            dialogDir = 1;
                            return;
                        }
                    } else {
                        dialogPos++;
                        if (dialogPos == 5) {
                            dialogTurning = 0;
                            dialogDir = 0;
                            return;
                        }
                    }
                } else {
                    if (dialogDir == 0) {
                        if (dialogOffset >= (screenWidth - -40 * buttonWidths[2] / 100 >> 1) - 9) {
                            dialogTurning = 1;
                            dialogPos = 4;
                            return;
                        }
                        dialogOffset += 2;
                        dialogPos = 5 + frameBit;
                        return;
                    }
                    if (dialogOffset <= (screenWidth - 40 * buttonWidths[2] / 100 >> 1) - 9) {
                        dialogTurning = 1;
                        dialogPos = 2;
                        return;
                    }
                    dialogOffset -= 2;
                    dialogPos = 0 + frameBit;
                }
            }
        }
    }

    public static final void readState(DataInputStream stream) {
        // Restores what writeState wrote, and must read fields in exactly the same order. The menu
        // choices come first; the rest follows only when the saved flag is 1, which also marks the
        // save valid in Game. Board cells arrive as a sparse list of 8-byte records. State not
        // saved (panel marker, door highlights, reveal timers) is reset. A different version tag
        // skips everything, and a read error is printed and leaves the fields partly restored.
        try {
            if (stream.readUTF().equals("1.2.2")) {
                chosenLevelKind = stream.readByte();
                chosenLevel = stream.readByte();
                chosenDifficulty = stream.readByte();
                if (stream.readByte() == 1) {
                    Game.saveValid = 1;
                    Game.selectedItem = 1;
                    levelKind = stream.readByte();
                    levelNumber = stream.readByte();
                    difficulty = stream.readByte();
                    gameMode = stream.readByte();
                    subMode = stream.readByte();
                    levelSave = stream.readByte();
                    gameState = stream.readByte();
                    cheatUsed = stream.readByte();
                    clockStopped = stream.readByte();
                    dropPending = stream.readByte();
                    dropActive = stream.readByte();
                    slidePending = stream.readByte();
                    busy = stream.readByte();
                    settling = stream.readByte();
                    shifting = stream.readByte();
                    waitLevel = stream.readByte();
                    firstSelector = stream.readByte();
                    chainFlag = stream.readByte();
                    undoRequested = stream.readByte();
                    totalScore = stream.readInt();
                    scoreTotal = stream.readInt();
                    scoreBase = stream.readInt();
                    scoreBonus = stream.readInt();
                    scoreTime = stream.readInt();
                    scoreDone = stream.readInt();
                    blockPenalty = stream.readInt();
                    markedPenalty = stream.readInt();
                    doorPenalty = stream.readInt();
                    totalBase = stream.readInt();
                    totalBonus = stream.readInt();
                    totalTime = stream.readInt();
                    totalDone = stream.readInt();
                    totalBlockPenalty = stream.readInt();
                    totalMarkedPenalty = stream.readInt();
                    totalDoorPenalty = stream.readInt();
                    rowScore = stream.readInt();
                    pendingScore = stream.readInt();
                    pendingCount = stream.readInt();
                    multiplier = stream.readInt();
                    hardness = stream.readByte();
                    stageCount = stream.readByte();
                    stage = stream.readByte();
                    dialogMode = stream.readByte();
                    timeLeft = stream.readLong();
                    movesLeft = stream.readShort();
                    specialCount = stream.readShort();
                    blockCount = stream.readShort();
                    pieceCount = stream.readShort();
                    queueLength = stream.readShort();
                    board = new byte[7][7][6][5];
                    for (int x = 0; x < 7; x++)
                        for (int y = 0; y < 7; y++)
                            for (int z = 0; z < 6; z++)
                                clearCell(x, y, z);
                    short count = stream.readShort();
                    for (int i = 0; i < count; i++) {
                        byte x = stream.readByte();
                        byte y = stream.readByte();
                        byte z = stream.readByte();
                        byte type = stream.readByte();
                        byte pendingType = stream.readByte();
                        // Arguments are evaluated left to right, so the three inner reads supply
                        // colour, second colour and motion in the order writeState wrote them. The
                        // pending type is set afterwards because setCell clears it.
                        setCell(x, y, z, type, stream.readByte(), stream.readByte(), stream.readByte());
                        setCellPendingType(x, y, z, pendingType);
                    }
                    blockTypes = new byte[blockCount];
                    blockColors = new byte[blockCount];
                    for (int i = 0; i < blockCount; i++) {
                        blockTypes[i] = stream.readByte();
                        blockColors[i] = stream.readByte();
                    }
                    byte colorTotal = stream.readByte();
                    colorIndexes = new byte[colorTotal];
                    colorCount = stream.readByte();
                    for (int i = 0; i < colorTotal; i++)
                        colorIndexes[i] = stream.readByte();
                    byte queueSize = stream.readByte();
                    queueTypes = new byte[queueSize];
                    queueColors = new byte[queueSize];
                    queueExtras = new byte[queueSize];
                    for (int i = 0; i < queueSize; i++) {
                        queueTypes[i] = stream.readByte();
                        queueColors[i] = stream.readByte();
                        queueExtras[i] = stream.readByte();
                    }
                    curType = stream.readByte();
                    curColor = stream.readByte();
                    curExtra = stream.readByte();
                    cursorX = stream.readByte();
                    cursorY = stream.readByte();
                    selected = stream.readByte();
                    vanishFrame = stream.readByte();
                    growFrame = stream.readByte();
                    selectorFrame = stream.readByte();
                    slideType = stream.readByte();
                    slideColor = stream.readByte();
                    slideExtra = stream.readByte();
                    dropOffsetX = stream.readByte();
                    dropOffsetY = stream.readByte();
                    slideStep = stream.readByte();
                    comboFrame = stream.readByte();
                    Game.level = levelSave;
                    dialogDir = 0;
                    dialogTurning = 0;
                    dialogPos = 5;
                    dialogOffset = (screenWidth - 40 * buttonWidths[2] / 100 >> 1) - 9;
                    highlightFlags = new byte[7][7][6];
                    highlightCounters = new byte[7][7][6];
                    // Reveal timers restart at 0; drawCells reads them only in gameState 1.
                    cellTimers = new byte[7][7][3];
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final void writeState(DataOutputStream stream) {
        // Writes the version tag, the menu choices and the saved flag, then, when Game.saveValid
        // is 1, the full game in the order readState expects. Scores are ints, timeLeft a long,
        // counts shorts and most flags bytes; byte fields keep only their low 8 bits and are read
        // back signed.
        try {
            stream.writeUTF("1.2.2");
            stream.writeByte(chosenLevelKind);
            stream.writeByte(chosenLevel);
            stream.writeByte(chosenDifficulty);
            stream.writeByte(Game.saveValid);
            if (Game.saveValid == 1) {
                stream.writeByte(levelKind);
                stream.writeByte(levelNumber);
                stream.writeByte(difficulty);
                stream.writeByte(gameMode);
                stream.writeByte(subMode);
                stream.writeByte(levelSave);
                stream.writeByte(gameState);
                stream.writeByte(cheatUsed);
                stream.writeByte(clockStopped);
                stream.writeByte(dropPending);
                stream.writeByte(dropActive);
                stream.writeByte(slidePending);
                stream.writeByte(busy);
                stream.writeByte(settling);
                stream.writeByte(shifting);
                stream.writeByte(waitLevel);
                stream.writeByte(firstSelector);
                stream.writeByte(chainFlag);
                stream.writeByte(undoRequested);
                stream.writeInt(totalScore);
                stream.writeInt(scoreTotal);
                stream.writeInt(scoreBase);
                stream.writeInt(scoreBonus);
                stream.writeInt(scoreTime);
                stream.writeInt(scoreDone);
                stream.writeInt(blockPenalty);
                stream.writeInt(markedPenalty);
                stream.writeInt(doorPenalty);
                stream.writeInt(totalBase);
                stream.writeInt(totalBonus);
                stream.writeInt(totalTime);
                stream.writeInt(totalDone);
                stream.writeInt(totalBlockPenalty);
                stream.writeInt(totalMarkedPenalty);
                stream.writeInt(totalDoorPenalty);
                stream.writeInt(rowScore);
                stream.writeInt(pendingScore);
                stream.writeInt(pendingCount);
                stream.writeInt(multiplier);
                stream.writeByte(hardness);
                stream.writeByte(stageCount);
                stream.writeByte(stage);
                stream.writeByte(dialogMode);
                stream.writeLong(timeLeft);
                stream.writeShort(movesLeft);
                stream.writeShort(specialCount);
                stream.writeShort(blockCount);
                stream.writeShort(pieceCount);
                stream.writeShort(queueLength);
                // Only occupied cells are stored; the counting pass and the writing pass walk the
                // same x, y, z order over all six layers.
                int count = 0;
                for (int x = 0; x < 7; x++)
                    for (int y = 0; y < 7; y++)
                        for (int z = 0; z < 6; z++)
                            if (cellType(x, y, z) != -1)
                                count++;
                stream.writeShort(count);
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 7; y++) {
                        for (int z = 0; z < 6; z++) {
                            if (cellType(x, y, z) == -1)
                                continue;
                            stream.writeByte(x);
                            stream.writeByte(y);
                            stream.writeByte(z);
                            stream.writeByte(cellType(x, y, z));
                            stream.writeByte(cellPendingType(x, y, z));
                            stream.writeByte(cellColor(x, y, z));
                            stream.writeByte(cellExtra(x, y, z));
                            stream.writeByte(cellMotion(x, y, z));
                        }
                    }
                }
                for (int i = 0; i < blockCount; i++) {
                    stream.writeByte(blockTypes[i]);
                    stream.writeByte(blockColors[i]);
                }
                // Both the colorIndexes length and colorCount are stored, and readState restores
                // them separately.
                stream.writeByte(colorIndexes.length);
                stream.writeByte(colorCount);
                for (int i = 0; i < colorIndexes.length; i++)
                    stream.writeByte(colorIndexes[i]);
                stream.writeByte(queueTypes.length);
                for (int i = 0; i < queueTypes.length; i++) {
                    stream.writeByte(queueTypes[i]);
                    stream.writeByte(queueColors[i]);
                    stream.writeByte(queueExtras[i]);
                }
                stream.writeByte(curType);
                stream.writeByte(curColor);
                stream.writeByte(curExtra);
                stream.writeByte(cursorX);
                stream.writeByte(cursorY);
                stream.writeByte(selected);
                stream.writeByte(vanishFrame);
                stream.writeByte(growFrame);
                stream.writeByte(selectorFrame);
                stream.writeByte(slideType);
                stream.writeByte(slideColor);
                stream.writeByte(slideExtra);
                stream.writeByte(dropOffsetX);
                stream.writeByte(dropOffsetY);
                stream.writeByte(slideStep);
                stream.writeByte(comboFrame);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // === Rendering ===
    private static void drawFrame(Graphics graphics) {
        // Draws the menu background centred, clearing to black first when the screen exceeds the
        // image in either dimension.
        if (screenWidth > backgroundWidth || screenHeight > backgroundHeight) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        int x = (screenWidth - Game.backgroundImage.getWidth()) / 2;
        int y = (screenHeight - Game.backgroundImage.getHeight()) / 2;
        Gfx.drawImage(graphics, Game.backgroundImage, x, y, 0);
    }

    private static void drawTitle(Graphics graphics) {
        // Draws the title image one twentieth of the screen height from the top via
        // Game.drawPanel.
        Game.drawPanel(graphics, 0, screenHeight / 20, 0, 0, Game.boardImage, 0, 0, 0, 0, null, 0, 0);
    }

    private static void drawLevelBanner(Graphics graphics) {
        // Paints the gameplay backdrop (logoImage) centred over black. Every clipped pass in
        // renderAll starts with it, which erases what the clip covered.
        if (screenWidth > logoWidth || screenHeight > logoHeight) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        Gfx.drawImage(graphics, logoImage, screenWidth - logoWidth >> 1, screenHeight - logoHeight >> 1, 20);
    }

    private static void drawPath(Graphics graphics) {
        // While idle, draws the path marker on each empty layer-0 cell of the cursor's lane, from
        // the rim inward, stopping at the first occupied cell: along x from (6,cursorY) or along y
        // from (cursorX,6).
        if (slidePending == 0 && busy == 0 && dropPending == 0 && dropActive == 0 && shifting == 0) {
            if (cursorX == 7) {
                for (int x = 6; x >= 0 && board[x][cursorY][0][0] == -1; x--) {
                    int px = boardX + 76 + 11 * x - 11 * cursorY;
                    int py = boardY + 55 + 9 * cursorY + 9 * x;
                    Gfx.drawImage(graphics, pathImage, px, py, 20);
                }
            } else {
                for (int y = 6; y >= 0 && board[cursorX][y][0][0] == -1; y--) {
                    int px = boardX + 76 + 11 * cursorX - 11 * y;
                    int py = boardY + 55 + 9 * y + 9 * cursorX;
                    Gfx.drawImage(graphics, pathImage, px, py, 20);
                }
            }
        }
    }

    private static void drawSprite(Graphics graphics, int x, int y, int z, int type, int px, int py, int color,
            int extra) {
        // Paints one cell or piece by type at (px,py). The colour selects a block of frames,
        // usually color×6 plus an animation counter, and two-colour types add an overlay frame
        // from extra. x, y and z are used only for door highlights; the cursor, queue and
        // sliding-piece callers pass −1.
        switch (type) {
            case 0:
                blockSprite.setPosition(px, py);
                blockSprite.setFrame(color);
                blockSprite.paint(graphics);
                return;
            case 1:
                hopSprite.setPosition(px, py);
                hopSprite.setFrame(color * 2);
                hopSprite.paint(graphics);
                return;
            case 2:
                walkSprite.setPosition(px, py);
                walkSprite.setFrame(color * 6 + walkFrame / 2);
                walkSprite.paint(graphics);
                return;
            case 3:
                spinSprite.setPosition(px, py);
                spinSprite.setFrame(spinFrame / 2);
                spinSprite.paint(graphics);
                return;
            case 4:
                pulseSprite.setPosition(px, py);
                pulseSprite.setFrame(pulseFrame / 2);
                pulseSprite.paint(graphics);
                return;
            case 5:
                blockSprite.setPosition(px, py);
                blockSprite.setFrame(color);
                blockSprite.paint(graphics);
                overlaySprite.setPosition(px, py);
                overlaySprite.setFrame(extra * 2);
                overlaySprite.paint(graphics);
                return;
            case 6:
            case 33:
                doorSprite.setPosition(px, py);
                // Doors use 4 frames per colour; the extra offset comes from highlightCounters.
                doorSprite.setFrame(color * 4 + highlightCounters[x][y][z]);
                doorSprite.paint(graphics);
                return;
            case 7:
                hopSprite.setPosition(px, py);
                hopSprite.setFrame(color * 2 + 1);
                hopSprite.paint(graphics);
                return;
            case 8:
                blockSprite.setPosition(px, py);
                blockSprite.setFrame(color);
                blockSprite.paint(graphics);
                overlaySprite.setPosition(px, py);
                overlaySprite.setFrame(extra * 2 + 1);
                overlaySprite.paint(graphics);
                return;
            case 10:
                fallSprite.setPosition(px, py);
                fallSprite.setFrame(color);
                fallSprite.paint(graphics);
                return;
            case 11:
                Gfx.drawImage(graphics, stoneImage, px, py, 20);
                return;
            case 12:
                frameSprite.setPosition(px, py);
                frameSprite.setFrame(color);
                frameSprite.paint(graphics);
                return;
            case 13:
                frameSprite.setPosition(px, py);
                frameSprite.setFrame(color);
                frameSprite.paint(graphics);
                frameOverlay.setPosition(px, py);
                frameOverlay.setFrame(extra * 2);
                frameOverlay.paint(graphics);
                return;
            case 14:
                frameSprite.setPosition(px, py);
                frameSprite.setFrame(color);
                frameSprite.paint(graphics);
                frameOverlay.setPosition(px, py);
                frameOverlay.setFrame(extra * 2 + 1);
                frameOverlay.paint(graphics);
                return;
            case 15:
                flashSprite.setPosition(px, py);
                flashSprite.setFrame(flashFrame / 2);
                flashSprite.paint(graphics);
                return;
            case 16:
                flashSprite.setPosition(px, py);
                flashSprite.setFrame(4 + flashFrame / 2);
                flashSprite.paint(graphics);
                return;
            case 20:
                markSprite.setPosition(px, py);
                markSprite.setFrame(color * 6 + vanishFrame);
                markSprite.paint(graphics);
                return;
            case 21:
                blockSprite.setPosition(px, py);
                blockSprite.setFrame(extra);
                blockSprite.paint(graphics);
                markSprite.setPosition(px, py);
                markSprite.setFrame(color * 6 + vanishFrame);
                markSprite.paint(graphics);
                return;
            case 22:
                blockSprite.setPosition(px, py);
                blockSprite.setFrame(color);
                blockSprite.paint(graphics);
                markSprite.setPosition(px, py);
                markSprite.setFrame(extra * 6 + vanishFrame);
                markSprite.paint(graphics);
                return;
            case 23:
                cellSprite.setPosition(px, py);
                cellSprite.setFrame(vanishFrame);
                cellSprite.paint(graphics);
                return;
            case 24:
                blinkSprite.setPosition(px, py);
                blinkSprite.setFrame(color * 6 + vanishFrame);
                blinkSprite.paint(graphics);
                return;
            case 25:
                sparkSprite.setPosition(px, py);
                sparkSprite.setFrame(vanishFrame);
                sparkSprite.paint(graphics);
                return;
            case 26:
                rollSprite.setPosition(px, py);
                rollSprite.setFrame(color * 6 + growFrame);
                rollSprite.paint(graphics);
                return;
            case 27:
                pieceSprite.setPosition(px, py);
                pieceSprite.setFrame(vanishFrame);
                pieceSprite.paint(graphics);
                return;
            case 31:
                selectorSprite.setPosition(px + 0, py - 18);
                selectorSprite.setFrame(color * 6 + selectorFrame);
                selectorSprite.paint(graphics);
                return;
            case 32:
                selectorSprite.setPosition(px + 0, py - 18);
                // Departing selectors play the selector frames backwards, so selectorFrame 0 shows
                // frame 5.
                selectorSprite.setFrame(color * 6 + (6 - selectorFrame - 1));
                selectorSprite.paint(graphics);
                break;
            default:
                break;
        }
    }

    private static void drawCells(Graphics graphics) {
        // Draws the gameState 1 reveal layer by layer. Cells whose timer is 6 appear normally.
        // Earlier ones show appearing frames counted down from 5: stones with cellSprite, others
        // with their colour's markSprite frames. Cells whose timer is still 0 are not drawn.
        for (int z = 0; z < 3; z++) {
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    int px = boardX + 76 + 11 * x - 11 * y;
                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                    if (cellType(x, y, z) != -1) {
                        if (cellTimers[x][y][z] == 6) {
                            drawSprite(graphics, x, y, z, cellType(x, y, z), px, py, cellColor(x, y, z),
                                    cellExtra(x, y, z));
                        } else if (cellTimers[x][y][z] > 0) {
                            if (cellType(x, y, z) == 11) {
                                cellSprite.setPosition(px, py);
                                cellSprite.setFrame(6 - cellTimers[x][y][z]);
                                cellSprite.paint(graphics);
                            } else {
                                markSprite.setPosition(px, py);
                                markSprite.setFrame(6 - cellTimers[x][y][z] + cellColor(x, y, z) * 6);
                                markSprite.paint(graphics);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawBlocks(Graphics graphics) {
        // Draws every cell back to front, row by row with layers bottom to top. Moving cells are
        // shifted by half a step while selected is 1 (5 and 4 pixels, from 11/2 and 9/2). Cells
        // lifted by a grow piece are shifted by up to 9 pixels, shrinking as growFrame advances.
        for (int y = 0; y < 7; y++) {
            for (int z = 0; z < 6; z++) {
                for (int x = 0; x < 7; x++) {
                    if (cellType(x, y, z) == -1)
                        continue;
                    int px = boardX + 76 + 11 * x - 11 * y;
                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                    switch (cellMotion(x, y, z)) {
                        case 0:
                        case 2:
                            px += selected * 11 / 2;
                            py += selected * 9 / 2;
                            break;
                        case 1:
                        case 3:
                            px -= selected * 11 / 2;
                            py += selected * 9 / 2;
                            break;
                        case 4:
                        case 11:
                            py += selected * 9 / 2;
                            break;
                        case 5:
                        case 10:
                            py += selected * 9 / 2;
                            break;
                        case 7:
                            py += (6 - growFrame) * 9 / 6;
                            break;
                        default:
                            break;
                    }
                    drawSprite(graphics, x, y, z, cellType(x, y, z), px, py, cellColor(x, y, z), cellExtra(x, y, z));
                }
            }
        }
    }

    private static void drawBlocks(Graphics graphics, int left, int top, int right, int bottom) {
        // Same as drawBlocks, but skips cells whose 22×24 box misses the given rectangle.
        for (int y = 0; y < 7; y++) {
            for (int z = 0; z < 6; z++) {
                for (int x = 0; x < 7; x++) {
                    if (cellType(x, y, z) == -1)
                        continue;
                    int px = boardX + 76 + 11 * x - 11 * y;
                    int py = boardY + 55 + 9 * y + 9 * x + z * -11;
                    switch (cellMotion(x, y, z)) {
                        case 0:
                        case 2:
                            px += selected * 11 / 2;
                            py += selected * 9 / 2;
                            break;
                        case 1:
                        case 3:
                            px -= selected * 11 / 2;
                            py += selected * 9 / 2;
                            break;
                        case 4:
                        case 11:
                            py += selected * 9 / 2;
                            break;
                        case 5:
                        case 10:
                            py += selected * 9 / 2;
                            break;
                        case 7:
                            py += (6 - growFrame) * 9 / 6;
                            break;
                        default:
                            break;
                    }
                    if (px + 22 > left && px < right && py + 24 > top && py < bottom) {
                        drawSprite(graphics, x, y, z, cellType(x, y, z), px, py, cellColor(x, y, z), cellExtra(x, y, z));
                    }
                }
            }
        }
    }

    private static void drawCursor(Graphics graphics) {
        // Draws the current piece in its rim cell while idle; a type-3 piece stays visible during
        // a turn as well.
        if (shifting == 0 && (slidePending == 0 && busy == 0 && dropPending == 0 && dropActive == 0 || curType == 3)) {
            int px = boardX + 76 + 11 * cursorX - 11 * cursorY;
            int py = boardY + 55 + 9 * cursorY + 9 * cursorX;
            drawSprite(graphics, -1, -1, -1, curType, px, py, curColor, curExtra);
        }
    }

    private static void drawHint(Graphics graphics) {
        // While comboFrame is below 24, shows the matched colour's block at the top centre with
        // the 6-frame hint animation over it, changing frame every second tick.
        if (comboFrame < 24) {
            blockSprite.setFrame(comboColor);
            blockSprite.setPosition((screenWidth - 22) / 2 + 0, 1);
            blockSprite.paint(graphics);
            backgroundSprite.setFrame(comboFrame / 2 % 6);
            backgroundSprite.setPosition((screenWidth - 31) / 2 + 0, 3);
            backgroundSprite.paint(graphics);
        }
    }

    private static void drawTopHud(Graphics graphics) {
        // Top-left HUD: movesLeft and whole seconds left, each centred in the first 60 pixels and
        // raised by curMark while the HUD slides in. The mode-0 icon and the blinking low-time
        // icon are drawn over it.
        Gfx.setFont(fontHandle);
        Gfx.drawImage(graphics, hudImages[0], 0, -curMark, 20);
        String scoreText = "" + movesLeft;
        Gfx.drawText(graphics, scoreText, 60 - Gfx.stringWidth(Gfx.currentFont(graphics), scoreText) >> 1, 3 - curMark,
                20);
        String timeText = "" + timeLeft / 1000L;
        Gfx.drawText(graphics, timeText, 60 - Gfx.stringWidth(Gfx.currentFont(graphics), timeText) >> 1, 17 - curMark,
                20);
        if (gameMode == 0)
            Gfx.drawImage(graphics, hudImages[4], 53, 0 - curMark, 20);
        if (timeLeft <= 15000L && timeLeft > 0L && lastSecondFlash < 4)
            Gfx.drawImage(graphics, hudImages[3], 51, 14 - curMark, 20);
        lastSecondFlash++;
        lastSecondFlash %= 8;
    }

    private static void drawRightHud(Graphics graphics) {
        // Shows the game total plus the current level's score; a sum of 0 or below is shown as 0.
        Gfx.setFont(fontHandle);
        Gfx.drawImage(graphics, hudImages[1], screenWidth - hudImages[1].getWidth(), -curMark, 20);
        String scoreText;
        if (totalScore + scoreTotal > 0)
            scoreText = "" + (totalScore + scoreTotal);
        else
            scoreText = "0";
        int textWidth = Gfx.stringWidth(Gfx.currentFont(graphics), scoreText);
        Gfx.drawText(graphics, scoreText, screenWidth - (76 + textWidth >> 1), 6 - curMark, 20);
    }

    private static void drawBottomHud(Graphics graphics) {
        // Shows the level number counted from 1, sliding up from below by curMark.
        Gfx.setFont(fontHandle);
        Gfx.drawImage(graphics, hudImages[2], screenWidth - hudImages[2].getWidth(),
                screenHeight - hudImages[2].getHeight() + curMark, 20);
        String levelText = "" + (levelNumber + 1);
        int textWidth = Gfx.stringWidth(Gfx.currentFont(graphics), levelText);
        Gfx.drawText(graphics, levelText, screenWidth - (56 + textWidth >> 1), screenHeight - 16 + curMark, 20);
    }

    private static void drawHuds(Graphics graphics) {
        drawTopHud(graphics);
        drawRightHud(graphics);
        drawBottomHud(graphics);
    }

    private static void drawMoving(Graphics graphics) {
        // Draws the piece sliding from the queue to the cursor, while shifting and not waiting for
        // a stage step.
        if (shifting == 1 && waitLevel == 0) {
            int px = boardX + 76 + 11 * cursorX - 11 * cursorY;
            int py = boardY + 55 + 9 * cursorY + 9 * cursorX;
            drawSprite(graphics, -1, -1, -1, slideType, px + slideStep * dropOffsetX, py + slideStep * dropOffsetY,
                    slideColor, slideExtra);
        }
    }

    private static void drawQueue(Graphics graphics) {
        // Draws queue slots 2, 1, 0 at x 0, 22 and 44 along the bottom, all shifted left by
        // slideStep×22/5, so at step 5 the row sits one slot (22 pixels) further left.
        for (int i = 2; i >= 0; i--)
            drawSprite(graphics, -1, -1, -1, queueTypes[i], (3 - i - 1) * 22 + 0 - slideStep * 22 / 5,
                    screenHeight - 24 - 1, queueColors[i], queueExtras[i]);
    }

    private static void showPanel(int mode) {
        // Opens panel mode, or closes the panel for any mode outside 0..8. It fills messageBox
        // with the panel's lines; panels 5 and 6 add one line per score part, with the door line
        // only in subMode 0. The text is laid out inside the full-size frame with 17- and 10-pixel
        // margins, and the method records whether it needs scrolling. The marker restarts at the
        // left bound only when no panel was open.
        Gfx.setFont(fontIndex);
        if (dialogMode == -1) {
            dialogDir = 0;
            dialogTurning = 0;
            dialogPos = 5;
            dialogOffset = (screenWidth - 40 * buttonWidths[2] / 100 >> 1) - 9;
        }
        dialogMode = mode;
        messageBox.clear();
        if (mode == 0) {
            messageBox.addLine(Text.lookup("") + " " + movesLeft + " " + Text.lookup(""));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup(""));
        } else if (mode == 1) {
            messageBox.addLine(Text.lookup("") + " " + movesLeft + " " + Text.lookup("gpu"));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup(""));
        } else if (mode == 2) {
            messageBox.addLine(Text.lookup(""));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup(""));
        } else if (mode == 3) {
            messageBox.addLine(Text.lookup(""));
            messageBox.addLine(Text.lookup("got"));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup(""));
        } else if (mode == 4) {
            messageBox.addLine(Text.lookup(""));
            messageBox.addLine(Text.lookup(""));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup(""));
        } else if (mode == 5) {
            messageBox.addLine(Text.lookup(""));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup("") + "  " + numberToText(scoreBase));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(scoreBonus));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(scoreTime));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(scoreDone));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(blockPenalty));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(markedPenalty));
            if (subMode == 0)
                messageBox.addLine(Text.lookup("") + "  " + numberToText(doorPenalty));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(scoreTotal));
        } else if (mode == 6) {
            messageBox.addLine(Text.lookup(""));
            messageBox.addLine("\n");
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalBase));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalBonus));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalTime));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalDone));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalBlockPenalty));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalMarkedPenalty));
            if (subMode == 0)
                messageBox.addLine(Text.lookup("") + "  " + numberToText(totalDoorPenalty));
            messageBox.addLine(Text.lookup("") + "  " + numberToText(totalScore));
        } else if (mode == 7) {
            messageBox.addLine(Text.lookup(""));
        } else if (mode == 8) {
            messageBox.addLine(Text.lookup(""));
        } else {
            dialogSize = -1;
            dialogMode = -1;
            return;
        }
        messageBox.layout((screenWidth - buttonWidths[2]) / 2 + 17, (screenHeight - buttonHeights[2]) / 2 + 10,
                (screenWidth + buttonWidths[2]) / 2 - 17, (screenHeight + buttonHeights[2]) / 2 - 10, 0);
        if (messageBox.contentHeight <= messageBox.viewHeight)
            dialogScrollable = false;
        else
            dialogScrollable = true;
        messageBox.finishLayout();
        if (dialogMode != -1)
            setDirty(256);
    }

    private static void drawDialog(Graphics graphics) {
        // Draws the marker sprite at dialogOffset, 7 pixels above the full-size frame, using frame
        // dialogPos.
        int py = (screenHeight - buttonHeights[2] >> 1) - 12 + 5;
        scrollBar.setFrame(dialogPos);
        scrollBar.setPosition(dialogOffset, py);
        scrollBar.paint(graphics);
    }

    private static void drawMessage(Graphics graphics) {
        // Draws the panel frame at its current size: a black fill, border tiles repeated
        // dialogSize+1 times along each edge (42 wide, 50 tall), and four corners. At full size it
        // also draws the text and the marker.
        if (dialogMode == -1 || dialogSize == -1)
            return;
        Gfx.setFont(fontIndex);
        int px = screenWidth - buttonWidths[dialogSize] >> 1;
        int py = screenHeight - buttonHeights[dialogSize] >> 1;
        Gfx.setColor(graphics, 0);
        Gfx.fillRect(graphics, px + 4 + 1, py + 4 + 1, buttonWidths[dialogSize] - 8 - 2,
                buttonHeights[dialogSize] - 8 - 2);
        for (int i = 0; i < dialogSize + 1; i++) {
            Gfx.drawImage(graphics, menuImages[4], px + 10 + i * 42, py + 4, 20);
            Gfx.drawImage(graphics, menuImages[4], px + 10 + i * 42, py + 10 + (dialogSize + 1) * 50 + 1, 20);
            Gfx.drawImage(graphics, menuImages[5], px + 4, py + 10 + i * 50, 20);
            Gfx.drawImage(graphics, menuImages[5], px + 10 + (dialogSize + 1) * 42 + 1, py + 10 + i * 50, 20);
        }
        Gfx.drawImage(graphics, menuImages[0], px, py, 20);
        Gfx.drawImage(graphics, menuImages[1], px + 10 + (dialogSize + 1) * 42, py, 20);
        Gfx.drawImage(graphics, menuImages[2], px, py + 10 + (dialogSize + 1) * 50, 20);
        Gfx.drawImage(graphics, menuImages[3], px + 10 + (dialogSize + 1) * 42, py + 10 + (dialogSize + 1) * 50, 20);
        if (dialogSize == 2) {
            Gfx.setColor(graphics, 9144713);
            messageBox.draw(graphics, true, dialogScrollable);
            drawDialog(graphics);
        }
    }

    // === Dirty tracking ===
    private static void setDirty(int mask) {
        dirtyMask |= mask;
    }

    private static void markDirty(int left, int top, int right, int bottom) {
        // Adds a rectangle to the board repaint area and flags the board and HUD passes. An
        // all-zero rectangle means nothing is pending, so the first call takes its rectangle as
        // given. Later calls widen it and clamp to the screen only the sides they move.
        setDirty(1);
        setDirty(16);
        setDirty(32);
        setDirty(64);
        if (dirtyLeft == 0 && dirtyTop == 0 && dirtyRight == 0 && dirtyBottom == 0) {
            dirtyLeft = left;
            dirtyTop = top;
            dirtyRight = right;
            dirtyBottom = bottom;
            return;
        }
        if (left < dirtyLeft) {
            dirtyLeft = left;
            if (dirtyLeft < 0)
                dirtyLeft = 0;
        }
        if (right > dirtyRight) {
            dirtyRight = right;
            if (dirtyRight > screenWidth)
                dirtyRight = screenWidth;
        }
        if (top < dirtyTop) {
            dirtyTop = top;
            if (dirtyTop < 0)
                dirtyTop = 0;
        }
        if (bottom > dirtyBottom) {
            dirtyBottom = bottom;
            if (dirtyBottom > screenHeight)
                dirtyBottom = screenHeight;
        }
    }

    private static void refreshCursorCells() {
        // Marks the path lanes of both the previous and the current cursor position, so drawPath's
        // markers are erased and redrawn after the cursor moves or the board changes.
        if (lastCursorX != cursorX || lastCursorY != cursorY) {
            if (lastCursorX == 7) {
                for (int x = 6; x >= 0 && board[x][lastCursorY][0][0] == -1; x--) {
                    int px = boardX + 76 + 11 * x - 11 * lastCursorY;
                    int py = boardY + 55 + 9 * lastCursorY + 9 * x;
                    markDirty(px, py, px + 22, py + 24);
                }
            } else {
                for (int y = 6; y >= 0 && board[lastCursorX][y][0][0] == -1; y--) {
                    int px = boardX + 76 + 11 * lastCursorX - 11 * y;
                    int py = boardY + 55 + 9 * y + 9 * lastCursorX;
                    markDirty(px, py, px + 22, py + 24);
                }
            }
        }
        if (cursorX == 7) {
            for (int x = 6; x >= 0 && board[x][cursorY][0][0] == -1; x--) {
                int px = boardX + 76 + 11 * x - 11 * cursorY;
                int py = boardY + 55 + 9 * cursorY + 9 * x;
                markDirty(px, py, px + 22, py + 24);
            }
        } else {
            for (int y = 6; y >= 0 && board[cursorX][y][0][0] == -1; y--) {
                int px = boardX + 76 + 11 * cursorX - 11 * y;
                int py = boardY + 55 + 9 * y + 9 * cursorX;
                markDirty(px, py, px + 22, py + 24);
            }
        }
    }

    public static boolean renderAll(Graphics graphics, boolean force) {
        // In gameStates 0 and 1 it paints the whole intro or reveal view. In the play and panel
        // states it repaints, under clipping, only the parts named in dirtyMask, unless force or
        // redrawAll asks for everything. It then clears the dirty state and records the cursor,
        // slide step and shown second for the next comparison. Returns true.
        if (gameState == 0) {
            drawLevelBanner(graphics);
            drawHuds(graphics);
            drawMessage(graphics);
        } else if (gameState == 1) {
            drawLevelBanner(graphics);
            drawCells(graphics);
            drawHuds(graphics);
        } else if (gameState == 2 || gameState == 4 || gameState == 3 || gameState == 5 || gameState == 6
                || gameState == 7) {
            if (!force && redrawAll != 1) {
                // Bit 1 repaints the union rectangle gathered by markDirty; the clipped drawBlocks
                // skips cells outside it.
                if ((dirtyMask & 1) == 1) {
                    graphics.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
                    drawLevelBanner(graphics);
                    drawPath(graphics);
                    drawBlocks(graphics, dirtyLeft, dirtyTop, dirtyRight, dirtyBottom);
                    drawCursor(graphics);
                    drawQueue(graphics);
                }
                if ((dirtyMask & 8) == 8) {
                    // Erases the old cursor cell before the new one is drawn.
                    if (lastCursorX != cursorX || lastCursorY != cursorY) {
                        int px = boardX + 76 + 11 * lastCursorX - 11 * lastCursorY;
                        int py = boardY + 55 + 9 * lastCursorY + 9 * lastCursorX;
                        int qx = px + 22;
                        int qy = py + 24;
                        graphics.setClip(px, py, 22, 24);
                        drawLevelBanner(graphics);
                        drawPath(graphics);
                        drawBlocks(graphics, px, py, qx, qy);
                        drawQueue(graphics);
                    }
                    int px = boardX + 76 + 11 * cursorX - 11 * cursorY;
                    int py = boardY + 55 + 9 * cursorY + 9 * cursorX;
                    int qx = px + 22;
                    int qy = py + 24;
                    graphics.setClip(px, py, 22, 24);
                    drawLevelBanner(graphics);
                    drawPath(graphics);
                    drawBlocks(graphics, px, py, qx, qy);
                    drawCursor(graphics);
                    drawQueue(graphics);
                }
                if ((dirtyMask & 16) == 16) {
                    int right = 0 + hudImages[0].getWidth();
                    int bottom = 0 + hudImages[0].getHeight();
                    graphics.setClip(0, 0, hudImages[0].getWidth(), hudImages[0].getHeight());
                    // The board under the HUD is redrawn only while the HUD slides or the warning
                    // blinks; otherwise the HUD image alone covers its area.
                    if (blinkFlag == 1 || timeWarning == 1) {
                        drawLevelBanner(graphics);
                        drawBlocks(graphics, 0, 0, right, bottom);
                    }
                    drawTopHud(graphics);
                    drawHint(graphics);
                    drawMessage(graphics);
                }
                if ((dirtyMask & 32) == 32) {
                    int left;
                    int right = (left = screenWidth - hudImages[1].getWidth()) + hudImages[1].getWidth();
                    int bottom = 0 + hudImages[1].getHeight();
                    graphics.setClip(left, 0, hudImages[1].getWidth(), hudImages[1].getHeight());
                    if (blinkFlag == 1) {
                        drawLevelBanner(graphics);
                        drawBlocks(graphics, left, 0, right, bottom);
                    }
                    drawRightHud(graphics);
                    drawHint(graphics);
                    drawMessage(graphics);
                }
                if ((dirtyMask & 64) == 64) {
                    int left = screenWidth - hudImages[2].getWidth();
                    int top = screenHeight - hudImages[2].getHeight();
                    int right = left + hudImages[2].getWidth();
                    int bottom = top + hudImages[2].getHeight();
                    graphics.setClip(left, top, hudImages[2].getWidth(), hudImages[2].getHeight());
                    if (blinkFlag == 1) {
                        drawLevelBanner(graphics);
                        drawBlocks(graphics, left, top, right, bottom);
                    }
                    drawBottomHud(graphics);
                    drawMessage(graphics);
                }
                if ((dirtyMask & 128) == 128) {
                    int left;
                    // The hint area, 31 wide and 25 tall at the top centre, overlaps the HUD
                    // images, which are redrawn inside its clip.
                    int right = (left = (screenWidth - 31) / 2 + 0) + 31;
                    graphics.setClip(left, 0, 31, 25);
                    drawLevelBanner(graphics);
                    drawBlocks(graphics, left, 0, right, 25);
                    drawTopHud(graphics);
                    drawRightHud(graphics);
                    drawHint(graphics);
                    drawMessage(graphics);
                }
                if ((dirtyMask & 2) == 2) {
                    // Erases the sliding piece's previous position before drawing its new one.
                    if (lastSlideStep <= 5) {
                        int px = boardX + 76 + 11 * cursorX - 11 * cursorY + lastSlideStep * dropOffsetX;
                        int py = boardY + 55 + 9 * cursorY + 9 * cursorX + lastSlideStep * dropOffsetY;
                        int qx = px + 22;
                        int qy = py + 24;
                        graphics.setClip(px, py, 22, 24);
                        drawLevelBanner(graphics);
                        drawBlocks(graphics, px, py, qx, qy);
                    }
                    graphics.setClip(boardX + 76 + 11 * cursorX - 11 * cursorY + slideStep * dropOffsetX,
                            boardY + 55 + 9 * cursorY + 9 * cursorX + slideStep * dropOffsetY, 22, 24);
                    drawMoving(graphics);
                }
                if ((dirtyMask & 4) == 4) {
                    // The queue strip is 66 pixels wide, three 22-pixel slots at the bottom left.
                    graphics.setClip(0, screenHeight - 24 - 1, 66, 24);
                    drawLevelBanner(graphics);
                    drawCursor(graphics);
                    drawMoving(graphics);
                    drawQueue(graphics);
                }
                if ((dirtyMask & 256) == 256) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawMessage(graphics);
                }
                if ((dirtyMask & 512) == 512) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawDialog(graphics);
                }
            } else {
                // Full repaint in painter's order: backdrop, path, cells, cursor, HUDs, hint,
                // sliding piece, queue, panel.
                redrawAll = 0;
                drawLevelBanner(graphics);
                drawPath(graphics);
                drawBlocks(graphics);
                drawCursor(graphics);
                drawHuds(graphics);
                drawHint(graphics);
                drawMoving(graphics);
                drawQueue(graphics);
                drawMessage(graphics);
            }
            // Reset after drawing, so the next frame starts with an empty repaint set.
            dirtyMask = 0;
            dirtyLeft = 0;
            dirtyRight = 0;
            dirtyTop = 0;
            dirtyBottom = 0;
            lastCursorX = cursorX;
            lastCursorY = cursorY;
            lastSlideStep = slideStep;
            lastSecond = timeLeft / 1000L;
            blinkFlag = 0;
            timeWarning = 0;
        }
        return true;
    }

    public static void renderRegion(Graphics graphics, int left, int top, int width, int height) {
        // Repaints one rectangle with the backdrop, bottom HUD and panel.
        graphics.setClip(left, top, width, height);
        drawLevelBanner(graphics);
        drawBottomHud(graphics);
        drawMessage(graphics);
    }

    // === Menu ===
    private static void setMenu(byte[] data, int index) {
        // Installs a menu and counts its visible items: non-negative codes, excluding 4 without a
        // valid save and 12 when only one language exists. The selection defaults to 1, then moves
        // to the first entry equal to index, or, with index −1, to the first entry other than −1.
        Game.menuItems = data;
        Game.itemCount = 0;
        for (int i = 0; i < Game.menuItems.length; i++) {
            if (Game.menuItems[i] >= 0 && (Game.menuItems[i] != 4 || Game.saveValid != 0)
                    && (Game.menuItems[i] != 12 || Text.langCount() > 1))
                Game.itemCount++;
        }
        Game.selectedItem = 1;
        if (index != -1) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == index) {
                    Game.selectedItem = i;
                    return;
                }
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != -1) {
                    Game.selectedItem = i;
                    return;
                }
            }
        }
    }

    public static int handleMenuKey(int key) {
        // Menu actions by item code. 51/52 pick the game mode and open the sub-mode menu; 60/61
        // pick the sub-mode and open the settings menu; 70 starts a game. 62, 74, 81 and 106 go
        // back, 80 and 100 open the options and info menus, 101 to 105 open info pages, and 90
        // frees menu images. The return value tells the caller what to show next; unknown codes
        // come back unchanged.
        if (key == 51) {
            chosenGameMode = 1;
            setMenu(new byte[] { -1, 60, 61, 62 }, 60);
            return 51;
        }
        if (key == 52) {
            chosenGameMode = 0;
            setMenu(new byte[] { -1, 60, 61, 62 }, 60);
            return 52;
        }
        if (key == 60) {
            chosenSubMode = 1;
            setMenu(new byte[] { -1, 70, 71, 72, 73, 74 }, 2);
            return 60;
        }
        if (key == 61) {
            chosenSubMode = 0;
            setMenu(new byte[] { -1, 70, 71, 72, 73, 74 }, 2);
            return 61;
        }
        if (key == 80) {
            setMenu(new byte[] { -1, 10, 12, 81 }, 12);
            return 80;
        }
        if (key == 70) {
            // Starting copies the menu choices into the live fields and derives levelSave as 6 for
            // gameMode 0, plus 3 for subMode 0, plus difficulty, so mode 0, sub-mode 1, difficulty
            // 2 gives 8.
            levelKind = chosenLevelKind;
            levelNumber = chosenLevel;
            difficulty = chosenDifficulty;
            gameMode = chosenGameMode;
            subMode = chosenSubMode;
            levelSave = 0;
            if (gameMode == 0)
                levelSave = 6;
            if (subMode == 0)
                levelSave += 3;
            levelSave += difficulty;
            Game.level = levelSave;
            return 2;
        }
        if (key == 62) {
            if (chosenGameMode == 1)
                setMenu(Game.mainMenu, 51);
            else
                setMenu(Game.mainMenu, 52);
            return 1;
        }
        if (key == 74) {
            if (chosenSubMode == 1)
                setMenu(new byte[] { -1, 60, 61, 62 }, 60);
            else
                setMenu(new byte[] { -1, 60, 61, 62 }, 61);
            if (chosenGameMode == 1)
                return 51;
            return 52;
        }
        if (key == 81) {
            setMenu(Game.mainMenu, 80);
            return 1;
        }
        if (key == 90) {
            unloadBackground();
            return 5;
        }
        if (key == 100) {
            setMenu(new byte[] { -1, 101, 102, 103, 104, 105, 106 }, 101);
            return 100;
        }
        if (key == 101) {
            infoPage = 101;
            pageReady = 1;
            return 3;
        }
        if (key == 102) {
            infoPage = 102;
            pageReady = 1;
            return 3;
        }
        if (key == 103) {
            infoPage = 103;
            pageReady = 1;
            return 3;
        }
        if (key == 104) {
            infoPage = 104;
            pageReady = 1;
            return 3;
        }
        if (key == 105) {
            infoPage = 105;
            pageReady = 1;
            return 3;
        }
        if (key == 106) {
            setMenu(Game.mainMenu, 100);
            return 1;
        }
        return key;
    }

    public static int handleOptionKey(int key, int code) {
        // Handles the option row under the selection. Item 10 toggles music. Items 71, 72 and 73
        // cycle level kind (0..2), start level (0..49) and difficulty (0..2) with wrap-around,
        // with right or select stepping up and left stepping down; these return 60 or 61 to match
        // chosenSubMode. Other keys go to Game.menuKey, and −1 is returned.
        if (Game.menuItems[Game.selectedItem] == 10 && Input.pressed(key)) {
            if (Game.musicMuted == 1) {
                Game.musicMuted = 0;
                Game.soundBank.setEnabled(false);
                Game.pendingOff = 1;
            } else {
                Game.musicMuted = 1;
                Game.soundBank.setEnabled(true);
                Game.resetMusic();
            }
            // Once music was switched off with pendingOff set, the select sound is requested and
            // code is returned at once.
            if (Game.pendingOff == 1 && Game.musicMuted == 0) {
                Game.playSound(Game.sfxSelect, 0);
                Game.menuConfirmed = true;
                return code;
            }
        } else if (Game.menuItems[Game.selectedItem] == 71 && (Input.pressed(key) || Input.isRight(key))) {
            chosenLevelKind++;
            if (chosenLevelKind == 3)
                chosenLevelKind = 0;
            if (chosenSubMode == 1)
                return 60;
            return 61;
        } else if (Game.menuItems[Game.selectedItem] == 71 && Input.isLeft(key)) {
            chosenLevelKind--;
            if (chosenLevelKind < 0)
                chosenLevelKind = 2;
            if (chosenSubMode == 1)
                return 60;
            return 61;
        } else if (Game.menuItems[Game.selectedItem] == 72 && (Input.pressed(key) || Input.isRight(key))) {
            chosenLevel++;
            if (chosenLevel == 50)
                chosenLevel = 0;
            if (chosenSubMode == 1)
                return 60;
            return 61;
        } else if (Game.menuItems[Game.selectedItem] == 72 && Input.isLeft(key)) {
            chosenLevel--;
            if (chosenLevel < 0)
                chosenLevel = 49;
            if (chosenSubMode == 1)
                return 60;
            return 61;
        } else if (Game.menuItems[Game.selectedItem] == 73 && (Input.pressed(key) || Input.isRight(key))) {
            chosenDifficulty++;
            if (chosenDifficulty == 3)
                chosenDifficulty = 0;
            if (chosenSubMode == 1)
                return 60;
            return 61;
        } else if (Game.menuItems[Game.selectedItem] == 73 && Input.isLeft(key)) {
            chosenDifficulty--;
            if (chosenDifficulty < 0)
                chosenDifficulty = 2;
            if (chosenSubMode == 1)
                return 60;
            return 61;
        } else
            Game.menuKey(key, Game.menuItems, 0);
        return -1;
    }

    public static boolean drawCredits(Graphics graphics) {
        // Menu screen: background, title, then Game.drawMenu in the area from 20 pixels below the
        // title down to one twentieth of the screen height above the bottom. Returns false.
        drawFrame(graphics);
        drawTitle(graphics);
        Game.drawMenu(graphics, Game.menuItems, 0 + Game.menuX,
                screenHeight / 20 + Game.boardImage.getHeight() + 20 + Game.menuY, Game.backgroundImage.getWidth(),
                screenHeight - (screenHeight / 20 + Game.boardImage.getHeight() + 20) - screenHeight / 20, 1,
                11382110, 16711680, Game.itemCount);
        return false;
    }

    public static String optionLabel(int key) {
        // Builds the label for a menu code from Text lookups. Settings rows 71 to 73 append the
        // current choice, with the level shown counted from 1, and item 10 appends the music
        // state. Unknown codes give an empty label.
        if (key == 51)
            return Text.lookup("");
        if (key == 52)
            return Text.lookup("");
        if (key == 60)
            return Text.lookup("");
        if (key == 61)
            return Text.lookup("");
        if (key == 71) {
            StringBuffer buffer;
            (buffer = new StringBuffer("")).append(" ");
            if (chosenLevelKind == 0)
                buffer.append(Text.lookup(""));
            else if (chosenLevelKind == 1)
                buffer.append(Text.lookup(""));
            else if (chosenLevelKind == 2)
                buffer.append(Text.lookup(""));
            buffer.append(" ");
            return buffer.append("").toString();
        }
        if (key == 72) {
            StringBuffer buffer;
            (buffer = new StringBuffer("")).append(" ");
            buffer.append(Text.lookup(""));
            buffer.append(" ");
            buffer.append(chosenLevel + 1);
            buffer.append(" ");
            return buffer.append("").toString();
        }
        if (key == 73) {
            StringBuffer buffer;
            (buffer = new StringBuffer("")).append(" ");
            if (chosenDifficulty == 0)
                buffer.append(Text.lookup(""));
            else if (chosenDifficulty == 1)
                buffer.append(Text.lookup(""));
            else if (chosenDifficulty == 2)
                buffer.append(Text.lookup(""));
            buffer.append(" ");
            return buffer.append("").toString();
        }
        if (key == 70)
            return Text.lookup("");
        if (key == 80)
            return Text.lookup("");
        if (key == 62 || key == 74 || key == 81 || key == 106)
            return Text.lookup("");
        if (key == 10) {
            StringBuffer buffer;
            (buffer = new StringBuffer(Text.lookup(""))).append(" ");
            return buffer.append(Game.musicMuted == 0 ? Text.lookup("off") : Text.lookup("")).toString();
        }
        if (key == 12)
            return Text.lookup("");
        if (key == 90)
            return Text.lookup("");
        if (key == 100)
            return Text.lookup("");
        if (key == 101)
            return Text.lookup("");
        if (key == 102)
            return Text.lookup("");
        if (key == 103)
            return Text.lookup("");
        if (key == 104)
            return Text.lookup("");
        if (key == 105)
            return Text.lookup("");
        return "";
    }

    public static int clipToScreen(Graphics graphics) {
        // Resets the clip to the whole screen and returns 0.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    private static void loadSounds() {
        // Loads the five effect handles that updateFrame plays through the playSound flags.
        sound1 = Game.soundBank.load("");
        sound2 = Game.soundBank.load("");
        sound3 = Game.soundBank.load("");
        sound4 = Game.soundBank.load("");
        sound5 = Game.soundBank.load("");
    }

    public static void drawCreditsScreen(Graphics graphics) {
        // Two-step info page. The first frame after a selection draws the title and a centred
        // heading only. The next frame fills messageBox once with the page text and lays it out.
        // Every later frame draws it at its scroll position.
        drawFrame(graphics);
        Gfx.setColor(graphics, 0XFFFFFF);
        if (pageReady == 1) {
            pageReady = 0;
            pageDrawn = 0;
            drawTitle(graphics);
            String title = Text.lookup("");
            Gfx.drawText(graphics, title, (screenWidth - Gfx.stringWidth(Gfx.currentFont(graphics), title)) / 2,
                    (screenHeight - Gfx.fontHeight(Gfx.currentFont(graphics))) / 2, 0);
            return;
        }
        if (pageDrawn == 0) {
            pageDrawn = 1;
            Game.messageBox.clear();
            if (infoPage == 101)
                Game.messageBox.addLine(Text.lookup(""));
            else if (infoPage == 102)
                Game.messageBox.addLine(Text.lookup(""));
            else if (infoPage == 103)
                Game.messageBox.addLine(Text.lookup(""));
            else if (infoPage == 104)
                Game.messageBox.addLine(Text.lookup(""));
            else if (infoPage == 105)
                Game.messageBox.addLine(
                        "credits\n\nnorthgate games\n\ncreative director:\n* alan mercer\n\nproducer\n* pavel orlik\n\nassistant producer:\n* emil dorn\n\ngame developer (j2me):\n* marek lenz\n\ngame developer (brew):\n* omar sadiq\n\nart:\n* ned quillan\n* tomas wirth\n* jan sobel\n\nqa manager:\n* erik falk\n\nqa lead:\n* paul marsh\n\nqa testers:\n* noah vale-ortiz\n* otto brellmann\n* rick dale\n* simon hale\n* nadia kurz\n* fabian rott\n* dieter lang\n* adrian pelc\n* igor malek\n* felix oberg\n* dario fenn\n* kamil brand\n* radek nowy-tran\n* olaf kresz\n* martin haupt\n* kuba zielny\n\np4p server:\n* ivan sorin\n* leon bartel\n\np4p client:\n* grant mills\n\nprize fulfillment coordinator:\n* ella stone\n\nmusic composer:\n* roman gajda\n\ndeployment:\n* brian hollis\n* colin webb\n* jens ahlers\n\ndirector of production:\n* uwe steil\n\nvp of games:\n* frank ober\n\nspecial thanks:\n* ansel morrow\n* tobias lark\n* rolf lang\n* petra hein\n* sonja reck\n* vera kolb\n* ilona fekete\n* glen porter\n* holly brandt\n* neil archer\n* mira\n\ncontact us at\nwww.northgate.example\n\ncopyright (c)2007 northgate entertainment, inc.\ncopyright (c)2004, 2007 brightplay, llc.\ncubis is a (r) trademark of brightplay, llc\nwww.brightplay.example\n\nbrightplay, llc\n\nexecutive producer:\n* victor drum\n\nproject manager:\n* sean doyle\n\nqa:\n* dwayne price\n\n\nv1.2.2");
            Gfx.layoutDialog(Game.messageBox, screenWidth, screenHeight);
        }
        Game.messageBox.draw(graphics, false, true);
    }

    public static void handleCreditsKey(int key) {
        // Up and down scroll one line, left and right one page. Any other key closes the page and
        // returns to the info menu with the same page selected.
        if (Input.isUp(key))
            Game.messageBox.scroll(-1);
        else if (Input.isDown(key))
            Game.messageBox.scroll(1);
        else if (Input.isLeft(key))
            Game.messageBox.pageUp();
        else if (Input.isRight(key))
            Game.messageBox.pageDown();
        else {
            Game.messageBox.clear();
            Game.closeCredits();
            setMenu(new byte[] { -1, 101, 102, 103, 104, 105, 106 }, infoPage);
        }
    }
}
