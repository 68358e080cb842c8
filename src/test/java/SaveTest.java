/*
 * Saves a game, ends the run and restores it in a new emulator, comparing a string snapshot of the
 * game state taken before the save with one taken after the restore. Also covers a cut save
 * record, pausing when another screen takes the display, and what other seats do once their time
 * limits pass. saveAndContinue uses file-backed record stores so the save outlives the first
 * emulator. The deadline tests push the clock back an hour and play until a seat acts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save and continue, pause and resume, and the other players' deadlines. */
public class SaveTest {

    static String s(int i) {
        return Emulator.s(i);
    }

    /** Game menu "save game", then the next-step command back to the main menu. */
    static void save(Emulator e) {
        // Game menu item 3 saves. The loading screen then offers the next-step command, which
        // leads to the main menu.
        e.command(e.midlet.game.menuCommand);
        e.choose(3);
        e.next("saved");
        assertEquals(s(0), e.menuItems()[0]);
    }

    static String state(GameScreen g) {
        StringBuilder sb = new StringBuilder();
        BoardLoader b = g.gameData;
        Object[] parts = {g.playerIndex, g.suspectId, g.weaponId, g.roomId, b.assignments, b.names, b.holderNames,
            b.weaponNames, b.alibiNames, b.clearRoomNames, g.playerCells, g.cardMarks, g.knownCards,
            g.holderCrossed, Emulator.field(g, GameScreen.class, "pixelPositions"), g.moveState, g.timeLimits,
            Emulator.field(g, GameScreen.class, "suspectToggles"), Emulator.field(g, GameScreen.class, "weaponToggles"),
            Emulator.field(g, GameScreen.class, "roomToggles")};
        // Wrapping each part in a one-element array lets deepToString print nested arrays by
        // content as well as plain values. Any field that changes across save and restore makes
        // the strings differ.
        for (Object o : parts) {
            sb.append(java.util.Arrays.deepToString(new Object[] {o}));
        }
        return sb.toString();
    }

    /** Saves in the given phase (0 waiting for a roll, 1 rolling, 2 choosing), then continues in a new run. */
    static void saveAndContinue(int phase) throws Exception {
        Emulator e = new Emulator("--rms", "file");
        if (e.midlet.game.hasSavedGame()) {
            // The file store keeps data between runs. Deleting a leftover save makes the main menu
            // start without the saved-game choice that newGame would otherwise meet.
            RecordStore.deleteRecordStore("CluedoSavedb"); // left by an earlier run
        }
        GameScreen g = e.newGame(1, 2);
        e.waitForRoll();
        g.knownCards[4] = true; // a searched room
        e.command(g.menuCommand);
        e.choose(1);
        e.choose(6);
        e.choose(2);
        e.choose(3); // a tick on the weapon checklist
        // Four backs climb from the checklist to the board.
        e.command(e.midlet.backCommand);
        e.command(e.midlet.backCommand);
        e.command(e.midlet.backCommand);
        e.command(e.midlet.backCommand);
        Emulator.waitFor("board", () -> e.current() == g, 5000);
        // Phase 1 stops with the dice spinning. Phase 2 completes the roll and reaches the
        // destination choice.
        if (phase == 1) {
            e.command(e.gameCommand("newTurnCommand"));
        } else if (phase == 2) {
            e.roll();
        }
        int steps = g.moveSteps;
        String before = state(g);
        // Playing time before the save. The restored clock must continue from it, so the new
        // reading must be at least this and under 5 s more. For example, 30000 ms allows 30000 to
        // 34999.
        long elapsed = System.currentTimeMillis() - g.startTime;
        save(e);
        // Main menu item 5 ends the first run before a second emulator reads the file store.
        e.choose(5);

        Emulator f = new Emulator("--rms", "file");
        f.choose(1);
        // With a save present, main-menu item 1 opens a three-item menu, whose item 1 restores the
        // game.
        assertArrayEquals(new String[] {s(24), s(22), s(23)}, f.menuItems());
        f.choose(1);
        f.next("restored");
        GameScreen h = f.midlet.game;
        assertEquals(before, state(h));
        long now = System.currentTimeMillis() - h.startTime;
        assertTrue(now + " after " + elapsed, now >= elapsed && now < elapsed + 5000);
        if (phase == 0) {
            f.waitForRoll();
        } else if (phase == 1) {
            Emulator.waitFor("dice", () -> f.current() == h && h.diceShown
                    && Emulator.commands(h).contains(f.gameCommand("rollCommand")), 5000);
        } else {
            // Restored during the destination choice, a text screen shows first. Its notes command
            // returns to the choice with the same step count.
            RoomTest.waitText(f, s(128));
            f.command(f.gameCommand("notesCommand"));
            assertTrue(h.awaitingMove && Emulator.commands(h).contains(h.moveCommand));
            assertEquals(steps, h.moveSteps);
        }
        f.command(h.menuCommand);
        f.choose(5);
        RoomTest.waitText(f, s(62));
        f.command(f.gameCommand("answerCommand"));
        f.choose(1);
        // After quitting, main-menu item 1 gives menu id 1. The next test sees id 2 there while a
        // save is waiting.
        assertEquals(1, f.midlet.menuScreen.getMenuId());
    }

