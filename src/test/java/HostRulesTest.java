/*
 * Checks the rules of BaseCanvas, BitmapFont and Marquee by calling their methods directly: the
 * key ring and its action codes, key sequences, menu wrapping, text wrapping and paging, playing a
 * sound that has no player, string helpers and weighted picks, record slots, resource strings,
 * font measuring, and marquee scrolling. A second canvas built by reflection receives these calls,
 * so the running game's loop never consumes its keys. Tests that leave keys or a menu on it clear
 * them before returning, because every test shares that canvas.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of BaseCanvas, BitmapFont and Marquee, on the classes that the host has loaded. */
class HostRulesTest {
    static Phone phone;
    /**
     * Shared by every test; JUnit fixes no order for the tests, so each one must leave the canvas
     * empty.
     */
    static Object canvas;
    /**
     * The running screen's main font, used for measuring and wrapping.
     */
    static Object font;

    @BeforeAll
    static void start() throws Exception {
        phone = Phone.start();
        font = phone.get("fontMain");
        // A second game screen whose loop is never started, so nothing else reads its keys.
        canvas = phone.screen.getClass().getConstructors()[0].newInstance(phone.midlet, Phone.get(phone.midlet, "display"));
    }

    /**
     * Calls a canvas method by name and argument count; Phone.call also searches the superclasses.
     */
    private static Object call(String name, Object... args) {
        return Phone.call(canvas, name, args);
    }

