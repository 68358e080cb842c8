import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Screen;

/**
 * Splash and loading screen. Shows the loading images and a progress gauge
 * and runs initialization and other long tasks in a background thread.
 */
class SplashForm extends Form implements Runnable {

    private Gauge progressGauge;
    private CluedoMIDlet midlet;
    private Thread worker;
    /** Animation frames */
    Image[] frames;
    /** Task to be executed in background */
    private int task;
    /** Boolean flag: true if initialization completed */
    private boolean done = false;
    /** Task: load strings, screens and data */
    final static byte INIT_APP = 0;
    /** Task: start a new game */
    final static byte START_GAME = 1;
    /** Task: restore a saved game */
    final static byte RESTORE_GAME = 2;
    /** Task: save the game */
    final static byte SAVE_GAME = 3;
    /** Task: check the player's solution */
    final static byte CHECK_SOLUTION = 4;

    /**
     * Sets splash animation to the screen.
     */
    SplashForm(CluedoMIDlet m) {
        super("");
        midlet = m;
        loadFrames();
        append(frames[0]);
        // This maximum is replaced by setMaxProgress before each task.
        progressGauge = new Gauge("Cargando...", false, 5, 1);
        append(progressGauge);
    }

    /**
     * Loads animation images into memory.
     */
    private final void loadFrames() {
        try {
            Image spriteImage = Image.createImage("/a.png");
            Image frame = null;
            // The sprite sheet holds five 172x100 frames side by side. Frame i is drawn at x =
            // -172 * i, so frame 2 takes columns 344 to 515, and the sheet must be at least 860
            // pixels wide.
            frames = new Image[5];
            for (int i = 0; i < 5; i++) {
                frame = Image.createImage(172, 100);
                frame.getGraphics().drawImage(spriteImage, -172 * i, 0, Graphics.TOP | Graphics.LEFT);
                // Keeps an immutable copy of the mutable frame so it can be placed in an
                // ImageItem.
                frames[i] = Image.createImage(frame);
            }
        } catch (Exception e) {
        }
    }

    /**
     * @param progress current value of the progress bar
     */
    void setProgress(int progress) {
        progressGauge.setValue(progress);
    }

    /**
     * Sets maximum number of increments until animation finishes
     *
     * @param max
     */
    void setMaxProgress(int max) {
        progressGauge.setMaxValue(max);
    }

    void setLabel(String label) {
        progressGauge.setLabel(label);
    }

    /**
     * Spawns a new thread to start the task
     *
     * @param id Identifier indicating the task to be executed
     */
    public void startTask(int id) {
        // task is set before the thread starts so run reads the requested task. Every call starts
        // a new thread.
        task = id;
        worker = new Thread(this);
        worker.setPriority(Thread.NORM_PRIORITY);
        worker.start();
    }

    /**
     * Runs background thread
     */
    public void run() {
        switch (task) {
            case INIT_APP:
                // Order matters: strings are loaded before anything that indexes them, and
                // initGame runs before board use and initScreens.
                midlet.loadStrings();
                progressGauge.setValue(2);
                pause(1300);
                set(0, new ImageItem(null, frames[1], ImageItem.LAYOUT_DEFAULT, null));
                // Each frame is released once it has been shown, to free memory. Frame 2 is shown
                // by the board loader, which initGame creates.
                frames[0] = null;
                midlet.initGame();
                midlet.board.loadImages();
                midlet.initScreens();
                pause(1000);
                set(0, new ImageItem(null, frames[3], ImageItem.LAYOUT_DEFAULT, null));
                frames[1] = null;
                frames[2] = null;
                midlet.board.loadRoutes();
                System.gc();
                progressGauge.setValue(10);
                pause(2000);
                this.done = true;
                // The main menu is shown before the image item is removed, so the removal happens
                // off screen.
                midlet.showMainMenu();
                delete(0);
                midlet.game.addCommand(midlet.game.menuCommand);
                frames[3] = null;
                // The last frame is not shown here; it is handed to the board.
                midlet.board.solvedImage = frames[4];
                frames[4] = null;
                frames = null;
                System.gc();
                break;
            case START_GAME:
                midlet.dealNewGame();
                System.gc();
                break;
            case RESTORE_GAME:
                midlet.restoreSavedGame();
                System.gc();
                break;
            case SAVE_GAME:
                midlet.game.saveGame();
                break;
            case CHECK_SOLUTION:
                GameScreen g = midlet.game;

                // Routes nextStepCommand on this form to the MIDlet's commandAction.
                setCommandListener(midlet);
                // String offsets are 38 plus the room id, 47 plus the weapon id and 15 plus the
                // suspect id.
                append(midlet.strings[76] + ":\n" + midlet.strings[g.guessRoom + 38] + "\n");
                pause(1500);
                // The check stops at the first wrong element. Each correct element appends
                // strings[125] and then reveals the next one. A full match sets pendingAction 2;
                // any miss sets 1 through showResults.
                if (g.guessRoom == g.roomId) {
                    append(midlet.strings[125]);
                    append(midlet.strings[77] + ":\n" + midlet.strings[g.guessWeapon + 47] + "\n");
                    pause(1500);
                    if (g.guessWeapon == g.weaponId) {
                        append(midlet.strings[125]);
                        append(midlet.strings[78] + ":\n" + midlet.strings[g.guessSuspect + 15] + "\n");
                        pause(1500);
                        if (g.guessSuspect == g.suspectId) {
                            append(midlet.strings[125]);
                            midlet.pendingAction = 2;
                            addCommand(midlet.nextStepCommand);
                        } else {
                            showResults(g);
                            addCommand(midlet.nextStepCommand);
                        }
                    } else {
                        showResults(g);
                        addCommand(midlet.nextStepCommand);
                    }
                } else {
                    showResults(g);
                    addCommand(midlet.nextStepCommand);
                }
                break;
        }
    }

    /**
     * Shows the correct solution after a wrong guess.
     */
    void showResults(GameScreen g) {
        append(midlet.strings[126]);
        append(midlet.strings[108] + "\n");
        append(midlet.strings[76] + ":\n" + midlet.strings[g.roomId + 38] + "\n");
        append(midlet.strings[77] + ":\n" + midlet.strings[g.weaponId + 47] + "\n");
        append(midlet.strings[78] + ":\n" + midlet.strings[g.suspectId + 15] + "\n");
        midlet.pendingAction = 1;
    }

    /**
     * Cleans up labels and data from last execution.
     */
    void reset() {
        // Every item is removed, including the gauge, and then the gauge is appended again so it
        // is the only item. Removing a command that is not present has no effect.
        while (size() > 0) {
            delete(0);
        }
        if (this.midlet.nextStepCommand != null) removeCommand(this.midlet.nextStepCommand);
        removeCommand(this.midlet.resumeCommand);
        setTitle("");
        append(progressGauge);
    }

    /**
     * Suspends thread
     */
    void pause(int t) {
        try {
            // An interrupt ends the wait early and is ignored.
            Thread.sleep(t);
        } catch (InterruptedException ie) {
        }
    }
}
