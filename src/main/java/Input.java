/*
 * Maps raw key codes to directions and fire. Either the canvas's game action or the matching
 * number key counts: 2, 8, 4 and 6 for the directions, 5 for fire. heldKeys is kept by
 * Game.handleKey as up and down are pressed and released.
 */
import javax.microedition.lcdui.Canvas;

public final class Input {
    // Bit 4 while up is held, 8 while down is held
    public static int heldKeys;

    private static int action(int key) {
        try {
            // getGameAction throws for a code that is not a key; that counts as no action, so only
            // the number-key test can match.
            return Game.canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean pressed(int key) {
        return action(key) == Canvas.FIRE || key == Canvas.KEY_NUM5;
    }

    public static boolean isUp(int key) {
        return action(key) == Canvas.UP || key == Canvas.KEY_NUM2;
    }

    public static boolean isDown(int key) {
        return action(key) == Canvas.DOWN || key == Canvas.KEY_NUM8;
    }

    public static boolean isLeft(int key) {
        return action(key) == Canvas.LEFT || key == Canvas.KEY_NUM4;
    }

    public static boolean isRight(int key) {
        return action(key) == Canvas.RIGHT || key == Canvas.KEY_NUM6;
    }
}
