/*
 * Keeps the sender and the game screen in static fields so that the sender's callbacks, which
 * carry no reference, can find them; the constructor must run before load or any callback.
 * onSmsSent only stores the success Alert, and resumeAfterSms must follow to show it, while a
 * failure shows its notice at once. Both notices end after two seconds and then the game screen
 * returns.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Sends the up-score by SMS through the ScoreSmsSender it is handed and tells the player how it
 * went; the sender's thread reports back through the static calls.
 */
public final class Loader {

    // How long a notice stays before the game screen comes back.
    private static final int NOTICE_MILLIS = 2000;

    private static ScoreSmsSender sender;
    private static GameScreen screen;
    private static Alert outcome;

    public Loader(Object resourceConfig, ScoreSmsSender scoreSender, GameScreen gameScreen) {
        sender = scoreSender;
        screen = gameScreen;
    }

    public static void load() {
        sender.startSending();
    }

    /**
     * Keeps the success notice, which resumeAfterSms shows before the game screen comes back.
     */
    public static void onSmsSent() {
        outcome = notice("成绩上传成功", AlertType.CONFIRMATION);
    }

    public static void resumeAfterSms() {
        display().setCurrent(outcome, screen);
    }

    /**
     * The game screen comes back when the notice ends.
     */
    public static void onSmsFailed() {
        display().setCurrent(notice("成绩上传失败", AlertType.ERROR), screen);
    }

    private static Alert notice(String text, AlertType type) {
        Alert alert = new Alert(null, text, null, type);
        alert.setTimeout(NOTICE_MILLIS);
        return alert;
    }

    private static Display display() {
        // The Display is looked up through the screen's MIDlet, so screen must already be set.
        return Display.getDisplay(screen.gameMidlet);
    }
}
