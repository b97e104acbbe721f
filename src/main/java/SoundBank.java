/*
 * Loads sounds as MMAPI Players from resources, using the WAV or MIDI content type by the file's
 * extension, and plays or stops them by the handle load returned. Handles are indexes in load
 * order; a sound that fails to load still takes a null slot, so later handles keep their numbers.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Sounds by handle: a Player made from a resource, or an empty slot where none could be made
public final class SoundBank {
    private Vector players = new Vector();
    /**
     * Read by Game.playSound; play itself does not check it.
     */
    boolean enabled = true;

    public int load(String name) {
        Player player = null;
        InputStream stream = Gfx.openStream(name);
        try {
            if (stream != null) {
                player = Manager.createPlayer(stream, name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
                // Realizing and prefetching at load time lets start begin with less delay.
                player.realize();
                player.prefetch();
            }
        } catch (Throwable e) {
            // Throwable also catches errors raised by devices without the media support.
            player = null;
        }
        players.addElement(player);
        return players.size() - 1;
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public void play(int handle) {
        try {
            Player player = (Player) players.elementAt(handle);
            if (player != null)
                player.start();
        } catch (Throwable e) {
        }
    }

    // Stops and rewinds every sound
    public void stop() {
        for (int i = 0; i < players.size(); i++) {
            try {
                Player player = (Player) players.elementAt(i);
                if (player != null) {
                    player.stop();
                    player.setMediaTime(0);
                }
            } catch (Throwable e) {
            }
        }
    }
}
