/*
 * Uses the Phone helpers to choose menu codes 51 and 60, move to 72 and press right, return home
 * and choose 90 (exit). It then checks that the MIDlet is no longer current, that a save record
 * was written, and that its byte at index 8 is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitWritesTheSaveAndEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose(51);
        Phone.choose(60);
        Phone.select(72);
        Phone.press(Canvas.RIGHT);
        Phone.home();
        Phone.choose(90);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        byte[] save = Game.readRecord("save");
        assertNotNull(save);
        assertEquals(1, save[8]);
    }
}
