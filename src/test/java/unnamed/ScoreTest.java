/*
 * Checks the score upload against the SMS SDK's paid flag, which the @After method sets back to
 * false so that tests do not affect each other. upload calls ScoreSmsSender.getUpScore and then
 * Loader.load, and waits for the notice Alert and then for the game screen to return. A paid
 * upload sets both stored scores to "0", and an unpaid one keeps them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cv.sms.SmsFeeApi;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

public class ScoreTest {

    @After
    public void unpaid() {
        SmsFeeApi.setPaid(false);
    }

    private static void upload(Game game, String notice) {
        ScoreSmsSender.getUpScore();
        Loader.load();
        Game.waitFor(() -> Game.current() instanceof Alert);
        assertEquals(notice, ((Alert) Game.current()).getString());
        Game.waitFor(() -> Game.current() == game.screen);
    }

    @Test
    public void anUnpaidUploadShowsTheFailureAndKeepsTheScores() {
        Game game = Game.start();
        Storage.save("12", "UpScore");
        upload(game, "成绩上传失败");
        assertEquals("12", Storage.load("UpScore"));
    }

    @Test
    public void aPaidUploadResetsAndSavesTheScores() {
        Game game = Game.start();
        Storage.save("12", "UpScore");
        Storage.save("7", "PlayScore");
        SmsFeeApi.setPaid(true);
        upload(game, "成绩上传成功");
        assertEquals("0", Storage.load("UpScore"));
        assertEquals("0", Storage.load("PlayScore"));
    }

    @Test
    public void aMissingPlayScoreIsStoredAsZero() {
        Game.start();
        assertNull(Storage.load("PlayScore"));
        // A missing PlayScore reads as 0 and is stored as "0" along the way.
        assertEquals(0, ScoreSmsSender.getPlayScore());
        assertEquals("0", Storage.load("PlayScore"));
        Storage.save("7", "PlayScore");
        assertEquals(7, ScoreSmsSender.getPlayScore());
    }
}
