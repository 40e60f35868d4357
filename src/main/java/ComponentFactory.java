/**
 * Builds a new game canvas, MIDI player or high score screen on every call, keeping no state.
 */
public final class ComponentFactory {
    public static final GameCanvas newCanvas() {
        return new GameCanvas();
    }

    public static final MidiPlayer newMidiPlayer() {
        return new MidiPlayer();
    }

    public static final HighScoreScreen newHighScoreScreen() {
        return new HighScoreScreen();
    }
}
