import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet of the Cluedo game. Builds the screens and menus and
 * dispatches their commands.
 */
public class CluedoMIDlet extends MIDlet implements CommandListener {

    /** Array of localized strings loaded from text file */
    public static String[] strings;
    /** Midlet display device */
    Display display;
    /** Reference to active game screen */
    GameScreen game;
    /** Reference to auxiliary board data loader/handler */
    BoardLoader board;
    /** List of options in main menu */
    MenuCanvas menuScreen;
    /** Command to select active menu item */
    Command menuSelectCommand;
    /** Command to open up the main menu */
    Command mainMenuCommand;
    /** Command to leave the stats screen and return to the stats menu */
    Command statsCommand;
    /** Command to proceed to next step (play/solve game) */
    Command nextStepCommand;
    /** Back command in several menus */
    Command backCommand;
    /** Command to start a new game */
    private Command startCommand;
    /** Command to show the next character */
    private Command nextCharacterCommand;
    /** True if a saved game was restored, false if a new game was started */
    private boolean savedGameRestored;
    /** Action to perform when nextStepCommand is executed */
    int pendingAction = 0;
    /** Reference to screen with loading animation */
    SplashForm loadingForm;
    /** Text form, for Help, Credits, Stats messages etc. */
    ScrollCanvas textForm;
    /** True while the MIDlet's own menus are shown; false while the game handles menu choices */
    boolean ownsMenu;
    /** Also just to restore state after pause/resume */
    boolean paused;
    /** Displayable shown again when the application is resumed */
    Displayable savedDisplayable;
    /** Command to resume the application after a pause */
    Command resumeCommand;
    /** Timed alert shown over the main menu */
    Alert timeoutAlert;
    /** Current device and midlet info shown on info screen */
    private String deviceInfo;
    /** Character selected for the next game */
    int character;
    /** Unused text field */
    private TextField nameField = null;

    /**
     * Creates and initializes game screen.
     */
    void initGame() {
        // GameScreen is created first because BoardLoader takes it in its constructor; the two are
        // then linked both ways through game.gameData.
        game = new GameScreen(this);
        game.display = display;
        loadingForm.setProgress(3);
        board = new BoardLoader(game);
        game.gameData = board;
        // Indexes the string table, so loadStrings must already have run; the INIT_APP task calls
        // it before this method.
        this.resumeCommand = new Command(strings[81], Command.BACK, 1);
    }

    /**
     * Creates some basic text form objects that are later used.
     * Initializes main menu and other menu items.
     */
    void initScreens() {

        // initMenu stores an image into board, so initGame must run before this method.
        initMenu();
        game.menu = menuScreen;
        loadingForm.setProgress(9);
        // The text screen draws into the menu's back buffer, so the menu has to exist before this
        // line.
        textForm = new ScrollCanvas(this, 15, 5, 2, null, null, 0xFFFFFF, menuScreen.backBuffer);
        textForm.setCommandListener(this);
        game.dialog = textForm;
        startCommand = new Command(strings[115], Command.SCREEN, 1);
        nextCharacterCommand = new Command(strings[123], Command.SCREEN, 2);
        // While ownsMenu is true, onMenuItem handles menu choices here instead of passing them to
        // the game.
        ownsMenu = true;
        System.gc();        
    }

