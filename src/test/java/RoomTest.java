/*
 * Drives the room menu (id 1), the game menu (id 2) and their sub-screens through the emulator.
 * Most tests start from inRoomZero. questionGuest puts another seat's token on the player's cell
 * so a search lists it and it can be questioned. The accusation passes through the room list (id
 * 5) and the weapon list (id 6), then a summary on the loading form. Text screens are recognised
 * by their first entry, which waitText matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** In a room and in the game menu: search, questions, notes, checklist, quit and the accusation. */
public class RoomTest {

    /**
     * Shorthand for the MIDlet's string table.
     */
    static String s(int i) {
        return Emulator.s(i);
    }

    /** Seat 3 starts three steps from room 0, the room with a passage to room 8. */
    static Emulator inRoomZero() throws Exception {
        Emulator e = new Emulator();
        e.newGame(1, 3);
        // enterRoom keeps rolling with the cursor on its default destination until the token
        // stands in a room and its menu shows.
        e.enterRoom();
        return e;
    }

    static void waitText(Emulator e, String first) {
        // Also matches the first entry, so a text screen still showing from an earlier step is not
        // mistaken for the expected one.
        Emulator.waitFor(first, () -> e.current() == e.midlet.textForm && first.equals(e.midlet.textForm.text[0]), 5000);
    }

    /** Guest k walks into the player's room; a search and OK list it under "people here"; it is chosen. */
    static void questionGuest(Emulator e, int k) {
        GameScreen g = e.midlet.game;
        // Moves the guest's token directly onto the player's cell, skipping its walk, so the
        // following search finds it in the room.
        g.playerCells[k] = g.playerCells[g.playerIndex];
        e.choose(3);
        waitText(e, s(103));
        e.command(e.gameCommand("cancelCommand"));
        // After the search, the room menu lists the guest's name string s(15 + k) as item 8.
        // Choosing it opens the questions.
        assertEquals(s(15 + k), e.menuItems()[8]);
        e.choose(8);
    }

    @Test
    public void searchShowsTheRoomsFindAndItsPassage() throws Exception {
        Emulator e = inRoomZero();
        GameScreen g = e.midlet.game;
        // Room cells start at 115, so the difference is the room index.
        int room = g.playerCells[g.playerIndex] - 115;
        e.choose(3);
        waitText(e, s(103));
        // A search marks the room's card as known.
        assertTrue(g.knownCards[room]);
        String t = e.text();
        assertTrue(t, t.contains(g.gameData.names[room] + "\n"));
        boolean held = false;
        for (int j = 0; j < 6; j++) {
            // The paper image is shown when any seat's assignment row names this room, and the
            // background otherwise.
            held |= g.gameData.assignments[j][0] == room;
        }
        assertSame(held ? g.gameData.paperImage : g.gameData.background, e.midlet.textForm.image[0]);
        if (room == 0) {
            // Room 0 has the secret passage, so its search text ends with the two passage entries.
            assertTrue(t, t.endsWith(s(129) + "\n" + s(46) + "\n"));
        }
        e.command(e.gameCommand("cancelCommand"));
        assertEquals(1, e.midlet.menuScreen.getMenuId());
    }

    @Test
    public void questioningOffersEachQuestionOnce() throws Exception {
        Emulator e = inRoomZero();
        GameScreen g = e.midlet.game;
        // The next seat after the player, wrapping from 5 to 0.
        int k = (g.playerIndex + 1) % 6;
        questionGuest(e, k);
        BoardLoader b = g.gameData;
        // Each of the four questions has a heading string and an answer: the guest's card for that
        // question.
        String[][] answers = {{s(68), b.holderNames[k]}, {s(69), b.weaponNames[k]}, {s(70), b.alibiNames[k]},
            {s(71), b.clearRoomNames[k]}};
        for (int q = 0; q < 4; q++) {
            assertEquals(3, e.midlet.menuScreen.getMenuId());
            // Each question asked is removed, so the menu shrinks by one per question and the next
            // unasked one is always item 2. For example, at q = 2 there are 4 items and item 2 is
            // s(93).
            assertEquals(6 - q, e.menuItems().length);
            assertEquals(s(91 + q), e.menuItems()[2]);
            e.choose(2);
            waitText(e, answers[q][0]);
            assertEquals(answers[q][1], e.midlet.textForm.text[1]);
            e.command(e.gameCommand("suggestCommand"));
        }
        // Once all four questions are asked, a closing text appears, and cancel returns to the
        // room menu.
        waitText(e, s(95));
        e.command(e.gameCommand("cancelCommand"));
        assertEquals(1, e.midlet.menuScreen.getMenuId());
    }

