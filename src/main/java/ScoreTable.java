/*
 * Loads the table from the "scores" record in the constructor, and save writes it back as a count
 * byte followed by a UTF name and an int score for each entry. rank and addScore keep the entries
 * sorted; a new score equal to an existing one goes below it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The ten best scores, highest first, kept in a record store
public final class ScoreTable {
    private static final String STORE = "scores";
    public static final int SIZE = 10;
    String[] names = new String[SIZE];
    int[] scores = new int[SIZE];
    int count;
    // True when the record store did not exist yet
    boolean created;

    public ScoreTable() {
        byte[] data = Game.readRecord(STORE);
        // created depends only on whether the record exists, before any parsing.
        created = data == null;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            count = stream.readByte();
            for (int i = 0; i < count; i++) {
                names[i] = stream.readUTF();
                scores[i] = stream.readInt();
            }
        } catch (Exception e) {
        }
    }

    // The place the score would take, or -1 where it does not make the table
    public int rank(int score) {
        for (int i = 0; i < count; i++)
            if (score > scores[i])
                return i;
        // If the table is full and its lowest score is 500, a score of 500 gives -1; a table of 3
        // entries places a low score at 3.
        return count < SIZE ? count : -1;
    }

    public void addScore(String name, int score) {
        int place = rank(score);
        if (place == -1)
            return;
        // When the table is full, count stays 10 and the shift starting at index 9 overwrites the
        // last entry.
        if (count < SIZE)
            count++;
        for (int i = count - 1; i > place; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place] = name;
        scores[place] = score;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(count);
            for (int i = 0; i < count; i++) {
                stream.writeUTF(names[i]);
                stream.writeInt(scores[i]);
            }
            Game.writeRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
