/*
 * Drives the real game for the tests. launch starts the MIDlet through Headless.main, waits until
 * a new Resources.midlet shows a GameScreen, and wraps that screen. Key presses go straight to the
 * screen's keyPressed, and each press waits until the screen's private keyStates array is all
 * false again. The wait helpers poll every few milliseconds and fail the test after fifteen
 * seconds, and get, count and set reach private GameScreen fields through reflection.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless runner, in this JVM, and plays it the
 * way a player does: through the keys of the canvas.
 */
final class Game {

    /**
     * These are the key codes passed to keyPressed; POUND is the character code of '#'.
     */
    static final int LEFT_SOFT = -6;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int POUND = 35;

    final GameScreen screen;

    private Game(GameScreen screen) {
        this.screen = screen;
    }

    /** Starts the MIDlet (record stores in memory unless the arguments say otherwise) and waits for the menu. */
    static Game start(String... args) {
        Game game = launch(args);
        game.waitFor(1);
        return game;
    }

    static Game launch(String... args) {
        // Taken before the launch, so that a MIDlet left over from an earlier test does not count
        // as the new one.
        Object before = Resources.midlet;
        String[] all = new String[args.length + 3];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "unnamed.GameMidlet";
        Headless.main(all);
        waitFor(() -> Resources.midlet != before && current() instanceof GameScreen);
        return new Game((GameScreen) current());
    }

    static Displayable current() {
        // This is null before any MIDlet exists, so the wait in launch can poll it from the very
        // start.
        return Resources.midlet == null ? null : Display.getDisplay(Resources.midlet).getCurrent();
    }

    /** Presses each key and waits until the game has read it (or a second has passed). */
    void press(int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
            long end = System.currentTimeMillis() + 1000;
            // The loop ends once the game has cleared every key flag, or after a second, so a key
            // the game never reads does not hang the test.
            while (pending() && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
    }

    private boolean pending() {
        for (boolean down : (boolean[]) get("keyStates")) {
            if (down) {
                return true;
            }
        }
        return false;
    }

    void waitFor(int state) {
        waitFor(() -> screen.state == state);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The check comes before each sleep, so the test fails once time is up even if the
            // condition never turns true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** From the menu: starts the given level index and waits for play. */
    void playLevel(int level) {
        // The level is set before FIRE so that the start entry opens it; states 2 and then 10 are
        // waited for in turn.
        screen.level = (byte) level;
        press(FIRE);
        waitFor(2);
        press(LEFT_SOFT);
        waitFor(10);
    }

    /** Slides with each arrow and waits until no player-moved sprite walks any more. */
    void slide(int... arrows) {
        for (int arrow : arrows) {
            press(arrow);
            // The short sleep lets the move begin first, because before it starts nothing is
            // walking and the wait would end at once.
            sleep(50);
            waitFor(() -> screen.levelClear || screen.gameOver || !walking());
        }
    }

    private boolean walking() {
        for (SpriteAnimation sprite : screen.sprites) {
            // A sprite of variant 9 or 10 ends the check as not walking, whatever the later
            // sprites are doing.
            if (sprite.variant == 9 || sprite.variant == 10) {
                return false;
            }
            // A running sprite whose requested sequence is 0 or more counts as still moving.
            if (sprite.running && sprite.requestedSeq >= 0) {
                return true;
            }
        }
        return false;
    }

    Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int count(String name) {
        // The field must hold an int; reflection boxes it and it is unboxed here.
        return (Integer) get(name);
    }

    void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
