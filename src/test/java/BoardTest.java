/*
 * Plays a new game through the emulator with keys and commands, and checks the board state after
 * each step against the loaded tables. Shared helpers do the common steps: cursorTo moves the
 * destination cursor along TOUR, cost reads a route's step count, and endTurn leaves a room's
 * menu. BoardLoader.routes is indexed by cell and then room. Entry [0] is the number of steps
 * still needed and entry [1] is the next cell on the way. Cells 115 to 123 are the nine rooms, so
 * room k is cell 115 + k.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new game on the board: the deal, a turn, the other tokens, the secret passage, the routes. */
public class BoardTest {

    /** Cursor keys that visit all nine destinations from anywhere, ending at 8. */
    static final int[] TOUR = {Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2,
        Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM4,
        Canvas.KEY_NUM8, Canvas.KEY_NUM8};

    /**
     * Stops at the first key press that leaves the cursor on the room, so it makes at most
     * TOUR.length presses. If the tour never lands there, the final assertion fails instead of
     * looping forever.
     */
    static void cursorTo(Emulator e, int room) {
        for (int i = 0; i < TOUR.length && e.midlet.game.destination != room; i++) {
            e.key(TOUR[i]);
        }
        assertEquals(room, e.midlet.game.destination);
    }

    static int cost(GameScreen g, int room) {
        // Reads entry [0] from the current player's cell for this room, which is the step count
        // the screen should show as moveCost for that destination.
        return BoardLoader.routes[g.playerCells[g.playerIndex]][room][0];
    }

    /** From a room's menu, "end turn". */
    static void endTurn(Emulator e) {
        // The room menu appears only after the token has finished moving, so this waits for it
        // instead of choosing at once.
        Emulator.waitFor("room menu", () -> e.current() == e.midlet.menuScreen, 5000);
        e.choose(6);
    }

