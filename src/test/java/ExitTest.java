/*
 * Turns sound off, then checks the exit confirmation, menu 7. Declining returns to the main menu,
 * and the first int of record 1 then reads 255. Accepting ends the MIDlet and stops its loop, and
 * record 1 then reads 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {
    @Test
    void exitAsksThenStoresTheSettingsAndEnds() throws Exception {
        Phone phone = Phone.start();
        phone.choose(2, 1);
        phone.waitFor("Sound: off", () -> "Sound: off".equals(((String[]) phone.get("menuItems"))[1]));
        phone.press(Phone.SOFT2);
        phone.waitMenu(0);

        phone.choose(3);
        assertEquals(7, phone.i("menuId"));
        assertEquals("Exit the game?", phone.get("hintText"));
        // The selection starts on entry 1, so pressing FIRE straight away declines.
        assertEquals(1, phone.i("menuSelection"));
        phone.press(Phone.FIRE);
        phone.waitMenu(0);
        assertEquals(255, Phone.record(1).readInt());

        phone.choose(3, 0);
        // The host replaces the current MIDlet once it destroys itself; Phone.start turned off the
        // host's JVM exit, so the test keeps running.
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse((Boolean) phone.get("running"));
        assertEquals(0, Phone.record(1).readInt());
        assertNotEquals(255, phone.i("volume"));
    }
}
