import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: runs MonsterMind in MicroEmulator's window-less host, presses its keys as the
 * host does and reads the running game by reflection.
 */
final class Phone {
    /**
     * Key codes for the arrows, fire and soft keys. Digit keys are pressed as their character
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    final Object midlet;
    final Object screen;

    private Phone(Object midlet) {
        this.midlet = midlet;
        this.screen = get(midlet, "screen");
    }

    /** Starts the MIDlet in the host and waits for the main menu. */
    static Phone start() {
        // The argument names the MIDlet class to load.
        Headless.main(new String[] {"MonsterMind"});
        // The host would end the JVM when the MIDlet destroys itself.
        set(MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", false);
        return open();
    }

    /** Starts the MIDlet again in the same host, with the same record store. */
    static Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return open();
    }

    private static Phone open() {
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // Every start waits for the main menu, so tests begin from menu 0.
        return phone.waitMenu(0);
    }

    int state() {
        return i("state");
    }

    int i(String field) {
        return (Integer) get(screen, field);
    }

    Object get(String field) {
        return get(screen, field);
    }

    /** Presses and releases a key, then waits until the game has taken it and drawn a frame. */
    Phone press(int... codes) {
        for (int code : codes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(code);
            display.keyReleased(code);
            // The host's event thread takes the key later; this runs on that thread after it.
            CountDownLatch handedOn = new CountDownLatch(1);
            // callSerially runs after the events queued before it, so the latch opens once the key
            // has been delivered.
            display.getDisplay().callSerially(handedOn::countDown);
            waitFor("the key to be handed on", () -> handedOn.getCount() == 0);
            // Equal head and tail mean the canvas's key queue has been emptied.
            waitFor("the key to be taken", () -> i("queueHead") == i("queueTail"));
            // Two frames ensure that at least one whole frame has run after the key was taken.
            frames(2);
        }
        return this;
    }

    /** Presses the digit keys of a string such as "28". */
    Phone digits(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
        return this;
    }

    void frames(int count) {
        for (int n = 0; n < count; n++) {
            long time = (Long) get("time");
            // Stops waiting once the game loop ends, so waiting after an exit does not time out.
            waitFor("a frame", () -> (Long) get("time") != time || !(Boolean) get("running"));
        }
    }

    Phone waitMenu(int kind) {
        waitFor("menu " + kind, () -> state() == 90 && i("menuId") == kind);
        return this;
    }

    void waitState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 30 s. The message names what was awaited and the current state.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the menu entries given by their positions, one menu after another. */
    Phone choose(int... positions) {
        for (int position : positions) {
            // Only DOWN is pressed, so the target must lie below the current selection or the menu
            // must wrap, or this loop never ends.
            while (i("menuSelection") != position) {
                press(DOWN);
            }
            press(FIRE);
        }
        return this;
    }

    /** Sets the four slots of the code or guess being entered to the given colours and confirms. */
    Phone enter(int[] row, String field) {
        // The loop relies on the game changing this same array as DOWN cycles the slot's colour.
        // RIGHT moves on to the next slot.
        int[] slots = (int[]) get(get("currentPlayer"), field);
        for (int slot = 0; slot < 4; slot++) {
            while (slots[slot] != row[slot]) {
                press(DOWN);
            }
            press(RIGHT);
        }
        return press(SOFT1);
    }

    /** Reads a field as BaseCanvas declares it, where MonsterCanvas hides it under the same name. */
    Object base(String name) {
        try {
            return field(screen.getClass().getSuperclass(), name).get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    interface StoreRead {
        Object read(RecordStore store) throws Exception;
    }

    /** Reads the game's record store as the host holds it, opening and closing it around the read. */
    static Object store(StoreRead read) throws Exception {
        // Opened with create set to true, so a missing store is made rather than failing.
        RecordStore store = RecordStore.openRecordStore("RS", true);
        try {
            return read.read(store);
        } finally {
            store.closeRecordStore();
        }
    }

    static DataInputStream record(int id) throws Exception {
        // Record ids start at 1.
        return new DataInputStream(new ByteArrayInputStream((byte[]) store(store -> store.getRecord(id))));
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        // Takes the first method with the name and argument count, searching from the class up
        // through its superclasses. When the arguments do not fit one overload, the next is tried.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (IllegalArgumentException e) {
                        continue;
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // The search starts at the class itself, so a subclass field hides a superclass field of
        // the same name. base() reads the hidden one.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
