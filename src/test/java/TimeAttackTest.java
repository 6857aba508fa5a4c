/*
 * Plays time attack by solving one code, then checks the 500 solve bonus, the 225 time bonus and
 * the 76 seconds added. It then lets the clock run out and checks that the best score of 725 is
 * kept and shown on the menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeAttackTest {
    @Test
    void solvedCodesAddBonusAndTimeUntilTheClockRunsOut() {
        Phone phone = Phone.start();
        phone.choose(0, 2).waitState(21);
        assertEquals("Ready...", phone.get("statusText"));
        phone.waitState(11);
        // The test waits until the clock has ticked below 99 so that a gain in seconds can be
        // measured against it.
        phone.waitFor("the clock", () -> phone.i("timeLeft") < 99);

        Object computer = ((Object[]) phone.get("players"))[1];
        int timeLeft = phone.i("timeLeft");
        phone.enter((int[]) Phone.get(computer, "guess"), "current").waitState(13);
        int added = phone.i("timeLeft") - timeLeft;
        // The clock can tick while the entry is made, so the gain may fall up to eight short of
        // the 76-second multiplier.
        assertTrue(added > 76 - 8 && added <= 76, "seconds added " + added);
        // The total of 725 is the 500 solve bonus plus the 225 time bonus.
        assertEquals(725, phone.i("totalScore"));
        phone.press(Phone.FIRE).waitState(23);
        assertEquals(500, phone.i("lastBonus"));
        assertEquals(225, phone.i("timeBonus"));
        assertEquals(76, phone.i("bonusMult"));
        phone.waitState(24);
        // By state 24 all three bonus values have been cleared.
        assertEquals(0, phone.i("lastBonus") + phone.i("timeBonus") + phone.i("bonusMult"));

        phone.press(Phone.FIRE).waitState(21);
        assertEquals(1, phone.i("roundNo"));
        phone.waitState(11);
        phone.digits("2909");
        phone.waitState(15);
        assertEquals("Time is up!", ((String[]) phone.get("miscText"))[14]);
        assertEquals(725, ((int[]) phone.get("bestScores"))[3]);
        phone.press(Phone.FIRE);
        phone.waitMenu(0);

        phone.choose(0).press(Phone.DOWN, Phone.DOWN);
        // Two DOWN presses under menu item 0 show the best score kept in slot 3.
        assertEquals("Best: 725", phone.get("statusText"));
    }
}
