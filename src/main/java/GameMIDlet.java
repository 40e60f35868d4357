/*
 * Runs the MIDlet lifecycle and one game thread that, on each frame, computes a smoothed time
 * step, picks the active Screen from the scene value in RecordStorage, lets that scene apply
 * changes, updates it and repaints synchronously. The constructor builds the canvas, sound player,
 * renderer and high-score screen. The first startApp performs one-time setup and starts the
 * thread, and later calls only resume. Painting, keys and commands go to whichever scene is
 * current, or to the startup state machine while startupRunning is set. The loop ends when the
 * scene value is 4 or destroyApp sets exitRequested, and the thread then performs cleanup itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the game from its own thread. The scene is picked each frame from
 * RecordStorage.getScene(). While no scene is active, the MIDlet runs its own gameState machine
 * (-1, then 2, then 3) through updateState and paintState.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, Screen {
    // Timing
    private int elapsedTotal = -1;
    /**
     * Wall-clock time of the previous tick. computeFrameDelta measures from it, and resumeGame
     * reloads it so the time spent paused is not counted.
     */
    private long lastTickTime = -1L;
    /**
     * Ring position in frameTimes, kept within 0..7 by masking with 7.
     */
    private int sampleIndex = -1;
    /**
     * The last eight frame durations in ms, each capped at 500. resetTiming seeds every entry with
     * 40.
     */
    private int[] frameTimes;
    /**
     * It must always equal the sum of frameTimes.
     */
    private int frameTimeSum = -1;

    // Active screen
    private Screen currentScene;

    // Components
    protected GameCanvas canvas;
    protected MidiPlayer sound;
    protected ScreenRenderer renderer;
    protected HighScoreScreen highScores;

    // State flags
    private boolean exitRequested;
    /**
     * Set only after the first startApp has finished, so later startApp calls only resume.
     */
    private boolean started;
    /**
     * Set by destroyApp, which tells the thread's cleanup not to call notifyDestroyed itself.
     */
    private boolean destroyRequested;
    /**
     * While set, the loop skips update and paint but still sleeps on every iteration.
     */
    private boolean paused;
    private boolean resourcesReleased;
    private boolean fullRedraw;
    /**
     * True only while repaintNow waits on serviceRepaints. paintGame draws nothing at other times,
     * so paints the system requests on its own produce no drawing.
     */
    public boolean painting;
    /**
     * True from the first startApp until the intro ends in state 3. While it is true,
     * selectNextScene returns null and the MIDlet's own state machine runs.
     */
    private boolean startupRunning;
    /**
     * -1 before the intro is loaded, 2 while the OK/Cancel prompt is up, and 3 while the intro
     * plays. States 0 and 1 do nothing here.
     */
    public int gameState = -1;

    // Menu state
    private Command pendingCommand;
    /**
     * Set once the commands and prompt exist, so case 2 builds them a single time and afterwards
     * only waits for pendingCommand.
     */
    private boolean menuBuilt;
    private Command okCommand;
    private Command cancelCommand;

    // Sound toggle
    private boolean soundOn = true;

    // Thread
    private Thread gameThread;

    // Screen dimensions
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Assigned in the constructor so that other classes can reach the MIDlet through getInstance.
     */
    private static GameMIDlet instance;

    /**
     * Builds the components in order. frameTimes comes first because resetTiming writes to it, and
     * the canvas comes before the static screen size and the renderer that use it. A Throwable
     * stops construction at that point, and any field not yet assigned stays null.
     */
    public GameMIDlet() {
        instance = this;
        try {
            frameTimes = new int[8];
            resetTiming();

            canvas = ComponentFactory.newCanvas();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();

            sound = ComponentFactory.newMidiPlayer();
            // Sound starts disabled. It is turned on only by OK in state 2, or at the end of the
            // intro when slot 3 holds 0.
            sound.setEnabled(false);

            renderer = new ScreenRenderer(canvas);
            Resources.load();

            // Hands the renderer's buffer to GraphicsHelper. The prompt and text drawing later use
            // it through GraphicsHelper.
            GraphicsHelper.setBuffer(renderer.getBuffer());
            RecordStorage.setCounter(4, 1);

            highScores = ComponentFactory.newHighScoreScreen();
            // Takes this MIDlet, the renderer and the canvas, so it has to run after both of them
            // exist.
            highScores.start(this, renderer, canvas);
            RecordStorage.setCounter(6, 1);
        } catch (Throwable t) {
            // init failure
        }
    }

    public static final GameMIDlet getInstance() {
        return instance;
    }

    /**
     * Closes the resource streams at most once; the flag makes any repeated call do nothing.
     */
    private void releaseResources() {
        if (!resourcesReleased) {
            Resources.closeStreams();
            resourcesReleased = true;
        }
    }

    /**
     * The first call runs initGame and onStart, then registers this object as the canvas listener
     * and activates the canvas before starting the thread, so callbacks and the loop see
     * initialized game state.
     */
    protected final void startApp() {
        try {
            if (started) {
                resumeGame();
            } else {
                RecordStorage.setCounter(7, 1);
                startupRunning = true;
                initGame();
                onStart();
                canvas.listener = this;
                canvas.setActive(true);
                gameThread = new Thread(this);
                gameThread.start();
                // Set only after the thread has started, so if anything above throws, the next
                // startApp repeats the full setup.
                started = true;
            }
        } catch (Throwable t) {
            // restart failure
        }
    }

    /**
     * Clearing soundOn keeps sound forced off for the rest of the intro. Case 3 of updateState
     * restores it from slot 3 only when the intro ends.
     */
    protected final void pauseApp() {
        try {
            sound.stopAll();
            if (startupRunning) {
                soundOn = false;
                sound.setEnabled(false);
            }
            // The loop keeps iterating but does no work until resumeGame clears this flag.
            paused = true;
            onPause();
        } catch (Throwable t) {
            // pause failure
        }
    }

    /**
     * Reloading lastTickTime makes the first delta after a pause cover only the time since
     * resuming. Setting RecordStorage.dirty makes paintGame draw the background again for any
     * scene other than this MIDlet.
     */
    protected final void resumeGame() {
        try {
            RecordStorage.dirty = true;
            lastTickTime = System.currentTimeMillis();
            paused = false;
            // The style is reset only once the state machine has left state -1.
            if (gameState != -1)
                GraphicsHelper.setStyle(0);
        } catch (Throwable t) {
            // resume failure
        }
    }

    /**
     * Sets both flags and blocks in join until the game thread finishes its cleanup. Because
     * destroyRequested is set, that cleanup skips notifyDestroyed.
     */
    protected final void destroyApp(boolean unconditional) {
        try {
            destroyRequested = true;
            exitRequested = true;
            if (gameThread != null) {
                gameThread.join();
                gameThread = null;
            }
        } catch (Throwable t) {
            // destroy failure
        }
    }

    /**
     * The scene is chosen at the top of each frame and again after applySceneChange. A change calls
     * showNotify on the new scene and resets timing, so its first delta starts fresh. Update and
     * repaint are skipped if applySceneChange requested exit or a pause.
     */
    public final void run() {
        try {
            while (!exitRequested) {
                if (!paused) {
                    // The delta is taken before the scene is chosen. A new scene's first update
                    // therefore receives the average computed before resetTiming, together with an
                    // elapsed total of 0.
                    int delta = computeFrameDelta();
                    Screen scene = selectNextScene();
                    if (scene != currentScene && scene != null) {
                        scene.showNotify();
                        resetTiming();
                    }
                    currentScene = scene;

                    if (currentScene != null) {
                        currentScene.applySceneChange();
                        Screen next = selectNextScene();
                        if (currentScene != next) {
                            if (next != null) {
                                next.showNotify();
                                resetTiming();
                            }
                            currentScene = next;
                        } else if (currentScene == renderer) {
                            applySoundSetting();
                        }
                        // If the second selection reads scene value 4, next is null and
                        // exitRequested is set. This guard then keeps update from being called on
                        // a null scene.
                        if (!exitRequested && !paused) {
                            currentScene.update(delta, elapsedTotal);
                            repaintNow();
                        }
                    } else if (startupRunning) {
                        boolean handled = updateState(delta, elapsedTotal);
                        if (!exitRequested && !paused && handled) {
                            repaintNow();
                        }
                    }
                }
                // Sleeps 1 ms on every iteration, paused or not, so that the loop always yields
                // the CPU.
                sleepBriefly(gameThread);
            }
            // Cleanup order is stop sound, save, onStop, then close streams. notifyDestroyed is
            // called only when the exit came from inside (scene value 4), not from destroyApp.
            if (exitRequested) {
                sound.stopAll();
                saveState();
                onStop();
                releaseResources();
                if (!destroyRequested) {
                    notifyDestroyed();
                }
            }
        } catch (Throwable t) {
            // loop failure
        }
    }

    public final void sleepBriefly(Thread thread) {
        try { Thread.sleep(1L); } catch (Exception ignored) {}
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so painting stays true for exactly
     * the paints that repaintNow asks for on the game thread.
     */
    public final void repaintNow() {
        painting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        painting = false;
    }

    /**
     * Draws the background first for every scene except this MIDlet while RecordStorage.dirty is
     * set, then the scene itself. During startup it paints the current state instead.
     */
    public final void paintGame(Graphics graphics) {
        if (!painting) return;
        if (currentScene != null) {
            if (currentScene != this && RecordStorage.dirty)
                paintBackground(graphics);
            currentScene.paint(graphics, fullRedraw);
        } else if (startupRunning) {
            paintState(graphics);
        }
    }

    /**
     * If getGameAction throws, gameAction stays 0 and the key is still delivered.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception ignored) {}
        if (currentScene != null)
            currentScene.handleKey(keyCode, gameAction);
        else if (startupRunning)
            dispatchKey(keyCode, gameAction);
    }

    public final void keyReleased(int keyCode) {
        if (currentScene != null)
            canvas.getGameAction(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (currentScene != null)
            canvas.getGameAction(keyCode);
    }

    /**
     * Commands go to the current scene. During startup they are stored for state 2, and in state 3
     * they also act as a 5/fire key press.
     */
    public final void handleCommand(Command command) {
        if (currentScene != null)
            currentScene.commandAction(command);
        else if (startupRunning) {
            // Kept for case 2 of updateState, which reads it on a later tick.
            pendingCommand = command;
            if (gameState == 3)
                dispatchKey(Canvas.KEY_NUM5, Canvas.FIRE);
        }
    }

    protected abstract void initGame();
    protected abstract void onPause();
    protected abstract void onStop();
    protected abstract void onStart();
    protected abstract void saveState();
    /**
     * updateState calls these hooks: loadIntro when leaving -1, updateIntro on each tick of state
     * 3 until it returns false, then unloadIntro once.
     */
    protected abstract void loadIntro();
    protected abstract void unloadIntro();
    protected abstract boolean updateIntro(int delta, int elapsed);
    protected abstract void paintIntro(Graphics g);
    protected abstract void paintBackground(Graphics g);
    protected abstract void applySoundSetting();
    public abstract int[][] getLevelTable();
    public abstract String formatValue(int level, int valueIndex, int value);

    /**
     * Only state 3 forwards keys, to this object's handleKey. Keys arriving in any other state are
     * dropped.
     */
    private void dispatchKey(int keyCode, int gameAction) {
        switch (gameState) {
            case 3: handleKey(keyCode, gameAction); break;
            case 0: break;
            case 1: break;
            case 2: break;
            case -1: break;
        }
    }

    /**
     * Returns false only on the tick the intro ends, which suppresses that tick's repaint. State
     * -1 calls loadIntro, moves to 2 and handles 2 in the same tick through one recursive call.
     */
    private boolean updateState(int delta, int elapsed) {
        boolean result = true;
        // Resets the GraphicsHelper style on every tick, before any state draws.
        GraphicsHelper.setStyle(0);

        switch (gameState) {
            case -1:
                loadIntro();
                gameState = 2;
                result = updateState(delta, elapsed);
                break;

            case 0:
            case 1:
                break;

            case 2: {
                // The first tick in state 2 creates OK and Cancel commands from texts 11 and 12,
                // draws image 1 as a full-screen frame and writes text 13 into the shared buffer,
                // which paintState copies to the screen.
                if (!menuBuilt) {
                    okCommand = new Command(Resources.getText(11), Command.OK, 1);
                    cancelCommand = new Command(Resources.getText(12), Command.CANCEL, 1);
                    canvas.addCommand(okCommand, null);
                    canvas.addCommand(cancelCommand, null);
                    GraphicsHelper.drawFrame(
                        Resources.getImage(1), -1, 1, 0, 0, screenWidth, screenHeight, null);
                    GraphicsHelper.drawText(Resources.getText(13));
                    menuBuilt = true;
                } else if (pendingCommand != null) {
                    if (pendingCommand == okCommand) {
                        RecordStorage.setIntSlot(3, 0);
                        if (sound != null) sound.setEnabled(true);
                    } else if (pendingCommand == cancelCommand) {
                        RecordStorage.setIntSlot(3, 1);
                        if (sound != null) sound.setEnabled(false);
                    }
                    // Resets GraphicsHelper and removes both commands from the canvas before the
                    // intro state begins.
                    GraphicsHelper.reset();
                    canvas.removeCommand(okCommand);
                    canvas.removeCommand(cancelCommand);
                    okCommand = null;
                    cancelCommand = null;
                    gameState = 3;
                }
                break;
            }

            case 3: {
                if (!soundOn)
                    sound.setEnabled(false);
                // updateIntro returning false marks the end of the intro.
                if (!updateIntro(delta, elapsed)) {
                    if (!soundOn) {
                        if (RecordStorage.getIntSlot(3) == 0)
                            sound.setEnabled(true);
                        soundOn = true;
                    }
                    unloadIntro();
                    // With startupRunning now false, the state machine stops running, so returning
                    // to -1 does not reload the intro.
                    gameState = -1;
                    startupRunning = false;
                    result = false;
                    // With startupRunning false and scene 0, selectNextScene returns the renderer
                    // on the next frame.
                    RecordStorage.setScene(0);
                }
                break;
            }
        }
        return result;
    }

    /**
     * State 2 shows the buffer prepared in updateState and state 3 delegates to paintIntro; the
     * other states paint nothing.
     */
    private void paintState(Graphics graphics) {
        switch (gameState) {
            case 2: GraphicsHelper.drawBuffer(graphics); break;
            case 3: paintIntro(graphics); break;
            case 0: break;
            case 1: break;
            case -1: break;
        }
    }

    /**
     * Seeding all eight samples with 40 ms makes the average start at 320 >> 3 = 40 instead of
     * climbing up from zero.
     */
    protected final void resetTiming() {
        elapsedTotal = 0;
        lastTickTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++)
            frameTimes[i] = 40;
        frameTimeSum = 320;
    }

    // Averages the last 8 frame times, each capped at 500 ms
    private int computeFrameDelta() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastTickTime);
        // elapsedTotal adds the uncapped delta, while the average uses the capped value.
        elapsedTotal += delta;
        lastTickTime = now;
        if (delta > 500) delta = 500;
        frameTimeSum -= frameTimes[sampleIndex];
        frameTimeSum += delta;
        frameTimes[sampleIndex] = delta;
        // By operator precedence this is (sampleIndex + 1) & 7, so 7 wraps to 0.
        sampleIndex = sampleIndex + 1 & 7;
        // Example: after a reset, seven samples of 40 plus one new sample of 500 give a sum of 280
        // + 500 = 780, and 780 >> 3 = 97.
        return frameTimeSum >> 3;
    }

    /**
     * Returns null throughout startup, so the loop runs updateState instead of a scene.
     */
    private Screen selectNextScene() {
        if (startupRunning) return null;
        // Scene value 4 ends the loop. Values 0, 1 and 2 pick a scene. 3 and any other value keep
        // the current scene.
        switch (RecordStorage.getScene()) {
            case 4:
                exitRequested = true;
                return null;
            case 0: return renderer;
            case 1: return this;
            case 2: return highScores;
            case 3: return currentScene;
        }
        return currentScene;
    }
}