    /**
     * Loads strings of interface from a text file.
     */
    public final void loadStrings() {
        try {
            // The resource holds an int count followed by that many UTF strings. The array is
            // sized before reading, so a read failure leaves the remaining entries null, and the
            // exception is swallowed.
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("text"));
            int size = is.readInt();
            strings = new String[size];
            for (int i = 0; i < size; i++) {
                strings[i] = is.readUTF();
            }
            is.close();
            is = null;
        } catch (Exception e) {
        }
    }

    /**
     * Receives command actions.
     *
     * @param command		Command activated
     * @param displayable	Screen or form in which command was activated.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Commands are matched by identity, not by label; nextStepCommand and resumeCommand share
        // the label strings[81] but are separate objects.
        if (command == menuSelectCommand) {
            menuScreen.activateSelected();
        } else if (command == backCommand) {
            if (ownsMenu) {
                showMainMenu();
            } else {
                game.onMenuStateChanged();
            }
        } else if (command == mainMenuCommand) {
            showMainMenu();
            textForm.removeCommand(this.mainMenuCommand);
        } else if (command == statsCommand) {
            textForm.removeCommand(this.statsCommand);
            showStatsMenu();
        }
        //Next step: available after loading or finishing a game
        else if (command == nextStepCommand) {
            // 0 comes after a load and starts or resumes play; 1 comes after a wrong solution and
            // resets to the main menu; 2 comes after a correct solution and shows the elapsed
            // time; 3 returns to the main menu.
            switch (pendingAction) {
                case 0:
                    //Remove the last message of the loading form
                    loadingForm.delete(loadingForm.size()-1);                                        
                    ownsMenu = false;
                    // savedGameRestored is set by restoreSavedGame when a saved game was restored,
                    // and cleared by dealNewGame for a new game.
                    if (savedGameRestored) {
                        game.resumeGame();
                    } else {
                        game.startGame();
                    }
                    break;
                case 1:
                    game.resetGame();
                    showMainMenu();
                    loadingForm.reset();
                    break;
                case 2:
                    game.showElapsedTime();
                    loadingForm.reset();
                    break;
                case 3:
                    showMainMenu();
                    break;
            }
            // Set back to 0 so the next loading screen's command starts or resumes play by
            // default.
            pendingAction = 0;
            loadingForm.removeCommand (nextStepCommand);
        }
        //Begin new game with the selected character
        else if (command == startCommand) {
            loadingForm.reset();
            loadingForm.setLabel (strings[117]);
            loadingForm.setMaxProgress(10);
            loadingForm.setProgress(1);
            display.setCurrent(loadingForm);            
            loadingForm.append(strings[120]);
            loadingForm.startTask(SplashForm.START_GAME);
            textForm.removeCommand(this.startCommand);
            textForm.removeCommand(this.nextCharacterCommand);
        }
        //Show the next character
        else if (command == nextCharacterCommand) {
            // Cycles through characters 0 to 5, so 5 wraps to 0. strings[15 + character], strings[25 +
            // character] and tileRects[character] need six entries.
            character = character==5? 0 : (character+1);
            this.showCharacterForm();
        }
        else if (command == game.closeCommand) {
            game.selectMenuAction();
        }
        //Unpause application
        else if (command == resumeCommand && paused) {
            paused = false;
            // Moves the start time forward by the paused span so that span is not counted. For
            // example, start 10000, paused at 50000 and resumed at 65000 gives start 25000, so
            // elapsed time stays at 40000.
            game.startTime = game.startTime + (System.currentTimeMillis() - game.pausedAt);
            game.startThread();
            menuScreen.resume();
            textForm.start();
            display.setCurrent(savedDisplayable);
            loadingForm.reset();
        }
    }

    /**
     * Shows the selected character. User can start the game or press 'next'
     * to switch to another character.
     */
    private void showCharacterForm() {
        textForm.clear();
        textForm.setCommandListener(this);
        textForm.addText(strings[14], 0, 1, 0, 0);
        // The character picks which tile rectangle of the paper image is shown.
        textForm.addImage(board.paperImage, 64, 2, board.tileRects[this.character]);
        textForm.addText(strings[15 + character] + "\n", 0, 1, 0, 0);
        textForm.addText(strings[25 + character], 0, 1, 1, 0);
        textForm.addCommand(this.startCommand);
        textForm.addCommand(this.nextCharacterCommand);
        textForm.resume();
        display.setCurrent(textForm);
    }

    /**
     * Called from the loading screen to start a new game with the selected character.
     * Scores of the current difficulty are loaded first.
     */
    public void dealNewGame() {
        int savedDifficulty = game.difficulty;
        // The reset comes before loading scores and the board. Progress 2 and 3 are out of the
        // maximum of 10 set by the caller.
        game.resetGame();
        loadingForm.setProgress(2);
        game.loadScores(game.difficulty);
        loadingForm.setProgress(3);
        board.startGame(character);
        this.savedGameRestored = false;
        // Created lazily and shared with restoreSavedGame. The CHECK_SOLUTION task adds this same
        // object, so it must have been created by an earlier start or restore.
        if (this.nextStepCommand == null) {
            this.nextStepCommand = new Command(strings[81], Command.BACK, 1);
        }
        loadingForm.addCommand(this.nextStepCommand);
    }

    /**
     * Attempts to load a saved game; if it succeeds, offers to continue it.
     */
    public void restoreSavedGame() {
        // Only a successful load adds the next-step command; on failure the loading screen gets no
        // new command here.
        if (game.loadGame()) {
            savedGameRestored = true;
            if (this.nextStepCommand == null) {
                this.nextStepCommand = new Command(strings[81], Command.BACK, 1);
            }
            loadingForm.addCommand(this.nextStepCommand);           
        }
    }

    /**
     *  Shows a timed information alert over the main menu.
     *  @param msgCode Not used; the alert always shows the same message.
     */
    public void showAlert(int msgCode) {
        // Built once and reused. msgCode is never read.
        if (timeoutAlert == null) {
           timeoutAlert = new Alert (strings[13]);
           timeoutAlert.setTimeout(3000);
           timeoutAlert.setString(strings[119]);
        }
        showMainMenu();        
        // The alert shows for 3 seconds and then the display moves to the menu screen.
        display.setCurrent(timeoutAlert, menuScreen);
    }

    /**
     * Cleans up nullifying objects.
     */
    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        textForm = null;
        loadingForm = null;
        board = null;
        game = null;
    }

    /**
     * Not implemented.
     */
    public void pauseApp() {
    }

    /**
     * Called when the application is started or resumed.
     */
    public void startApp() {
        // startApp also runs on resume, so the display and the splash task are set up only on the
        // first call.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (loadingForm == null) {
            loadingForm = new SplashForm(this);
            loadingForm.setCommandListener(this);
            loadingForm.setMaxProgress(10);
            display.setCurrent(loadingForm);
            // Initialization runs on the splash form's worker thread, so the splash screen is
            // painted while loading.
            loadingForm.startTask(SplashForm.INIT_APP);
        }
    }

    /**
     * Initializes main menu and its navigation commands.
     */
    private final void initMenu() {
        Image imgF = null;
        try {
            // If the image cannot be loaded, null is passed on to both the board and the menu.
            imgF = Image.createImage("/f.png");
        } catch (Exception ex) {
        }
        board.iconImage = imgF;
        menuScreen = new MenuCanvas(this, 14, 0,
                0xFFF21D, 0, 0xFF5757, null, 0xFFFFFF, imgF);
        //Add navigation commands
        menuSelectCommand = new Command(strings[115], Command.SCREEN, 1);
        backCommand = new Command(strings[9], Command.BACK, 2);
        menuScreen.addCommand(menuSelectCommand);
        menuScreen.addCommand(backCommand);
        menuScreen.setCommandListener(this);
    }

    /**
     * Clears the menu and adds the game's root menu options.
     */
    final void showMainMenu() {
        // The root menu has no back command. The submenus add it again.
        menuScreen.removeCommand(backCommand);
        ownsMenu = true;
        menuScreen.clearItems();
        // The first item of every menu gets -2 where the others get 0. In menus 1 and 3, index 0
        // is ignored by onMenuItem.
        menuScreen.addItem(strings[0], 64, 2, -2, null, 1, null, 1, null);
        menuScreen.addItem(strings[1], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[8], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[ 2], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[21], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[ 3], 64, 2, 0, null, 1, null, 1, null);
        display.setCurrent(menuScreen);
        menuScreen.selectFirst();
        // Menu ids passed to setMenu match the cases in onMenuItem: 0 is the root, 1 the restart
        // menu, 2 continue and 3 stats.
        menuScreen.setMenu(0, true);
        menuScreen.open();
    }

    /**
     * Shows the stats menu.
     */
    private void showStatsMenu() {
        menuScreen.clearItems();
        menuScreen.addItem(strings[ 2], 64, 2, -2, null, 1, null, 1, null);
        menuScreen.addItem(strings[10], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[11], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[12], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.selectFirst();
        menuScreen.setMenu(3, true);
        menuScreen.addCommand(backCommand);
        display.setCurrent(menuScreen);
        menuScreen.open();
    }

    /**
     * If there is a game saved, offers to continue it or start a new game,
     * removing the previous state. Otherwise, game begins automatically.
     */
    private void showContinueMenu() {
        if (game.hasSavedGame()) {
            menuScreen.clearItems();
            menuScreen.addItem(strings[24], 64, 2, -2, null, 1, null, 1, null);
            menuScreen.addItem(strings[22], 64, 2, 0, null, 1, null, 1, null);
            menuScreen.addItem(strings[23], 64, 2, 0, null, 1, null, 1, null);
            menuScreen.selectFirst();
            menuScreen.setMenu(2, true);
            display.setCurrent(menuScreen);
            menuScreen.open();
        } //Start the game automatically
        else {
            showRestartMenu();
        }
    }

    /**
     *  Setups a menu of options to start a new game
     */
    private void showRestartMenu() {
        menuScreen.clearItems();
        menuScreen.addItem(strings[1], 64, 2, -2, null, 1, null, 1, null);
        menuScreen.addItem(strings[10], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[11], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.addItem(strings[12], 64, 2, 0, null, 1, null, 1, null);
        menuScreen.selectFirst();
        menuScreen.setMenu(1, true);
        display.setCurrent(menuScreen);
        menuScreen.open();
    }

    /**
     *  Receives the selected menu (submenu) and the selected index within the (sub)menu.
     *  @param menuId Identifies menu number.
     *  @param index Index of menu item selected.
     */
    public void onMenuItem(int menuId, int index, String param1, String param2, Image icon) {
        // When ownsMenu is false, the game screen owns the menu, and every choice goes to it
        // unchanged.
        if (!ownsMenu) {
            game.handleMenuChoice(menuId, index, param1, param2, icon);
        } else {
            switch (menuId) {
                case 0:
                    switch (index) {
                        case 1:
                            menuScreen.addCommand(backCommand);
                            showContinueMenu();
                            break;
                        case 2:
                            textForm.clear();
                            textForm.setCommandListener(this);
                            textForm.addText(strings[8], 0, 1, 0, 0);
                            textForm.addText(strings[7], 0, 1, 0, 0);
                            // Created lazily and shared by the help and info screens.
                            // commandAction removes it from textForm when it is used.
                            if (mainMenuCommand == null) {
                                mainMenuCommand = new Command(strings[4], Command.BACK, 2);
                            }
                            textForm.addCommand(mainMenuCommand);
                            textForm.resume();
                            display.setCurrent(textForm);
                            break;
                        case 3:
                            showStatsMenu();
                            break;
                        case 4:
                            // Built once and cached. A missing application property is appended as
                            // the text "null" by StringBuffer.
                            if (deviceInfo == null) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(strings[13]);
                                sb.append(getAppProperty("MIDlet-Version"));
                                sb.append(getAppProperty("Device-id"));
                                sb.append(strings[6]);
                                deviceInfo = sb.toString();
                                sb = null;
                            }
                            textForm.clear();
                            textForm.setCommandListener(this);                            
                            textForm.addText(strings[21], 0, 1, 0, 0);
                            textForm.addText(deviceInfo, 0, 1, 0, 0);
                            if (mainMenuCommand == null) {
                                mainMenuCommand = new Command(strings[4], Command.BACK, 2);
                            }
                            textForm.addCommand(mainMenuCommand);
                            textForm.resume();
                            display.setCurrent(textForm);
                            break;
                        case 5:
                            // notifyDestroyed does not call destroyApp, so cleanup is called
                            // explicitly first.
                            destroyApp(false);
                            notifyDestroyed();
                            break;
                    }
                    break;
                case 1:
                    if (index != 0) {
                        // Items 1 to 3 map to difficulties 0 to 2. Each new difficulty starts from
                        // character 0.
                        game.setDifficulty(index - 1);
                        character = 0;
                        this.showCharacterForm();
                    }
                    break;
                case 2://Continue game?
                    switch (index) {
                        case 1:
                            loadingForm.reset();
                            loadingForm.setLabel(strings[118]);
                            loadingForm.setMaxProgress(10);
                            loadingForm.setProgress(2);
                            display.setCurrent(loadingForm);
                            // The restore runs on the worker thread; restoreSavedGame adds the
                            // next-step command when it succeeds.
                            loadingForm.startTask(SplashForm.RESTORE_GAME);
                            loadingForm.append(strings[120]);
                            break;
                        case 2:
                            showRestartMenu();
                            break;
                    }
                    break;
                case 3:
                    if (index != 0) {
                        // Items 1 to 3 select difficulties 0 to 2. The heading strings[index + 9]
                        // gives entries 10 to 12, the same labels the stats menu lists.
                        game.loadScores(index - 1);
                        textForm.clear();
                        textForm.setCommandListener(this);
                        textForm.addText(strings[index + 9], 0, 1, 0, 0);
                        StringBuffer sb = new StringBuffer();
                        // Shows the top three entries, so bestTimes and bestNames need at least
                        // three elements.
                        for (int i = 0; i < 3; i++) {
                            sb.append(game.formatTime(game.bestTimes[i]));
                            sb.append(" - ");
                            sb.append(game.bestNames[i]);
                            sb.append("\n");
                            textForm.addText(sb.toString(), 0, 1, 1, 0);
                            // The buffer is cleared so it can be reused for the next line.
                            sb.setLength(0);
                        }
                        sb = null;
                        if (statsCommand == null) {
                            statsCommand = new Command(strings[5], Command.BACK, 2);
                        }
                        textForm.addCommand(statsCommand);
                        textForm.resume();
                        display.setCurrent(textForm);
                    }
                    break;
            }
        }
    }
}
