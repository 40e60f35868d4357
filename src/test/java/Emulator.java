import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: MicroEmulator's own runtime without a window (record stores in memory), running the
 * game's MIDlet Treat as the host runs it, on its own thread.
 */
final class Emulator {
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    /**
     * Starts Treat, or a new Treat in place of the one running (the record stores are kept).
     */
    static synchronized Treat start() {
        final Object before = MIDletBridge.getCurrentMIDlet();
        if (!started) {
            started = true;
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "Treat"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitUntil(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof Treat && MIDletBridge.getCurrentMIDlet() != before;
            }
        });
        return (Treat) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * The emulated device and the game's resources, for tests that run parts of the game alone;
     * the MIDlet waits at its sound prompt meanwhile.
     */
    static synchronized void device() {
        if (!started) {
            final Treat treat = start();
            waitUntil(new Condition() {
                public boolean holds() {
                    return Boolean.TRUE.equals(field(treat, "menuBuilt"));
                }
            });
        }
    }

    /**
     * Starts Treat and takes it past the sound prompt (sound off) and the intro to the menu, with its
     * first item selected.
     */
    static Treat startToMenu() {
        final Treat treat = start();
        // The prompt's soft keys are there once its menu is built.
        waitUntil(new Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(field(treat, "menuBuilt"));
            }
        });
        key(treat, -6);
        key(treat, Canvas.KEY_NUM0);
        key(treat, Canvas.KEY_NUM0);
        waitUntil(new Condition() {
            public boolean holds() {
                return treat.gameState == -1;
            }
        });
        toMenuTop(treat);
        return treat;
    }

    /**
     * Waits for the menu to show and selects its first item.
     */
    static void toMenuTop(final Treat treat) {
        waitUntil(new Condition() {
            public boolean holds() {
                return RecordStorage.getScene() == 0 && Integer.valueOf(2).equals(field(treat.renderer, "type"));
            }
        });
        while (RecordStorage.selection != 0) {
            action(treat, Canvas.UP);
        }
    }

    /**
     * A key press as the host delivers it, then a pause for the game's loop to take it up.
     */
    static void key(final Treat treat, final int keyCode) {
        treat.canvas.keyPressed(keyCode);
        treat.canvas.keyReleased(keyCode);
        pause(60);
    }

    static void action(final Treat treat, final int gameAction) {
        key(treat, treat.canvas.getKeyCode(gameAction));
    }

    static void pause(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(final Condition condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(10);
        }
    }

    /**
     * Puts pieces on the board, a row a string: a letter is a kind (a = 0), '.' no piece. BASE has
     * no line and no swap that makes one.
     */
    static final String[] BASE = {"abcdeabcde", "cdeabcdeab", "eabcdeabcd", "bcdeabcdea",
        "deabcdeabc", "abcdeabcde", "cdeabcdeab", "eabcdeabcd"};

    static void lay(final Board board, final String... rows) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                final char c = rows[y].charAt(x);
                board.tiles[x][y].reset();
                board.tiles[x][y].setState((byte) (c == '.' ? 12 : c - 'a'));
            }
        }
    }

    /**
     * The rows of BASE with some cells changed, each given as {x, y, letter}.
     */
    static String[] base(final int[]... cells) {
        final char[][] rows = new char[8][];
        for (int y = 0; y < 8; y++) {
            rows[y] = BASE[y].toCharArray();
        }
        for (int i = 0; i < cells.length; i++) {
            rows[cells[i][1]][cells[i][0]] = (char) cells[i][2];
        }
        final String[] result = new String[8];
        for (int y = 0; y < 8; y++) {
            result[y] = new String(rows[y]);
        }
        return result;
    }

    /**
     * A private field of the game, read as the tests' window on it.
     */
    static Object field(final Object owner, final String name) {
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
