/*
 * Draws one frame of a sprite sheet at a set position; all frames are equal cells of the sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frame;
    private int x;
    private int y;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Frames run row by row across the image
    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void paint(Graphics graphics) {
        if (image == null || frame < 0)
            return;
        // A 64x32 sheet of 16x16 frames has 4 columns and 2 rows; frame 5 is taken from (16, 16),
        // and frames past 7 or below 0 draw nothing.
        int columns = image.getWidth() / frameWidth;
        int rows = image.getHeight() / frameHeight;
        if (frame >= columns * rows)
            return;
        graphics.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth,
                frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        // Afterwards paint draws nothing.
        image = null;
    }
}
