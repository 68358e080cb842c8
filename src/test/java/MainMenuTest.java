/*
 * Checks each main-menu job by choosing its item by index and reading back the screen shown, its
 * text entries and the menu id returned to. Menu id 0 is the main menu and id 3 the best-times
 * submenu. Item 2 opens help, 3 best times, 4 about and 5 exit, and entry 0 holds the first
 * string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's jobs: start, help, about, best times and exit. */
public class MainMenuTest {

    @Test
    public void startShowsTheMainMenu() throws Exception {
        Emulator e = new Emulator();
        assertArrayEquals(new String[] {Emulator.s(0), Emulator.s(1), Emulator.s(8), Emulator.s(2),
                Emulator.s(21), Emulator.s(3)}, e.menuItems());
        // All 124 board cells are loaded by the time the main menu appears.
        assertEquals(124, BoardLoader.cellPositions.length);
        assertTrue(e.midlet.board.background != null && e.midlet.board.diceImage != null);
    }

    @Test
    public void helpShowsTheTextAndReturns() throws Exception {
        Emulator e = new Emulator();
        e.choose(2);
        Emulator.waitFor("help", () -> e.current() == e.midlet.textForm, 5000);
        // The help screen has two entries: the menu item's own string as a heading, then the help
        // text.
        assertEquals(Emulator.s(8) + "\n" + Emulator.s(7) + "\n", e.text());
        e.command(e.midlet.mainMenuCommand);
        assertSame(e.midlet.menuScreen, e.current());
        assertEquals(6, e.menuItems().length);
    }

    @Test
    public void aboutShowsTheSuiteVersion() throws Exception {
        Emulator e = new Emulator();
        e.choose(4);
        Emulator.waitFor("about", () -> e.current() == e.midlet.textForm, 5000);
        String t = e.text();
        // The about text starts with the menu item's string, then a label and the version text
        // 1.0.0.
        assertTrue(t, t.startsWith(Emulator.s(21) + "\n" + Emulator.s(13) + "1.0.0"));
        assertTrue(t, t.endsWith(Emulator.s(6) + "\n"));
        e.command(e.midlet.mainMenuCommand);
        assertEquals(0, e.midlet.menuScreen.getMenuId());
    }

    @Test
    public void bestTimesListsTheDefaultsAndGoesBack() throws Exception {
        Emulator e = new Emulator();
        e.choose(3);
        assertEquals(3, e.midlet.menuScreen.getMenuId());
        e.choose(2);
        Emulator.waitFor("records", () -> e.current() == e.midlet.textForm, 5000);
        // With no stored results, the best-times list holds three default entries of one hour.
        // Each entry is followed by a blank line.
        String line = "1:00:00 - " + Emulator.s(111) + "\n\n";
        assertEquals(Emulator.s(11) + "\n" + line + line + line, e.text());
        // statsCommand steps back to the best-times submenu, and backCommand then returns to the
        // main menu.
        e.command(e.midlet.statsCommand);
        assertEquals(3, e.midlet.menuScreen.getMenuId());
        e.command(e.midlet.backCommand);
        assertEquals(0, e.midlet.menuScreen.getMenuId());
        assertEquals(6, e.menuItems().length);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator e = new Emulator();
        e.choose(5);
        // Exit leaves no game behind. The MIDlet ends asynchronously, so the test waits for the
        // emulator's current MIDlet to change.
        assertNull(e.midlet.game);
        Emulator.waitFor("destroyed", () -> MIDletBridge.getCurrentMIDlet() != e.midlet, 5000);
        assertNotSame(e.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
