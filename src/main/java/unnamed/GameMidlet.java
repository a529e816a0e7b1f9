/*
 * Puts one GameScreen on the display and reuses it each time startApp runs; releaseAll ends the
 * application through the MIDlet held in Resources.midlet, which must be set before releaseAll is
 * called.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import javax.microedition.lcdui.Display;

/**
 * The start of the game: shows one GameScreen. It is the SMS fee SDK's MIDlet, so the fee and
 * score SMS go out through it.
 */
public final class GameMidlet extends SmsFeeApi {

    public static ScoreSmsSender scoreSender;
    public static Object resourceConfig;
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause, so the screen is made once and then reused, which
        // keeps the game's state.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet; GameScreen has saved everything before it calls this.
     */
    public static void releaseAll() {
        Resources.midlet.notifyDestroyed();
    }
}
