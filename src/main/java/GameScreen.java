import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends Canvas implements CommandListener, Runnable {

	/** Best names.  
	 */
	public String[] bestNames;

	/** Best times.  
	 */
	public int[] bestTimes;

	/** Other players sharing the cell of the player.
	 */
	public int[] candidates;
	
	/** Cards crossed off for each player.
	 */
	public int[][] cardMarks;

	/** Time limits.  
	 */
	public int[][] timeLimits;
	
	/** Players move.  
	 */
	public int[][] moveState;
	
	/** Frames.
	 */
	public int[] spriteFrame;
	
	/** The owning MIDlet.
	 */
	CluedoMIDlet midlet;
	
	/** Main data.  
	 */
	BoardLoader gameData;
	
	/** Envelope contents.
	 */
	byte suspectId, roomId, weaponId;

	/** Index of the player.
	 */
	public byte playerIndex;

	/** Rooms whose description has been shown.
	 */
	public boolean[] knownCards;
	
	/** Players whose answer on who had a weapon is known.
	 */
	public boolean[] holderCrossed;
	
	/** Players whose answer on a weapon is known.
	 */
	public boolean[] weaponCrossed;
	
	/** Players whose alibi is known.
	 */
	public boolean[] alibiCrossed;
	
	/** Players whose answer on a clear room is known.
	 */
	public boolean[] clearRoomCrossed;
	
	/** Worker thread.
	 */
	private Thread worker;
	
	/** Player being questioned.
	 */
	private int targetIndex;
	
	/** First turn of the game.
	 */
	private boolean firstTurn;
	
	/** The first turn positions still need to be set up.
	 */
	public boolean needsSetup;
	
	/** Is everything running.
	 */
	boolean running;
	
	/** A time limit has expired.
	 */
	private boolean timeoutPending;
	
	/** Height of the display.
	 */
	public final int screenHeight;
	
	/** Width of the display.
	 */
	public final int screenWidth;

	/** Middle of the width.
	 */
	public final int centerX;
	
	/** Middle of the height.
	 */
	public final int centerY;

	/** Difficulty level.
	 */
	public int difficulty;
	
	/** Currently selected index.
	 */
	public int selectedIndex;
	
	/** Dice rolls added together.
	 */
	public int moveSteps;
	
	/** First roll.
	 */
	public int dice1;
	
	/** Second roll.
	 */
	public int dice2;
	
	/** Rolls.
	 */
	public int rollCount;
	
	/** The dice are shown.
	 */
	public boolean diceShown;
	
	/** Name of the player.
	 */
	public String playerName;
	
	/** Map X coordinate.
	 */
	public int mapX;

	/** Map Y coordinate.
	 */
	public int mapY;
	
	/** A destination is being chosen.
	 */
	public boolean awaitingMove;
	
	/** Selected destination.
	 */
	public int destination;
	
	/** Start time.
	 */
	public long startTime;
	
	/** Time elapsed of the game.
	 */
	public long elapsedTime;
	
	/** Elapsed time restored from a saved game.
	 */
	private long pausedElapsed = 0L;
	
	/** Room guess.
	 */
	public int guessRoom;
	
	/** Weapon guess.
	 */
	public int guessWeapon;

	/** Suspect guess.
	 */
	public int guessSuspect;

	/** Current positions.
	 */
	public int[] playerCells = new int[6];

	/** Random start positions.
	 */
	public int[][] randomStartCells = { {122,123}, {118,120}, {115,119},
	                                    {115,119}, {122,123}, {119,121} };
	
	/** Fixed start position.
	 */
	public int[] fixedStartCells = { 108, 28, 33, 15, 97, 90 };

	/** New game form allowing for name entry.
	 */
	Form nameForm;
	
	/** Obtain access to the display functions.
	 */
	Display display;

	/** Name entry field.
	 */
	private TextField nameField;

	/** Ticked entries of the first notes list.
	 */
	private boolean[] suspectToggles;

	/** Ticked entries of the second notes list.
	 */
	private boolean[] weaponToggles;

	/** Ticked entries of the third notes list.
	 */
	private boolean[] roomToggles;

	/** Off-screen image.
	 */
	private Image offscreen;

	/** Confirm command.
	 */
	private Command confirmCommand;

	/** Cancel command.
	 */
	private Command cancelCommand;

	/** Continue command.
	 */
	private Command continueCommand;

	/** Suggest command.
	 */
	private Command suggestCommand;

	/** Answer command.
	 */
	private Command answerCommand;

	/** Decline command.
	 */
	private Command declineCommand;

	/** Start moving to the chosen destination.
	 */
	public Command moveCommand;

	/** Main menu.
	 */
	Command menuCommand;

	/** Next player.
	 */
	private Command newTurnCommand;

	/** Start rolling.
	 */
	private Command rollCommand;
	
	/** Key notes.
	 */
	private Command notesCommand;

	/** The view follows the map position instead of the cursor.
	 */
	private boolean cameraFollows;

	/** Currently hold key.
	 */
	private byte keyHeld;
	
	/** Home index.
	 */
	private int homeIndex = -1;

	/** Token positions in fixed point.
	 */
	private int[][] pixelPositions = new int[6][2];
	
	/** Fixed point step towards the next position.
	 */
	private int[][] pixelSteps = new int[6][2];
	
	/** Player currently moving.
	 */
	private int activePlayer;
	
	/** Start times of movements.
	 */
	private long moveStartTime;
	
	/** Steps of movement.
	 */
	private int stepCount;
	
	/** Active movements.
	 */
	private int movingCount;

	private final int cellSize = 10;
	
	/** Expired move.
	 */
	private int expiredIndex;
	
	/** Movement is held while a result is shown.
	 */
	private boolean moveStalled;

	/** Total cost of movement.
	 */
	int moveCost;
	
	/** Height of the font.
	 */
	int lineHeight;
	
	/** Default font of the midlet.
	 */
	Font font;
	
	/** Main menu.
	 */
	MenuCanvas menu;
	
	/** Returns to the game.
	 */
	boolean returnToGame;
	
	/** In a turn.
	 */
	boolean inTurn;
	
	final byte menuMain = 0;
	
	final byte menuRoll = 1;
	
	final byte menuSuggest = 2;
	
	final byte menuAccuse = 3;

	/** Pending action.
	 */
	byte pendingAction;

	/** Scrolling text screen.
	 */
	ScrollCanvas dialog;
	
	/** Refer to nothing.
	 */
	final byte noSelection = -1;

	/** First option.
	 */
	final byte firstOption = 0;

	/** Second option.
	 */
	final byte secondOption = 1;
		
	/** Third option.
	 */
	final byte thirdOption = 2;
		
	/** Fourth option.
	 */
	final byte fourthOption = 3;

	/** The select command menu is to be displayed.
	 */
	byte pendingPrompt = -1;
	
	/** Back to the game.
	 */
	Command closeCommand;
	
	/** The notes text has been shown.
	 */
	boolean notesOpen = false;
	
	/** Time the game was paused.
	 */
	long pausedAt;

	/** Constructs a new instance.  Obtain a reference to the MIDlet, set up
	 * data structures, load resources and obtain an image for double
	 * buffering.
	 * 
	 * @param dlet the MIDlet instance
	 */
	public GameScreen(CluedoMIDlet dlet) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		midlet = dlet;

		// Load the data
		bestTimes = new int[3];
		bestNames = new String[3];
		candidates = new int[6];
		timeLimits = new int[6][2];
		cardMarks = new int[6][4];
		moveState = new int[6][3];
		spriteFrame = new int[6];
		knownCards = new boolean[9];
		holderCrossed = new boolean[6];
		weaponCrossed = new boolean[6];
		alibiCrossed = new boolean[6];
		clearRoomCrossed = new boolean[6];

		// Initialise the commands
		confirmCommand = new Command(CluedoMIDlet.strings[35], Command.SCREEN, 1);
		// Uses the same label as confirmCommand, but a BACK type.
		cancelCommand = new Command(CluedoMIDlet.strings[35], Command.BACK, 2);
		continueCommand = new Command(CluedoMIDlet.strings[33], Command.BACK, 2);
		suggestCommand = new Command(CluedoMIDlet.strings[37], Command.BACK, 2);
		moveCommand = new Command(CluedoMIDlet.strings[115], Command.BACK, 2);
		menuCommand = new Command(CluedoMIDlet.strings[4], Command.SCREEN, 1);
		setCommandListener(this);
		suspectToggles = new boolean[6];
		weaponToggles = new boolean[6];
		roomToggles = new boolean[9];

		// Prepare an image for double buffering
		offscreen = Image.createImage(217, 226);

		// Prepare the font for use
		font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		
		// Get rid of leftover data
		System.gc();
	}

	/** Respond to a command issued on any menu.
	 * 
	 * @param menuId menu identifier
	 * @param itemNumber item number
	 * @param menuText text of the chosen item
	 * @param choice unused
	 * @param image unused
	 */
	public void handleMenuChoice(int menuId, int itemNumber, String menuText,
		String choice, Image image) {
		// Respond to the selection on the current menu
		switch (menuId) {
		case 1:
			// Items 0..2 and 7 are headings and the room picture. The placeholder shown when no
			// one shares the room does nothing either, so these leave the menu as it is.
			if (itemNumber >= 0 && itemNumber <= 2 || itemNumber == 7 || menuText.equals(CluedoMIDlet.strings[101]))
				break;
			menu.addCommand(midlet.backCommand);
			if (itemNumber == 3) {
				showRoomInfo();
			} else if (itemNumber == 4) {
				showMainMenu();
			} else if (itemNumber == 5) {
				pendingPrompt = 3;
				showGameMenu();
			} else if (itemNumber == 6) {
				advanceTurn();
			} else { // One of the players in the room
				// Items from 8 on are the players listed by showTurnMenu, in candidates order.
				selectedIndex = candidates[itemNumber - 8];
				// Only a player still in the same cell as the local player can be questioned.
				if (playerCells[selectedIndex] == playerCells[playerIndex]) {
					targetIndex = selectedIndex;
					showSuggestion(targetIndex);
				}
			}
			break;
		case 0:
			switch (itemNumber) {
			case 1:
				showGameMenu();
				break;
			case 2:
				showHelp();
				break;
			case 3:
				midlet.loadingForm.setLabel(CluedoMIDlet.strings[112]);
				midlet.loadingForm.setMaxProgress(10);
				midlet.loadingForm.setProgress(2);
				display.setCurrent(midlet.loadingForm);
				midlet.loadingForm.startTask(SplashForm.SAVE_GAME);
				break;
			case 4:
				showAccusationPrompt();
				break;
			case 5:
				showQuitPrompt();
				break;
			}
			break;
		case 2:
			switch (itemNumber) {
			case 1: // Display known list
				showKnownCards();
				break;
			case 2:
				showCheckedList(CluedoMIDlet.strings[64],
					holderCrossed, gameData.holderDescriptions);
				break;
			case 3:
				showCheckedList(CluedoMIDlet.strings[65],
					weaponCrossed, gameData.weaponDescriptions);
				break;
			case 4:
				showAlibiNotes();
				break;
			case 5:
				showCheckedList(CluedoMIDlet.strings[67],
					clearRoomCrossed, gameData.clearRoomDescriptions);
				break;
			case 6:
				showCategoryMenu();
				break;
			}
			break;
		case 3: // Questioning a player
			if (menuText.equals(CluedoMIDlet.strings[91])) {
				cardMarks[selectedIndex][0] = -1;
				holderCrossed[selectedIndex] = true;
				showAnswer(CluedoMIDlet.strings[68],
					gameData.holderNames[selectedIndex]);
			} else if (menuText.equals(CluedoMIDlet.strings[92])) {
				cardMarks[selectedIndex][1] = -1;
				weaponCrossed[selectedIndex] = true;
				showAnswer(CluedoMIDlet.strings[69],
					gameData.weaponNames[selectedIndex]);
			} else if (menuText.equals(CluedoMIDlet.strings[93])) {
				cardMarks[selectedIndex][2] = -1;
				alibiCrossed[selectedIndex] = true;
				showAnswer(CluedoMIDlet.strings[70],
					gameData.alibiNames[selectedIndex]);
			} else if (menuText.equals(CluedoMIDlet.strings[94])) {
				cardMarks[selectedIndex][3] = -1;
				clearRoomCrossed[selectedIndex] = true;
				showAnswer(CluedoMIDlet.strings[71],
					gameData.clearRoomNames[selectedIndex]);
			}
			break;
		case 4: // Detailed list menu
			switch (itemNumber) {
			case 1:
				showToggleList(CluedoMIDlet.strings[83],
					suspectToggles, 15, 9);
				break;
			case 2:
				showToggleList(CluedoMIDlet.strings[84],
					weaponToggles, 47, 8);
				break;
			case 3:
				showToggleList(CluedoMIDlet.strings[67],
					roomToggles, 38, 10);
				break;
			}
			break;
		case 5: // First part of the final guess
			// Item 0 is the title, so item n is entry n-1.
			guessRoom = itemNumber - 1;
			showSelectMenu(73, 47, -1, 6, 6);
			break;
		case 6: // Second part of the final guess
			guessWeapon = itemNumber - 1;
			showSelectMenu(74, 15, playerIndex, 6, 7);
			break;
		case 7: { // Select a suspect
			menu.removeCommand(closeCommand);
			menu.addCommand(midlet.backCommand);
			// The player's own entry was left out of the list
			int chosen = itemNumber - 1;
			// Selection lists leave out the player's own suspect, so entries at or after that
			// index sit one below their suspect number. Example: playerIndex 2 and chosen 2 give
			// suspect 3.
			guessSuspect = playerIndex <= chosen ? chosen + 1 : chosen;
			showSummary();
			break;
		}
		case 8:
			// Item 0 is the list title, so item n toggles entry n-1, and the marker image is
			// swapped to match.
			weaponToggles[itemNumber-1] = !weaponToggles[itemNumber-1];
			int[] spareRectT = weaponToggles[itemNumber-1] ? gameData.markerRects[1] :
				gameData.markerRects[0];
			menu.setItemImage(itemNumber, gameData.tokenImage, spareRectT);
			break;
		case 9:
			suspectToggles[itemNumber-1] = !suspectToggles[itemNumber-1];
			int[] spareRectS = suspectToggles[itemNumber-1] ? gameData.markerRects[1] :
				gameData.markerRects[0];
			menu.setItemImage(itemNumber, gameData.tokenImage, spareRectS);
			break;
		case 10:
			roomToggles[itemNumber-1] = !roomToggles[itemNumber-1];
			int[] spareRectW = roomToggles[itemNumber-1] ? gameData.markerRects[1] :
				gameData.markerRects[0];
			menu.setItemImage(itemNumber, gameData.tokenImage, spareRectW);
			break;
		}
	}

	/** Respond to leaving the current menu.
	 */
	public void onMenuStateChanged() {
		switch (menu.getMenuId()) {
		case 0:
			if (returnToGame) {
				// Return to the current game
				returnToGame = false;
				display.setCurrent(this);
				repaint();
				serviceRepaints();
			} else
				showTurnMenu(playerCells[playerIndex]);
			break;
		case 2: // Display a menu based on the pending prompt
			// pendingPrompt, set by selectMenuAction, reopens the selection menu that was left. 3
			// returns to the turn menu and any other value to the main menu. It is cleared after
			// one use.
			switch (pendingPrompt) {
			case 0:
				showSelectMenu(72, 38, -1, 9, 5);
				break;
			case 1:
				showSelectMenu(73, 47, -1, 6, 6);
				break;
			case 2:
				showSelectMenu(74, 15, playerIndex, 6, 7);
				break;
			case 3:
				showTurnMenu(playerCells[playerIndex]);
				break;
			default:
				showMainMenu();
				break;
			}
			pendingPrompt = -1;
			break;
		case 3:
			showTurnMenu(playerCells[playerIndex]);
			break;
		case 4:
			showGameMenu();
			break;
		case 8:
		case 9:
		case 10:
			showCategoryMenu();
			break;
		}
	}

	/** Respond to a soft key command.
	 * 
	 * @param com command object
	 * @param dsp form
	 */
	public void commandAction(Command com, Displayable dsp) {
		if (com == moveCommand) {
			// Same rule as Fire: there is no movement to the room the player already stands in.
			if (destination != homeIndex) {
				awaitingMove = false;
				removeCommand(moveCommand);
				movePlayer(); // Start movement to the destination
			}
		} else if (com == menuCommand) { // Show the pause menu
			if (inTurn) {
				returnToGame = true;
				showMainMenu();
			}
		} else if (com == newTurnCommand) {
			diceShown = true;
			beginRolling();
		} else if (com == notesCommand) {
			toggleNotes();
		} else if (com == rollCommand) {
			rollDice();
		} else if (com == answerCommand) { // Respond to some prompts
			dialog.removeCommand(answerCommand);
			dialog.removeCommand(declineCommand);
			// The first line of the dialog tells which prompt is being answered, so the first
			// addText of each prompt must keep a distinct start.
			String commandText = dialog.text[0];
			if (commandText.startsWith(CluedoMIDlet.strings[62])) {
				midlet.showMainMenu();
			} else if (commandText.startsWith(CluedoMIDlet.strings[75])) {
				showSelectMenu(72, 38, -1, 9, 5);
			} else if (commandText.startsWith(CluedoMIDlet.strings[60])) {
				checkAccusation();
			}
		} else if (com == declineCommand) { // Respond to a prompt
			dialog.removeCommand(answerCommand);
			dialog.removeCommand(declineCommand);
			String commandText = dialog.text[0];
			if (commandText.startsWith(CluedoMIDlet.strings[62])) {
				showMainMenu();
			} else if (commandText.startsWith(CluedoMIDlet.strings[75])) {
				showMainMenu();
			} else if (commandText.startsWith(CluedoMIDlet.strings[60])) {
				showMainMenu();
			}
		} else if (com == suggestCommand) { // Show the suggestion screen
			dialog.removeCommand(suggestCommand);
			dialog.removeCommand(confirmCommand);
			dialog.removeCommand(cancelCommand);
			showSuggestion(targetIndex);
		} else if (com == confirmCommand || com == cancelCommand) { // Back to the turn menu
			dialog.removeCommand(suggestCommand);
			dialog.removeCommand(confirmCommand);
			dialog.removeCommand(cancelCommand);
			showTurnMenu(playerCells[playerIndex]);
		} else if (com == continueCommand) { // Continue messages
			dialog.removeCommand(continueCommand);
			String commandText = dialog.text[0];
			// The first line of the text tells which message was shown
			if (display.getCurrent() == nameForm) { // Store the high score
				playerName = nameField.getString();
				insertScore((int)elapsedTime);
				if (saveScores(difficulty)) {
					midlet.showMainMenu();
				}
			} else if (commandText.startsWith(CluedoMIDlet.strings[85]) || commandText.startsWith(CluedoMIDlet.strings[55])) {
				// Cells 115 and above are rooms. The turn menu needs a room, otherwise the turn
				// passes on.
				if (playerCells[playerIndex] >= 115) showTurnMenu(playerCells[playerIndex]);
				else advanceTurn();
			} else if (commandText.startsWith(CluedoMIDlet.strings[8]) || commandText.startsWith(CluedoMIDlet.strings[58])) {
				showMainMenu();
			} else if (commandText.startsWith(CluedoMIDlet.strings[63]) ||
				commandText.startsWith(CluedoMIDlet.strings[64]) ||
				commandText.startsWith(CluedoMIDlet.strings[65]) ||
				commandText.startsWith(CluedoMIDlet.strings[66]) ||
				commandText.startsWith(CluedoMIDlet.strings[67])) { // Back to the game menu
				showGameMenu();
			} else if (commandText.startsWith(CluedoMIDlet.strings[87])) { // High scores
				// A null third name means no score list is loaded for this difficulty. A name is
				// asked for only when the time beats third place.
				if (bestNames[2] != null) {
					if ((int)elapsedTime < bestTimes[2]) {
						if (nameForm == null) {
							nameForm = new Form(CluedoMIDlet.strings[86]);
							nameField = new TextField(CluedoMIDlet.strings[82], "", 7, TextField.ANY);
							nameForm.append(nameField);
							nameForm.addCommand(continueCommand);
							nameForm.setCommandListener(this);
						}
						display.setCurrent(nameForm);
					} else {
						midlet.showMainMenu();
					}
				} else {
					midlet.showMainMenu();
				}
			} else if (commandText.startsWith(CluedoMIDlet.strings[88])) {
				midlet.showMainMenu();
			} else if (commandText.startsWith(CluedoMIDlet.strings[90])) { // Let the movement carry on
				// Releases the movement held by moveStalled while the expiry result was shown. The
				// next token steps on at once, then every 100 ms.
				moveStalled = false;
				moveStartTime = System.currentTimeMillis() - 1000;
				repaint(); serviceRepaints();
				display.setCurrent(this);
			} else {
				advanceTurn();
			}
		}
	}
	
	/** Leave a selection menu and return to the game menu.
	 */
	void selectMenuAction() {
		menu.removeCommand(closeCommand);
		menu.addCommand(midlet.backCommand);
		switch (menu.getMenuId()) {
		case 6:
			pendingPrompt = 1;
			break;
		case 7:
			pendingPrompt = 2;
			break;
		default:
			pendingPrompt = 0;
			break;
		}
		showGameMenu();
	}
	
	/** Show the notes text once, then let the player choose a destination.
	 */
	private void toggleNotes() {
		// The first call shows the notes text. The next call switches to choosing a destination.
		if (notesCommand != null) dialog.removeCommand(notesCommand);
		if (notesOpen) {
			pendingAction = 2;
			removeCommand(notesCommand);
			addCommand(moveCommand);
			computeDestination();
			awaitingMove = true;
			diceShown = false;
		} else {
			notesOpen = true;
			dialog.clear();
			dialog.setCommandListener(this);
			dialog.addText(CluedoMIDlet.strings[128], 0, 1, 0, 0);
			dialog.addCommand(notesCommand);
			dialog.resume();
			display.setCurrent(dialog);
		}
	}
	
	/** Roll the dice to determine number of moves.
	 */
	private void rollDice() {
		// Roll the dice
		rollCount++;
		
		// Add the two dice together
		if (rollCount == 2) {
			// Dice values run 0..5, so each adds one. Example: dice1 2 and dice2 4 give 3+5 = 8
			// steps.
			moveSteps = dice2+1 + (dice1+1);
			removeCommand(rollCommand);
			if (notesCommand == null)
				notesCommand = new Command(CluedoMIDlet.strings[81], Command.BACK, 2);
			addCommand(notesCommand);
		}
	}

	/** Show the suggestion screen.
	 */
	private void showSuggestion(int ply) {
		menu.clearItems();
		menu.addItem(CluedoMIDlet.strings[36], 64, 2, -2, null, 1, null, 1, null);
		menu.addItem(null, 64, 2, -2, null, 1, gameData.paperImage, 2,
			gameData.tileRects[ply]);
		boolean allFind = true;
		// A cardMarks value of -1 marks a card this player has already shown. Only cards not yet
		// asked about are offered.
		if (cardMarks[selectedIndex][0] != -1) {
			menu.addItem(CluedoMIDlet.strings[91], 64, 2, 0, null, 1, null, 1, null);
			allFind = false;
		}
		if (cardMarks[selectedIndex][1] != -1) {
			menu.addItem(CluedoMIDlet.strings[92], 64, 2, 0, null, 1, null, 1, null);
			allFind = false;
		}
		if (cardMarks[selectedIndex][2] != -1) {
			menu.addItem(CluedoMIDlet.strings[93], 64, 2, 0, null, 1, null, 1, null);
			allFind = false;
		}
		if (cardMarks[selectedIndex][3] != -1) {
			menu.addItem(CluedoMIDlet.strings[94], 64, 2, 0, null, 1, null, 1, null);
			allFind = false;
		}
		
		// Everything has been asked already, so show a message instead
		if (allFind) {
			dialog.clear();
			dialog.setCommandListener(this);
			dialog.addText(CluedoMIDlet.strings[95], 0, 1, 0, 0);
			dialog.addImage(gameData.paperImage, 64, 2, gameData.tileRects[selectedIndex]);
			dialog.addText(CluedoMIDlet.strings[96], 0, 1, 0, 0);
			dialog.addCommand(cancelCommand);
			dialog.resume();
			display.setCurrent(dialog);
		} else {
			menu.selectFirst();
			menu.setMenu(3, false);
			display.setCurrent(menu);
			menu.open();
		}
	}

	/** Move the player to its starting point.
	 */
	public void placePlayer() {
		targetIndex = playerIndex;
		// The player's own suspect starts ticked in the notes list.
		suspectToggles[playerIndex] = true;
		mapX = BoardLoader.cellPositions[playerCells[playerIndex]][0];
		mapY = BoardLoader.cellPositions[playerCells[playerIndex]][1];

		// Position the player's token in each room
		for (int cell = 115, frame = 7; cell <= 123; cell++, frame++) {
			BoardLoader.cellPositions[cell][0] =
				BoardLoader.pathPositions[playerIndex][frame][0];
			BoardLoader.cellPositions[cell][1] = 
				BoardLoader.pathPositions[playerIndex][frame][1];
		}

		// Position the camera if necessary
		if (mapX <= centerX) mapX = centerX;
		else if (mapX >= 217-centerX) mapX = 217-centerX;
		if (mapY <= centerY) mapY = centerY;
		else if (mapY >= 226-centerY) mapY = 226-centerY;

		awaitingMove = false;
		cameraFollows = true;
	}

	/** Reset the game.
	 */
	public void resetGame() {
		expiredIndex = -1;
		inTurn = true;
		returnToGame = false;
		timeoutPending = false;
		moveSteps = rollCount = 0;
		activePlayer = -1;
		firstTurn = needsSetup = true;

		// Initialise player positions
		playerCells[0] = 114;
		playerCells[1] = 1;
		playerCells[2] = 60;
		playerCells[3] = 0;
		playerCells[4] = 102;
		playerCells[5] = 72;

		// Initialise booleans
		for (int i=0; i<6; i++) {
			suspectToggles[i] = weaponToggles[i] = false;
			moveState[i][0] = moveState[i][1] = playerCells[i];
			moveState[i][2] = spriteFrame[i] = 0;
			holderCrossed[i] = weaponCrossed[i] = alibiCrossed[i] =
				clearRoomCrossed[i] = false;
			for (int j=0; j<2; j++)
				gameData.assignments[i][j] = -1;
			for (int j=0; j<4; j++)
				cardMarks[i][j] = 0;
		}
		for (int i=0; i<9; i++) {
			roomToggles[i] = false;
			knownCards[i] = false;
		}

		// Remove stale commands
		if (moveCommand != null)
			removeCommand(moveCommand);
		if (newTurnCommand != null)
			removeCommand(newTurnCommand);
		if (rollCommand != null)
			removeCommand(rollCommand);
		if (notesCommand != null)
			removeCommand(notesCommand);
	}

	/** Set the time limits taking into account the difficulty.
	 * 
	 * @param dif difficulty setting of the game
	 */
	public void setDifficulty(int dif) {
		// Each difficulty level cuts every player's limit by ten seconds. Example: difficulty 2
		// gives player 0 a limit of 300000-20000 = 280000 ms. The second column is the threshold
		// that resolveExpiredMove compares with a draw of 1..100.
		difficulty = dif;
		dif *= 10000;
		timeLimits[0][0] = 300000 - dif;
		timeLimits[0][1] = 5;
		timeLimits[1][0] = 800000 - dif;
		timeLimits[1][1] = 80;
		timeLimits[2][0] = 400000 - dif;
		timeLimits[2][1] = 20;
		timeLimits[3][0] = 500000 - dif;
		timeLimits[3][1] = 40;
		timeLimits[4][0] = 600000 - dif;
		timeLimits[4][1] = 50;
		timeLimits[5][0] = 700000 - dif;
		timeLimits[5][1] = 60;
	}

	/** Initialise a new game.
	 */
	public void startGame() {
		// Set the flag and attach the thread
		running = true;
		diceShown = false;

		// Reset some parameters
		startTime = System.currentTimeMillis();

		// Start the thread to manage the game
		startThread();

		pendingAction = 0;
		advanceTurn();
	}

	/** Resume a previously saved game.
	 */
	public void resumeGame() {
		// Initialise the timer and run the thread
		startTime = System.currentTimeMillis();
		// Sets the start back by the saved elapsed time so the game clock carries on. Example: a
		// save at 120000 ms sets startTime to two minutes before now.
		startTime -= pausedElapsed;
		startThread();
		running = true;

		// pendingAction records where the turn stood: 0 waiting for a new turn, 1 rolling, 2
		// choosing a destination. Any other value opens the main menu.
		switch (pendingAction) {
		case 0:
			activePlayer = -1;
			if (newTurnCommand == null)
				newTurnCommand = new Command(CluedoMIDlet.strings[79], Command.BACK, 1);
			addCommand(newTurnCommand);
			display.setCurrent(this);
			break;
		case 1:
			if (notesCommand != null) removeCommand(notesCommand);
			beginRolling();
			break;
		case 2:
			if (notesCommand == null)
				notesCommand = new Command(CluedoMIDlet.strings[81], Command.BACK, 2);
			toggleNotes();
			break;
		default:
			showMainMenu();
			break;
		}
	}

	/** Show the main menu.
	 */
	public void showMainMenu() {
		menu.clearItems();
		menu.addItem(CluedoMIDlet.strings[53], 64, 2, -2, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[57], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[8], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[59], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[60], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[121], 64, 2, 0, null, 1, null, 1, null);
		menu.selectFirst();
		menu.setMenu(0, true);
		display.setCurrent(menu);
		menu.open();
	}

	/** Initiate a new move.
	 */
	public synchronized void advanceTurn() {
		inTurn = false;
		expiredIndex = -1;

		// Reset the state of the game
		movingCount = 0;
		activePlayer = -1;
		if (rollCommand != null) removeCommand(rollCommand);
		if (notesCommand != null) removeCommand(notesCommand);

		display.setCurrent(this);
		// Setting up the game takes two calls. The first moves the other tokens to their fixed
		// start cells. The second places each in one of its two random start rooms, and only then
		// do normal turns begin.
		if (firstTurn) {
			if (needsSetup) { // Initialise the first turn positions
				for (int i = 0; i < playerCells.length; i++) {
					// Token positions are kept shifted left by 10 bits, so 1024 is one pixel and
					// each step can carry fractions. paint shifts them back.
					pixelPositions[i][0] = BoardLoader.cellPositions[playerCells[i]][0] << 10;
					pixelPositions[i][1] = BoardLoader.cellPositions[playerCells[i]][1] << 10;
					if (i != playerIndex && timeLimits[i][0] != -1) {
						movingCount++;
						if (activePlayer == -1) activePlayer = i;
						playerCells[i] = fixedStartCells[i];
						moveState[i][1] = playerCells[i];
						spriteFrame[i] = 1;
					}
				}
				needsSetup = false;
			} else {
				// Move the players into one of their starting rooms
				for (int i = 0; i < playerCells.length; i++) {
					if (i != playerIndex && timeLimits[i][0] != -1) {
						movingCount++;
						if (activePlayer == -1) activePlayer = i;
						// A result of 0 picks the first of the two start rooms, and any other
						// result the second.
						if (gameData.randomBits(1)==0)
							playerCells[i] = randomStartCells[i][0];
						else
							playerCells[i] = randomStartCells[i][1];
						moveState[i][0] = playerCells[i];
						moveState[i][1] = playerCells[i];
						moveState[i][2] = 1;
					}
				}

				// Collect the players sharing the player's cell
				int count = 0;
				for (int i = 0; i < playerCells.length; i++) {
					if (playerCells[i] == playerCells[playerIndex] && playerIndex != i &&
						timeLimits[i][0] != -1) {
						candidates[count] = i;
						count++;
					}
				}
				firstTurn = false;
			}
		} else {
			long currentTime = System.currentTimeMillis() - startTime;

			// Move each suspect on to its next step
			timeoutPending = false;
			// For each player, moveState holds the next room [0], the cell currently headed for
			// [1], and a phase [2]: 1 while in a room, 0 while on a corridor cell. Each turn
			// alternates. A player in a room walks to the corridor cell stepAlongPath picks, and a
			// player on a corridor enters the room stored in [0].
			for (int i = 0; i < playerCells.length; i++) {
				// Move the player on to the next cell
				if (i != playerIndex && moveState[i][2] == 1 &&
					timeLimits[i][0] != -1) {
					movingCount++;
					if (activePlayer == -1) activePlayer = i;
					stepAlongPath(playerCells[i], moveState[i],
						gameData.randomBits(1));
					playerCells[i] = moveState[i][1];
					moveState[i][2] = 0;
				// Move the character on from the corridor
				} else if (i != playerIndex && moveState[i][2] == 0 &&
					timeLimits[i][0] != -1) {
					movingCount++;
					if (activePlayer == -1) activePlayer = i;
					playerCells[i] = moveState[i][0];
					moveState[i][1] = playerCells[i];
					moveState[i][2] = 1;
				}
			}

			// Check for any expired timers
			expiredIndex = -1;
			// Only a player standing in a room can time out, and only the first one found is
			// handled this turn. timeLimits[i][0] is compared with the game time in milliseconds,
			// and -1 marks a player who is out of the game.
			for (int i=0; i<timeLimits.length; i++) {
				if (timeLimits[i][0] < currentTime && timeLimits[i][0] != -1 &&
					i != playerIndex && moveState[i][2] == 1) {
					timeoutPending = true;
					expiredIndex = i;
					break;
				}
			}

			// Collect the players sharing the player's cell
			int count = 0;
			for (int i = 0; i < playerCells.length; i++) {
				if (playerCells[i] == playerCells[playerIndex] && playerIndex != i &&
						(expiredIndex == -1 || timeLimits[expiredIndex][0] != -1)) {
					candidates[count] = i;
					count++;
				}
			}
		}
		
		// Select the frame of each token's destination
		for (int i = 0; i < 6; i++) {
			// The frame picks where the token is drawn at its destination. Corridor cells 19, 39,
			// 46, 94 and 95 use frames 2..6, and rooms 115..123 use frames 7..15, the same frames
			// placePlayer uses for rooms. Example: room 118 gives frame 10. Any other cell keeps
			// the previous frame.
			switch (moveState[i][1]) {
			case 19:
				spriteFrame[i] = 2;
				break;
			case 39:
				spriteFrame[i] = 3;
				break;
			case 46:
				spriteFrame[i] = 4;
				break;
			case 94:
				spriteFrame[i] = 6;
				break;
			case 95:
				spriteFrame[i] = 5;
				break;
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
				spriteFrame[i] = moveState[i][1]-115+7;
				break;
			}
		}

		// Prepare the sprites for stepping
		int other = pixelPositions.length;
		while (--other >= 0) {
			// Each step is one tenth of the remaining distance, in the same 10-bit fixed point.
			// Shifting the difference left by 10 and dividing by 10240 is the same as dividing by
			// 10. Example: target x 50 and current x 30 give ((51200-30720)<<10)/10240 = 2048,
			// which is 2 pixels per step. For coordinates up to the 226 pixel board height,
			// 226<<20 is about 237 million, so the double shift stays well inside int range.
			pixelSteps[other][0] =
				((BoardLoader.pathPositions[other][spriteFrame[other]][0]
				  << 10) - pixelPositions[other][0]
				 << 10) / 10240;
			pixelSteps[other][1] =
				((BoardLoader.pathPositions[other][spriteFrame[other]][1]
				  << 10) - pixelPositions[other][1]
				 << 10) / 10240;
		}

		// Ensure movement is carried out
		stepCount = 0;
		moveStartTime = System.currentTimeMillis();
		moveStalled = false;
		inTurn = true;
	}

	/** Resolve an expired movement.
	 */
	public void resolveExpiredMove() {
		int randomIndex;
		// Draws are retried until they fall within 1..100.
		do { // Obtain a number between 1-100
			randomIndex = gameData.randomBits(7);
		} while (randomIndex > 100 || randomIndex == 0);
		// With a threshold of 20, draws 1..19 end with that player solving the case and the rest
		// in its wrong accusation. Both paths take the player out by setting its limit to -1.
		if (timeLimits[expiredIndex][1] > randomIndex &&
			expiredIndex != playerIndex) {
			timeLimits[expiredIndex][0] = -1;
			showCaseSolvedByOther(expiredIndex);
		} else {
			timeLimits[expiredIndex][0] = -1;
			holderCrossed[expiredIndex] = weaponCrossed[expiredIndex] =
			alibiCrossed[expiredIndex] = clearRoomCrossed[expiredIndex] = true;
			cardMarks[expiredIndex][0] = cardMarks[expiredIndex][1] =
			cardMarks[expiredIndex][2] = cardMarks[expiredIndex][3] = -1;
			showWrongAccusation(expiredIndex);
		}
	}

	/** Choose the next room and corridor cell of a character.
	 * 
	 * @param numbered character position
	 * @param miniPlayer character state
	 * @param flexibility random path taken
	 */
	public void stepAlongPath(int numbered, int[] miniPlayer, int flexibility) {
		// Sets miniPlayer[0] to the next room and miniPlayer[1] to the corridor cell passed on the
		// way. flexibility 1 takes one neighbour and any other value takes the other. Example:
		// from 115 with flexibility 1, the next room is 116 via cell 19. A position outside
		// 115..123 leaves the state unchanged.
		switch (numbered) {
		case 115:
			if (flexibility == 1) miniPlayer[0] = 116;
			else miniPlayer[0] = 119;
			miniPlayer[1] = 19;
			break;
		case 116:
			if (flexibility == 1) {
				miniPlayer[0] = 117;
				miniPlayer[1] = 39;
			} else {
				miniPlayer[0] = 115;
				miniPlayer[1] = 19;
			}
			break;
		case 117:
			if (flexibility == 1) {
				miniPlayer[0] = 118;
				miniPlayer[1] = 46;
			} else {
				miniPlayer[0] = 116;
				miniPlayer[1] = 39;
			}
			break;
		case 118:
			if (flexibility == 1) {
				miniPlayer[0] = 120;
			} else {
				miniPlayer[0] = 117;
			}
			miniPlayer[1] = 46;
			break;
		case 119:
			if (flexibility == 1) {
				miniPlayer[0] = 115;
				miniPlayer[1] = 19;
			} else {
				miniPlayer[0] = 121;
				miniPlayer[1] = 94;
			}
			break;
		case 120:
			if (flexibility == 1) {
				miniPlayer[0] = 123;
				miniPlayer[1] = 95;
			} else {
				miniPlayer[0] = 118;
				miniPlayer[1] = 46;
			}
			break;
		case 121:
			if (flexibility == 1) {
				miniPlayer[0] = 119;
			} else {
				miniPlayer[0] = 122;
			}
			miniPlayer[1] = 94;
			break;
		case 122:
			if (flexibility == 1) {
				miniPlayer[0] = 121;
				miniPlayer[1] = 94;
			} else {
				miniPlayer[0] = 123;
				miniPlayer[1] = 95;
			}
			break;
		case 123:
			if (flexibility == 1) {
				miniPlayer[0] = 122;
			} else {
				miniPlayer[0] = 120;
			}
			miniPlayer[1] = 95;
			break;
		}
	}

	/** Obtain the destination for keyboard control.
	 */
	public void computeDestination() {
		// homeIndex is the room the player stands in, 0..8, or -1 on a corridor cell. The player
		// may not choose its own room as the destination.
		homeIndex = -1;
		boolean mobile = false;
		if (playerCells[playerIndex] >= 115 && playerCells[playerIndex] <= 123) {
			homeIndex = playerCells[playerIndex] - 115;
		} else mobile = true;
		if (mobile) {
			// Choose the cheapest destination
			moveCost = 1000;
			for (int i=0; i<9; i++) {
				if (moveCost > BoardLoader.routes[playerCells[playerIndex]][i][0]) {
					destination = i;
					moveCost = BoardLoader.routes[playerCells[playerIndex]][i][0];
				}
			}
		} else {
			destination = homeIndex;
			moveCost = 0;
		}

		// Show the cursor instead of following the map
		cameraFollows = false;
		display.setCurrent(this);
	}

	/** Move the player.
	 */
	public synchronized void movePlayer() {
		// Take the relevant number of steps
		int initial = playerCells[playerIndex];
		// routes[cell][dest][1] is the next cell towards dest, followed once for each step of the
		// roll.
		for (int i=0; i<moveSteps; i++)
			playerCells[playerIndex] = BoardLoader.routes[playerCells[playerIndex]][destination][1];
		mapX = BoardLoader.cellPositions[playerCells[playerIndex]][0];
		mapY = BoardLoader.cellPositions[playerCells[playerIndex]][1];
		if (mapX <= centerX) mapX = centerX;
		else if (mapX >= 217-centerX) mapX = 217-centerX;
		if (mapY <= centerY) mapY = centerY;
		else if (mapY >= 226-centerY) mapY = 226-centerY;

		cameraFollows = true;

		// Check if a secret passage has been taken
		if ((initial == 123 && playerCells[playerIndex] == 115) ||
			(initial == 115 && playerCells[playerIndex] == 123) ||
			(initial == 118 && playerCells[playerIndex] == 121) ||
			(initial == 121 && playerCells[playerIndex] == 118)) {
			String spareS = null;
			// The destination is a room here, so spareS holds its name.
			if (playerCells[playerIndex] >= 115 && playerCells[playerIndex] <= 123)
				spareS = CluedoMIDlet.strings[38 + playerCells[playerIndex] - 115];

			pendingAction = 3;
			dialog.clear();
			dialog.setCommandListener(this);
			dialog.addText(CluedoMIDlet.strings[55], 0, 1, 0, 0);
			dialog.addText(CluedoMIDlet.strings[116], 0, 1, 0, 0);
			dialog.addText(CluedoMIDlet.strings[98] + spareS, 0, 1, 0, 0);
			dialog.addCommand(continueCommand);
			dialog.resume();
			display.setCurrent(dialog);

			// Leave processing until Continue has been selected
		} else {
			removeCommand(notesCommand);
			if (playerCells[playerIndex] >= 115) {
				pendingAction = 3;
				showTurnMenu(playerCells[playerIndex]);
			} else {
				pendingAction = 0;
				advanceTurn();
			}
		}
	}

	/** Show the turn menu.
	 */
	public void showTurnMenu(int index) {
		menu.removeCommand(midlet.backCommand);
		targetIndex = playerIndex;
		menu.clearItems();
		// The player must stand in a room, 115..123.
		menu.addItem(CluedoMIDlet.strings[38 + playerCells[playerIndex] - 115],
			64, 2, -2, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[99] + formatTime(System.currentTimeMillis() -
			startTime) + "\n", 64, 2, -2, null, 1, null, 1, null);
		menu.addItem(null, 64, 2, -2, null, 1, gameData.background, 2,
			gameData.roomRects[index - 115]);
		menu.addItem(CluedoMIDlet.strings[97], 64, 2, 0, null, 1, gameData.iconImage,
			1, gameData.bagRect);
		menu.addItem(CluedoMIDlet.strings[53], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[57], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[34], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[100], 64, 2, -1, null, 1, null, 1, null);
		int count = 0;
		for (int i = 0; i < playerCells.length; i++) {
			if (playerCells[i] == playerCells[playerIndex] && playerIndex != i &&
				timeLimits[i][0] != -1) {
				// strings[15 + i] names player i. candidates is refilled here in menu order, for
				// handleMenuChoice.
				menu.addItem(CluedoMIDlet.strings[i + 15], 64, 2, 0, null, 1,
					gameData.paperImage, 1, gameData.tileRects[i]);
				candidates[count] = i;
				count++;
			}
		}
		if (count == 0)
			menu.addItem(CluedoMIDlet.strings[101], 64, 2, 0, null, 1, null, 1, null);
		menu.selectFirst();
		menu.setMenu(1, false);
		display.setCurrent(menu);
		menu.open();
	}

	/** Display a formatted time.  Used to display the game time.
	 *
	 * @param ms time value in milliseconds
	 * @return a formatted time string
	 */
	public String formatTime(long ms) {
		// Construct a friendly display string from number of milliseconds
		StringBuffer s = new StringBuffer(10);

		// Break the time down into hours, minutes and seconds
		long hrs = 0, min = 0, sec = 0;
		// Example: 3725000 ms gives 1:02:05 and 65000 ms gives 1:05. Minutes get a leading zero
		// only when hours are shown.
		long t = ms / 1000;
		if (t >= 3600) {
			hrs = t / 3600;
			t %= 3600;
		}
		if (t >= 60) {
			min = t / 60;
			t %= 60;
		}
		if (t <= 60) sec = t;

		// Construct the string of digits representing the time
		if (hrs != 0) { // Append the hours if necessary
			s.append(String.valueOf(hrs) + ":");
			if (min < 10) s.append("0"); // Append a leading 0
		}
		s.append(String.valueOf(min) + ":"); // Append the minutes
		if (sec < 10) s.append("0"); // Append a leading 0
		s.append(sec); // Append the seconds

		return s.toString();
	}

	/** Show the current room description.
	 */
	public void showRoomInfo() {
		int spareId = -1;
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(CluedoMIDlet.strings[103], 0, 1, 0, 0);

		// Display the room description and record the room as seen
		String description = null;
		if (playerCells[playerIndex] >= 115 && playerCells[playerIndex] <= 123) {
			spareId = playerCells[playerIndex]-115;
			description = gameData.names[spareId];
			// Viewing a room's description records it as a known card.
			knownCards[spareId] = true;
		}
		// Show everyone assigned to this room
		boolean noCharacter = true;
		for (int j=0; j<6; j++) {
			if (gameData.assignments[j][0] == spareId) {
				noCharacter = false;
				dialog.addText("\n", 0, 1, 0, 0); // Line feed
				dialog.addImage(gameData.paperImage, 64, 2,
					gameData.playerRects[gameData.assignments[j][1]]);
			}
		}
		if (noCharacter) { // Show the room itself
			dialog.addText("\n", 0, 1, 0, 0); // Line feed
			dialog.addImage(gameData.background, 64, 2, gameData.roomRects[spareId]);
		}
		if (description != null)
			dialog.addText(description, 0, 1, 0, 0);
		if (playerCells[playerIndex] == 115) {
			dialog.addText(CluedoMIDlet.strings[129], 0, 1, 0, 0);
			dialog.addText(CluedoMIDlet.strings[46], 0, 1, 0, 0);
		} else if (playerCells[playerIndex] == 123) {
			dialog.addText(CluedoMIDlet.strings[129], 0, 1, 0, 0);
			dialog.addText(CluedoMIDlet.strings[38], 0, 1, 0, 0);
		} else if (playerCells[playerIndex] == 121) {
			dialog.addText(CluedoMIDlet.strings[129], 0, 1, 0, 0);
			dialog.addText(CluedoMIDlet.strings[41], 0, 1, 0, 0);
		} else if (playerCells[playerIndex] == 118) {
			dialog.addText(CluedoMIDlet.strings[129], 0, 1, 0, 0);
			dialog.addText(CluedoMIDlet.strings[44], 0, 1, 0, 0);
		}

		dialog.addCommand(cancelCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show the answer of the questioned player.
	 */
	public void showAnswer(String title, String answer) {
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(title, 0, 1, 0, 0);
		dialog.addImage(gameData.paperImage, 64, 2, gameData.tileRects[selectedIndex]);
		dialog.addText(answer, 0, 1, 0, 0);
		dialog.addCommand(confirmCommand);
		dialog.addCommand(suggestCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show the list of known cards.
	 */
	public void showKnownCards() {
		dialog.clear();
		dialog.setCommandListener(this);

		// Display the known cards
		dialog.addText(CluedoMIDlet.strings[63], 0, 1, 0, 0);
		int itemCount = 0;
		for (int i = 0; i < knownCards.length; i++) {
			if (knownCards[i] && gameData.descriptions[i] != CluedoMIDlet.strings[113]) {
				itemCount++;
				dialog.addText(gameData.descriptions[i] + "\n", 0, 1, 0, 0);
			}
		}
		if (itemCount == 0)
			dialog.addText(CluedoMIDlet.strings[122], 0, 1, 0, 0);

		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show the list of checked items.
	 * @param title text displayed to the user
	 * @param checked checked or un-checked array of items
	 * @param descriptions descriptions of all items
	 */
	public void showCheckedList(String title, boolean[] checked,
		String[] descriptions) {
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(title, 0, 1, 0, 0);

		int itemCount = 0;
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				itemCount++;
				dialog.addText(descriptions[i] + "\n", 0, 1, 0, 0);
			}
		}
		if (itemCount == 0)
			dialog.addText(CluedoMIDlet.strings[122], 0, 1, 0, 0);

		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show the list of notes.
	 */
	public void showAlibiNotes() {
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(CluedoMIDlet.strings[66], 0, 1, 0, 0);

		int itemCount = 0;
		for (int i = 0; i < alibiCrossed.length; i++) {
			if (alibiCrossed[i]) {
				itemCount++;
				dialog.addText(CluedoMIDlet.strings[i + 15] + ": " +
					gameData.alibiDescriptions[i] + "\n", 0, 1, 0, 0);
			}
		}
		if (itemCount == 0)
			dialog.addText(CluedoMIDlet.strings[122], 0, 1, 0, 0);

		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show the game menu.
	 */
	public void showGameMenu() {
		menu.clearItems();
		menu.addItem(CluedoMIDlet.strings[57], 64, 2, -2, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[63], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[64], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[65], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[66], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[67], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[61], 64, 2, 0, null, 1, null, 1, null);
		menu.selectFirst();
		menu.setMenu(2, false);
		display.setCurrent(menu);
		menu.open();
	}

	/** Show the quit message.
	 */
	public void showHelp() {
		dialog.clear();
		dialog.setCommandListener(this);

		dialog.addText(CluedoMIDlet.strings[8], 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[7], 0, 1, 0, 0);

		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Ask before the final guess.
	 */
	public void showAccusationPrompt() {
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(CluedoMIDlet.strings[75], 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[104], 0, 1, 0, 0);
		if (answerCommand == null)
			answerCommand = new Command(CluedoMIDlet.strings[31], Command.SCREEN, 2);
		if (declineCommand == null)
			declineCommand = new Command(CluedoMIDlet.strings[32], Command.SCREEN, 2);
		dialog.addCommand(answerCommand);
		dialog.addCommand(declineCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show a list of categories.
	 */
	public void showCategoryMenu() {
		menu.clearItems();
		menu.addItem(CluedoMIDlet.strings[61], 64, 2, -2, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[83], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[84], 64, 2, 0, null, 1, null, 1, null);
		menu.addItem(CluedoMIDlet.strings[67], 64, 2, 0, null, 1, null, 1, null);
		menu.selectFirst();
		menu.setMenu(4, true);
		display.setCurrent(menu);
		menu.open();
	}

	/** Show a list of checked items.
	 */
	public void showToggleList(String title, boolean[] toggles,
		int startIndex, int menuId) {

		menu.clearItems();
		menu.addItem(title, 30, 1, -2, null, 1, null, 1, null);

		for (int i = 0; i < toggles.length; i++) {
			int[] spareRect = toggles[i] ? gameData.markerRects[1] : gameData.markerRects[0];
			menu.addItem(CluedoMIDlet.strings[i + startIndex], 30, 1, 0, null, 1,
				gameData.tokenImage, 1, spareRect);
		}
		menu.selectFirst();
		menu.setMenu(menuId, false);
		display.setCurrent(menu);
		menu.open();
	}

	/** Show the settings prompt.
	 */
	public void showQuitPrompt() {
		dialog.clear();
		dialog.setCommandListener(this);

		dialog.addText(CluedoMIDlet.strings[62], 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[105], 0, 1, 0, 0);

		if (answerCommand == null)
			answerCommand = new Command(CluedoMIDlet.strings[31], Command.SCREEN, 2);
		if (declineCommand == null)
			declineCommand = new Command(CluedoMIDlet.strings[32], Command.SCREEN, 2);
		dialog.addCommand(answerCommand);
		dialog.addCommand(declineCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show a selection menu.
	 * @param titleIndex title displayed to the user
	 * @param itemIndex items displayed in a list
	 * @param ignoreIndex item left out of the list
	 * @param itemMax max items
	 * @param menuId menu identifier
	 */
	public void showSelectMenu(int titleIndex, int itemIndex, int ignoreIndex,
		int itemMax, int menuId) {

		menu.clearItems();
		menu.addItem(CluedoMIDlet.strings[titleIndex], 64, 2, -2, null, 1, null, 1, null);
		for (int i = 0; i < itemMax; i++) {
			if (i != ignoreIndex)
				menu.addItem(CluedoMIDlet.strings[i + itemIndex], 64, 2, 0, null, 1,
					null, 1, null);
		}
		if (closeCommand == null)
			closeCommand = new Command(CluedoMIDlet.strings[127], Command.SCREEN, 1);
		menu.removeCommand(midlet.backCommand);
		menu.addCommand(closeCommand);
		menu.selectFirst();
		menu.setMenu(menuId, false);
		display.setCurrent(menu);
		menu.open();
	}

	/** Show the final guess.
	 */
	public void showSummary() {
		dialog.clear();
		dialog.setCommandListener(this);

		dialog.addText(CluedoMIDlet.strings[60], 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[76] + ":\n" +
			CluedoMIDlet.strings[guessRoom + 38] + "\n", 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[77] + ":\n" +
			CluedoMIDlet.strings[guessWeapon + 47] + "\n", 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[78] + ":\n" +
			CluedoMIDlet.strings[guessSuspect + 15] + "\n", 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[106], 0, 1, 0, 0);
		if (answerCommand == null)
			answerCommand = new Command(CluedoMIDlet.strings[31], Command.SCREEN, 2);
		if (declineCommand == null)
			declineCommand = new Command(CluedoMIDlet.strings[32], Command.SCREEN, 2);
		dialog.addCommand(answerCommand);
		dialog.addCommand(declineCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Clear the loading form and start its task.
	 */
	public void checkAccusation() {
		// Calling delete(0) size times empties the form, since each deletion shifts the rest down.
		int itemCount = midlet.loadingForm.size();
		while (--itemCount >= 0)
			midlet.loadingForm.delete(0);
		midlet.loadingForm.append(CluedoMIDlet.strings[124]);
		display.setCurrent(midlet.loadingForm);
		midlet.loadingForm.startTask(SplashForm.CHECK_SOLUTION);
	}

	/** Show the elapsed time to complete the game.
	 */
	public void showElapsedTime() {
		elapsedTime = System.currentTimeMillis() - startTime;
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(CluedoMIDlet.strings[87], 0, 1, 0, 0);
		dialog.addImage(gameData.solvedImage, 64, 2, null);
		dialog.addText(CluedoMIDlet.strings[107]+formatTime(elapsedTime), 0, 1, 0, 0);
		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show that another player has solved the case, and the solution.
	 */
	public void showCaseSolvedByOther(int index) {
		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(CluedoMIDlet.strings[88], 0, 1, 0, 0);

		dialog.addImage(gameData.paperImage, 64, 2, gameData.tileRects[index]);
		dialog.addText(CluedoMIDlet.strings[108] + "\n" + CluedoMIDlet.strings[suspectId+15] + "\n" +
			CluedoMIDlet.strings[roomId+38] + "\n" + CluedoMIDlet.strings[weaponId+47], 0, 1, 0, 0);
		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
	}

	/** Show another player's accusation and its wrong guess.
	 */
	public void showWrongAccusation(int index) {
		int hideSuspect;
		// Each decoy differs from the envelope card of its kind, and the suspect also differs from
		// the accusing player, so the guess shown never matches the envelope.
		do { // Obtain a number between 0-5
			hideSuspect = gameData.randomBits(3);
		} while (hideSuspect > 5 || hideSuspect == suspectId || hideSuspect == index);
		int hideWeapon;
		do { // Obtain a number between 0-5
			hideWeapon = gameData.randomBits(3);
		} while (hideWeapon > 5 || hideWeapon == weaponId);
		int hideRoom;
		do { // Obtain a number between 0-8
			hideRoom = gameData.randomBits(3);
		} while (hideRoom > 8 || hideRoom == roomId);

		dialog.clear();
		dialog.setCommandListener(this);
		dialog.addText(CluedoMIDlet.strings[90], 0, 1, 0, 0);

		dialog.addImage(gameData.paperImage, 64, 2, gameData.tileRects[index]);
		dialog.addText(CluedoMIDlet.strings[15 + index], 0, 1, 0, 0);
		dialog.addText(CluedoMIDlet.strings[109] + CluedoMIDlet.strings[hideSuspect+15] + "\n" +
			CluedoMIDlet.strings[hideRoom+38] + "\n" + CluedoMIDlet.strings[hideWeapon+47], 0, 1, 0, 0);
		dialog.addText("\n" + CluedoMIDlet.strings[68] + ":\n" + gameData.holderNames[index], 0, 1, 0, 0);
		dialog.addText("\n" + CluedoMIDlet.strings[110] + ":\n" + gameData.weaponNames[index], 0, 1, 0, 0);
		dialog.addText("\n" + CluedoMIDlet.strings[70] + ":\n" + gameData.alibiNames[index], 0, 1, 0, 0);
		dialog.addText("\n" + CluedoMIDlet.strings[76] + ":\n" + gameData.clearRoomNames[index], 0, 1, 0, 0);

		// Cross off all cards
		holderCrossed[index] = weaponCrossed[index] =
		alibiCrossed[index] = clearRoomCrossed[index] = true;

		dialog.addCommand(continueCommand);
		dialog.resume();
		display.setCurrent(dialog);
		inTurn = true;
	}

	/** Obtain a reference to the RecordStore for scores.
	 */
	public RecordStore openScoreStore() {
		// Obtain a reference to the RecordStore which holds the high scores
		RecordStore spare = null;

		try {
			// Open the database
			spare = RecordStore.openRecordStore("Cluedodb", true);
			// A new store gets three records, one per difficulty. Each holds the difficulty, then
			// three time and name pairs, with a default time of 3600000 ms (one hour). Record ids
			// start at 1, so difficulty d is in record d+1.
			if (spare.getNumRecords() == 0) {
				// Write some default scores
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				DataOutputStream oData = new DataOutputStream(oStream);
				oData.writeInt(0);
				for (int i=0; i<3; i++) {
					oData.writeInt(1000*60*60);
					oData.writeUTF(CluedoMIDlet.strings[111]);
				}
				oData.flush();
				spare.addRecord(oStream.toByteArray(), 0, oStream.toByteArray().length);
				// reset empties the buffer so the next record starts fresh, while oData keeps
				// writing into it.
				oStream.reset();

				// Write some default scores
				oData.writeInt(1);
				for (int i=0; i<3; i++) {
					oData.writeInt(1000*60*60);
					oData.writeUTF(CluedoMIDlet.strings[111]);
				}
				oData.flush();
				spare.addRecord(oStream.toByteArray(), 0, oStream.toByteArray().length);
				oStream.reset();

				// Write some default scores
				oData.writeInt(2);
				for (int i=0; i<3; i++) {
					oData.writeInt(1000*60*60);
					oData.writeUTF(CluedoMIDlet.strings[111]);
				}
				oData.flush();
				spare.addRecord(oStream.toByteArray(), 0, oStream.toByteArray().length);
				oStream.reset();
				oData = null;
				oStream = null;
			}
		} catch (Exception e) {
			spare = null;
		}

		return spare;
	}

	/** Close the database.
	 *
	 * @param store persistant storage reference
	 * @return true if closed
	 */
	public static boolean closeStore(RecordStore store) {
		try { // Close the persistant storage
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}

	/** Load the best scores from the database.
	 */
	public void loadScores(int difficulty) {
		// Get the record from the RecordStore using the index
		RecordStore rs = openScoreStore();
		byte[] data = null;
		ByteArrayInputStream iStream = null;
		DataInputStream iData = null;
		if (rs == null) return;
		try {
			// Load the record and read it in byte-by-byte
			data = rs.getRecord(difficulty+1);
			iStream = new ByteArrayInputStream(data);
			iData = new DataInputStream(iStream);

			// Check for correct difficulty
			if (iData.readInt() != difficulty) {
				bestTimes[0] = bestTimes[1] = bestTimes[2] = -1;
				bestNames[0] = bestNames[1] = bestNames[2] = null;
				return;
			}
			bestTimes[0] = iData.readInt();
			bestNames[0] = iData.readUTF();
			bestTimes[1] = iData.readInt();
			bestNames[1] = iData.readUTF();
			bestTimes[2] = iData.readInt();
			bestNames[2] = iData.readUTF();
			iData.close();
			iStream.close();
		} catch (Exception e) { }

		// Close the database
		closeStore(rs);

		// Get rid of references
		rs = null;
		data = null;
		iData = null;
	}

	/** Enter the latest time into the best scores list.
	 */
	public void insertScore(int score) {
		// Strict comparisons keep an older equal time ahead of a new one. Lower entries shift down
		// one place.
		if (score < bestTimes[0]) { // First in the list
			bestTimes[2] = bestTimes[1];
			bestTimes[1] = bestTimes[0];
			bestTimes[0] = score;
			bestNames[2] = bestNames[1];
			bestNames[1] = bestNames[0];
			bestNames[0] = playerName;
		} else if (score < bestTimes[1]) { // Second in the list
			bestTimes[2] = bestTimes[1];
			bestTimes[1] = score;
			bestNames[2] = bestNames[1];
			bestNames[1] = playerName;
		} else if (score < bestTimes[2]) { // Last in the list
			bestTimes[2] = score;
			bestNames[2] = playerName;
		}
	}

	/** Save the best scores to the record store.
	 */
	public boolean saveScores(int dMode) {
		// Obtain a reference to the RecordStore which holds the high scores
		RecordStore rs = openScoreStore();
		ByteArrayOutputStream oStream;
		DataOutputStream oData;
		byte[] data = null;
		if (rs == null) { midlet.showAlert(1); return false; }

		try {
			// Build the new record
			oStream = new ByteArrayOutputStream();
			oData = new DataOutputStream(oStream);
			// The layout must match openScoreStore and loadScores: difficulty, then three time and
			// name pairs.
			oData.writeInt(dMode);
			oData.writeInt(bestTimes[0]);
			oData.writeUTF(bestNames[0]);
			oData.writeInt(bestTimes[1]);
			oData.writeUTF(bestNames[1]);
			oData.writeInt(bestTimes[2]);
			oData.writeUTF(bestNames[2]);
			oData.flush();
			data = oStream.toByteArray();
			rs.setRecord(dMode+1, data, 0, data.length);
			oStream.reset();
			oData.close();
		} catch (Exception e) {
			closeStore(rs);
			midlet.showAlert(1);
			return false;
		}

		// Close the RecordStore
		if (!closeStore(rs)) {
			midlet.showAlert(1);
			return false;
		}

		// Get rid of references
		oStream = null;
		oData = null;
		rs = null;
		data = null;

		return true;
	}

	/** Save the current game.
	 */
	public synchronized void saveGame() {
		// Gracefully shut down the game
		running = false;

		midlet.loadingForm.setProgress(3);

		// Obtain details about the game
		long ms = System.currentTimeMillis() - startTime;

		RecordStore rs = null;
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		DataOutputStream oData = new DataOutputStream(oStream);

		try { // Open the RecordStore
			rs = RecordStore.openRecordStore("CluedoSavedb", true);

			// Fields are written in exactly the order loadGame reads them. Both sides loop from
			// the top index down, so any change must be made in both.
			int spareIndex = 6;
			while (--spareIndex >= 0) {
				int spareIndex2 = 4;
				while (--spareIndex2 >= 0)
					oData.writeInt(cardMarks[spareIndex][spareIndex2]);
			}
			midlet.loadingForm.setProgress(4);
			spareIndex = 6;
			while (--spareIndex >= 0) {
				int spareIndex2 = 2;
				while (--spareIndex2 >= 0)
					oData.writeInt(timeLimits[spareIndex][spareIndex2]);
			}

			for (int i = playerCells.length; --i >= 0; )
				oData.writeInt(playerCells[i]);
			oData.writeByte(playerIndex);
			oData.writeByte(suspectId);
			oData.writeByte(roomId);
			oData.writeByte(weaponId);
			midlet.loadingForm.setProgress(5);
			for (int i = knownCards.length; --i >= 0; )
				oData.writeBoolean(knownCards[i]);
			spareIndex = 6;
			while (--spareIndex >= 0) {
				oData.writeBoolean(holderCrossed[spareIndex]);
				oData.writeBoolean(weaponCrossed[spareIndex]);
				oData.writeBoolean(alibiCrossed[spareIndex]);
				oData.writeBoolean(clearRoomCrossed[spareIndex]);
			}
			for (int i = gameData.assignments.length; --i >= 0; ) {
				oData.writeInt(gameData.assignments[i][0]);
				oData.writeInt(gameData.assignments[i][1]);
			}
			midlet.loadingForm.setProgress(6);
			oData.writeInt(difficulty);
			oData.writeLong(ms);
			spareIndex = 6;
			while (--spareIndex >= 0) {
				oData.writeBoolean(suspectToggles[spareIndex]);
			}
			spareIndex = 6;
			while (--spareIndex >= 0) {
				oData.writeBoolean(weaponToggles[spareIndex]);
			}
			midlet.loadingForm.setProgress(7);
			spareIndex = 9;
			while (--spareIndex >= 0) {
				oData.writeBoolean(roomToggles[spareIndex]);
			}
			oData.writeInt(gameData.randomBit);
			for (int i = gameData.alibiPartners.length; --i >= 0; )
				oData.writeInt(gameData.alibiPartners[i]);
			midlet.loadingForm.setProgress(8);
			for (int i = gameData.clearRooms.length; --i >= 0; )
				oData.writeInt(gameData.clearRooms[i]);
			for (int i = pixelPositions.length; --i >= 0; ) {
				// A token still moving is saved at its destination
				if (activePlayer != -1) {
					oData.writeInt(BoardLoader.pathPositions[i][spriteFrame[i]][0] << 10);
					oData.writeInt(BoardLoader.pathPositions[i][spriteFrame[i]][1] << 10);
				} else {
					oData.writeInt(pixelPositions[i][0]);
					oData.writeInt(pixelPositions[i][1]);
				}
			}
			midlet.loadingForm.setProgress(9);
			oData.writeBoolean(cameraFollows);
			oData.writeBoolean(awaitingMove);
			oData.writeBoolean(firstTurn);
			oData.writeBoolean(needsSetup);
			oData.writeInt(mapX);
			oData.writeInt(mapY);
			for (int i = moveState.length; --i >= 0; ) {
				for (int j = moveState[i].length; --j >= 0; )
					oData.writeInt(moveState[i][j]);
			}
			oData.writeByte(pendingAction);
			oData.writeInt(moveSteps);
			midlet.loadingForm.setProgress(10);
			oData.flush();
			byte[] data = oStream.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			oData.close();
		} catch (Exception e) {
			if (rs != null) closeStore(rs);
			resetGame();
			midlet.showAlert(1);
			return;
		}

		// Close the RecordStore
		closeStore(rs);

		// Get rid of references
		oStream = null;
		oData = null;
		rs = null;

		resetGame();
		// Tells the MIDlet the save has finished and offers the next step on the loading form.
		midlet.pendingAction = 3;
		midlet.loadingForm.addCommand(midlet.nextStepCommand);
	}

	/** Restore a previously saved game and delete it.
	 * @return true if loaded
	 */
	public final boolean loadGame() {
		// Freshly resume the game
		resetGame();

		RecordStore rs = null;
		byte[] data = null;
		ByteArrayInputStream iStream = null;
		DataInputStream iData = null;
		midlet.loadingForm.setProgress(2);

		try { // Open the RecordStore
			// The store is opened without create, so a missing save throws and ends in the reset
			// below.
			rs = RecordStore.openRecordStore("CluedoSavedb", false);
			// Load the record and read it in byte-by-byte
			data = rs.getRecord(1);
			iStream = new ByteArrayInputStream(data);
			iData = new DataInputStream(iStream);

			// Extract the game state
			int spareIndex = 6;
			while (--spareIndex >= 0) {
				int spareIndex2 = 4;
				while (--spareIndex2 >= 0)
				cardMarks[spareIndex][spareIndex2] = iData.readInt();
			}
			spareIndex = 6;
			while (--spareIndex >= 0) {
				int spareIndex2 = 2;
				while (--spareIndex2 >= 0)
				timeLimits[spareIndex][spareIndex2] = iData.readInt();
			}
			midlet.loadingForm.setProgress(3);
			for (int i = playerCells.length; --i >= 0; )
				playerCells[i] = iData.readInt();
			playerIndex = iData.readByte();
			suspectId = iData.readByte();
			roomId = iData.readByte();
			weaponId = iData.readByte();
			for (int i = knownCards.length; --i >= 0; )
				knownCards[i] = iData.readBoolean();
			spareIndex = 6;
			while (--spareIndex >= 0) {
				holderCrossed[spareIndex] = iData.readBoolean();
				weaponCrossed[spareIndex] = iData.readBoolean();
				alibiCrossed[spareIndex] = iData.readBoolean();
				clearRoomCrossed[spareIndex] = iData.readBoolean();
			}
			for (int i = gameData.assignments.length; --i >= 0; ) {
				gameData.assignments[i][0] = iData.readInt();
				gameData.assignments[i][1] = iData.readInt();
			}
			difficulty = iData.readInt();
			pausedElapsed = iData.readLong();
			spareIndex = 6;
			while (--spareIndex >= 0) {
				suspectToggles[spareIndex] = iData.readBoolean();
			}
			midlet.loadingForm.setProgress(4);
			spareIndex = 6;
			while (--spareIndex >= 0) {
				weaponToggles[spareIndex] = iData.readBoolean();
			}
			midlet.loadingForm.setProgress(5);
			spareIndex = 9;
			while (--spareIndex >= 0) {
				roomToggles[spareIndex] = iData.readBoolean();
			}
			gameData.randomBit = iData.readInt();
			for (int i = gameData.alibiPartners.length; --i >= 0; )
				gameData.alibiPartners[i] = iData.readInt();
			for (int i = gameData.clearRooms.length; --i >= 0; )
				gameData.clearRooms[i] = iData.readInt();
			for (int i = pixelPositions.length; --i >= 0; ) {
				pixelPositions[i][0] = iData.readInt();
				pixelPositions[i][1] = iData.readInt();
			}
			cameraFollows = iData.readBoolean();
			awaitingMove = iData.readBoolean();
			firstTurn = iData.readBoolean();
			needsSetup = iData.readBoolean();
			mapX = iData.readInt();
			mapY = iData.readInt();
			for (int i = moveState.length; --i >= 0; ) {
				for (int j = moveState[i].length; --j >= 0; )
					moveState[i][j] = iData.readInt();
			}
			pendingAction = iData.readByte();
			moveSteps = iData.readInt();
			midlet.loadingForm.setProgress(6);

			iData.close();
		} catch (Exception e) {
			if (rs != null) closeStore(rs);
			resetGame();
			midlet.showAlert(1);
			return false;
		}

		// Close the RecordStore
		closeStore(rs);

		// Delete the previously saved game
		try {
			// The save is deleted once read, so each save can be loaded only once.
			RecordStore.deleteRecordStore("CluedoSavedb");
		} catch (RecordStoreNotFoundException rsnfe) {
			// The store hasn't been created so we cannot delete it
		} catch (RecordStoreException rse) {
		}

		activePlayer = -1;
		loadScores(difficulty);
		midlet.loadingForm.setProgress(7);
		gameData.loadRoomFinds();
		gameData.loadHolders();
		midlet.loadingForm.setProgress(8);
		gameData.loadWeapons();
		midlet.loadingForm.setProgress(9);
		gameData.loadClearRooms();
		gameData.loadAlibis();
		midlet.loadingForm.setProgress(10);

		// Set the position of the player's token in each room
		System.gc();
		// The token's position in each room depends on which suspect the player is. The shared
		// table is rewritten for the loaded player, as placePlayer does.
		for (int cell = 115, frame = 7; cell <= 123; cell++, frame++) {
			BoardLoader.cellPositions[cell][0] =
				BoardLoader.pathPositions[playerIndex][frame][0];
			BoardLoader.cellPositions[cell][1] = 
				BoardLoader.pathPositions[playerIndex][frame][1];
		}

		return true;
	}
	
	/** Check for a saved game.
	 *
	 * @return true if a saved game exists
	 */
	public boolean hasSavedGame() {
		RecordStore rs = null;
		boolean found = false;

		// Open the RecordStore where the previously saved game is held
		try {
			// Without create, the open throws when no save exists, leaving found false.
			rs = RecordStore.openRecordStore("CluedoSavedb", false);
			if (rs != null) {
				found = true;
			}
		} catch (Exception e) {}

		// Close the RecordStore
		if (found && !closeStore(rs)) midlet.showAlert(1);

		// Get rid of the handle
		rs = null;

		return found;
	}

	/** Draw the board or the dice.
	 *
	 * @param g graphics context to render to
	 */
	public final void paint(Graphics g) {

		// Start with a fresh slate
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);

		// Draw the game
		if (!diceShown) {
			// Set up the board offsets
			int offsetX;
			int offsetY;
			if (cameraFollows) {
				offsetX = mapX;
				offsetY = mapY;
			} else {
				offsetX = BoardLoader.cursorPositions[destination][0];
				offsetY = BoardLoader.cursorPositions[destination][1];
			}
			// Turns the focus point into a board offset that centres it, clamped so the 217x226
			// board never scrolls past its edges. Example: on a 176 pixel wide screen, a focus x
			// of 150 is past 129, so the offset is -(217-176) = -41.
			if (offsetX < centerX) offsetX = 0;
			else if (offsetX > 217-centerX) offsetX = -(217-screenWidth);
			else offsetX = centerX - offsetX;
			if (offsetY < centerY) offsetY = 0;
			else if (offsetY > 226-centerY) offsetY = -(226-screenHeight);
			else offsetY = centerY - offsetY;

			// Redraw the game from scratch
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawImage(gameData.background, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);

			// Draw each player from the list
			int px, py;
			for (int i = 0; i < 6; i++) {
				if (i != playerIndex && timeLimits[i][0] != -1) {
					px = pixelPositions[i][0] >> 10;
					py = pixelPositions[i][1] >> 10;
					// tokenImage is a strip of 9-pixel frames, one per player. The 9x9 clip, with
					// the image shifted left by i*9, shows only player i's frame.
					g.setClip(px+offsetX, py+offsetY, 9, 9);
					g.drawImage(gameData.tokenImage, px-i*9+offsetX,
							py+offsetY, Graphics.TOP|Graphics.LEFT);
				}
			}

			// Draw the local player on top of all the others
			short px2 = BoardLoader.cellPositions[playerCells[playerIndex]][0];
			short py2 = BoardLoader.cellPositions[playerCells[playerIndex]][1];
			g.setClip(px2+offsetX, py2+offsetY, 9, 9);
			g.drawImage(gameData.tokenImage, px2-playerIndex*9+offsetX,
					py2+offsetY, Graphics.TOP|Graphics.LEFT);

			// Add the cursor
			if (!cameraFollows) {
				g.setClip(BoardLoader.cursorPositions[destination][0]+offsetX,
					BoardLoader.cursorPositions[destination][1]+offsetY,
					18, 18);
				g.drawImage(gameData.iconImage,
					BoardLoader.cursorPositions[destination][0]+offsetX,
					BoardLoader.cursorPositions[destination][1]+offsetY, Graphics.TOP|Graphics.LEFT);
			}

			// Add the status line
			g.setClip(0, 0, screenWidth, screenHeight);
			String spareS = null;
			// While a destination is being chosen, the line shows its name and cost. During
			// movement it names the player who is moving.
			if (awaitingMove && moveCost != 0) {
				spareS = CluedoMIDlet.strings[38 + destination] + ": " + moveCost;
			} else if (activePlayer != -1)
				spareS = CluedoMIDlet.strings[54] +
					CluedoMIDlet.strings[15 + activePlayer];
			if (spareS != null) {
				// Display the text along the bottom
				g.setColor(0xFFFFFF);
				g.fillRect(0, screenHeight - lineHeight,
						font.stringWidth(spareS), lineHeight);
				g.setColor(0);
				g.drawString(spareS, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
		} else {
			// Draw the two dice
			int die1X = centerX-28;
			// This is the left edge of the second die, one pixel right of the centre. The first
			// die ends at the centre.
			int die2X = centerX+1;
			int diceY = centerY-31;
			g.setStrokeStyle(Graphics.SOLID);
			g.setClip(die1X, diceY, 28, 31);
			// diceImage is a strip of 28-pixel faces. dice1 and dice2 run 0..5 and pick the face,
			// and the clip shows one 28x31 face.
			g.drawImage(gameData.diceImage, die1X-(dice1*28), diceY,
				Graphics.TOP|Graphics.LEFT);
			g.setClip(die2X, diceY, 28, 31);
			g.drawImage(gameData.diceImage, die2X-(dice2*28), diceY,
				Graphics.TOP|Graphics.LEFT);
		}
	}

	/** Respond to a key press.
	 * @param keyCode key code identifying a physical key
	 */
	protected void keyPressed(int keyCode) {
		// Get the game action from the passed key code
		switch (keyCode) {
		// Digits 0, 1, 3 and 7 are dropped before getGameAction. Digits 2, 4, 5, 6 and 8 are
		// passed on as key codes, which handleKey accepts alongside the game actions.
		case Canvas.KEY_NUM0: // Ignored keys
		case Canvas.KEY_NUM1:
		case Canvas.KEY_NUM3:
		case Canvas.KEY_NUM7:
			break;
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
			handleKey(keyCode);
			break;
		default:
			handleKey(getGameAction(keyCode));
			break;
		}
	}

	/** Handles a key release, disabling movement.
	 *
	 * @param keyCode key code of the released key
	 */
	protected void keyReleased(int keyCode) {
		// Reset the key state
		keyHeld = -1;
	}

	/** Carry out a key press in the correct user mode.
	 * @param action game action or key code
	 */
	private final void handleKey(int action) {
		switch (action) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			keyHeld = Canvas.UP;
			moveCursor(Canvas.UP);
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			keyHeld = Canvas.DOWN;
			moveCursor(Canvas.DOWN);
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			keyHeld = Canvas.LEFT;
			moveCursor(Canvas.LEFT);
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			keyHeld = Canvas.RIGHT;
			moveCursor(Canvas.RIGHT);
			break;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			// With the dice shown, Fire stops them one after the other and then opens the notes.
			// On the board, it confirms a destination other than the player's own room.
			if (diceShown) {
				// Next step depends on the number of rolls
				if (rollCount < 2)
					rollDice();
				else
					toggleNotes();
			} else if (awaitingMove && destination != homeIndex) {
				awaitingMove = false; // Stop accepting cursor movements
				removeCommand(moveCommand);
				movePlayer(); // Start movement to the destination
			}
			break;
		}
		repaint();
		serviceRepaints();
	}

	/** Start the active thread if necessary.
	 */
	public final void startThread() {
		// A new worker starts only when none is alive, so repeated calls never run two loops.
		if (worker == null || !worker.isAlive()) {
			running = true;
			worker = new Thread(this);
			worker.setPriority(Thread.NORM_PRIORITY);
			worker.start(); // Start the thread
		}
	}

	/** Thread run method.
	 */
	public final void run() {

		while (running) {

			// Prevent processing unless the MIDlet is active
			if (!midlet.paused) {

				if (diceShown) {
					// Roll the dice if necessary
					if (rollCount == 0) {
						int spareNum;
						do { // Obtain a number between 1-6
							spareNum = gameData.randomBits(3);
						} while (spareNum > 6 || spareNum == 0);
						dice1 = spareNum-1; // First dice value
					}
					if (rollCount < 2) {
						int spareNum;
						do { // Obtain a number between 1-6
							spareNum = gameData.randomBits(3);
						} while (spareNum > 6 || spareNum == 0);
						dice2 = spareNum-1; // The second dice
					}
				} else {
					// Prevent movement if necessary
					if (activePlayer != -1 &&
							!moveStalled) {
						// Step after a one second delay, every 100 ms
						long currentTime = System.currentTimeMillis();
						// A movement begins one second after advanceTurn and then moves one step
						// every 100 ms. Each finished token moves moveStartTime on by its ten steps.
						if (currentTime >= moveStartTime + 1000 + stepCount*100) {
							stepCount++;
							// A movement is ten steps of one tenth each. The tenth step snaps to
							// the exact destination instead of adding, which drops the rounding
							// left by the integer division in advanceTurn.
							if (stepCount >= 10) { // End of movement
								movingCount--;
								stepCount = 0;
								moveStartTime += 1000;
								pixelPositions[activePlayer][0] =
									BoardLoader.pathPositions[activePlayer][spriteFrame[activePlayer]][0]<<10;
								pixelPositions[activePlayer][1] =
									BoardLoader.pathPositions[activePlayer][spriteFrame[activePlayer]][1]<<10;

								// Check if a time has been exceeded
								if (activePlayer == expiredIndex &&
									!returnToGame) {
									moveStalled = true;
									resolveExpiredMove();
								}

								// Advancing to the next player
								for (int i = activePlayer + 1; i < 6; i++) {
									if (i != playerIndex && timeLimits[i][0] != -1) {
										activePlayer = i;
										break;
									}
								}
							} else { // Increment the current position by the step
								pixelPositions[activePlayer][0] += pixelSteps[activePlayer][0];
								pixelPositions[activePlayer][1] += pixelSteps[activePlayer][1];
							}

							// Check if all moves have been made
							if (movingCount <= 0 && !moveStalled) {
								activePlayer = -1;

								if (newTurnCommand == null)
									newTurnCommand = new Command(CluedoMIDlet.strings[79], Command.BACK, 1);
								addCommand(newTurnCommand);
							}
						}
					}
				}

				// Continue moving the view
				if (cameraFollows && keyHeld != -1) moveCursor(keyHeld);

				repaint();
				serviceRepaints();
			}

			try {
				// The 20 ms tick drives the dice, the movement and the scrolling.
				Thread.sleep(20);
			} catch (InterruptedException ie) { }
		}
	}

	/** Show the dice and start rolling.
	 */
	public void beginRolling() {
		pendingAction = 1;
		if (newTurnCommand != null) removeCommand(newTurnCommand);
		if (rollCommand == null)
			rollCommand = new Command(CluedoMIDlet.strings[80],
				Command.BACK, 2);
		addCommand(rollCommand);
		rollCount = 0;
		diceShown = true;
		display.setCurrent(this);
		repaint(); serviceRepaints();
	}

	/** Move the view or the destination cursor in a specific direction.
	 * @param direction the game action for the movement
	 */
	public void moveCursor(int direction) {
		if (cameraFollows) {
			// Scroll the view in this direction
			switch (direction) {
			case Canvas.UP:
				mapY -= 10;
				if (mapY <= 0+centerY) mapY = 0+centerY;
				break;
			case Canvas.DOWN:
				mapY += 10;
				if (mapY >= 226-centerY) mapY = 226-centerY;
				break;
			case Canvas.LEFT:
				mapX -= 10;
				if (mapX <= 0+centerX) mapX = 0+centerX;
				break;
			case Canvas.RIGHT:
				mapX += 10;
				if (mapX >= 217-centerX) mapX = 217-centerX;
				break;
			}
		} else {
			// Move between the destinations
			switch (direction) {
			// The nine destinations form three columns: 0..3, 4..5 and 6..8. Up and down stay
			// within a column, and left and right jump between columns.
			case Canvas.UP:
				if (destination != 0 && destination != 4 && destination != 6)
					destination--;
				break;
			case Canvas.DOWN:
				if (destination != 3 && destination != 5 && destination != 8)
					destination++;
				break;
			case Canvas.LEFT:
				switch (destination) {
				case 0:
					destination = 4;
					break;
				case 1:
					destination = 7;
					break;
				case 2:
					destination = 7;
					break;
				case 3:
					destination = 5;
					break;
				case 4:
					destination = 6;
					break;
				case 5:
					destination = 8;
					break;
				}
				break;
			case Canvas.RIGHT:
				switch (destination) {
				case 4:
					destination = 0;
					break;
				case 5:
					destination = 3;
					break;
				case 6:
					destination = 4;
					break;
				case 7:
					destination = 1;
					break;
				case 8:
					destination = 5;
					break;
				}
				break;
			}

			// Display the travel cost to the selected destination
			moveCost = BoardLoader.routes[playerCells[playerIndex]][destination][0];
		}
	}

	/** Fired when the Canvas is about to be hidden.
	 */
	protected void hideNotify() {
		// Pause only when none of the game screens is shown
		if (!midlet.paused && !dialog.isShown() &&
			!menu.isShown() && !midlet.loadingForm.isShown() && !isShown()) {

			if (nameForm == null || !nameForm.isShown()) {
				if (midlet.timeoutAlert == null || !midlet.timeoutAlert.isShown()) {
					midlet.paused = true;
					pausedAt = System.currentTimeMillis();

					// Display a simple form which will load the resume commands
					midlet.savedDisplayable = this;
					midlet.loadingForm.reset();
					midlet.loadingForm.delete(0);
					running = false;

					menu.pause();
					dialog.pause();
					midlet.loadingForm.append(CluedoMIDlet.strings[130]);
					midlet.loadingForm.addCommand(midlet.resumeCommand);
				}
			}
		}
	}

	/** Fired when the Canvas is about to be shown.  Display the form
	 * again if the application has paused.
	 */
	protected void showNotify() {
		if (midlet.paused) {
			// While paused, any attempt to show the board goes to the resume form instead.
			display.setCurrent(midlet.loadingForm);
		}
	}
}
