/*
 * Holds a game as CubisGame.writeState writes it, so tests can read it, change fields and hand it
 * back through readState. The stream holds a leading string, four option bytes and, only when
 * options[3] is 1, the game: flags, 20 scores, stages, time, moves, four counts, a list of
 * occupied cells, then the raw bytes kept in rest. read parses in that order and load writes in
 * the same order, so a field edited between them reaches the game. queue and tail find the pieces
 * inside rest from lengths stored there. still prepares a quiet board that Phone.drop sees as
 * still.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A game in CubisGame's save format: read from writeState, changed, and handed back to readState
final class Save {
    // flags: levelKind, levelNumber, difficulty, gameMode, subMode, levelSave, gameState, ...
    static final int LEVEL = 1;
    static final int GAME_STATE = 6;
    // scores: totalScore, scoreTotal, scoreBase, scoreBonus, scoreTime, scoreDone, penalties ...
    static final int TOTAL = 0;
    static final int SCORE = 1;
    static final int BONUS = 3;
    static final int TIME_BONUS = 4;
    static final int MULTIPLIER = 19;
    // tail: curType, curColor, curExtra, cursorX, cursorY, ...
    static final int CUR_TYPE = 0;
    static final int CUR_COLOR = 1;
    static final int CURSOR_X = 3;
    static final int CURSOR_Y = 4;

    byte[] options = new byte[4];
    byte[] flags = new byte[19];
    int[] scores = new int[20];
    byte[] stages = new byte[4];
    long timeLeft;
    int movesLeft;
    short[] counts = new short[4];
    // [x][y][z] type, aux1, aux2 (colour), aux3, aux4; type -1 is empty
    byte[][][][] board = new byte[7][7][6][5];
    /**
     * Everything after the cell list, kept as raw bytes so load writes it back unchanged unless
     * edited.
     */
    byte[] rest;

    static Save read() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CubisGame.writeState(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Save save = new Save();
        in.readUTF();
        in.readFully(save.options);
        // With options[3] not 1, no game follows: the fields keep their defaults and rest stays
        // null.
        if (save.options[3] != 1)
            return save;
        in.readFully(save.flags);
        for (int i = 0; i < save.scores.length; i++)
            save.scores[i] = in.readInt();
        in.readFully(save.stages);
        save.timeLeft = in.readLong();
        save.movesLeft = in.readShort();
        for (int i = 0; i < save.counts.length; i++)
            save.counts[i] = in.readShort();
        // The stream lists only occupied cells, so every cell is first set empty.
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                for (int z = 0; z < 6; z++)
                    save.board[x][y][z] = new byte[] { -1, -1, -1, -1, -1 };
        for (int n = in.readShort(); n > 0; n--) {
            byte x = in.readByte();
            byte y = in.readByte();
            byte z = in.readByte();
            // Each entry is x, y, z and then five bytes read straight into that cell's array.
            in.readFully(save.board[x][y][z]);
        }
        // On a ByteArrayInputStream, available is exactly the number of bytes left.
        save.rest = new byte[in.available()];
        in.readFully(save.rest);
        return save;
    }

    // After the blocks and the palette: the queue as (type, colour, extra), then the tail
    int queue() {
        // rest opens with counts[1] two-byte entries, then a length byte L at index at. The queue
        // starts at at + 3 + L and its piece count sits just before it. For example, counts[1] = 2
        // and L = 3 put the queue at 10.
        int at = counts[1] * 2;
        return at + 3 + rest[at];
    }

    // The current piece, the cursor and the rest
    int tail() {
        // Skips three bytes per queued piece; with the queue at 10 and a count of 3, the tail
        // starts at 19.
        return queue() + rest[queue() - 1] * 3;
    }

    // An empty board with no move under way and the current piece at the cursor
    Save still(int type, int color, int extra, int cursorX, int cursorY) {
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                for (int z = 0; z < 6; z++)
                    board[x][y][z] = new byte[] { -1, -1, -1, -1, -1 };
        // Phone.drop treats a nonzero flag from index 9 up (16 excepted) or a nonzero tail + 14 as
        // motion, so clearing them lets drop start from a still board.
        for (int i = 9; i < flags.length; i++)
            flags[i] = 0;
        flags[GAME_STATE] = 2;
        stages[3] = -1;
        byte[] piece = { (byte) type, (byte) color, (byte) extra, (byte) cursorX, (byte) cursorY };
        // Fills the tail at CUR_TYPE through CURSOR_Y.
        System.arraycopy(piece, 0, rest, tail(), piece.length);
        rest[tail() + 14] = 0;
        return this;
    }

    void load() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // read skips this leading string, so a fixed one is written in its place.
        out.writeUTF("1.2.2");
        out.write(options);
        if (options[3] == 1) {
            out.write(flags);
            for (int i = 0; i < scores.length; i++)
                out.writeInt(scores[i]);
            out.write(stages);
            out.writeLong(timeLeft);
            out.writeShort(movesLeft);
            for (int i = 0; i < counts.length; i++)
                out.writeShort(counts[i]);
            ByteArrayOutputStream cells = new ByteArrayOutputStream();
            for (int x = 0; x < 7; x++)
                for (int y = 0; y < 7; y++)
                    for (int z = 0; z < 6; z++)
                        if (board[x][y][z][0] != -1) {
                            cells.write(new byte[] { (byte) x, (byte) y, (byte) z });
                            cells.write(board[x][y][z]);
                        }
            // Each cell is 3 position bytes plus 5 data bytes, so 8 bytes make one cell: 16 bytes
            // give a count of 2.
            out.writeShort(cells.size() / 8);
            cells.writeTo(out);
            out.write(rest);
        }
        CubisGame.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    void setCell(int x, int y, int z, int type, int color) {
        // Only type and colour are set; the other bytes are -1, as for an empty field.
        board[x][y][z] = new byte[] { (byte) type, -1, (byte) color, -1, -1 };
    }

    int cellType(int x, int y, int z) {
        return board[x][y][z][0];
    }

    /**
     * Counts only the three lowest layers, z 0 to 2.
     */
    int cells() {
        int n = 0;
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++)
                for (int z = 0; z < 3; z++)
                    if (board[x][y][z][0] != -1)
                        n++;
        return n;
    }
}
