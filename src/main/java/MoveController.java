import java.util.Random;

/**
 * Animation state of a single tile: idle animation, cursor slides, blinking,
 * swinging and sideways drift. Each call to update() advances the current
 * animation by the elapsed time.
 */
public final class MoveController {

    // Shared by all tiles:
    public static Random random;

    // Tile state (0..12); the idle animation only runs in state 12.
    public byte state = 1;

    // Current animation:
    public int mode;

    // Current animation frame:
    public int frame;

    // Time accumulated within the current frame cycle:
    private int progress;

    // Time accumulated within the current slide:
    private int accumulated;

    /**
     * Set by every update() branch that changes the frame or offset; nothing in this class clears
     * it.
     */
    public boolean needsRedraw;
    /**
     * Offset of the tile from its resting position.
     */
    public int currentX;
    public int currentY;
    /**
     * Target of a slide started by startMoveTo(), or the starting offset of a slide back to the
     * origin.
     */
    private int startX;
    private int startY;

    // Duration of a slide started by startMoveWithDuration():
    public int duration;

    // Idle time before the next idle animation, and the time idled so far:
    private int threshold;
    private int elapsed;

    public int counterF;

    public int counterG;

    public int counterH;

    static {
        // Seeded with the clock so that the idle delays differ from run to run.
        MoveController.random = new Random(System.currentTimeMillis());
    }

