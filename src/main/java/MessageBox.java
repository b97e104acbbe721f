/*
 * A scrolling text box. addLine collects source strings, layout word-wraps them to the box width
 * in the current Gfx font, and draw paints the window of lines starting at first. layout must run
 * before draw or scroll, since it sets the bounds, the line height and viewHeight. clear drops
 * both the source and the wrapped lines, and scrolling keeps first between 0 and the start of the
 * last full page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    public int contentHeight;
    public int viewHeight;
    private Vector source = new Vector();
    // The lines as laid out in the box, and the first of them shown
    Vector lines = new Vector();
    int first;
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Starts at 1 so pageLines can divide before the first layout.
     */
    private int lineHeight = 1;

    // "\n" is an empty line; other text breaks at its newlines
    public void addLine(String s) {
        source.addElement(s);
    }

    public void clear() {
        source.removeAllElements();
        lines.removeAllElements();
        first = 0;
    }

    // Wraps the lines to the box in the current font
    public void layout(int left, int top, int right, int bottom, int flags) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        int font = Gfx.currentFont(null);
        lineHeight = Gfx.fontHeight(font);
        lines.removeAllElements();
        for (int i = 0; i < source.size(); i++) {
            String s = (String) source.elementAt(i);
            if (s.equals("\n")) {
                lines.addElement("");
                continue;
            }
            int start = 0;
            // Using <= lets a trailing newline add an empty line: "a\n" gives "a", then start 2
            // equals the length and yields "".
            while (start <= s.length()) {
                int end = s.indexOf('\n', start);
                if (end == -1)
                    end = s.length();
                wrap(s.substring(start, end), font, right - left);
                start = end + 1;
            }
        }
        contentHeight = lines.size() * lineHeight;
        viewHeight = bottom - top;
    }

    /**
     * Greedy wrapping: a word wider than the box stays alone on its own line; empty text adds one
     * empty line.
     */
    private void wrap(String text, int font, int width) {
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1)
                end = text.length();
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // A word is never pushed off an empty line, so each line holds at least one word.
            if (line.length() > 0 && Gfx.stringWidth(font, longer) > width) {
                lines.addElement(line);
                line = word;
            } else
                line = longer;
            start = end + 1;
        }
        lines.addElement(line);
    }

    public void finishLayout() {
        first = 0;
    }

    private int pageLines() {
        // e.g. viewHeight 100 with 14-pixel lines gives 7 lines a page.
        return viewHeight / lineHeight;
    }

    public void scroll(int count) {
        first += count;
        // With 20 lines and 7 a page, first is at most 13; with fewer lines than a page the bound
        // is negative and the next check sets 0.
        if (first > lines.size() - pageLines())
            first = lines.size() - pageLines();
        if (first < 0)
            first = 0;
    }

    public void pageUp() {
        scroll(-pageLines());
    }

    public void pageDown() {
        scroll(pageLines());
    }

    // The visible lines, clipped to the box, with marks where there is more above or below
    public void draw(Graphics graphics, boolean centred, boolean scrollable) {
        // The caller's clip is saved so it can be restored after clipping to the box.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(left, top, right - left, bottom - top);
        int font = Gfx.currentFont(graphics);
        for (int i = first, y = top; i < lines.size() && y < bottom; i++, y += lineHeight) {
            String line = (String) lines.elementAt(i);
            int x = left;
            if (centred)
                x += (right - left - Gfx.stringWidth(font, line)) / 2;
            Gfx.drawText(graphics, line, x, y, 0);
        }
        // Small triangles at the top and bottom right corners.
        if (scrollable && first > 0)
            graphics.fillTriangle(right - 6, top + 4, right, top + 4, right - 3, top);
        if (scrollable && first < lines.size() - pageLines())
            graphics.fillTriangle(right - 6, bottom - 4, right, bottom - 4, right - 3, bottom);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
