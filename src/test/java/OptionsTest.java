/*
 * Walks through the options menu: the help pages and their page flags, the sound toggle, the about
 * text and the credits that cycle in pairs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OptionsTest {
    @Test
    void helpPagesSoundAboutAndCredits() {
        Phone phone = Phone.start();
        phone.choose(2, 0).waitState(91);
        assertEquals(((String[]) phone.get("helpText"))[0], phone.get("text"));
        int[] flags = new int[5];
        flags[0] = pageFlags(phone);
        phone.press(Phone.DOWN);
        flags[1] = pageFlags(phone);
        phone.press(Phone.DOWN);
        flags[2] = pageFlags(phone);
        phone.press(Phone.DOWN);
        flags[3] = pageFlags(phone);
        phone.press(Phone.UP);
        flags[4] = pageFlags(phone);
        // pageFlags is 2 on the first help page, 3 on a middle page and 1 on the last page; a
        // further DOWN leaves it at 1, and UP brings back 3.
        assertEquals("2 3 1 1 3", flags[0] + " " + flags[1] + " " + flags[2] + " " + flags[3] + " " + flags[4]);
        phone.press(Phone.SOFT2).waitState(90);
        assertEquals(4, phone.i("menuId"));

        phone.choose(1);
        // Choosing the sound entry toggles volume between 0 and 255 and relabels the entry; the
        // selection stays on it, so FIRE toggles it back.
        assertEquals(0, phone.i("volume"));
        assertEquals("Sound: off", ((String[]) phone.get("menuItems"))[1]);
        assertEquals(1, phone.i("menuSelection"));
        phone.press(Phone.FIRE);
        assertEquals(255, phone.i("volume"));
        assertEquals("Sound: on", ((String[]) phone.get("menuItems"))[1]);

        phone.choose(2).waitState(91);
        assertEquals(((String[]) phone.get("miscText"))[22], phone.get("text"));
        phone.press(Phone.SOFT2).waitState(90);

        phone.choose(3).waitState(92);
        assertEquals(((String[]) phone.get("creditsText"))[0], phone.get("statusText"));
        // creditIndex runs 1..6 and then 0, since pair % 7 maps 7 to 0; waiting for each value in
        // turn checks that the credits keep cycling.
        for (int pair = 1; pair <= 7; pair++) {
            int next = pair % 7;
            phone.waitFor("credit pair " + next, () -> phone.i("creditIndex") == next);
        }
        phone.press(Phone.SOFT2);
        phone.waitMenu(0);
    }

    /**
     * Two frames let the screen redraw after the key before pageFlags is read.
     */
    private static int pageFlags(Phone phone) {
        phone.frames(2);
        return (Integer) Phone.call(phone.screen, "pageFlags");
    }
}
