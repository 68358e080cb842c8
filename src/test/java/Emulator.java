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
        String jad = new java.io.File("manor-mystery.jad").getAbsolutePath();
        String[] args = rms.length > 0 ? rms : new String[] {"--rms", "memory"};
        String[] all = new String[args.length + 5];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "CluedoMIDlet"},
                0, all, args.length, 5);
        Headless.main(all);
        midlet = (CluedoMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("main menu", () -> midlet.menuScreen != null && current() == midlet.menuScreen
                && midlet.ownsMenu && midlet.menuScreen.getMenuId() == 0, 20000);
    }

    /** Main menu "new game", a difficulty (menu item 1-3), the character cycled to (seat 0-5), start,
     *  and the next-step command after the deal: the board is shown. */
    GameScreen newGame(int difficultyItem, int character) {
        choose(1);
        choose(difficultyItem);
        waitFor("character choice", () -> current() == midlet.textForm, 5000);
        for (int i = 0; i < character; i++) {
            command((Command) field(midlet, CluedoMIDlet.class, "nextCharacterCommand"));
        }
        command((Command) field(midlet, CluedoMIDlet.class, "startCommand"));
        next("deal");
        waitFor("board", () -> current() == midlet.game, 5000);
        return midlet.game;
    }

    /** Waits for the loading screen's next-step command at the end of a task, and gives it. */
    void next(String task) {
        waitFor(task, () -> current() == midlet.loadingForm && midlet.nextStepCommand != null
                && commands(midlet.loadingForm).contains(midlet.nextStepCommand), 10000);
        command(midlet.nextStepCommand);
    }

    Command gameCommand(String name) {
        return (Command) field(midlet.game, GameScreen.class, name);
    }

    /** Waits until the other tokens have arrived and the roll command is offered. */
    void waitForRoll() {
        waitFor("roll command", () -> current() == midlet.game
                && commands(midlet.game).contains(gameCommand("newTurnCommand")), 20000);
    }

    /** Rolls, stops both dice with fire, and opens the destination choice. */
    void roll() {
        waitForRoll();
        command(gameCommand("newTurnCommand"));
        for (int i = 0; i < 3; i++) {
            sleep(100); // the dice spin on the game's 20 ms tick
            key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        }
        waitFor("notes hint or destination", () -> current() == midlet.textForm || midlet.game.awaitingMove, 5000);
        if (!midlet.game.awaitingMove) {
            command(gameCommand("notesCommand"));
        }
        waitFor("destination choice", () -> midlet.game.awaitingMove, 5000);
    }

    /** Plays turns towards the nearest room until the token stands in one; its menu is then shown. */
    void enterRoom() {
        GameScreen g = midlet.game;
        while (g.playerCells[g.playerIndex] < 115) {
            roll();
            key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        }
        waitFor("room menu", () -> current() == midlet.menuScreen && midlet.menuScreen.getMenuId() == 1, 5000);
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

    /** Waits until the emulator's event thread has handled everything queued so far, and what that
     *  queued in turn (a screen change asked for while handling a key or command). */
    void settle() {
        for (int round = 0; round < 2 && MIDletBridge.getMIDletContext(midlet) != null; round++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            try {
                assertTrue("event thread stuck", done.await(10, java.util.concurrent.TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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
            sleep(20);
        }
    }
}
