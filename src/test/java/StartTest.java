/*
 * Checks that start-up reaches stage 12 with "Single player" as the first menu item.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void loadsToTheMainMenu() {
        Phone phone = Phone.start();
        assertEquals(12, phone.i("stage"));
        assertEquals("Single player", ((String[]) phone.get("menuItems"))[0]);
    }
}