    @Test
    public void notesListWhatWasAnswered() throws Exception {
        Emulator e = inRoomZero();
        GameScreen g = e.midlet.game;
        int k = (g.playerIndex + 2) % 6;
        questionGuest(e, k);
        e.choose(2);
        waitText(e, s(68));
        // confirmCommand ends questioning after one answer and goes back to the room menu, while
        // suggestCommand above moves on to the next question.
        e.command(e.gameCommand("confirmCommand"));
        assertEquals(1, e.midlet.menuScreen.getMenuId());
        e.choose(5);
        assertEquals(2, e.midlet.menuScreen.getMenuId());
        e.choose(2);
        waitText(e, s(64));
        // Only the holder question was asked, so the notes hold just the guest's holder
        // description followed by a blank line.
        assertEquals(s(64) + "\n" + g.gameData.holderDescriptions[k] + "\n\n", e.text());
        e.command(e.gameCommand("continueCommand"));
        e.choose(4);
        waitText(e, s(66));
        assertEquals(s(66) + "\n" + s(122) + "\n", e.text());
        e.command(e.gameCommand("continueCommand"));
        assertEquals(2, e.midlet.menuScreen.getMenuId());
        e.command(e.midlet.backCommand);
        assertEquals(1, e.midlet.menuScreen.getMenuId());
    }

