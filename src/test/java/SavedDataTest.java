/*
 * Plays a time-attack round and a round of the mode under menu 0,1, changes a setting and exits.
 * It then reads the three saved records field by field. Finally it restarts the MIDlet and checks
 * that the volume, best score, player score and time-attack totals are loaded back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class SavedDataTest {
    @Test
    void progressAndSettingsAreReadBackOnTheNextStart() throws Exception {
        Phone phone = Phone.start();
        Object[] players = (Object[]) phone.get("players");
        phone.choose(0, 2).waitState(11);
        // Entering the computer's own code as the current guess solves the round at once.
        phone.enter((int[]) Phone.get(players[1], "guess"), "current").waitState(13);
        phone.press(Phone.FIRE).waitState(24);
        phone.press(Phone.FIRE).waitState(11);
        phone.press(Phone.SOFT2).choose(2, 0);
        phone.waitMenu(0);
        // The clock left on leaving the round is expected as the first int of record 3.
        int timeLeft = phone.i("timeLeft");

        phone.choose(0, 1).waitState(30);
        phone.press(Phone.FIRE).waitState(31);
        phone.press(Phone.FIRE).waitState(10);
        phone.enter(new int[] {1, 1, 1, 1}, "guess").waitState(11);
        phone.enter((int[]) Phone.get(players[1], "guess"), "current").waitState(13);
        phone.press(Phone.FIRE).waitState(14);
        phone.press(Phone.FIRE).waitState(31);
        phone.press(Phone.FIRE).waitState(10);
        phone.press(Phone.SOFT2).choose(2, 0);
        phone.waitMenu(0);
        phone.choose(2, 1).press(Phone.SOFT2).choose(3, 0);
        // The records are read only after the bridge no longer holds this MIDlet, that is, once it
        // has ended.
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

        // Record ids start at 1, and exactly three records exist.
        assertEquals(3, Phone.store(store -> store.getNumRecords()));
        DataInputStream settings = Phone.record(1);
        assertEquals(0, settings.readInt());
        // Record 1 is one int followed by five boolean–int pairs. Slot 3 holds the 725 best that
        // is later read back as bestScores[3].
        boolean[] marks = new boolean[5];
        int[] best = new int[5];
        for (int i = 0; i < 5; i++) {
            marks[i] = settings.readBoolean();
            best[i] = settings.readInt();
        }
        assertArrayEquals(new boolean[] {false, false, true, true, false}, marks);
        assertArrayEquals(new int[] {0, 0, 0, 725, 0}, best);
        DataInputStream campaign = Phone.record(2);
        assertEquals(0, campaign.readInt());
        assertEquals(1, campaign.readInt());
        // Record 3 holds the time left, the total score of 725 and the round number 1, in that
        // order.
        DataInputStream timeAttack = Phone.record(3);
        assertEquals(timeLeft, timeAttack.readInt());
        assertEquals(725, timeAttack.readInt());
        assertEquals(1, timeAttack.readInt());

        Phone next = Phone.restart();
        assertTrue(next.midlet != phone.midlet);
        assertEquals(0, next.i("volume"));
        assertEquals(725, ((int[]) next.get("bestScores"))[3]);
        next.choose(0, 1);
        // After the restart, choose(0, 1) leaves the menu id at 1.
        assertEquals(1, next.i("menuId"));
        next.choose(0).waitState(31);
        assertEquals(1, Phone.get(((Object[]) next.get("players"))[0], "score"));
        next.press(Phone.FIRE).waitState(10);
        next.press(Phone.SOFT2).choose(2, 0);
        next.waitMenu(0);
        // Choosing 0,2,0 brings back the saved totals in the ready state 21.
        next.choose(0, 2, 0).waitState(21);
        assertEquals(725, next.i("totalScore"));
        assertEquals(1, next.i("roundNo"));
        assertEquals(timeLeft, next.i("timeLeft"));
    }

}