    @Test
    public void newGameDealsTheCaseFromAnotherSeat() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(2, 2);
        BoardLoader b = g.gameData;
        // Menu item 2 becomes difficulty 1, and cycling the character twice seats the player at
        // index 2.
        assertEquals(2, g.playerIndex);
        assertEquals(1, g.difficulty);
        assertNotEquals(g.playerIndex, g.suspectId);
        // The solution's room and weapon are the suspect's own row of assignments: column 0 holds
        // the room and column 1 the weapon.
        assertEquals(g.roomId, b.assignments[g.suspectId][0]);
        assertEquals(g.weaponId, b.assignments[g.suspectId][1]);
        // Every card text array must be filled for all entries, so any null text fails the test.
        String[][] dealt = {b.names, b.descriptions, b.holderNames, b.holderDescriptions, b.weaponNames,
            b.weaponDescriptions, b.alibiNames, b.alibiDescriptions, b.clearRoomNames, b.clearRoomDescriptions};
        for (String[] texts : dealt) {
            for (String t : texts) {
                assertNotNull(t);
            }
        }
    }

    @Test
    public void aTurnMovesTheTokenAlongTheRoute() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        boolean room = false, corridor = false;
        // Runs at most 8 turns and stops once one move has ended in a room and one in a corridor.
        // If the dice never give both, the final assertion fails.
        for (int turn = 0; turn < 8 && !(room && corridor); turn++) {
            e.roll();
            // Two dice give a total from 2 to 12.
            assertTrue(g.moveSteps >= 2 && g.moveSteps <= 12);
            int target = -1;
            for (int i = 0; i < TOUR.length; i++) {
                e.key(TOUR[i]);
                assertEquals(cost(g, g.destination), g.moveCost);
                boolean reach = g.moveCost <= g.moveSteps;
                // A cost of 0 is the room the token already stands in, so it is never picked. The
                // first costed destination is the default. Before any room arrival, a later
                // reachable destination replaces it. After an arrival, an unreachable one replaces
                // it so the token stops short. Example with 5 steps and costs 3 and 9: before an
                // arrival the 3 wins, and after one the 9 wins.
                if (g.moveCost > 0 && (target == -1 || reach && !room || !reach && room && !corridor)) {
                    target = g.destination;
                }
            }
            cursorTo(e, target);
            int from = g.playerCells[g.playerIndex];
            int expect = from;
            // Predicts the landing cell by following the next-cell entry once per pip. Pips beyond
            // the cost keep looking up from the room cell, so the room check below holds only if
            // those lookups stay in the room.
            for (int i = 0; i < g.moveSteps; i++) {
                expect = BoardLoader.routes[expect][target][1];
            }
            boolean reaches = cost(g, target) <= g.moveSteps;
            e.key(Canvas.KEY_NUM5);
            assertEquals(expect, g.playerCells[g.playerIndex]);
            if (reaches) {
                // A reachable room puts the token on cell 115 + target and opens menu id 1, the
                // room menu.
                assertEquals(115 + target, expect);
                Emulator.waitFor("room menu", () -> e.current() == e.midlet.menuScreen, 5000);
                assertEquals(1, e.midlet.menuScreen.getMenuId());
                room = true;
                endTurn(e);
            } else {
                // A move that falls short leaves the token on a corridor cell, below 115, and
                // keeps the board on screen.
                assertTrue(expect < 115);
                assertSame(g, e.current());
                corridor = true;
            }
        }
        assertTrue(room && corridor);
    }

    @Test
    public void theOtherTokensWalkToStartCellsRoomsAndBetween() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 0);
        long turnStart = System.currentTimeMillis();
        for (int turn = 0; turn < 3; turn++) {
            e.waitForRoll();
            long walk = System.currentTimeMillis() - turnStart;
            // Five other seats walk before the roll is offered again, so at least 5 s must pass
            // since the last move.
            assertTrue("five tokens walked in " + walk + " ms", walk >= 5000); // 1 s, then 10 steps of 100 ms each
            int[] pos = new int[6];
            for (int i = 1; i < 6; i++) {
                int cell = g.playerCells[i];
                // On the first turn each other seat stands on its fixed start cell. On the second
                // it stands on one of its two random start cells. Later it stands on one of the
                // five listed cells.
                if (turn == 0) {
                    assertEquals(g.fixedStartCells[i], cell);
                } else if (turn == 1) {
                    assertTrue(cell == g.randomStartCells[i][0] || cell == g.randomStartCells[i][1]);
                } else {
                    assertTrue("" + cell, "19 39 46 94 95".contains("" + cell));
                    assertNotEquals(pos[i], g.moveState[i][0]);
                }
                // Pixel positions are kept with 10 fractional bits, so the sprite's path point
                // shifted left by 10 must match. For example, x = 37 is stored as 37888.
                short[] at = BoardLoader.pathPositions[i][g.spriteFrame[i]];
                int[] px = ((int[][]) Emulator.field(g, GameScreen.class, "pixelPositions"))[i];
                assertEquals(at[0] << 10, px[0]);
                assertEquals(at[1] << 10, px[1]);
            }
            e.roll();
            // From room 8 (cell 123) the player aims at room 5, and from anywhere else at room 8,
            // so the player's token keeps moving. A move that ends in a room must be closed with
            // end turn before the next roll.
            cursorTo(e, g.playerCells[0] == 123 ? 5 : 8);
            e.key(Canvas.KEY_NUM5);
            if (g.playerCells[0] >= 115) {
                endTurn(e);
            }
            turnStart = System.currentTimeMillis();
        }
    }

    @Test
    public void theSecretPassageCostsOneStep() throws Exception {
        Emulator e = new Emulator();
        GameScreen g = e.newGame(1, 3);
        // Seat 3 is rerouted towards room 0 each turn until the token stands on cell 115.
        while (g.playerCells[g.playerIndex] != 115) {
            e.roll();
            cursorTo(e, 0);
            e.key(Canvas.KEY_NUM5);
        }
        endTurn(e);
        e.roll();
        // After standing in room 0, the cursor opens on room 0 itself.
        assertEquals(0, g.destination);
        cursorTo(e, 8);
        // Room 0's passage to room 8 costs one step, whatever the walking distance would be.
        assertEquals(1, g.moveCost);
        e.key(Canvas.KEY_NUM5);
        Emulator.waitFor("passage", () -> e.current() == e.midlet.textForm, 5000);
        // The token jumps straight onto room 8's cell, and a text screen is shown before the room
        // menu.
        assertEquals(123, g.playerCells[g.playerIndex]);
        assertEquals(Emulator.s(55) + "\n" + Emulator.s(116) + "\n" + Emulator.s(98) + Emulator.s(46) + "\n", e.text());
        e.command(e.gameCommand("continueCommand"));
        assertEquals(1, e.midlet.menuScreen.getMenuId());
    }

    @Test
    public void everyRouteEndsInItsRoom() throws Exception {
        // The Emulator is created only so the MIDlet loads BoardLoader's static tables.
        new Emulator();
        for (int k = 0; k < 9; k++) {
            for (int c = 0; c < 124; c++) {
                int at = c;
                // Follows exactly the counted number of next cells from every cell to each room.
                // Every step before the last must stay off room cells, and the walk must end on
                // cell 115 + k. From the room's own cell the count is 0, so the walk never moves.
                for (int n = BoardLoader.routes[c][k][0]; n > 0; n--) {
                    at = BoardLoader.routes[at][k][1];
                    assertTrue("route passes another room", at < 115 || n == 1);
                }
                assertEquals(115 + k, at);
            }
            assertEquals(0, BoardLoader.routes[115 + k][k][0]);
        }
    }
}
