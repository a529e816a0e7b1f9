/*
 * Checks the logo, the menu and its entries by pressing keys on the real game, where states 0 and
 * 1 are the logo and the menu and FIRE opens the selected entry. The exit test also checks that
 * coins set just before leaving reach the record store, and the wrap test calls Resources.wrapText
 * directly with a width of three characters.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void theLogoGivesWayToTheMenu() {
        Game game = Game.launch();
        assertEquals(0, game.screen.state);
        assertNotNull(game.screen.logoImage);
        game.waitFor(1);
        assertSame(game.screen, Game.current());
    }

    @Test
    public void leftAndRightCycleTheFiveEntriesAround() {
        Game game = Game.start();
        game.press(Game.LEFT);
        // From the first entry, LEFT wraps around to the last one, whose value is 6; three RIGHTs
        // from there reach value 3.
        assertEquals(6, game.screen.menuItems[game.screen.menuIndex]);
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(3, game.screen.menuItems[game.screen.menuIndex]);
    }

    @Test
    public void helpScrollsItsTextAndGoesBack() {
        Game game = Game.start();
        game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
        game.waitFor(4);
        assertEquals("游戏说明:", game.screen.dialogLines[0]);
        // The help text must be longer than the visible lines, or there would be nothing to
        // scroll.
        assertTrue(game.screen.dialogLines.length > game.screen.visibleLines);
        // scrollIndex moves on its own, and UP brings it back to 0.
        Game.waitFor(() -> game.screen.scrollIndex >= 2);
        game.press(Game.UP);
        Game.waitFor(() -> game.screen.scrollIndex == 0);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(1);
    }

    @Test
    public void aboutFlipsItsThreePagesAndGoesBack() {
        Game game = Game.start();
        game.press(Game.LEFT, Game.LEFT, Game.FIRE);
        game.waitFor(15);
        game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, game.screen.aboutPage);
        game.press(Game.DOWN);
        // DOWN on the last page wraps to page 0, and UP from page 0 wraps back to page 2.
        assertEquals(0, game.screen.aboutPage);
        game.press(Game.UP);
        assertEquals(2, game.screen.aboutPage);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(1);
    }

    @Test
    public void exitAsksFirstThenSavesAndEndsTheMidlet() {
        Game game = Game.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        game.press(Game.LEFT, Game.FIRE);
        game.waitFor(11);
        assertArrayEquals(new String[] { "你要退出游戏吗?" }, game.screen.messageLines);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(1);
        // RIGHT_SOFT on the prompt returns to the menu and clears the message.
        assertNull(game.screen.messageLines);
        game.set("coins", 1234);
        // The coins are set after the first prompt was dismissed, so a stored 1234 can only come
        // from the final exit.
        game.press(Game.FIRE, Game.FIRE);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(1234, new SaveStore().readInventory()[0]);
    }

    @Test
    public void wrapTextBreaksAtTheMarkAndAtTheWidth() {
        Game.start();
        int width = Resources.font.stringWidth("我我我");
        // The width fits exactly three of the character, so the fourth one starts a new line, and
        // then the mark breaks before "ab".
        assertArrayEquals(new String[] { "我我我", "我", "ab" },
                Resources.wrapText("我我我我#ab", width, "#"));
    }
}
