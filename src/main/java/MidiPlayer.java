import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI resources. A looped sequence takes precedence over a normal one:
 * while it plays, requests for normal sequences are ignored.
 */
public final class MidiPlayer implements PlayerListener {

    // <editor-fold defaultstate="collapsed" desc="Members">
    private Player player;

    // Repetitions still to play; -1 repeats forever:
    private int loopsRemaining;

    /**
     * While false, all playback is stopped and every play request is ignored.
     */
    private boolean enabled = true;

    // Whether the current sequence was started by playLooped():
    private boolean looping;
    // </editor-fold>

    public final void setEnabled(final boolean enable) {
        this.enabled = enable;
        if (!this.enabled) {
            this.stopAll();
        }
    }

    /**
     * Starts a normal sequence, replacing any normal sequence that is playing.
     * Ignored while a looped sequence plays.
     */
    public final void play(final int resourceId, final int numLoops) {
        // A resource ID of -1 means there is nothing to play.
        if (!this.enabled || this.looping || resourceId == -1) {
            return;
        }

        // Only one player is held, so the previous normal sequence is closed before it is
        // replaced.
        this.stop();

        this.startPlayer(resourceId, numLoops);
    }

    /**
     * Starts a looped sequence, replacing any sequence that is playing.
     */
    public final void playLooped(final int resourceId, final int numLoops) {
        if (!this.enabled || resourceId == -1) {
            return;
        }

        // stopAll() closes the sequence that is playing, looped or normal, and clears looping.
        this.stopAll();

        this.looping = true;

        this.startPlayer(resourceId, numLoops);
    }

    // Stops a normal sequence only.
    public final void stop() {
        if (this.player != null && !this.looping) {
            this.releasePlayer();
        }
    }

    // Stops a looped sequence only.
    public final void stopLooped() {
        if (this.player != null && this.looping) {
            this.releasePlayer();
        }

        this.looping = false;
    }

    public final void stopAll() {
        // Order matters: stopLooped() clears looping first, so stop() then closes whatever player
        // is left.
        this.stopLooped();
        this.stop();
    }

    public void playerUpdate(final Player player, final String state, final Object eventData) {
        if (state == PlayerListener.END_OF_MEDIA) {
            // Events from a player that has since been replaced are ignored.
            if (player != this.player) {
                return;
            }

            if (this.loopsRemaining == 0) {
                this.stopAll();
            } else {
                if (this.loopsRemaining != -1) {
                    --this.loopsRemaining;
                }

                // Pause briefly, then play the sequence again.
                try {
                    synchronized (this) {
                        // This blocks the thread that delivers the event for 500 ms.
                        this.wait(500);
                    }
                    this.player.start();
                } catch (final Exception e) {
                }
            }

        }
    }

    private void startPlayer(final int resourceId, final int numLoops) {
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(Resources.getBytes(resourceId)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();

            // Play at 40% volume:
            VolumeControl volume;
            if ((volume = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                volume.setLevel(40);
            }

            this.player.start();

            // The first play counts as one loop. numLoops 3 is stored as 2, which gives three
            // plays in total. -1 repeats forever, and 0 is stored as -1, so it also repeats
            // forever.
            this.loopsRemaining = numLoops;
            if (this.loopsRemaining != -1) {
                --this.loopsRemaining;
            }
        } catch (final Exception e) {
            this.stopAll();
        }
    }

    private void releasePlayer() {
        try {
            this.player.close();
            this.player = null;
        } catch (final Exception e) {
        }
    }
}
