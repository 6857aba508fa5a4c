/*
 * Enters the game's digit key sequences and checks what each one changes. 2901 sets bestScores[2]
 * to 6 and offers six opponents, 0109 wins the current match with a score of 2, and 9999 and 3333
 * restart the peg effect and the cloud once each is at rest. 2909 leaves one life and no time, and
 * 1004 copies the computer's secret into the player's row.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeySequenceTest {
    @Test
    void eachSequenceDoesItsPart() {
        Phone phone = Phone.start();
        Object[] players = (Object[]) phone.get("players");
        phone.digits("2901");
        assertEquals(6, ((int[]) phone.get("bestScores"))[2]);
        phone.choose(0, 1);
        assertEquals(6, ((String[]) phone.get("menuItems")).length);
        phone.digits("0109").choose(0).waitState(31);
        assertEquals(2, Phone.get(players[0], "score"));
        phone.press(Phone.FIRE).waitState(31);
        assertEquals(1, phone.i("matchIndex"));
        phone.press(Phone.FIRE).waitState(10);

        Object peg = phone.get("pegEffect");
        // Waits until the effect has finished and its timer has passed 3000, so a false finished
        // flag afterwards shows the sequence restarted it.
        phone.waitFor("the peg effect to rest", () -> (Boolean) Phone.get(peg, "finished") && phone.i("pegTimer") > 3000);
        phone.digits("9999");
        assertFalse((Boolean) Phone.get(peg, "finished"));
        Object cloud = phone.get("cloud");
        phone.waitFor("the cloud to rest", () -> (Boolean) Phone.get(cloud, "finished") && phone.i("cloudTimer") > 3000);
        phone.digits("3333");
        assertFalse((Boolean) Phone.get(cloud, "finished"));

        phone.enter(new int[] {0, 1, 2, 3}, "guess").waitState(11);
        phone.digits("2909");
        assertEquals(1, phone.i("livesLeft"));
        assertTrue(phone.i("timeLeft") <= 0);
        phone.digits("1004").waitState(11);
        assertArrayEquals((int[]) Phone.get(players[1], "guess"), (int[]) Phone.get(players[0], "current"));
    }
}
