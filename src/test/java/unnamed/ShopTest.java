/*
 * Tests buying and recharging from the menu's shop entry (state 3), with the SMS SDK's paid flag
 * deciding whether a recharge goes through; @After resets the flag. Coins start at 1000, so each
 * result shows a price or a credit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cv.sms.SmsFeeApi;

import org.junit.After;
import org.junit.Test;

public class ShopTest {

    @After
    public void unpaid() {
        SmsFeeApi.setPaid(false);
    }

    @Test
    public void confirmBuysWithCoinsOrShowsTheShortBalanceBox() {
        Game game = Game.start();
        game.press(Game.RIGHT, Game.FIRE);
        game.waitFor(3);
        // The first item down cannot be paid for with 1000 coins, so the purchase stays pending
        // and not OK and plays stay at 1; LEFT_SOFT then closes the box.
        game.press(Game.DOWN, Game.LEFT_SOFT);
        assertTrue(game.screen.purchasePending);
        assertFalse(game.screen.purchaseOk);
        assertEquals(1, game.screen.playsLeft);
        game.press(Game.LEFT_SOFT);
        assertFalse(game.screen.purchasePending);
        game.press(Game.DOWN, Game.DOWN, Game.LEFT_SOFT);
        assertTrue(game.screen.purchaseOk);
        // Two more DOWNs reach the item that costs 200 coins, so the store holds 800 coins and one
        // time item.
        assertArrayEquals(new int[] { 800, 1, 0, 0, 0 }, new SaveStore().readInventory());
        game.press(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.DOWN);
        // Three DOWNs from there move to shop page 1.
        assertEquals(1, game.screen.shopPage);
        game.press(Game.RIGHT_SOFT);
        game.waitFor(1);
    }

    @Test
    public void rechargeFailsUnpaidAndCreditsCoinsWhenPaid() {
        Game game = Game.start();
        game.press(Game.RIGHT, Game.FIRE);
        game.waitFor(3);
        game.press(Game.LEFT_SOFT);
        game.waitFor(16);
        game.press(Game.LEFT_SOFT);
        game.waitFor(19);
        // Unpaid, the recharge ends with result index 3 and the coins stay at 1000.
        assertEquals(3, game.screen.resultIndex);
        game.waitFor(3);
        assertEquals(1000, game.count("coins"));
        SmsFeeApi.setPaid(true);
        game.press(Game.LEFT_SOFT);
        game.waitFor(16);
        game.press(Game.DOWN, Game.LEFT_SOFT);
        game.waitFor(19);
        game.waitFor(3);
        // Paid, the option one DOWN away adds 2200 coins: 1000 + 2200 = 3200.
        assertEquals(3200, game.count("coins"));
    }

    @Test
    public void buyingPlaysWithNoneLeftFailsToTheMenuOrStartsTheLevelWhenPaid() {
        Game game = Game.start();
        game.screen.playsLeft = 0;
        game.screen.level = 3;
        game.press(Game.FIRE);
        game.waitFor(2);
        game.press(Game.LEFT_SOFT);
        game.waitFor(19);
        game.waitFor(1);
        assertEquals(0, game.screen.level);
        SmsFeeApi.setPaid(true);
        game.press(Game.FIRE);
        game.waitFor(2);
        game.press(Game.LEFT_SOFT);
        game.waitFor(19);
        game.waitFor(10);
        // The paid purchase of plays also credits 1500 coins, 1000 + 1500 = 2500, and leaves 2
        // plays once the level has started.
        assertEquals(2500, game.count("coins"));
        assertEquals(2, game.screen.playsLeft);
    }
}