    @Test
    public void continueWaitingForARoll() throws Exception {
        saveAndContinue(0);
    }

    @Test
    public void continueWhileRolling() throws Exception {
        saveAndContinue(1);
    }

    @Test
    public void continueWhileChoosingADestination() throws Exception {
        saveAndContinue(2);
    }

    @Test
    public void newGameFromTheSavedGameMenuAsksTheDifficulty() throws Exception {
        Emulator e = new Emulator();
        e.newGame(1, 0);
        e.waitForRoll();
        save(e);
        e.choose(1);
        // A waiting save puts an extra menu (id 2) in front, and its item 2 leads to the
        // difficulty choice.
        assertEquals(2, e.midlet.menuScreen.getMenuId());
        e.choose(2);
        assertArrayEquals(new String[] {s(1), s(10), s(11), s(12)}, e.menuItems());
    }

    @Test
    public void aCutSaveResetsAndAlerts() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        e.waitForRoll();
        save(e);
        RecordStore rs = RecordStore.openRecordStore("CluedoSavedb", false);
        // Replaces the saved record with ten bytes of zeros so loading it fails.
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        // Moves a token away so the reset back to cell 114 can be seen.
        g.playerCells[0] = 5;
        e.choose(1);
        e.choose(1);
        Emulator.waitFor("alert", () -> e.midlet.timeoutAlert != null, 10000);
        Alert a = e.midlet.timeoutAlert;
        assertEquals(s(0), a.getTitle().trim());
        assertEquals(s(119), a.getString());
        // The failed load resets the game state as well as raising the alert.
        assertEquals(114, g.playerCells[0]);
        assertEquals(s(0), e.menuItems()[0]);
    }

    @Test
    public void aCallPausesEachScreenAndResumeReturnsToIt() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        e.waitForRoll();
        // Pauses on three screens: the board, the game menu, and the help text opened from game
        // menu item 2.
        for (int screen = 0; screen < 3; screen++) {
            if (screen == 1) {
                e.command(g.menuCommand);
            } else if (screen == 2) {
                e.choose(2);
                Emulator.waitFor("help", () -> e.current() == e.midlet.textForm, 5000);
            }
            javax.microedition.lcdui.Displayable shown = e.current();
            long elapsed = System.currentTimeMillis() - g.startTime;
            // Showing another screen pauses the MIDlet. When the old screen is brought back, the
            // pause form is shown instead, until the resume command is given.
            e.display().setCurrent(new Form("call"));
            Emulator.waitFor("paused", () -> e.midlet.paused, 5000);
            Emulator.sleep(1500);
            e.display().setCurrent(shown);
            Emulator.waitFor("paused screen", () -> e.current() == e.midlet.loadingForm, 5000);
            assertEquals(s(130), ((javax.microedition.lcdui.StringItem) e.midlet.loadingForm.get(0)).getText());
            e.command(e.midlet.resumeCommand);
            Emulator.waitFor("resumed", () -> e.current() == shown, 5000);
            assertFalse(e.midlet.paused);
            long now = System.currentTimeMillis() - g.startTime;
            // The 1.5 s spent paused must not count, so the clock may gain only under 1 s across
            // the pause.
            assertTrue(now + " after " + elapsed, now >= elapsed && now < elapsed + 1000);
        }
    }

    /** Plays turns with the clock past every deadline until a seat in a room meets its own. */
    static int deadline(Emulator e, int threshold) {
        GameScreen g = e.midlet.game;
        for (int i = 0; i < 6; i++) {
            // Gives every seat the same threshold, and moving the start time an hour back puts
            // every deadline in the past.
            g.timeLimits[i][1] = threshold;
        }
        g.startTime = System.currentTimeMillis() - 3600000;
        for (int turn = 0; turn < 10; turn++) {
            e.roll();
            // Same route choice as in the token-walking test: room 5 from room 8, otherwise room
            // 8.
            BoardTest.cursorTo(e, g.playerCells[g.playerIndex] == 123 ? 5 : 8);
            e.key(javax.microedition.lcdui.Canvas.KEY_NUM5);
            if (g.playerCells[g.playerIndex] >= 115) {
                BoardTest.endTurn(e);
            }
            // A turn is over when no seat is active. A text screen instead means a seat met its
            // deadline, and expiredIndex names that seat.
            Emulator.waitFor("turn", () -> (Integer) Emulator.field(g, GameScreen.class, "activePlayer") == -1
                    || e.current() == e.midlet.textForm, 20000);
            if (e.current() == e.midlet.textForm) {
                return (Integer) Emulator.field(g, GameScreen.class, "expiredIndex");
            }
        }
        throw new AssertionError("no seat met its deadline");
    }

    @Test
    public void aSeatPastItsDeadlineSolvesTheCase() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        // With threshold 101, the seat that meets its deadline gives the solution screen and then
        // leaves play, its time limit set to -1.
        int k = deadline(e, 101);
        assertEquals(s(88), e.midlet.textForm.text[0]);
        assertTrue(e.text().contains(s(15 + g.suspectId) + "\n" + s(38 + g.roomId) + "\n" + s(47 + g.weaponId)));
        assertEquals(-1, g.timeLimits[k][0]);
        e.command(e.gameCommand("continueCommand"));
        assertEquals(s(0), e.menuItems()[0]);
    }

    @Test
    public void aSeatPastItsDeadlineAccusesWronglyAndLeaves() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        // With threshold 0, the seat accuses wrongly, is named on the result screen, and has all
        // four of its cards crossed off.
        int k = deadline(e, 0);
        assertEquals(s(90), e.midlet.textForm.text[0]);
        assertEquals(s(15 + k), e.midlet.textForm.text[1]);
        assertEquals(-1, g.timeLimits[k][0]);
        assertTrue(g.holderCrossed[k] && g.weaponCrossed[k] && g.alibiCrossed[k] && g.clearRoomCrossed[k]);
        int after = 0; // tokens still to walk this turn
        // Counts the seats after k that still play and are not the player, since each still walks
        // this turn. Each walk takes at least 900 ms. For example, with k = 2, player 0 and seats
        // 3 to 5 active, the walk must take at least 2700 ms.
        for (int i = k + 1; i < 6; i++) {
            after += i != g.playerIndex && g.timeLimits[i][0] != -1 ? 1 : 0;
        }
        Emulator.sleep(2000); // the result is read
        long released = System.currentTimeMillis();
        e.command(e.gameCommand("continueCommand"));
        assertEquals(g, e.current());
        e.waitForRoll();
        long walk = System.currentTimeMillis() - released;
        assertTrue(after + " tokens walked on in " + walk + " ms", walk >= after * 900);
    }
}