    @Test
    public void checklistTicksAndUnticks() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        e.waitForRoll();
        e.command(g.menuCommand);
        e.choose(1);
        e.choose(6);
        assertEquals(4, e.midlet.menuScreen.getMenuId());
        e.choose(3);
        assertEquals(10, e.midlet.menuScreen.getMenuId());
        assertEquals(s(67), e.menuItems()[0]);
        // The clip array is read once. The assertions after each choose show the menu swaps item
        // 1's marker in this same array, between markerRects[0] and markerRects[1].
        int[][] clips = (int[][]) Emulator.field(e.midlet.menuScreen, MenuCanvas.class, "itemImageClips");
        assertSame(g.gameData.markerRects[0], clips[1]);
        e.choose(1);
        assertSame(g.gameData.markerRects[1], clips[1]);
        e.choose(1);
        assertSame(g.gameData.markerRects[0], clips[1]);
        e.command(e.midlet.backCommand);
        assertEquals(4, e.midlet.menuScreen.getMenuId());
        e.command(e.midlet.backCommand);
        assertEquals(2, e.midlet.menuScreen.getMenuId());
    }

    @Test
    public void quitAsksFirst() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        e.waitForRoll();
        e.command(g.menuCommand);
        e.choose(5);
        // Game menu item 5 asks for confirmation first. Declining keeps the game menu, and
        // answering yes returns to the main menu with the MIDlet owning the menu again.
        waitText(e, s(62));
        e.command(e.gameCommand("declineCommand"));
        assertEquals(s(53), e.menuItems()[0]);
        e.choose(5);
        waitText(e, s(62));
        e.command(e.gameCommand("answerCommand"));
        assertEquals(s(0), e.menuItems()[0]);
        assertTrue(e.midlet.ownsMenu);
    }

    /** Game menu, accusation, yes, then a room, a weapon and a suspect; the summary's yes. */
    static void accuse(Emulator e, int room, int weapon, int suspect) {
        GameScreen g = e.midlet.game;
        e.waitForRoll();
        e.command(g.menuCommand);
        e.choose(4);
        waitText(e, s(75));
        e.command(e.gameCommand("answerCommand"));
        assertEquals(5, e.midlet.menuScreen.getMenuId());
        // Rooms are listed from item 1, so room r is item r + 1.
        e.choose(room + 1);
        assertEquals(6, e.midlet.menuScreen.getMenuId());
        // Closing from the weapon list goes to the game menu, and back returns to the weapon list,
        // so the accusation keeps its place.
        e.command(g.closeCommand);
        assertEquals(2, e.midlet.menuScreen.getMenuId());
        e.command(e.midlet.backCommand);
        assertEquals(6, e.midlet.menuScreen.getMenuId());
        e.choose(weapon + 1);
        // The suspect list has five seats because the player's own seat is left out. Seats above
        // the player move down one item. For example, with player 2, suspect 1 is item 2 and
        // suspect 4 is item 4.
        assertEquals(5, e.menuItems().length - 1);
        e.choose(suspect < g.playerIndex ? suspect + 1 : suspect);
        waitText(e, s(60));
        e.command(e.gameCommand("answerCommand"));
        // Answering yes to the summary starts the check, which is shown on the loading form with
        // the next-step command.
        Emulator.waitFor("check", () -> e.current() == e.midlet.loadingForm
                && Emulator.commands(e.midlet.loadingForm).contains(e.midlet.nextStepCommand), 10000);
    }

    /**
     * Joins the text of every item in the form, each cast to StringItem.
     */
    static String form(Form f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            sb.append(((StringItem) f.get(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void aRightAccusationEntersTheBestTime() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        accuse(e, g.roomId, g.weaponId, g.suspectId);
        // Each of the three parts of the right answer shows its label, the chosen name and the
        // same closing mark. Rooms are at strings 38 onwards, weapons at 47 onwards and seats at
        // 15 onwards.
        assertEquals(s(124) + s(76) + ":\n" + s(38 + g.roomId) + "\n" + s(125) + s(77) + ":\n" + s(47 + g.weaponId)
                + "\n" + s(125) + s(78) + ":\n" + s(15 + g.suspectId) + "\n" + s(125), form(e.midlet.loadingForm));
        e.command(e.midlet.nextStepCommand);
        waitText(e, s(87));
        // A game solved within the first hour shows a time starting "0:".
        assertTrue(e.text(), e.text().contains(s(107) + "0:"));
        e.command(e.gameCommand("continueCommand"));
        Emulator.waitFor("name form", () -> e.current() == g.nameForm, 5000);
        ((TextField) g.nameForm.get(0)).setString("Tess");
        e.command(e.gameCommand("continueCommand"));
        assertEquals(s(0), e.menuItems()[0]);
        e.choose(3);
        e.choose(1);
        waitText(e, s(10));
        String best = e.midlet.textForm.text[1];
        // The entered name becomes the top best time, and the next entry remains a default.
        assertTrue(best, best.startsWith("0:") && best.endsWith(" - Tess\n"));
        assertEquals("1:00:00 - " + s(111) + "\n", e.midlet.textForm.text[2]);
    }

    @Test
    public void aWrongAccusationShowsTheSolution() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        // One weapon past the right one, wrapping from 5 to 0, makes the accusation wrong in
        // exactly one part.
        int weapon = (g.weaponId + 1) % 6;
        accuse(e, g.roomId, weapon, g.suspectId);
        String f = form(e.midlet.loadingForm);
        // The summary shows the wrong weapon and a verdict, then the full solution of room, weapon
        // and suspect.
        assertTrue(f, f.endsWith(s(77) + ":\n" + s(47 + weapon) + "\n" + s(126) + s(108) + "\n" + s(76) + ":\n"
                + s(38 + g.roomId) + "\n" + s(77) + ":\n" + s(47 + g.weaponId) + "\n" + s(78) + ":\n"
                + s(15 + g.suspectId) + "\n"));
        e.command(e.midlet.nextStepCommand);
        assertEquals(s(0), e.menuItems()[0]);
    }
}
