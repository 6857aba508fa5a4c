/*
 * Checks how the game reacts when another screen takes the display. Hiding it during code entry
 * opens the pause menu with state 11 kept for return. Hiding it while state 24 plays sound 3
 * leaves the state alone, and the in-game sound 0 starts once the game screen is shown again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

class HiddenTest {
    @Test
    void hidingPausesEntryAndShowingStartsTheScreensSound() {
        Phone phone = Phone.start();
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Read through base because the subclass declares its own field named players; these are
        // the sound players held by BaseCanvas.
        Object[] sounds = (Object[]) phone.base("players");
        phone.choose(0, 2).waitState(11);
        display.setCurrent(new Form("Call"));
        phone.waitFor("the pause menu", () -> phone.state() == 90 && phone.i("menuId") == 5);
        assertEquals(11, phone.i("returnState"));
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.screen);
        phone.frames(2);
        phone.press(Phone.SOFT2).waitState(11);

        Object computer = ((Object[]) phone.get("players"))[1];
        phone.enter((int[]) Phone.get(computer, "guess"), "current").waitState(13);
        phone.press(Phone.FIRE).waitState(24);
        // In state 24 the base class's current player is sound 3.
        assertEquals(sounds[3], phone.base("currentPlayer"));
        display.setCurrent(new Form("Call"));
        phone.frames(2);
        assertEquals(24, phone.state());
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.screen);
        phone.waitFor("the in-game sound", () -> phone.base("currentPlayer") == sounds[0]);
    }
}
