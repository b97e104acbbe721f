/*
 * Counts the language files at construction and loads the first. lookup returns the current
 * language's text for a key, or the key itself when it is missing, and nextLanguage cycles through
 * the languages in order, wrapping back to 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

// The texts of the current language: resources /lang0.txt, /lang1.txt, ... of key=value lines in UTF-8
public final class Text {
    private static Hashtable texts = new Hashtable();
    private static int count;
    private static int language;

    public Text() {
        count = 0;
        // Counting stops at the first missing index, so the files must be numbered without gaps.
        while (Gfx.openStream("/lang" + count + ".txt") != null)
            count++;
        load(0);
    }

    private static void load(int index) {
        // A fresh table means no keys are left over from the previous language; if loading fails
        // it stays empty and lookup returns the keys.
        texts = new Hashtable();
        language = index;
        try {
            InputStream stream = Gfx.openStream("/lang" + index + ".txt");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;
            // The whole file is read first, so UTF-8 characters of several bytes are decoded
            // together.
            while ((b = stream.read()) != -1)
                buffer.write(b);
            stream.close();
            String data = new String(buffer.toByteArray(), "UTF-8");
            int start = 0;
            while (start < data.length()) {
                int end = data.indexOf('\n', start);
                if (end == -1)
                    end = data.length();
                String line = data.substring(start, end).trim();
                int split = line.indexOf('=');
                // Lines without '=' or starting with it are skipped, and a later duplicate key
                // replaces an earlier one; "title = Start" maps "title" to "Start".
                if (split > 0)
                    texts.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
                start = end + 1;
            }
        } catch (Exception e) {
        }
    }

    public static String lookup(String key) {
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }

    public static int langCount() {
        return count;
    }

    public static void nextLanguage() {
        if (count > 0)
            load((language + 1) % count);
    }
}
