/*
 * Checks that the pause menu's help shows the page for the current step and that quitting keeps
 * progress. A time-attack round is won and quit, and continuing restores its score, saved time and
 * round number. A campaign game is then won and quit, and continuing returns to the story with the
 * player's score and the match kept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PauseTest {
    Phone phone;

    @Test
    void pauseHelpAndQuitKeepProgressThatContinueRestores() {
        phone = Phone.start();
        Object[] players = (Object[]) phone.get("players");
        phone.choose(0, 2).waitState(11);
        phone.enter(new int[] {0, 0, 0, 0}, "current").waitState(13);
        // Help page 3 goes with state 13, page 2 with state 11 and page 1 with state 10;
        // returnState keeps the state to go back to.
        helpPage(3, 13);
        phone.press(Phone.FIRE).waitState(11);
        helpPage(2, 11);
        phone.enter((int[]) Phone.get(players[1], "guess"), "current").waitState(13);
        phone.press(Phone.FIRE).waitState(24);
        phone.press(Phone.FIRE).waitState(11);
        // savedTime is the value that continuing later puts back into timeLeft.
        int score = phone.i("totalScore");
        int timeLeft = phone.i("savedTime");
        quit();
        phone.choose(0, 2);
        assertEquals(1, phone.i("menuId"));
        assertEquals("Time attack", phone.get("hintText"));
        // Continuing passes through state 21 with the totals restored, before play resumes in
        // state 11.
        phone.choose(0).waitState(21);
        assertEquals(score, phone.i("totalScore"));
        assertEquals(timeLeft, phone.i("timeLeft"));
        assertEquals(1, phone.i("roundNo"));

        phone.waitState(11);
        phone.press(Phone.SOFT2).choose(2, 0).waitMenu(0);
        phone.choose(0, 1).waitState(30);
        phone.press(Phone.FIRE).waitState(31);
        phone.press(Phone.FIRE).waitState(10);
        helpPage(1, 10);
        phone.enter(new int[] {5, 5, 4, 4}, "guess").waitState(11);
        phone.enter((int[]) Phone.get(players[1], "guess"), "current").waitState(13);
        phone.press(Phone.FIRE).waitState(14);
        phone.press(Phone.FIRE).waitState(31);
        phone.press(Phone.FIRE).waitState(10);
        quit();
        phone.choose(0, 1);
        assertEquals(1, phone.i("menuId"));
        assertEquals("Campaign", phone.get("hintText"));
        phone.choose(0).waitState(31);
        // A player score of 1 and matchIndex 0 show one game won within the first match.
        assertEquals(1, Phone.get(players[0], "score"));
        assertEquals(0, phone.i("matchIndex"));
    }

    /** Opens the pause menu and its help, which shows the page for the step, then goes back. */
    private void helpPage(int page, int state) {
        phone.press(Phone.SOFT2);
        assertEquals(5, phone.i("menuId"));
        assertEquals(state, phone.i("returnState"));
        phone.choose(0).waitState(91);
        assertEquals(((String[]) phone.get("helpText"))[page], phone.get("text"));
        phone.press(Phone.SOFT2);
        assertEquals(5, phone.i("menuId"));
        // The first SOFT2 leaves help for the pause menu, and the second resumes the game in the
        // saved state.
        phone.press(Phone.SOFT2).waitState(state);
    }

    /**
     * Pause menu entry 2 asks to quit (menu 6); entry 0 confirms and returns to the main menu with
     * progress kept.
     */
    private void quit() {
        phone.press(Phone.SOFT2).choose(2);
        assertEquals(6, phone.i("menuId"));
        assertEquals("Quit this game?", phone.get("hintText"));
        phone.choose(0);
        phone.waitMenu(0);
    }
}
