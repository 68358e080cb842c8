import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CluedoMIDlet in MicroEmulator and drives it as a user does: keys and commands. */
class Emulator {
    final CluedoMIDlet midlet;

    Emulator(String... rms) throws Exception {
        String jad = new java.io.File(Emulator.class.getResource("/test.jad").toURI()).getPath();
        String[] args = rms.length > 0 ? rms : new String[] {"--rms", "memory"};
        String[] all = new String[args.length + 5];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "CluedoMIDlet"},
                0, all, args.length, 5);
        Headless.main(all);
        midlet = (CluedoMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("main menu", () -> midlet.menuScreen != null && current() == midlet.menuScreen
                && midlet.inGame && midlet.menuScreen.getMenuId() == 0, 20000);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    void settle() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            assertTrue("event thread stuck", done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Fires a command on the current screen, as the soft key does. */
    void command(Command c) {
        assertTrue("command offered: " + c.getLabel(), commands(current()).contains(c));
        display().commandAction(c, current());
        settle();
    }

    @SuppressWarnings("unchecked")
    static java.util.Vector<Command> commands(Displayable d) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (java.util.Vector<Command>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu to its item at index, then presses fire. */
    void choose(int index) {
        MenuCanvas m = midlet.menuScreen;
        waitFor("menu running", () -> (Integer) field(m, MenuCanvas.class, "state") == 0, 5000);
        for (int i = 0; i < 30 && (Integer) field(m, MenuCanvas.class, "selectedIndex") != index; i++) {
            key(javax.microedition.lcdui.Canvas.KEY_NUM8);
        }
        key(javax.microedition.lcdui.Canvas.KEY_NUM5);
    }

    String[] menuItems() {
        int n = (Integer) field(midlet.menuScreen, MenuCanvas.class, "itemCount");
        String[] all = (String[]) field(midlet.menuScreen, MenuCanvas.class, "itemTexts");
        return java.util.Arrays.copyOf(all, n);
    }

    /** The entries the text screen shows, joined by newlines. */
    String text() {
        StringBuilder sb = new StringBuilder();
        for (String s : midlet.textForm.text) {
            if (s != null) sb.append(s).append('\n');
        }
        return sb.toString();
    }

    static String s(int i) {
        return CluedoMIDlet.strings[i];
    }

    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