    /**
     * Drains the key ring; pollAction returns 0 once the ring is empty, so the array lists the
     * queued actions oldest first.
     */
    private static int[] actions() {
        List<Integer> actions = new ArrayList<>();
        for (int action; (action = (Integer) call("pollAction")) != 0;) {
            actions.add(action);
        }
        return actions.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    void keysQueueTheirActionsAndAFullRingDropsTheOldest() {
        call("keyPressed", (int) '5');
        call("keyPressed", -5);
        call("keyPressed", 42);
        // Key '5' and code 42 both give 0x110020, and FIRE gives 0x080020, in the order pressed.
        assertArrayEquals(new int[] {0x110020, 0x080020, 0x110020}, actions());

        char[] keys = {'0', '1', '3', '7', '9'};
        int[] expected = new int[19];
        // Twenty presses go into a ring that keeps nineteen actions, so the first press is dropped
        // and expected[n-1] holds press n; for example the 20th press (n=19, key '9') fills
        // expected[18].
        for (int n = 0; n < 20; n++) {
            call("keyPressed", (int) keys[n % 5]);
            if (n > 0) {
                expected[n - 1] = 0x080000 | (Integer) call("keyToBit", (int) keys[n % 5]);
            }
        }
        assertArrayEquals(expected, actions());
    }

    @Test
    void aWrongKeyRestartsASequenceWithoutCountingAsItsFirstStep() {
        // In 0001 the third 0 breaks the third sequence. That wrong key is not counted as a new
        // first step, so 0001 never completes the sequence, while 001 typed afterwards does and
        // sets pendingHand.
        call("setSequences", (Object) new int[][] {{0x8000}, {0x8000}, {1, 1, 2}});
        // Cleared first so that the assertions see only this run.
        Phone.set(canvas, "pendingHand", false);
        for (char key : "0001".toCharArray()) {
            call("keyPressed", (int) key);
        }
        assertFalse((Boolean) Phone.get(canvas, "pendingHand"));
        for (char key : "001".toCharArray()) {
            call("keyPressed", (int) key);
        }
        assertTrue((Boolean) Phone.get(canvas, "pendingHand"));
        // Leaves the shared canvas with no keys for later tests.
        call("clearKeys");
    }

    @Test
    void menusWrapOrStopAtTheirEnds() {
        String[] items = {"a", "b", "c"};
        // With wrapping on, UP from entry 0 goes to the last entry, 2, and DOWN from 2 returns to
        // 0.
        call("initMenu", 3, items, font, 2, true);
        menuKeys(-1);
        assertEquals(2, Phone.get(canvas, "menuSelection"));
        menuKeys(-2);
        assertEquals(0, Phone.get(canvas, "menuSelection"));

        call("initMenu", 3, items, font, 2, false);
        // With wrapping off, UP at the top neither moves nor flashes; of three DOWNs from 0, the
        // third hits the end and adds four flash frames.
        int flashes = (Integer) Phone.get(canvas, "flashFrames");
        menuKeys(-1);
        assertEquals(0, Phone.get(canvas, "menuSelection"));
        assertEquals(flashes, Phone.get(canvas, "flashFrames"));
        menuKeys(-2, -2, -2);
        assertEquals(2, Phone.get(canvas, "menuSelection"));
        assertEquals(flashes + 4, Phone.get(canvas, "flashFrames"));
        call("closeMenu");
    }

    /**
     * Queues the key codes, lets one processInput step handle them, then clears anything left.
     */
    private static void menuKeys(int... codes) {
        for (int code : codes) {
            call("keyPressed", code);
        }
        call("processInput", 0);
        call("clearKeys");
    }

    @Test
    void textWrapsWithinItsWidthAndPagesAtTagsAndHeight() {
        String text = "alpha beta gamma delta epsilon zeta eta theta<pag>iota";
        // wrapText fills a command list that starts at index 1. A text line takes five slots, with
        // its offset and length at i+3 and i+4; a command 2 marks a page break, and a negative
        // command ends the list.
        int[] commands = (int[]) call("wrapText", font, text, null, 60, new int[256]);
        int lineHeight = (Integer) Phone.get(font, "lineHeight");
        StringBuilder words = new StringBuilder();
        List<Integer> lines = new ArrayList<>();
        int pageBreak = -1;
        for (int i = 1; commands[i] >= 0;) {
            if (commands[i] == 2) {
                words.append('|');
                // pageBreak is the index just after the break command, where the next page's
                // commands start.
                pageBreak = ++i;
                continue;
            }
            String line = text.substring(commands[i + 3], commands[i + 3] + commands[i + 4]);
            // Every wrapped line must fit the 60-pixel width.
            assertTrue((Integer) Phone.call(font, "measure", line) <= 60, line);
            words.append(words.length() == 0 || words.charAt(words.length() - 1) == '|' ? "" : " ").append(line);
            // lines holds the command index of each line, for the renderText checks below.
            lines.add(i);
            i += 5;
        }
        assertEquals("alpha beta gamma delta epsilon zeta eta theta|iota", words.toString());

        Graphics g = Image.createImage(176, 220).getGraphics();
        // A clip two lines high, starting at command 1, draws two lines; renderText returns the
        // command index of the third line.
        call("setClip", 0, 0, 60, 2 * lineHeight, 1);
        int next = (Integer) call("renderText", g, font, text, null, commands, 0);
        assertEquals(lines.get(2), next);
        call("setClip", 0, 0, 60, 10 * lineHeight, next);
        // A tall clip from there stops at the page break and returns the first command of the next
        // page; drawing that last page returns -1.
        assertEquals(pageBreak, call("renderText", g, font, text, null, commands, 0));
        call("setClip", 0, 0, 60, 10 * lineHeight, pageBreak);
        assertEquals(-1, call("renderText", g, font, text, null, commands, 0));

        // drawText sets pageFlags, which reads 0 before any drawing, 2 on the first of two pages
        // and 3 after DOWN turns the page.
        call("initText", 0, text, new int[256], font, null, 60, 10);
        assertEquals(0, call("pageFlags"));
        call("drawText", g, 0, 0, 60, 2 * lineHeight);
        assertEquals(2, call("pageFlags"));
        menuKeys(-2);
        call("drawText", g, 0, 0, 60, 2 * lineHeight);
        assertEquals(3, call("pageFlags"));
        call("closeMenu");
    }

    @Test
    void textWrapsBesideASpriteAndPagesBeforeOneThatDoesNotFit() throws Exception {
        // Makes a one-element array of the sprite class, found through the type of the screen's
        // scoreLabel, and puts a new sprite in it.
        Object[] sprites = (Object[]) Array.newInstance(phone.get("scoreLabel").getClass(), 1);
        sprites[0] = sprites.getClass().getComponentType().getConstructor().newInstance();
        int fontHeight = (Integer) Phone.get(font, "height");
        int beside = (Integer) Phone.call(font, "measure", "alpha");
        // The sprite's width is 100 minus the width of "alpha", and it is one font height tall, so
        // "alpha" fits beside it and "beta" moves below it.
        Phone.call(sprites[0], "init", 0, null, 100 - beside, fontHeight, 0);
        String text = "<spr=0;wrp=1;>alpha beta";
        int[] commands = (int[]) call("wrapText", font, text, sprites, 100, new int[64]);
        // The sprite command takes four slots from index 1, so the lines start at 5 and 10 with x
        // in their second slot: 100-beside for the line beside the sprite and 0 for the next line.
        // The -1 at 15 ends the list.
        assertArrayEquals(new int[] {1, 0, 0, 0}, Arrays.copyOfRange(commands, 1, 5));
        assertEquals("alpha", text.substring(commands[8], commands[8] + commands[9]));
        assertEquals(100 - beside, commands[6]);
        assertEquals("beta", text.substring(commands[13], commands[13] + commands[14]));
        assertEquals(0, commands[11]);
        assertEquals(-1, commands[15]);

        // The sprite below a line does not fit the page, so the next page starts with it.
        Phone.call(sprites[0], "init", 0, null, 20, 50, 0);
        int lineHeight = (Integer) Phone.get(font, "lineHeight");
        call("setClip", 0, 0, 60, lineHeight + 10, 1);
        Graphics g = Image.createImage(176, 220).getGraphics();
        // A hand-built list with a line for "alpha" at index 1 and a sprite command at index 6;
        // the clip is only ten pixels taller than a line, so the 50-pixel sprite does not fit and
        // renderText returns 6, where the next page begins.
        int[] page = {0, 0, 0, 0, 0, 5, 1, 0, lineHeight, 0, -1};
        assertEquals(6, call("renderText", g, font, "alpha", sprites, page, 0));
    }

    @Test
    void aSoundWithNoPlayerStaysSilent() throws Exception {
        // Read through the superclass because the subclass declares a field of the same name. A
        // one-slot array holding null leaves sound 0 without a player, and playSound must return
        // without throwing; the field is reset to null afterwards.
        Field players = canvas.getClass().getSuperclass().getDeclaredField("players");
        players.setAccessible(true);
        players.set(canvas, new Player[1]);
        Phone.set(canvas, "soundCount", 1);
        call("playSound", 0, 0);
        players.set(canvas, null);
    }

    @Test
    void replaceAllAndWeightedPicks() {
        assertEquals("3 of 3!", call("replaceAll", "%n% of %n%!", "%n%", "3"));
        assertEquals("best of 5", call("replaceAllInt", "best of %n%", "%n%", 5));
        int[] counts = new int[3];
        for (int n = 0; n < 2000; n++) {
            // With weights 2, 0 and 3 out of 5, index 1 must never come up; over 2000 draws index
            // 0 averages 800 and index 2 averages 1200, so the bounds 600 and 1000 leave room for
            // chance.
            counts[(Integer) call("pickWeighted", new int[] {2, 0, 3}, 5)]++;
        }
        assertEquals(0, counts[1]);
        assertTrue(counts[0] > 600 && counts[2] > 1000, counts[0] + " " + counts[2]);
    }

    @Test
    void recordSlotNIsRecordNPlusOne() throws Exception {
        // slot is the current record count, so saving there adds record id slot+1. Saving again
        // overwrites it and leaves the count at slot+1, and the slot after it reads back null.
        int slot = (Integer) Phone.store(store -> store.getNumRecords());
        assertTrue((Boolean) call("saveRecord", slot, new byte[] {7}));
        assertArrayEquals(new byte[] {7}, (byte[]) Phone.store(store -> store.getRecord(slot + 1)));
        assertTrue((Boolean) call("saveRecord", slot, new byte[] {8, 9}));
        assertArrayEquals(new byte[] {8, 9}, (byte[]) call("loadRecord", slot));
        assertEquals(slot + 1, Phone.store(store -> store.getNumRecords()));
        assertNull(call("loadRecord", slot + 1));
    }

    @Test
    void readStringAtReadsTheStringAtItsIndex() {
        // String 6 of /menu.bin is the Exit entry; string 5 of /opponents.bin must match what the
        // game loaded into opponentText.
        assertEquals("Exit", call("readStringAt", "/menu.bin", 6));
        assertEquals(((String[]) phone.get("opponentText"))[5], call("readStringAt", "/opponents.bin", 5));
    }

    @Test
    void fontsMeasureWithSpacingSpacesAndMissingGlyphs() throws Exception {
        // A second font from the same file with spacing 2 adds two pixels between glyphs: "AB" is
        // a+b+2 and "A B" is a+space+b+4. The character é has no glyph, so it advances 0 and adds
        // no gap.
        Object spaced = font.getClass().getConstructor(String.class).newInstance("/font_16x16_monster2.cf");
        Phone.set(spaced, "spacing", 2);
        int a = (Integer) Phone.call(spaced, "charAdvance", 'A');
        int b = (Integer) Phone.call(spaced, "charAdvance", 'B');
        int space = (Integer) Phone.get(spaced, "spaceWidth");
        assertTrue(a > 0 && b > 0);
        assertEquals(a + b + 2, Phone.call(spaced, "measure", "AB"));
        assertEquals(a + space + b + 4, Phone.call(spaced, "measure", "A B"));
        assertEquals(0, Phone.call(spaced, "charAdvance", '\u00e9'));
        assertEquals(a + b + 2, Phone.call(spaced, "measure", "A\u00e9B"));
    }

    @Test
    void aMarqueeStaysStillAtItsAlignmentWhenItFitsAndScrollsAndWrapsWhenItDoesNot() throws Exception {
        // "Hi" fits the 88-pixel bar, so scrolling leaves it still at offset 0, and paint draws it
        // within four pixels of the left edge.
        Object marquee = phone.get("scoreBar").getClass().getConstructors()[0].newInstance(88, 16, 0, font, 15);
        Phone.call(marquee, "setText", "Hi", 20);
        Phone.call(marquee, "scroll", 1000);
        assertEquals(0, Phone.get(marquee, "scrolling"));
        assertEquals(0, Phone.get(marquee, "scrollOffset"));

        Image image = Image.createImage(88, 16);
        Phone.call(marquee, "paint", image.getGraphics(), 0, 0);
        int[] pixels = new int[88 * 16];
        image.getRGB(pixels, 0, 88, 0, 0, 88, 16);
        int first = 88;
        for (int n = 0; n < pixels.length; n++) {
            if ((pixels[n] & 0xffffff) != 0) {
                first = Math.min(first, n % 88);
            }
        }
        assertTrue(first < 4, "text starts at " + first);

        String text = "A line far too long for the bar";
        Phone.call(marquee, "setText", text, 20);
        // Ten scrolls of 30 add up to 300, which moves the long text by -3*cellWidth/10; for
        // example, a cellWidth of 16 gives -4 after integer division.
        for (int n = 0; n < 10; n++) {
            Phone.call(marquee, "scroll", 30);
        }
        assertEquals(-3 * (Integer) Phone.get(font, "cellWidth") / 10, Phone.get(marquee, "scrollOffset"));
        // Setting the same long text again keeps it scrolling and appends ".." to it.
        Phone.call(marquee, "setText", text, 20);
        assertEquals(1, Phone.get(marquee, "scrolling"));
        assertEquals(text + "..", Phone.get(marquee, "text"));
        int width = (Integer) Phone.call(font, "measure", text + "..");
        int cell = (Integer) Phone.get(font, "cellWidth");
        int offset = 0;
        // Each scroll(1000) moves the text one cell further left, to -cell*(n+1), until it passes
        // its own width; it then wraps to start four cells to the right, and the test returns at
        // the first positive offset.
        for (int n = 0; offset > -width; n++) {
            Phone.call(marquee, "scroll", 1000);
            offset = (Integer) Phone.get(marquee, "scrollOffset");
            assertTrue(offset == -cell * (n + 1) || offset == 4 * cell, "offset " + offset);
            if (offset > 0) {
                return;
            }
        }
        throw new AssertionError("the marquee never wrapped");
    }
}
