/*
 * MIDlet lifecycle: startApp makes the full-screen game canvas and starts its thread; pausing and
 * destroying write the save, and destroying also ends the game loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp runs again after a pause; this keeps a second canvas and thread from being
        // made.
        if (game != null)
            return;
        game = new Game(this);
        game.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp() {
        Game.writeSave();
    }

    protected void destroyApp(boolean unconditional) {
        Game.writeSave();
        if (game != null)
            game.running = false;
    }
}
