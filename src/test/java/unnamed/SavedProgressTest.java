/*
 * Runs the game twice with record stores kept in files under a new temporary user.home, so the
 * second start reads only what the first one saved. The first run buys in the shop, spends its
 * only play and exits through the menu; the second run checks the play, coin and time item counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedProgressTest {

    @Test
    public void coinsItemsAndPlaysSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("game-home").toFile();
        System.setProperty("user.home", home.getPath());
        Game game = Game.start("--rms", "file");
        assertEquals(1, game.screen.playsLeft);
        game.press(Game.RIGHT, Game.FIRE);
        game.waitFor(3);
        // The item two rows down costs 200 coins, which leaves 800 coins and one time item.
        game.press(Game.DOWN, Game.DOWN, Game.LEFT_SOFT, Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        game.waitFor(1);
        game.press(Game.LEFT, Game.FIRE, Game.LEFT_SOFT);
        game.waitFor(10);
        game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        game.waitFor(1);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        game.press(Game.LEFT, Game.FIRE, Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);

        Game again = Game.start("--rms", "file");
        assertEquals(0, again.screen.playsLeft);
        assertEquals(800, again.count("coins"));
        assertEquals(1, again.count("timeItems"));
    }
}
