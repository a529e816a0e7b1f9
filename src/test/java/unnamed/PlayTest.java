/*
 * Plays chosen levels through Game.slide and checks the grid, the coins and the end states; each
 * test depends on the layout of its level file. Coins start at 1000, so totals such as 1010 show
 * which coin cells were taken. Fields such as playsLeft and timeElapsed are set directly to reach
 * a case quickly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    /**
     * Character codes of the digit keys 1, 3, 7 and 9, which the game uses for the items.
     */
    private static final int KEY_1 = 49;
    private static final int KEY_3 = 51;
    private static final int KEY_7 = 55;
    private static final int KEY_9 = 57;

    @Test
    public void startingAGameSpendsAPlayAtOnce() throws Exception {
        Game game = Game.start();
        game.press(Game.FIRE);
        game.waitFor(2);
        Game.waitFor(() -> game.get("menuTexts") != null);
        assertEquals("戏次数为1", ((String[]) game.get("menuTexts"))[1]);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(1);
        // FIRE and then LEFT_SOFT start the game; state 9 is checked at once, with the play
        // already spent.
        game.press(Game.FIRE, Game.LEFT_SOFT);
        assertEquals(9, game.screen.state);
        assertEquals(0, game.screen.playsLeft);
        game.waitFor(10);
        Game.waitFor(() -> Game.current() == game.screen);
        SaveStore store = new SaveStore();
        store.openStore("TryTimes");
        // The spent play is stored at once, as "0" in record 1 of the TryTimes store.
        assertEquals("0", store.getValue(1));
    }

    @Test
    public void slidesStopAtWallsTakeEachCoinOnceAndAGoalLoadsTheNextLevel() {
        Game game = Game.start();
        game.playLevel(1);
        SpriteAnimation girl = game.screen.sprites[0];
        game.slide(Game.RIGHT);
        // One slide right stops at column 3 and takes the coin at row 0, column 2, worth 10: 1000
        // + 10 = 1010.
        assertEquals(3, girl.gridColumn);
        assertEquals(1010, game.count("coins"));
        assertEquals(0, game.screen.map.cellTypes[0][2]);
        game.slide(Game.DOWN, Game.LEFT, Game.UP);
        assertEquals(2, girl.gridRow);
        assertEquals(1, girl.gridColumn);
        game.slide(Game.RIGHT);
        assertTrue(game.screen.levelClear);
        // The last slide also takes a coin worth 5, giving 1010 + 5 = 1015, and the goal loads
        // level 2 without a key press.
        assertEquals(1015, game.count("coins"));
        Game.waitFor(() -> game.screen.level == 2 && game.screen.state == 10);
    }

    @Test
    public void aCaughtGirlEndsTheGameAndLeftSoftRetriesForAPlay() {
        Game game = Game.start();
        game.playLevel(2);
        game.slide(Game.DOWN);
        assertTrue(game.screen.gameOver);
        assertFalse(game.screen.sprites[0].running);
        // Two plays are given so that the retry can spend one and leave 1, while the level stays
        // 2.
        game.screen.playsLeft = 2;
        game.press(Game.LEFT_SOFT);
        game.waitFor(10);
        assertEquals(1, game.screen.playsLeft);
        assertEquals(2, game.screen.level);
        assertFalse(game.screen.gameOver);
    }

    @Test
    public void aDeadlyCellOrTheFullTimeBarEndsTheGameAndRightSoftGoesToTheMenu() {
        Game game = Game.start();
        game.playLevel(4);
        game.slide(Game.RIGHT);
        assertTrue(game.screen.gameOver);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(1);
        game.screen.playsLeft = 1;
        // One play is given back so the level can start again.
        game.playLevel(4);
        // 29900 puts the timer near its end, so the bar fills soon and sets timeExpired as well as
        // gameOver.
        game.screen.timeElapsed = 29900;
        Game.waitFor(() -> game.screen.gameOver);
        assertTrue(game.screen.timeExpired);
    }

    @Test
    public void aHoleTakesTheManAndClears() {
        Game game = Game.start();
        game.playLevel(3);
        game.slide(Game.DOWN);
        // The man in the hole stops, and the hole at row 3, column 2 turns into floor.
        assertFalse(game.screen.sprites[1].running);
        assertEquals(0, game.screen.map.cellTypes[3][2]);
        game.slide(Game.RIGHT);
        assertTrue(game.screen.levelClear);
    }

    @Test
    public void patrollingSpritesWalkOnTheirOwn() {
        Game game = Game.start();
        game.playLevel(6);
        int manX = game.screen.sprites[2].posX;
        Game.waitFor(() -> game.screen.sprites[2].posX != manX);
        // The girl has no requested sequence while the man walks, so the movement comes from the
        // game itself.
        assertEquals(-1, game.screen.sprites[0].requestedSeq);
    }

    @Test
    public void theTutorialCoinOpensTheShopMessageAndTheShopReturnsToTheLevel() {
        Game game = Game.start();
        game.playLevel(0);
        game.press(Game.RIGHT);
        Game.waitFor(() -> game.screen.messageShown);
        // One step right takes a coin worth 1, 1000 + 1 = 1001, and that coin opens the message;
        // '#' then opens the shop (state 3), and RIGHT_SOFT returns to play.
        assertEquals(1001, game.count("coins"));
        game.press(Game.POUND);
        game.waitFor(3);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(10);
        Game.waitFor(() -> game.screen.levelClear);
    }

    @Test
    public void itemsWorkOnlyWhenOwnedAndCountDown() {
        Game game = Game.start();
        game.playLevel(2);
        for (String item : new String[] { "timeItems", "alarmItems", "runItems", "freezeItems" }) {
            game.set(item, 1);
        }
        SpriteAnimation man = game.screen.sprites[1];
        game.press(KEY_1);
        // The time item sets timeRate to 0.
        assertEquals(0, game.screen.timeRate);
        game.press(KEY_7);
        game.slide(Game.RIGHT);
        assertEquals(4, game.screen.sprites[0].gridColumn);
        assertEquals(0, man.gridColumn);
        game.press(KEY_3);
        assertFalse(man.running);
        game.press(KEY_9);
        assertTrue(game.screen.runActive);
        // Pressing again with no items left changes nothing, so all four counts stay 0.
        game.press(KEY_1, KEY_3, KEY_7, KEY_9);
        for (String item : new String[] { "timeItems", "alarmItems", "runItems", "freezeItems" }) {
            assertEquals(item, 0, game.count(item));
        }
        game.press(Game.DOWN);
        // A move ends the run effect.
        assertFalse(game.screen.runActive);
    }

    @Test
    public void pauseHoldsTheGameUntilLeftSoftAndRightSoftLeavesForTheMenu() {
        Game game = Game.start();
        game.playLevel(1);
        game.press(Game.RIGHT_SOFT);
        assertTrue(game.screen.paused);
        // While paused, timeElapsed stays still; after LEFT_SOFT it grows again, and two
        // RIGHT_SOFTs pause the game and leave for the menu.
        int time = game.screen.timeElapsed;
        Game.sleep(200);
        assertEquals(time, game.screen.timeElapsed);
        game.press(Game.LEFT_SOFT);
        Game.waitFor(() -> game.screen.timeElapsed > time);
        game.press(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        game.waitFor(1);
    }

    @Test
    public void clearingTheLastLevelShowsTheFinalMessageThenTheMenu() {
        Game game = Game.start();
        game.playLevel(26);
        game.slide(Game.LEFT, Game.DOWN);
        // Winning level 26 sets finalWin, and the menu then comes back with level 0.
        assertTrue(game.screen.finalWin);
        game.waitFor(1);
        assertEquals(0, game.screen.level);
    }
}
