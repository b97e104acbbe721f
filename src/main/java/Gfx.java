/*
 * Static drawing helpers over MIDP Graphics: they open resources, load images and draw text either
 * in the device's default font or with bitmap digit strips. A font index picks between the two:
 * index 0, or any index with no strip, uses the default font, while an index from loadFont draws
 * each digit as a cell of its strip. setFont sets the index that drawText uses, and widths and
 * heights are asked for by index.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
    // Fonts: index 0 is the device's system font, the others digit strips loaded by loadFont
    private static Vector fonts = new Vector();
    private static int font;

    // === Resources ===
    // The resource of that name, or null; an empty name is none (Java SE would list a folder)
    public static InputStream openStream(String name) {
        return name.length() == 0 ? null : Gfx.class.getResourceAsStream(name);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            // A failed load gives a blank 1x1 image, so callers always get an image to draw.
            return Image.createRGBImage(new int[1], 1, 1, true);
        }
    }

    // A digit strip: ten equal cells 0123456789
    public static int loadFont(String name) {
        // Slot 0 stays null for the system font, so the first strip gets index 1.
        if (fonts.size() == 0)
            fonts.addElement(null);
        fonts.addElement(loadImage(name));
        return fonts.size() - 1;
    }

    // === Text ===
    public static void setFont(int index) {
        font = index;
    }

    public static int currentFont(Graphics graphics) {
        return font;
    }

    private static Image strip(int index) {
        if (index <= 0 || index >= fonts.size())
            return null;
        return (Image) fonts.elementAt(index);
    }

    public static int stringWidth(int index, String s) {
        Image image = strip(index);
        if (image == null)
            return Font.getDefaultFont().stringWidth(s);
        // A 100-wide strip has 10-pixel cells, so "123" is 30 wide.
        return s.length() * (image.getWidth() / 10);
    }

    public static int fontHeight(int index) {
        Image image = strip(index);
        if (image == null)
            return Font.getDefaultFont().getHeight();
        return image.getHeight();
    }

    public static void drawText(Graphics graphics, String s, int x, int y, int anchor) {
        Image image = strip(font);
        if (image == null) {
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            return;
        }
        int cell = image.getWidth() / 10;
        for (int i = 0; i < s.length(); i++) {
            // Characters other than 0 to 9 draw nothing but still take up a cell.
            int digit = s.charAt(i) - '0';
            if (digit >= 0 && digit <= 9 && cell > 0)
                graphics.drawRegion(image, digit * cell, 0, cell, image.getHeight(), 0, x + i * cell, y,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    // === Drawing ===
    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    // Lays a message box over the screen with a margin, from its top
    public static void layoutDialog(MessageBox box, int width, int height) {
        // An 8-pixel margin on each side: on 240x320 the box spans 8 to 232 across and 8 to 312
        // down.
        box.layout(8, 8, width - 8, height - 8, 0);
        box.finishLayout();
    }
}