    public MoveController() {
        this.needsRedraw = true;
        this.duration = 1000;

        // First idle animation after 16 to 32 seconds.
        this.threshold = MoveController.random.nextInt();
        if (this.threshold < 0) {
            this.threshold = -this.threshold;
        }
        // Example: a value of 123456789 gives 123456789 % 16000 = 789, so the delay is 16789 ms.
        this.threshold = (this.threshold % 16000) + 16000;
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_SLIDE_TO = 1;
    private static final int MODE_SLIDE_COMPLETE = 2;
    private static final int MODE_BLINK = 3;
    private static final int MODE_SWING = 4;
    private static final int MODE_SLIDE_TO_ZERO = 5;
    private static final int MODE_SLIDE_TO_ZERO_LINEAR = 6;
    private static final int MODE_SWUNG = 7;
    private static final int MODE_DRIFT = 8;

    /**
     * tick is the elapsed time in milliseconds. The second argument is not read.
     */
    public final void update(final int tick, final int unused) {
        switch (this.mode) {
            case MODE_NONE:
                if (this.state == 12) {
                    this.elapsed += tick;
                    // Once the idle time passes the threshold, progress runs one idle animation of
                    // about 1000 ms.
                    if (this.elapsed > this.threshold) {
                        this.progress += tick;
                        // At the end of the animation both counters restart. The frame is then
                        // computed from progress 0, so the tile shows frame 0 again.
                        if (this.progress > 1000) {
                            this.progress = 0;
                            this.elapsed = 0;

                            // Next idle animation after 4 to 14 seconds.
                            this.threshold = MoveController.random.nextInt();
                            if (this.threshold < 0) {
                                this.threshold = -this.threshold;
                            }
                            // This gives a delay between 4000 and 13999 ms.
                            this.threshold = (this.threshold % 10000) + 4000;
                        }

                        // One frame every 200 ms. For example, 950 ms gives frame 4, and 1000 ms
                        // gives frame 5.
                        this.frame = this.progress / 200;
                        if (this.frame > 5) {
                            this.frame = 5;
                        }

                        this.needsRedraw = true;

                        break;
                    }
                }
                break;

            case MODE_SLIDE_TO:
                // A slide whose target equals the current offset ends at once, for example
                // startMoveTo(0, 0) from the origin.
                if (this.currentX == this.startX && this.currentY == this.startY) {
                    this.currentX = this.startX;
                    this.currentY = this.startY;
                    this.mode = MODE_SLIDE_COMPLETE;
                    this.needsRedraw = true;
                    break;
                }

                // A single step advances the slide by at most 125 ms.
                if (tick > 125) {
                    this.accumulated += 125;
                } else {
                    this.accumulated += tick;
                }

                if (this.accumulated >= 300) {
                    this.currentX = this.startX;
                    this.currentY = this.startY;
                    this.mode = MODE_SLIDE_COMPLETE;
                    this.needsRedraw = true;
                    break;
                }

                // Linear from the origin, with integer division. For example, accumulated 150 and
                // startX 40 give 20.
                this.currentX = this.accumulated * this.startX / 300;
                this.currentY = this.accumulated * this.startY / 300;
                this.needsRedraw = true;
                break;

            // Loops every 400 ms: frame 1 for the first 200 ms and frame 2 for the next 200 ms.
            case MODE_BLINK:
                this.progress += tick;
                if (this.progress >= 400) {
                    this.progress %= 400;
                }

                this.frame = 1 + (this.progress / 200);
                this.needsRedraw = true;
                break;

            // Shows frames 2, 3 and 4 over 600 ms, then switches to MODE_SWUNG. In state 12 it
            // switches at once. MODE_SWUNG has no branch here, so the tile keeps its frame until a
            // start method or reset() changes the mode.
            case MODE_SWING:
                if (this.state != 12) {
                    this.progress += tick;

                    if (this.progress > 600) {
                        this.mode = MODE_SWUNG;
                        this.progress %= 600;
                        this.frame = 4;
                    } else {
                        this.frame = 2 + (this.progress / 200);
                    }

                    // Progress of exactly 600 would give frame 5; this caps it at 4.
                    if (this.frame >= 5) {
                        this.frame = 4;
                    }
                } else {
                    this.mode = MODE_SWUNG;
                }

                this.needsRedraw = true;
                break;

            case MODE_SLIDE_TO_ZERO:
                if (this.currentX == 0 && this.currentY == 0) {
                    this.currentX = 0;
                    this.currentY = 0;
                    this.mode = MODE_SLIDE_COMPLETE;
                    this.needsRedraw = true;
                    break;
                }

                // Unlike MODE_SLIDE_TO, the step is not clamped, so one long tick can end the
                // slide.
                this.accumulated += tick;

                if (this.accumulated >= 300) {
                    this.currentX = 0;
                    this.currentY = 0;
                    this.mode = MODE_SLIDE_COMPLETE;
                    this.needsRedraw = true;
                    break;
                }

                // For example, startX 60 after 100 ms gives 60 - 20 = 40.
                this.currentX = this.startX - (this.accumulated * this.startX / 300);
                this.currentY = this.startY - (this.accumulated * this.startY / 300);
                this.needsRedraw = true;
                break;

            case MODE_SLIDE_TO_ZERO_LINEAR:
                if (this.currentX == 0 && this.currentY == 0) {
                    this.currentX = 0;
                    this.currentY = 0;
                    this.mode = MODE_SLIDE_COMPLETE;
                    this.needsRedraw = true;
                    break;
                }

                this.accumulated += tick;

                // With duration 0, this check ends the slide before the division is reached, as
                // long as tick is not negative.
                if (this.accumulated >= this.duration) {
                    this.currentX = 0;
                    this.currentY = 0;
                    this.mode = MODE_SLIDE_COMPLETE;
                    this.needsRedraw = true;
                    break;
                }

                this.currentX = this.startX - (this.accumulated * this.startX / this.duration);
                this.currentY = this.startY - (this.accumulated * this.startY / this.duration);
                this.needsRedraw = true;
                break;

            // Drifts 10 px per 200 ms with no end, with steps capped at 125 ms. For example, 500
            // ms gives 25 px. Tiles in other states only redraw.
            case MODE_DRIFT:
                if (this.state == 10 || this.state == 11) {
                    if (tick > 125) {
                        this.accumulated += 125;
                    } else {
                        this.accumulated += tick;
                    }

                    this.currentX = (this.accumulated * 10 / 200);

                    // State 10 drifts to the left, state 11 to the right.
                    if (this.state == 10) {
                        this.currentX = -this.currentX;
                    }

                    this.currentY = 0;
                }

                this.needsRedraw = true;
                break;
        }
    }

    /**
     * Sets the tile state; values outside 0..12 are ignored.
     */
    public final void setState(final byte newState) {
        // The frame and counter restart, but the current mode is kept.
        if (newState < 0 || newState > 12) {
            return;
        }

        this.state = newState;
        this.frame = 0;
        this.progress = 0;
    }

    // Stops any animation and clears the offsets.
    public final void reset() {
        // progress and accumulated are not cleared here; each start method clears its own counter.
        this.mode = MODE_NONE;
        this.frame = 0;
        this.needsRedraw = true;

        this.currentX = 0;
        this.currentY = 0;
        this.startX = 0;
        this.startY = 0;
    }

    public final void startSwing() {
        this.mode = MODE_SWING;
        this.progress = 0;
        this.needsRedraw = true;
    }

    public final void startBlink() {
        this.mode = MODE_BLINK;
        this.progress = 0;
        this.needsRedraw = true;
    }

    /**
     * Starts the sideways drift for tiles in state 10 or 11.
     */
    public final void startDrift() {
        // Only states 10 and 11 change the mode; other states leave the animation as it is.
        if (this.state < 0 || this.state >= 12) {
            return;
        }

        switch (this.state) {
            case 10:
            case 11:
                this.mode = MODE_DRIFT;

                this.startX = 0;
                this.accumulated = 0;
                break;
        }
    }

    /**
     * Slides from the origin to the given offset.
     */
    public final void startMoveTo(final int atX, final int atY) {
        // currentX and currentY are not set here. The first update() replaces them with a fraction
        // of the target, unless they already equal it.
        this.startX = atX;
        this.startY = atY;

        this.mode = MODE_SLIDE_TO;

        this.accumulated = 0;
    }

    /**
     * Slides from the given offset back to the origin.
     */
    public final void startReturnTo(final int atX, final int atY) {
        this.startX = atX;
        this.startY = atY;

        // Starting at the given offset means the slide ends at once only if that offset is the
        // origin.
        this.currentX = this.startX;
        this.currentY = this.startY;
        this.mode = MODE_SLIDE_TO_ZERO;

        this.accumulated = 0;
    }

    /**
     * Slides from the given offset back to the origin within the given time.
     */
    public final void startMoveWithDuration(final int atX, final int atY, final int ticks) {
        this.startX = atX;
        this.startY = atY;

        this.currentX = this.startX;
        this.currentY = this.startY;
        this.mode = MODE_SLIDE_TO_ZERO_LINEAR;

        this.accumulated = 0;
        // The duration stays set after the slide, but only MODE_SLIDE_TO_ZERO_LINEAR reads it.
        this.duration = ticks;
        this.frame = 0;
    }
}
