/*
 * Plays a campaign from start to finish through the Phone harness. The first match is won two
 * games to one: the computer wins the first game by replaying its search chain, and the player
 * wins the next two by entering the computer's secret. The second match is lost, and the test then
 * checks the opponent list and that finishing the sixth match drops the campaign from the
 * resumable slots. Each step presses keys and waits for the screen's state number, so the order of
 * presses must follow the game's states; a wait that is never met times out after thirty seconds.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CampaignTest {
    /**
     * Shared with the helper methods below and set at the start of the test.
     */
    Phone phone;
    /**
     * Index 0 is the player and index 1 the computer, whose secret is read from its guess field.
     */
    Object[] players;

    @Test
    void theComputerPlaysItsChainAndMatchesAreWonAndLost() {
        phone = Phone.start();
        players = (Object[]) phone.get("players");
        phone.choose(0, 1).waitState(30);
        assertEquals(3, phone.i("textId"));
        phone.press(Phone.FIRE).waitState(31);
        assertTrue(scoreLine().startsWith("You against Blorp  best of 3"), scoreLine());

        // Game 1: the computer plays its chain of guesses until it reaches the player's code.
        int[] code = {2, 2, 3, 3};
        startGame(code);
        // The computer's secret code; every colour must lie in 0..5.
        int[] secret = (int[]) Phone.get(players[1], "guess");
        assertTrue(Arrays.stream(secret).allMatch(c -> c >= 0 && c < 6), Arrays.toString(secret));
        List<int[]> chain = new ArrayList<>();
        int[][] history = (int[][]) Phone.get(players[1], "history");
        // History rows are read from depth-1 down to 0, so chain lists the computer's earlier
        // guesses in the order the test expects it to play them, and the player's code is appended
        // as the final, winning guess.
        for (int row = (Integer) Phone.get(players[1], "depth"); --row >= 0;) {
            chain.add(history[row].clone());
        }
        chain.add(code);
        List<int[]> played = new ArrayList<>();
        // The player's guesses walk through {t%6, t/6, 0, 1}, so t=7 gives {1,1,0,1}, and the
        // computer's secret is skipped so the player cannot win; the loop ends when state 15 ends
        // the game.
        for (int t = 0; phone.state() != 15; t++) {
            int[] guess = {t % 6, t / 6, 0, 1};
            if (Arrays.equals(guess, secret)) {
                continue;
            }
            phone.enter(guess, "current").waitState(13);
            phone.press(Phone.FIRE);
            // After the player's guess is scored the turn passes to the computer, and its row is
            // copied once its guess reaches state 13.
            phone.waitFor("the computer's guess", () -> phone.state() == 13 && phone.get("currentPlayer") == players[1]);
            played.add(((int[]) Phone.get(players[1], "current")).clone());
            phone.press(Phone.FIRE);
            phone.waitFor("the next turn", () -> phone.state() == 11 || phone.state() == 15);
        }
        // The computer must have played exactly the predicted chain, ending on the player's code,
        // and scored one game.
        assertEquals(chain.size(), played.size());
        for (int i = 0; i < chain.size(); i++) {
            assertArrayEquals(chain.get(i), played.get(i));
        }
        assertEquals(1, Phone.get(players[1], "score"));
        phone.press(Phone.FIRE).waitState(31);
        assertEquals(story(2 + 3 * 5 + 4), phone.get("text"));

        // Games 2 and 3: the player breaks the computer's code and wins the match of two.
        for (int game = 0; game < 2; game++) {
            startGame(code);
            phone.enter((int[]) Phone.get(players[1], "guess"), "current").waitState(13);
            phone.press(Phone.FIRE).waitState(game == 0 ? 14 : 16);
            phone.press(Phone.FIRE).waitState(31);
        }
        assertEquals(story(2 + 3 * 5 + 1), phone.get("text"));
        assertEquals(1, ((int[]) phone.get("bestScores"))[2]);
        phone.press(Phone.FIRE).waitState(31);
        assertEquals(1, phone.i("matchIndex"));
        assertTrue(scoreLine().startsWith("You against Fizzwick"), scoreLine());

        // Match 2: the computer, shown the player's code, wins twice and the match is lost.
        for (int game = 0; game < 2; game++) {
            startGame(code);
            // The player guesses all zeros. On the computer's turn, the sequence 1004 makes the
            // computer enter the player's code, so its confirmation ends the game in state 15.
            phone.enter(new int[] {0, 0, 0, 0}, "current").waitState(13);
            phone.press(Phone.FIRE);
            phone.waitFor("the computer's turn", () -> phone.state() == 11 && phone.get("currentPlayer") == players[1]);
            phone.digits("1004").waitState(13);
            phone.press(Phone.FIRE).waitState(15);
            phone.press(Phone.FIRE).waitState(31);
        }
        assertEquals(story(2 + 2 * 5 + 2), phone.get("text"));
        phone.press(Phone.FIRE);
        phone.waitMenu(0);

        // The opponent list offers the opponents reached so far.
        phone.choose(0, 1);
        // The opponent list is menu 9, and it shows only the two opponents reached so far.
        phone.waitFor("the opponent list", () -> phone.state() == 90 && phone.i("menuId") == 9);
        assertArrayEquals(new String[] {"1. Blorp", "2. Fizzwick"}, (String[]) phone.get("menuItems"));
        phone.choose(1).waitState(31);
        assertEquals(1, phone.i("matchIndex"));
        assertEquals(story(2 + 2 * 5), phone.get("text"));

        // Winning the sixth match ends the campaign, which is then no longer offered for resuming.
        phone.press(Phone.FIRE).waitState(10);
        // Quits the game through pause menu entry 2 and its confirm entry 0, the same path as
        // PauseTest's quit.
        phone.press(Phone.SOFT2).choose(2, 0);
        phone.waitMenu(0);
        // 2901 makes six opponents available, so entry 5 is the sixth match, and 0109 then wins
        // that match outright.
        phone.digits("2901").choose(0, 1);
        phone.digits("0109").choose(5).waitState(31);
        phone.press(Phone.FIRE).waitState(92);
        // Slot 2 of resumable is cleared once the last match is won.
        assertFalse(((boolean[]) phone.get("resumable"))[2]);
        phone.press(Phone.SOFT2).waitMenu(0);
        phone.choose(0, 1);
        // With nothing to resume, the campaign entry leads straight to the opponent list (menu 9)
        // rather than to the continue menu 1 that PauseTest reaches.
        assertEquals(9, phone.i("menuId"));
    }

    /**
     * Moves from the story screen to state 10 and enters the player's secret code; the game then
     * waits in state 11 for the first guess.
     */
    private void startGame(int[] code) {
        phone.press(Phone.FIRE).waitState(10);
        phone.enter(code, "guess").waitState(11);
    }

    /**
     * Reads the text of the big score bar, which starts with the match heading.
     */
    private String scoreLine() {
        return (String) Phone.get(phone.get("bigScoreBar"), "text");
    }

    /**
     * Reads string number index of /story.bin through the screen's own readStringAt, so the
     * expected text comes from the resource file.
     */
    private String story(int index) {
        return (String) Phone.call(phone.screen, "readStringAt", "/story.bin", index);
    }
}
