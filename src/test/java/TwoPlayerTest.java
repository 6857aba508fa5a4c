/*
 * Plays two players: each enters a secret code in turn, then they take turns guessing the other's
 * code. The test checks a packed score, that a repeated guess is refused, and that a correct guess
 * wins.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TwoPlayerTest {
    @Test
    void playersSetCodesGuessAndTheRightGuessWins() {
        Phone phone = Phone.start();
        phone.choose(1).waitState(10);
        Object[] players = (Object[]) phone.get("players");
        phone.enter(new int[] {1, 2, 3, 4}, "guess").waitState(10);
        assertEquals(players[1], phone.get("currentPlayer"));
        // After the second code is entered, the turn goes back to player 0 for guessing.
        phone.enter(new int[] {0, 0, 5, 5}, "guess").waitState(11);
        assertEquals(players[0], phone.get("currentPlayer"));

        phone.enter(new int[] {0, 5, 1, 1}, "current").waitState(13);
        // Against the code {0,0,5,5}, the guess {0,5,1,1} has one exact 0 and one 5 matched by
        // colour, giving 0x11.
        assertEquals(0x11, ((int[]) Phone.get(players[0], "historyScores"))[0]);
        assertEquals("Pass the phone to the other player.", phone.get("statusText"));
        phone.press(Phone.FIRE).waitState(11);
        phone.enter(new int[] {1, 2, 4, 3}, "current").waitState(13);
        phone.press(Phone.FIRE).waitState(11);

        // Repeating an earlier guess stays in state 11 with repeatedGuess set, and it neither adds
        // a history row nor passes the turn.
        phone.enter(new int[] {0, 5, 1, 1}, "current");
        assertEquals(11, phone.state());
        assertTrue((Boolean) phone.get("repeatedGuess"));
        assertEquals(1, Phone.get(players[0], "historyCount"));
        assertEquals(players[0], phone.get("currentPlayer"));
        phone.press(Phone.SOFT1);

        phone.enter(new int[] {0, 0, 5, 5}, "current").waitState(13);
        // Guessing the code exactly raises player 0's score to 1.
        assertEquals(1, Phone.get(players[0], "score"));
        phone.press(Phone.FIRE).waitState(14);
        assertEquals("Code broken!", phone.get("statusText"));
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
        // The code entered as player 1's guess is still there after the game ends.
        assertArrayEquals(new int[] {0, 0, 5, 5}, (int[]) Phone.get(players[1], "guess"));
    }
}
