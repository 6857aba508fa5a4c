/*
 * Plays single player at each of the three difficulties, checking that each sets livesLeft to 10,
 * 8 or 5. The hardest game is then played out with five all-one-colour guesses until the game ends
 * and the slot sprites show the code.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SoloTest {
    @Test
    void theDifficultyPicksTheTurnsAndRunningOutShowsTheCode() {
        Phone phone = Phone.start();
        int[] turns = {10, 8, 5};
        for (int level = 0; level < 3; level++) {
            phone.choose(0, 0, level).waitState(20);
            assertEquals(turns[level], phone.i("livesLeft"));
            assertEquals(2, phone.i("menuMode"));
            phone.press(Phone.FIRE).waitState(11);
            if (level < 2) {
                // After the first two levels the game returns to the main menu before the next
                // level is picked.
                phone.press(Phone.SOFT2).choose(2, 0);
                phone.waitMenu(0);
            }
        }
        Object[] players = (Object[]) phone.get("players");
        int[] code = ((int[]) Phone.get(players[1], "guess")).clone();
        Object[] slots = (Object[]) phone.get("slotSprites");
        for (int i = 0; i < 4; i++) {
            // While the code is hidden, the slots show frames 12 to 15 instead of colour frames.
            assertEquals(i + 12, Phone.get(slots[i], "frame"));
        }
        for (int turn = 0; turn < 5; turn++) {
            assertEquals(5 - turn, phone.i("livesLeft"));
            phone.enter(new int[] {turn, turn, turn, turn}, "current").waitState(13);
            phone.press(Phone.FIRE);
        }
        phone.waitState(15);
        assertEquals(0, phone.i("livesLeft"));
        assertEquals("Game over", phone.get("statusText"));
        int[] shown = new int[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = (Integer) Phone.get(slots[i], "frame");
        }
        // Once the game is over, each slot's frame is the colour of the code at that position.
        assertArrayEquals(code, shown);
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
    }
}
