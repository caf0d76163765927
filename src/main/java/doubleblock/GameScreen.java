/*
 * Runs the whole game on one canvas: a loading sequence, a logo splash, a title, menus, scrolling
 * text screens and a two-sided block-breaking match against a computer paddle. The run loop sleeps
 * frameDelay milliseconds and then calls update, which advances and draws the current state into a
 * 96 by 80 back buffer and requests a repaint. paint copies that buffer to the screen, centred
 * horizontally. keyPressed is synchronized with update on this object; it moves between states and
 * drives the player's paddle, serve and laser. During play each tick moves the opponent, ball,
 * lasers and travelling items, counts down item effects and then checks whether either side has
 * run out of blocks.
 */
package doubleblock;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Canvas for drawing and key events and implements Runnable for the tick loop. update and
 * keyPressed are both synchronized on this object, so a key press never lands halfway through a
 * tick's movement and drawing.
 */
class GameScreen extends Canvas implements Runnable {

    Image titleBackground;
    Image nextStageImage;
    Image gameOverImage;
    Image endingImage;

    Image menuPointerImage;
    Image menuImage;

    /**
     * loadAssets fills these arrays from numbered resources such as /ball0.png and /ball1.png, and
     * each array's length sets how many files are loaded. itemImages is indexed by item type 0 to
     * 5 and blockImages by block type 0 to 2. Index 1 of ballImages and barImages holds the
     * powered ball and the long paddle.
     */
    Image[] ballImages = new Image[2];
    Image[] barImages = new Image[2];
    Image[] blockImages = new Image[3];
    Image[] itemImages = new Image[6];
    Image[] laserImages = new Image[2];
    Image[] endImages = new Image[3];

    /**
     * Every screen is drawn into backBuffer through bufferGraphics; the constructor creates it at
     * 96 by 80. paint only copies it to the display, so a clipped repaint shows whatever the
     * buffer holds at that moment.
     */
    Image backBuffer;
    Image opponentPaddleImage;
    Image playerPaddleImage;
    Image scrollImage;
    Graphics bufferGraphics;
    MelodyComposer melodyComposer;
    Melody melody;
    DoubleBlock midlet;
    Random random = new Random();

    /**
     * These are the values of state. update and keyPressed switch on it, and keyPressed mostly
     * assigns the plain numbers (3 for playing, 12 for the pause menu and so on) that equal these
     * constants.
     */
    static final int STATE_BOOT = 0;
    static final int STATE_TITLE = 1;
    static final int STATE_MAIN_MENU = 2;
    static final int STATE_PLAYING = 3;
    static final int STATE_GAME_OVER = 4;
    static final int STATE_NEXT_STAGE = 5;
    static final int STATE_INTRO_SCENE = 6;
    static final int STATE_ITEM_MENU = 7;
    static final int STATE_LOADING = 9;
    static final int STATE_INSTRUCTION = 10;
    static final int STATE_CREDITS = 11;
    static final int STATE_PAUSE_MENU = 12;
    static final int STATE_KEY_CONTROLS = 13;
    static final int STATE_PAUSE_VIEW = 14;
    static final int STATE_DEMO = 15;
    static final int STATE_WAIT = 5;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT. The drawing calls pass the literal 20 for this anchor
     * and 0x10 | 1 for TOP | HCENTER.
     */
    static final int ANCHOR_TOP_LEFT = 20;
    /**
     * updateShots writes 150 into an effect timer when a paddle catches an item. tickTimers counts
     * it down by 1, 2 or 3 per tick depending on the effect, and 150 divides evenly by each, so
     * the timer lands exactly on 0.
     */
    static final int EFFECT_DURATION = 150;
    /**
     * 300 lies outside the 96 by 80 screen and marks a removed block, an unused item slot or an
     * idle laser. The drawing and collision code test coordinates against this literal.
     */
    static final int NO_POSITION = 300;
    static final int SLOT_COUNT = 5;
    static final int SCREEN_WIDTH = 96;
    static final int SCREEN_HEIGHT = 80;
    /**
     * Horizontal centre of the 96-pixel-wide buffer, used with the HCENTER anchor for the loading
     * text.
     */
    int textX = 48;
    /**
     * Left margin that centres the 96-pixel buffer on a wider canvas: a 128-pixel-wide canvas
     * gives (128 - 96) >> 1 = 16. paint translates by this amount.
     */
    int offsetX = (super.getWidth() - 96) >> 1;
    /**
     * Block layout for all stages, one entry per block, with the stages stored back to back.
     * resetStage skips the counts of earlier stages in blocksPerStage to find one stage's run. All
     * four tables hold 75 entries, which is the sum 14 + 10 + 15 + 16 + 20.
     */
    static int[] blockYsSource = {
        34, 23, 34, 45, 12, 23, 34, 45, 56, 12,
        23, 34, 45, 56, 12, 34, 56, 23, 45, 12,
        34, 56, 23, 45, 12, 23, 34, 45, 56, 12,
        23, 34, 45, 56, 12, 23, 34, 45, 56, 12,
        56, 12, 23, 45, 56, 12, 23, 24, 45, 56,
        12, 23, 34, 45, 56, 12, 23, 34, 45, 56,
        12, 23, 34, 45, 56, 12, 23, 34, 45, 56,
        12, 23, 34, 45, 56
    };
    static int[] leftBlockXsSource = {
        22, 17, 17, 17, 12, 12, 12, 12, 12, 7,
        7, 7, 7, 7, 22, 22, 22, 17, 17, 12,
        12, 12, 7, 7, 22, 22, 22, 22, 22, 17,
        17, 17, 17, 17, 12, 12, 12, 12, 12, 22,
        22, 17, 17, 17, 17, 12, 12, 12, 12, 12,
        7, 7, 7, 7, 7, 22, 22, 22, 22, 22,
        17, 17, 17, 17, 17, 12, 12, 12, 12, 12,
        7, 7, 7, 7, 7
    };
    static int[] rightBlockXsSource = {
        69, 74, 74, 74, 79, 79, 79, 79, 79, 84,
        84, 84, 84, 84, 69, 69, 69, 74, 74, 79,
        79, 79, 84, 84, 69, 69, 69, 69, 69, 74,
        74, 74, 74, 74, 79, 79, 79, 79, 79, 69,
        69, 74, 74, 74, 74, 79, 79, 79, 79, 79,
        84, 84, 84, 84, 84, 69, 69, 69, 69, 69,
        74, 74, 74, 74, 74, 79, 79, 79, 79, 79,
        84, 84, 84, 84, 84
    };
    /**
     * Block type for each entry; it is also the index into blockImages. Type 0 breaks on one hit,
     * type 1 turns into type 0 when hit, and type 2 breaks and releases an item.
     */
    static int[] blockTypeSource = {
        0, 0, 2, 0, 0, 2, 1, 2, 0, 0,
        1, 1, 1, 0, 1, 1, 1, 2, 2, 0,
        2, 0, 0, 0, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 1, 0, 0, 0, 0, 0, 1,
        1, 0, 1, 1, 0, 2, 0, 2, 0, 2,
        0, 0, 2, 0, 0, 1, 1, 1, 1, 1,
        1, 2, 0, 2, 1, 1, 0, 2, 0, 1,
        1, 1, 1, 1, 1
    };
    /**
     * Number of blocks in each stage, indexed by stageIndex. The largest count, 20, is the size of
     * the per-side block arrays.
     */
    static int[] blocksPerStage = {
        14, 10, 15, 16, 20
    };
    /**
     * Ticks spent on the demo screen. keyPressed ends the app there only after this exceeds 3.
     */
    int exitTicks;
    /**
     * Each notes array pairs index by index with the durations array after it, and each pair has
     * equal lengths, because appendMelody reads durations[i] for every notes[i].
     */
    int[] titleMelodyNotes = {
        40, 41, 43, 45, 41, 40, 38, 38, 40, 41,
        43, 40, 38, 36, 38, 40, 41, 45, 45, 43,
        41, 43
    };
    int[] titleMelodyDurations = {
        3, 3, 3, 2, 3, 3, 3, 3, 3, 3,
        2, 3, 3, 3, 3, 3, 2, 3, 3, 3,
        3, 3
    };
    int[] sfxNotes = {
        45, 48, 50, 47, 48, 45, 41, 45, 43, 47,
        40, 43, 40, 38, 35, 36
    };
    int[] sfxDurations = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4
    };
    int[] victoryNotes = {
        43, 48, 52, 55, 52, 55
    };
    int[] victoryDurations = {
        4, 4, 4, 3, 4, 1
    };
    int[] introNotes = {
        41, 42, 43, 44, 45, 44, 43, 42, 41, 40,
        38, 37
    };
    int[] introDurations = {
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 1
    };
    int[] gameOverNotes = {
        52
    };
    int[] gameOverDurations = {
        3
    };
    /**
     * Running x of the next logo letter in drawSplash; the value carries over between ticks.
     */
    int textCursorX;
    /**
     * Milliseconds that run sleeps before each update. It is 300 while loading and on the title,
     * 150 for the splash, and 150 - 5 * stageIndex during play.
     */
    int frameDelay;
    /**
     * Ball velocity in pixels per tick. ballDX is 0 before a serve; the serve sets it to 6 and the
     * side walls reset it to 6 or -6, though updateBall may shorten it for one tick so the ball
     * lands exactly on a wall. lastBallDY keeps the vertical speed set at the serve or at the last
     * paddle hit.
     */
    int ballDY;
    int ballDX;
    int lastBallDY;
    int ballY;
    int ballX;
    /**
     * Block state per side, one slot per block of the current stage, up to 20. A destroyed block
     * has its y set to 300, and the drawing and updateBlockFlags look only at y.
     */
    int[] leftBlockY = new int[20];
    int[] leftBlockX = new int[20];
    int[] leftBlockType = new int[20];
    int[] rightBlockY = new int[20];
    int[] rightBlockX = new int[20];
    int[] rightBlockType = new int[20];
    /**
     * Paddle positions are top-left corners: the player starts at x 32 and the opponent at x 60.
     * Heights are 11, or 18 while the bar-size effect runs.
     */
    int playerY;
    int playerX;
    int playerHeight;
    int opponentY;
    int opponentX;
    int opponentHeight;
    int playerVelocity;
    int opponentVelocity;
    /**
     * updateBlockFlags sets these on each playing tick. Each is true while its side still has a
     * block whose y is not 300.
     */
    boolean hasLeftBlocks;
    boolean hasRightBlocks;
    /**
     * False while the stage banner waits for a serve; the first key press in the playing state
     * sets it and launches the ball.
     */
    boolean inGame;
    boolean ready;
    int state;
    int stageIndex;
    /**
     * One countdown per item type 0 to 5 for each side: left for items the player catches, right
     * for items the opponent catches. Types 1, 3 and 5 last while their count is non-zero. Types
     * 0, 2 and 4 act once on the next tickTimers call and are then cleared.
     */
    int[] leftEffectTimers = new int[6];
    int[] rightEffectTimers = new int[6];
    /**
     * Item slots that travel left at 4 pixels per tick toward the player. shotCount is the next
     * free slot; it only grows until resetStage.
     */
    int[] shotY = new int[6];
    int[] shotX = new int[6];
    int[] shotType = new int[6];
    int[] shotVelocity = new int[6];
    int shotCount;
    /**
     * Item slots that travel right at 4 pixels per tick toward the opponent, filled when left
     * blocks of type 2 break.
     */
    int[] rightShotY = new int[6];
    int[] rightShotX = new int[6];
    int[] rightShotType = new int[6];
    int[] rightShotVelocity = new int[6];
    int rightShotCount;
    /**
     * Two laser slots per side. Left lasers start at the player's front and move right 10 per
     * tick; right lasers start 9 pixels left of the opponent and move left 10 per tick. A slot
     * with y 300 is free.
     */
    int[] rightLaserY = new int[2];
    int[] leftLaserY = new int[2];
    int[] rightLaserX = new int[2];
    int[] leftLaserX = new int[2];
    int[] rightLaserSpeed = new int[2];
    int[] leftLaserSpeed = new int[2];
    /**
     * Shared step counter: the loading step in STATE_LOADING, the logo letter in STATE_BOOT and
     * the picture step in STATE_INTRO_SCENE.
     */
    int introFrame;
    /**
     * Index of the first text line shown by the scrolling list screens, kept between 0 and length
     * - 5.
     */
    int scrollOffset;
    int menuSelection;
    /**
     * Counts ticks within a screen. It drives the title blink and gates key presses on the
     * game-over, next-stage and intro screens.
     */
    int frameCounter;
    int pauseTicks;
    boolean running;
    /**
     * paint translates only while this is true; the constructor sets it and paint clears it after
     * the first call.
     */
    boolean needsTranslate;
    /**
     * True when the key-controls screen was opened from the pause menu, so OK returns to play.
     * False when it was opened from the main menu, so OK goes to the title.
     */
    boolean cameFromKeyControls;
    boolean soundOn;
    boolean vibratorOn;
    /**
     * One string per splash tick, drawn one after another by drawSplash. Both arrays are set to
     * null once the splash ends.
     */
    static String[] topLogoLetters = {
        "S", "a", "m", "p", "l", "e", " ", "G", "a", "m",
        "e", "s/"
    };
    static String[] bottomLogoLetters = {
        "A", "C", "M", "E", "-", "S", "T", "U", "D", "I",
        "O"
    };
    /**
     * Text for the scrolling screens. Five lines show at a time, so scrollOffset runs up to length
     * - 5.
     */
    static String[] instructionText = {
        "This game has 5", "levels. Use keys", "2(Up) and 8(Down)",
        "to move the", "Paddle Up and", "Down. The Paddle",
        "deflects the ball", "to destroy all", "your opponent's",
        "blocks. Once you", "have destroyed", "all their blocks",
        "you've completed", "the level and you", "can move up to",
        "the next level.", ""
    };
    static String[] keyControlsText = {
        "Call: select,start", "2,Up arrow : Up", "8,Down arrow :",
        "                Down", "5,Right arrow :", "        Shoot laser",
        ""
    };
    static String[] creditsText = {
        "Sample Games:", "www.samplegames.", "example", "", "Acme-Studio:",
        "www.acme-studio.", "example", ""
    };
    /**
     * Order matters: keyPressed maps menuSelection 0 to 8 onto these entries, and the sound and
     * vibrator toggles rewrite entries 4 and 5.
     */
    static String[] mainMenuItems = {
										"New game",
										"Continue",
                                        "Instruction",
                                        "Key controls",
										"Sound on",
										"Vibrator on",
										"Item",
										"Credits",
										"Exit"
										};
    /**
     * keyPressed maps menuSelection 0 to 7 onto these entries. The toggles rewrite entries 3 and
     * 4, keeping them in step with mainMenuItems.
     */
    static String[] pauseMenuItems = {
										"Pause",
										"Resume",
                                        "Restart",
										"Sound on",
										"Vibrator on",
                                        "Key controls",
										"Back to menu",
										"Exit"
										};
    /**
     * Lines starting with ':' sit at the even indices 0 to 10, and each is drawn with item image
     * index >> 1. So ':Laser item' at index 10 shows itemImages[5].
     */
    static String[] itemMenuText = {
        ":Decrease", "block distance", ":Increase", "bar size", ":Replace",
        "block", ":Change into", "power ball", ":Increase", "block distance",
        ":Laser item", ""
    };
    Display display;
    RecordManager saveStore;
    /**
     * One byte holding the stage index written to the save store. It is also the content appended
     * when the store is empty.
     */
    byte[] saveBuffer = new byte[1];

	/**
	 * Opens the save record and prepares the off-screen buffer.
     */	
    public GameScreen(DoubleBlock midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        melodyComposer = new MelodyComposer();
        running = true;
        needsTranslate = true;
        // A store failure here is only printed. Continue and the stage save each catch their own
        // exceptions, so play goes on without saving.
        try {
            saveStore = new RecordManager("doubleblock");
            if (saveStore.isEmpty()) {
                saveStore.appendRecord(saveBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // resetSession leaves introFrame at 0, so the first update in STATE_LOADING runs
        // loadAssets step 0.
        resetSession();
        state = STATE_LOADING;
        backBuffer = Image.createImage(96, 80);
        bufferGraphics = backBuffer.getGraphics();
		// Sound and vibration start on, which matches the initial menu labels.
		soundOn = true;
		vibratorOn = true;
    }

    public void paint(Graphics g) {
        synchronized (g) {
            // Only the first paint call applies the offsetX translation; needsTranslate is set
            // nowhere but the constructor.
            if (needsTranslate) {
                g.translate(offsetX, 0);
                needsTranslate = false;
            }
            g.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Tick loop: sleep for frameDelay, then update. A sleep interrupted early just moves on to
     * update. stop only clears running, so the loop ends after the current sleep and update
     * finish.
     */
    public void run() {
        while (running) {
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
            update();
        }
    }

    public void stop() {
        running = false;
    }

    /**
     * Load step n, from 0 to 9. Each step fills one 5-wide progress cell at x 18 + 6n, inside the
     * 60-wide frame at x 17; step 9 fills 72 to 76. The post-increment changes only the local copy.
     */
    void loadAssets(int assetIndex)
            throws Exception {
        // Black is the colour for the progress cells. Step 0 switches to white to clear the
        // screen, then switches back to black.
        bufferGraphics.setColor(0);
        switch (assetIndex) {
        case 0:
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(0, 0, 96, 80);
            bufferGraphics.setColor(0);
            // Face 32 is FACE_PROPORTIONAL; style 0 and size 0 are STYLE_PLAIN and SIZE_MEDIUM.
            bufferGraphics.setFont(Font.getFont(32, 0, 0));
            bufferGraphics.drawString("Double Block", textX, 10, 0x10 | 1);
            bufferGraphics.drawString("Loading....", textX, 34, 0x10 | 1);
            endingImage = Image.createImage("/ending.png");
            titleBackground = Image.createImage("/titleBackground.png");
            // The progress frame is drawn only in step 0; later steps only fill cells inside it.
            bufferGraphics.drawRect(17, 50, 60, 9);
            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 1:
            nextStageImage = Image.createImage("/nextStage.png");
            gameOverImage = Image.createImage("/gameOver.png");
            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 2:
            scrollImage = Image.createImage("/scroll.png");
            menuPointerImage = Image.createImage("/menupointer.png");
            menuImage = Image.createImage("/menu.png"); 
            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 3:
            for (int i = 0; i < endImages.length; i++) {
                endImages[i] = Image.createImage("/end" + i + ".png");
            }

            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 4:
            for (int i = 0; i < barImages.length; i++) {
                barImages[i] = Image.createImage("/bar" + i + ".png");
            }

            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 5:
            for (int i = 0; i < blockImages.length; i++) {
                blockImages[i] = Image.createImage("/block" + i + ".png");
            }

            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 6:
            // Step 6 loads nothing and only fills its progress cell.
            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 7:
            for (int i = 0; i < itemImages.length; i++) {
                itemImages[i] = Image.createImage("/item" + i + ".png");
            }

            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 8:
            for (int i = 0; i < laserImages.length; i++) {
                laserImages[i] = Image.createImage("/laser" + i + ".png");
            }

            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            Thread.sleep(50L);
            break;

        case 9:
            for (int i = 0; i < ballImages.length; i++) {
                ballImages[i] = Image.createImage("/ball" + i + ".png");
            }

            bufferGraphics.fillRect(18 + 6 * assetIndex++, 51, 5, 8);
            // Step 9 has no 50 ms pause; update instead waits 700 ms when introFrame reaches 10.
            break;

        // Any other step draws nothing.
        default:
            return;
        }
    }

    /**
     * Returns to stage 0 and the slow 300 ms tick, and resets introFrame for the next sequence
     * that uses it. The constructor calls it, and so does leaving the intro scene.
     */
    void resetSession() {
        frameDelay = 300;
        stageIndex = 0;
        ready = true;
        introFrame = 0;
    }

    /**
     * Puts paddles, ball, items, lasers and effect timers back to their starting values and copies
     * the current stage's blocks into both sides. It leaves inGame false, so update shows the
     * stage banner until a key serves. It reads barImages, so it needs loadAssets step 4 to have
     * run.
     */
    void resetStage() {
        playerY = 34;
        playerX = 32;
        opponentY = 34;
        opponentX = 60;
        playerHeight = 11;
        opponentHeight = 11;
        ballDY = 0;
        ballDX = 0;
        ballY = 29;
        ballX = 40;
        playerVelocity = 0;
        opponentVelocity = 0;
        shotCount = 0;
        rightShotCount = 0;
        playerPaddleImage = barImages[0];
        opponentPaddleImage = barImages[0];
        inGame = false;
        for (int i = 0; i < 2; i++) {
            rightLaserY[i] = 300;
            rightLaserX[i] = 300;
            rightLaserSpeed[i] = 0;
            leftLaserY[i] = 300;
            leftLaserX[i] = 300;
            leftLaserSpeed[i] = 0;
        }

        for (int i = 0; i < 6; i++) {
            leftEffectTimers[i] = 0;
            rightEffectTimers[i] = 0;
            shotY[i] = 300;
            shotX[i] = 300;
            shotVelocity[i] = 0;
            // Item types are drawn when the stage starts, so each of the six slots per side
            // already knows which item it will carry when a type-2 block releases it.
            shotType[i] = randomInt(0, 6);
            rightShotY[i] = 300;
            rightShotX[i] = 300;
            rightShotVelocity[i] = 0;
            rightShotType[i] = randomInt(0, 6);
        }

        // Start of this stage's run in the tables. For stageIndex 2 the offset is 14 + 10 = 24, so
        // entries 24 to 38 are copied.
        int offset = 0;
        for (int j = 0; j < stageIndex; j++) {
            offset += blocksPerStage[j];
        }

        for (int j = 0; j < blocksPerStage[stageIndex]; j++) {
            leftBlockY[j] = blockYsSource[offset + j];
            rightBlockY[j] = blockYsSource[offset + j];
            leftBlockX[j] = leftBlockXsSource[offset + j];
            // The right side's x comes from rightBlockXsSource, whose entries are 91 minus the
            // matching leftBlockXsSource entry (22 gives 69, 7 gives 84). So both sides start
            // mirrored about the same axis mirrorBlocks uses.
            rightBlockX[j] = rightBlockXsSource[offset + j];
            leftBlockType[j] = blockTypeSource[offset + j];
            rightBlockType[j] = blockTypeSource[offset + j];
        }
        // Each stage ticks 5 ms faster: 150 ms on the first stage, 130 ms on the fifth.
        frameDelay = 150 - (stageIndex * 5);
    }

    /**
     * Redraws the whole play area inside a one-pixel border. The opening clear uses whatever
     * colour is set; the playing paths set or leave white before calling this.
     */
    void drawPlayfield() {
        bufferGraphics.fillRect(1, 1, 94, 78);
        if (inGame) {
            // menuPointerImage sits in the bottom-right corner only once the ball is in play.
            bufferGraphics.drawImage(menuPointerImage, 95, 79,  Graphics.BOTTOM | Graphics.RIGHT);
        }
        for (int i = 0; i < blocksPerStage[stageIndex]; i++) {
            if (leftBlockY[i] != 300) {
                bufferGraphics.drawImage(blockImages[leftBlockType[i]], leftBlockX[i], leftBlockY[i], 20);
            }
            if (rightBlockY[i] != 300) {
                bufferGraphics.drawImage(blockImages[rightBlockType[i]], rightBlockX[i], rightBlockY[i], 20);
            }
        }

        // The powered ball image shows while either side's type-3 timer runs.
        if (leftEffectTimers[3] == 0 && rightEffectTimers[3] == 0) {
            bufferGraphics.drawImage(ballImages[0], ballX, ballY, 20);
        } else {
            bufferGraphics.drawImage(ballImages[1], ballX, ballY, 20);
        }
        bufferGraphics.drawImage(playerPaddleImage, playerX, playerY, 20);
        bufferGraphics.drawImage(opponentPaddleImage, opponentX, opponentY, 20);
        // Item slots at y 300 are unused and skipped. Lasers are drawn only while their side's
        // type-5 timer runs, and idle laser slots sit off screen at 300.
        for (int i = 0; i < 6; i++) {
            if (shotY[i] != 300) {
                bufferGraphics.drawImage(itemImages[shotType[i]], shotX[i], shotY[i], 20);
            }
            if (rightShotY[i] != 300) {
                bufferGraphics.drawImage(itemImages[rightShotType[i]], rightShotX[i], rightShotY[i], 20);
            }
        }

        for (int i = 0; i < 2; i++) {
            if (leftEffectTimers[5] != 0) {
                bufferGraphics.drawImage(laserImages[0], leftLaserX[i], leftLaserY[i], 20);
            }
            if (rightEffectTimers[5] != 0) {
                bufferGraphics.drawImage(laserImages[1], rightLaserX[i], rightLaserY[i], 20);
            }
        }
    }

    /**
     * Draws the ball, paddles, items and lasers on top of the buffer without clearing it.
     * keyPressed uses it for the quick paddle redraw between ticks.
     */
    void drawSprites() {
        if (leftEffectTimers[3] == 0 && rightEffectTimers[3] == 0) {
            bufferGraphics.drawImage(ballImages[0], ballX, ballY, 20);
        } else {
            bufferGraphics.drawImage(ballImages[1],ballX, ballY, 20);
        }
        bufferGraphics.drawImage(playerPaddleImage, playerX, playerY, 20);
        bufferGraphics.drawImage(opponentPaddleImage, opponentX, opponentY, 20);
        for (int i = 0; i < 6; i++) {
            if (shotY[i] != 300) {
                bufferGraphics.drawImage(itemImages[shotType[i]], shotX[i], shotY[i], 20);
            }
            if (rightShotY[i] != 300) {
                bufferGraphics.drawImage(itemImages[rightShotType[i]], rightShotX[i], rightShotY[i], 20);
            }
        }

        for (int i = 0; i < 2; i++) {
            if (leftEffectTimers[5] != 0) {
                bufferGraphics.drawImage(laserImages[0], leftLaserX[i], leftLaserY[i], 20);
            }
            if (rightEffectTimers[5] != 0) {
                bufferGraphics.drawImage(laserImages[1], rightLaserX[i], rightLaserY[i], 20);
            }
        }
    }

    void drawTitle() {
        bufferGraphics.drawImage(titleBackground, 0, 0, 20);
		bufferGraphics.drawImage(menuPointerImage, 95, 79,  Graphics.BOTTOM | Graphics.RIGHT);
 
		// frameCounter & 3 cycles through 0 to 3, so the menu image is drawn on two ticks and
		// covered by the background on the next two.
		if((frameCounter & 3) == 0 || (frameCounter & 3) == 1) {
			bufferGraphics.drawImage(menuImage, 95, 73,  Graphics.BOTTOM | Graphics.RIGHT);
		}
    }

    void drawGameOver() {
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 96, 80);
        try {
            // The prompt image is loaded on every call; if loading fails, only the prompt is left
            // out.
            Image img = Image.createImage("/pressanykey.png");
            bufferGraphics.drawImage(img, 48, 80 - img.getHeight() - 2, 0x10 | 1);
        } catch (Exception e) {
        }
        // Subtraction binds tighter than >>, so x is (96 - width) >> 1 and y is (80 - height) >>
        // 1, which centres the image.
        bufferGraphics.drawImage(gameOverImage, 96 - gameOverImage
                .getWidth() >> 1, 80 - gameOverImage.getHeight() >> 1, 20);
    }

    /**
     * Same layout as drawGameOver, with the next-stage picture.
     */
    void drawNextStage() {
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 96, 80);
        try {
            Image img = Image.createImage("/pressanykey.png");
            bufferGraphics.drawImage(img, 48, 80 - img.getHeight() - 2, 0x10 | 1);
        } catch (Exception e) {
        }
        bufferGraphics.drawImage(nextStageImage, 96 - nextStageImage
                .getWidth() >> 1, 80 - nextStageImage.getHeight() >> 1, 20);
    }

    /**
     * Like drawScrollList, except that lines starting with ':' are indented to x 14 and get an
     * item image at x 0. strList needs at least scrollOffset + 5 entries.
     */
    void drawSelectList(String title, String strList[]) {
        Font font = Font.getFont(32, 1, 0);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 96, 80);
        bufferGraphics.setColor(0);
        bufferGraphics.setFont(font);
        bufferGraphics.drawString(title, 2, 1, 20);
        bufferGraphics.drawLine(0, 12, 95, 12);
        Font font1 = Font.getFont(32, 0, 8);
        bufferGraphics.setFont(font1);
        for (int i = scrollOffset; i < scrollOffset + 5; i++) {
            if (strList[i].startsWith(":")) {
                bufferGraphics.drawImage(itemImages[i >> 1], 0, 14 + (i - scrollOffset) * 12, 20);
                bufferGraphics.drawString(strList[i], 14, 14 + (i - scrollOffset) * 12, 20);
            } else {
                bufferGraphics.drawString(strList[i], 0, 14 + (i - scrollOffset) * 12, 20);
            }
        }

        bufferGraphics.drawImage(scrollImage, 94, 12, 20);
        // Offsets 0 to length - 5 give length - 4 positions, so the track is split into that many
        // parts; for the 12-line item list that is 8. At the last offset the thumb is pinned to
        // the bottom, so integer rounding leaves no gap.
        int scrollThumbHeight = scrollImage.getHeight()
                / (strList.length - 4);
        if (scrollOffset < strList.length - 5) {
            bufferGraphics.fillRect(93, 12 + scrollOffset * scrollThumbHeight, 3, scrollThumbHeight);
        } else {
            bufferGraphics.fillRect(93, 12 + scrollImage.getHeight() - scrollThumbHeight, 3, scrollThumbHeight);
        }
        Font font2 = Font.getFont(32, 1, 0);
        bufferGraphics.setFont(font2);
        // Black box in the bottom-right corner behind a white OK label.
        bufferGraphics.fillRect(56, 68, 40, 12);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.drawString("OK", 76, 69, 0x10 | 1);
    }

    /**
     * Builds a picture over several ticks without clearing. The background is drawn at step 0, the
     * three end images at steps 3, 6 and 9, each 22 pixels further right, and the prompt at step
     * 12. Other steps draw nothing.
     */
    void drawIntroFrame() {
        switch (introFrame) {
        case 0: // '\0'
            bufferGraphics.drawImage(endingImage, 96 - endingImage
                    .getWidth() >> 1, 80 - endingImage.getHeight() >> 1, 20);
            break;

        case 3: // '\003'
            bufferGraphics.drawImage(endImages[0], 17, 40, Graphics.VCENTER | Graphics.LEFT);
            break;

        case 6: // '\006'
            bufferGraphics.drawImage(endImages[1], 39, 40, Graphics.VCENTER | Graphics.LEFT);
            break;

        case 9: // '\t'
            bufferGraphics.drawImage(endImages[2], 61, 40, Graphics.VCENTER | Graphics.LEFT);
            break;

        case 12: // '\f'
            try {
                Image img = Image.createImage("/pressanykey.png");
                bufferGraphics.drawImage(img, 48, 80 - img.getHeight() - 2, 0x10 | 1);
            } catch (Exception e) {
            }
            break;
        }
    }

    /**
     * Shows three rows of a circular list: the entry before menuSelection, the selection in white
     * on a black band, and the entry after. With the nine main menu items and selection 0, the
     * rows read Exit, New game, Continue.
     */
    void drawMenu(String name, String list[]) {
        Font font = Font.getFont(32, 1, 0);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(4, 5, 88, 60);
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(0);
        bufferGraphics.drawRect(4, 5, 87, 59);
        bufferGraphics.drawRect(3, 4, 89, 61);
        bufferGraphics.drawString(name, 5, 6, 20);
        bufferGraphics.drawLine(4, 17, 92, 17);
        // Black band behind the selected row, one line of bold text tall plus 2 pixels.
        bufferGraphics.fillRect(4, 35, 88, font.getHeight() + 2);
        bufferGraphics.fillRect(56, 68, 40, 12);
        Font font1 = Font.getFont(32, 0, 0);
        bufferGraphics.setFont(font1);
        if (menuSelection < 1) {
            bufferGraphics.drawString(list[list.length - 1], 6, 21, 20);
        } else {
            bufferGraphics.drawString(list[menuSelection - 1], 6, 21, 20);
        }
        bufferGraphics.setColor(0xffffff);
        Font font2 = Font.getFont(32, 1, 0);
        bufferGraphics.setFont(font2);
        bufferGraphics.drawString(list[menuSelection], 6, 36, 20);
        bufferGraphics.drawString("Select", 76, 69, 0x10 | 1);
        bufferGraphics.setColor(0);
        Font font3 = Font.getFont(32, 0, 0);
        bufferGraphics.setFont(font3);
        if (menuSelection >= list.length - 1) {
            bufferGraphics.drawString(list[0], 6, 51, 20);
        } else {
            bufferGraphics.drawString(list[menuSelection + 1], 6, 51, 20);
        }
    }

    /**
     * Draws five lines starting at scrollOffset, 12 pixels apart below the title rule, with a
     * scroll track at x 94 and an OK label. The list must hold at least scrollOffset + 5 lines.
     */
    void drawScrollList(String title, String strList[]) {
        Font font = Font.getFont(32, 1, 0);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 96, 80);
        bufferGraphics.setColor(0);
        bufferGraphics.setFont(font);
        bufferGraphics.drawString(title, 2, 1, 20);
        bufferGraphics.drawLine(0, 12, 95, 12);
        Font font1 = Font.getFont(32, 0, 8);
        bufferGraphics.setFont(font1);
        for (int i = scrollOffset; i < scrollOffset + 5; i++) {
            bufferGraphics.drawString(strList[i], 0, 14 + (i - scrollOffset) * 12, 20);
        }

        bufferGraphics.drawImage(scrollImage, 94, 12, 20);
        int scrollThumbHeight = scrollImage.getHeight()
                / (strList.length - 4);
        if (scrollOffset < strList.length - 5) {
            bufferGraphics.fillRect(93, 12 + scrollOffset * scrollThumbHeight, 3, scrollThumbHeight);
        } else {
            bufferGraphics.fillRect(93, 12 + scrollImage.getHeight() - scrollThumbHeight, 3, scrollThumbHeight);
        }
        Font font2 = Font.getFont(32, 1, 0);
        bufferGraphics.setFont(font2);
        bufferGraphics.fillRect(56, 68, 40, 12);
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.drawString("OK", 76, 69, 0x10 | 1);
    }

    /**
     * Draws the play field with a framed Pause box. The playfield clear is done in white, and the
     * colour is left white at the end for the next playing tick.
     */
    void drawPause() {
        bufferGraphics.setColor(0xffffff);
        drawPlayfield();
        bufferGraphics.fillRect(12, 16, 72, 48);
        bufferGraphics.setFont(Font.getFont(0, 0, 16));
        bufferGraphics.setColor(0);
        bufferGraphics.drawRect(12, 16, 71, 47);
        bufferGraphics.drawRect(13, 17, 69, 45);
        bufferGraphics.drawString("Pause", 48, 34, 0x10 | 1);
        bufferGraphics.setColor(0);
        bufferGraphics.drawRect(0, 0, 95, 79);
        bufferGraphics.setColor(0xffffff);
    }

    /**
     * Moves the ball for one tick: wall rebounds first, then clipping to the walls, then a paddle
     * bounce or a block hit, each of which places the ball itself. Only when neither happens does
     * the ball advance by ballDX and ballDY.
     */
    void updateBall() {
        // The ball's top-left corner stays within 0 to 91 across and 0 to 75 down.
        int maxY = 75;
        int maxX = 91;
        // At the top or bottom wall the vertical speed is restored from lastBallDY, not ballDY,
        // because the clipping below can shorten ballDY so the ball lands exactly on the wall.
        // ballY 73 with ballDY 4 is clipped to 2 and reaches 75; the next tick leaves with -4.
        if (ballY == 0) {
            ballDY = abs(lastBallDY);
        } else if (ballY == maxY) {
            ballDY = -abs(lastBallDY);
        }
        // A side wall sends the ball away at full horizontal speed 6, which undoes any clipping
        // from the tick before.
        if (ballX == 0) {
            ballDX = 6;
        } else if (ballX == maxX) {
            ballDX = -6;
        }
        if (ballY + ballDY < 0) {
            ballDY = -ballY;
        } else if (ballY + ballDY > maxY) {
            ballDY = maxY - ballY;
        }
        if (ballX + ballDX < 0) {
            ballDX = -ballX;
        } else if (ballX + ballDX > maxX) {
            ballDX = maxX - ballX;
        }
        // ballDX is 0 from resetStage until the serve in keyPressed, so the ball stays still until
        // then.
        if (ballDX == 0) {
            return;
        }
        // Paddle faces are tested before blocks, and each test returns after placing the ball, so
        // at most one bounce happens per tick.
        if (bounceOffPaddles()) {
            return;
        }
        if (collideBlocks()) {
            return;
        } else {
            ballY += ballDY;
            ballX += ballDX;
            return;
        }
    }

    /**
     * Applies playerVelocity while keeping the paddle on screen. Going past an edge places the
     * paddle 1 pixel inside and reverses the velocity: from playerY 4 moving up by 6, it stops at
     * 1.
     */
    void movePlayer() {
        if (playerY + playerVelocity < 0) {
            playerY = 1;
            playerVelocity = -playerVelocity;
        } else if (playerY + playerVelocity > 80 - playerHeight) {
            playerY = 80 - playerHeight - 1;
            playerVelocity = -playerVelocity;
        } else {
            playerY += playerVelocity;
        }
    }

    /**
     * For every slot, an item is caught when its span shotX to shotX + 9 contains the player's
     * front edge (playerX + 4) and its y is strictly between playerY - 9 and the paddle's bottom;
     * otherwise it moves on. A catch frees the slot and starts that item type's left timer at 150.
     * The right slots do the same against opponentX.
     */
    void updateShots() {
        int collisionMargin = 9;
        int playerFront = playerX + 4;
        int playerTop = playerY - collisionMargin;
        int playerBottom = playerY + playerHeight;
        int opponentTop = opponentY - collisionMargin;
        int opponentBottom = opponentY + opponentHeight;
        for (int shotIndex = 0; shotIndex < 6; shotIndex++) {
            // An item released at x 60 and moving left reaches x 36 after six moves; with playerX
            // 32, the check at 36 catches it.
            if (playerFront >= shotX[shotIndex] && playerFront <= shotX[shotIndex] + 9
                    && shotY[shotIndex] > playerTop && shotY[shotIndex] < playerBottom) {
                shotY[shotIndex] = 300;
                shotX[shotIndex] = 300;
                leftEffectTimers[shotType[shotIndex]] = 150;
            } else {
                shotX[shotIndex] += shotVelocity[shotIndex];
            }
            // A right item released at x 26 from a block at x 22 passes 26, 30, ... 54, and the
            // check at 54 catches it for an opponent at x 60.
            if (opponentX >= rightShotX[shotIndex]
                    && opponentX <= rightShotX[shotIndex] + 9
                    && rightShotY[shotIndex] > opponentTop
                    && rightShotY[shotIndex] < opponentBottom) {
                rightShotY[shotIndex] = 300;
                rightShotX[shotIndex] = 300;
                rightEffectTimers[rightShotType[shotIndex]] = 150;
            } else {
                rightShotX[shotIndex] += rightShotVelocity[shotIndex];
            }
        }

    }

    /**
     * Moves each player laser 10 pixels right per tick. A laser is freed once past x 96, absorbed
     * when its tip (x + 9) crosses the opponent's x this tick within the paddle's height, or
     * stopped at the first right-side block whose left x it crosses, which counts as a hit on that
     * block.
     */
    void updateLeftLasers() {
        int collisionMargin = 9;
        int opponentBottom = opponentY + opponentHeight;
        for (int laserIndex = 0; laserIndex < 2; laserIndex++) {
            if (leftLaserX[laserIndex] > 96) {
                leftLaserX[laserIndex] = 300;
                leftLaserY[laserIndex] = 300;
                leftLaserSpeed[laserIndex] = 0;
                continue;
            }
            int laserRight = leftLaserX[laserIndex] + collisionMargin;
            // Hits are tested as crossings between the current and next tip positions, because the
            // laser moves 10 pixels at once.
            if (laserRight < opponentX && laserRight + leftLaserSpeed[laserIndex] > opponentX
                    && leftLaserY[laserIndex] + 3 >= opponentY
                    && leftLaserY[laserIndex] <= opponentBottom) {
                leftLaserX[laserIndex] = 300;
                leftLaserY[laserIndex] = 300;
                leftLaserSpeed[laserIndex] = 0;
                continue;
            }
            boolean hitBlock = false;
            for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
                if (leftLaserX[laserIndex] + collisionMargin < rightBlockX[blockIndex]
                        && leftLaserX[laserIndex] + collisionMargin + leftLaserSpeed[laserIndex] > rightBlockX[blockIndex]
                        && leftLaserY[laserIndex] + 3 >= rightBlockY[blockIndex]
                        && leftLaserY[laserIndex] <= rightBlockY[blockIndex] + (collisionMargin + 2)) {
                    leftLaserX[laserIndex] = 300;
                    leftLaserY[laserIndex] = 300;
                    leftLaserSpeed[laserIndex] = 0;
                    hitBlock = true;
                    onRightBlockHit(blockIndex);
                    break;
                }
            }

            if (!hitBlock) {
                leftLaserX[laserIndex] += leftLaserSpeed[laserIndex];
            }
        }

    }

    /**
     * Mirror of updateLeftLasers for opponent lasers moving left. A laser is freed once left of x
     * -9, absorbed at the player's front edge playerX + 4, or stopped by a left-side block's right
     * face at x + 5.
     */
    void updateRightLasers() {
        int collisionMargin = 9;
        for (int laserIndex = 0; laserIndex < 2; laserIndex++) {
            if (rightLaserX[laserIndex] < -collisionMargin) {
                rightLaserX[laserIndex] = 300;
                rightLaserY[laserIndex] = 300;
                rightLaserSpeed[laserIndex] = 0;
                continue;
            }
            if (rightLaserX[laserIndex] > playerX + 4
                    && rightLaserX[laserIndex] + rightLaserSpeed[laserIndex] < playerX + 4
                    && rightLaserY[laserIndex] + 3 >= playerY
                    && rightLaserY[laserIndex] <= playerY + playerHeight) {
                rightLaserX[laserIndex] = 300;
                rightLaserY[laserIndex] = 300;
                rightLaserSpeed[laserIndex] = 0;
                continue;
            }
            boolean hitBlock = false;
            for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
                if (rightLaserX[laserIndex] > leftBlockX[blockIndex] + (collisionMargin - 4)
                        && rightLaserX[laserIndex] + rightLaserSpeed[laserIndex] < leftBlockX[blockIndex] + (collisionMargin - 4)
                        && rightLaserY[laserIndex] + 3 >= leftBlockY[blockIndex]
                        && rightLaserY[laserIndex] <= leftBlockY[blockIndex] + (collisionMargin + 2)) {
                    rightLaserX[laserIndex] = 300;
                    rightLaserY[laserIndex] = 300;
                    rightLaserSpeed[laserIndex] = 0;
                    hitBlock = true;
                    onLeftBlockHit(blockIndex);
                    break;
                }
            }

            if (!hitBlock) {
                rightLaserX[laserIndex] += rightLaserSpeed[laserIndex];
            }
        }

    }

    /**
     * blockY is the block's vertical position and blockX its horizontal one. A block right of 48
     * sends an item left toward the player at 4 pixels per tick, starting 9 pixels left of the
     * block. A block left of 48 sends one right toward the opponent. A block at exactly 48 drops
     * nothing.
     */
    void spawnShot(int blockY, int blockX) {
        int midpoint = 48;
        if (blockX > midpoint && shotCount < 6) {
            int collisionMargin = 9;
            shotY[shotCount] = blockY + 1;
            shotX[shotCount] = blockX - collisionMargin;
            shotVelocity[shotCount] = -4;
            // Slots are taken in order, and the count is reset only in resetStage, so each side
            // gets six item drops per stage; a later type-2 hit drops nothing.
            shotCount++;
        } else if (blockX < midpoint && rightShotCount < 6) {
            rightShotY[rightShotCount] = blockY + 1;
            rightShotX[rightShotCount] = blockX + 4;
            rightShotVelocity[rightShotCount] = 4;
            rightShotCount++;
        }
    }

    /**
     * Returns a value from minValue up to but not including maxValue, taken from the magnitude of
     * nextInt; randomInt(0, 6) gives 0 to 5.
     */
    int randomInt(int minValue, int maxValue) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return r % (maxValue - minValue) + minValue;
    }

    /**
     * roll is a random value from 0 to stageIndex + 3. A roll of 0 (1 in 4 on the
     * first stage, 1 in 8 on the last) sends the opponent the wrong way. While the ball is left of
     * opponentX the opponent follows it vertically; otherwise it moves away from it.
     */
    void moveOpponent() {
        int roll = randomInt(0, stageIndex + 4);
        int opponentCenterY = opponentY + (opponentHeight >> 1);
        if (ballX < opponentX) {
            if (ballY > opponentCenterY) {
                if (roll != 0) {
                    opponentVelocity = 6;
                } else {
                    opponentVelocity = -6;
                }
            } else if (roll != 0) {
                opponentVelocity = -6;
            } else {
                opponentVelocity = 6;
            }
        } else if (ballY > opponentCenterY) {
            if (roll != 0) {
                opponentVelocity = -6;
            } else {
                opponentVelocity = 6;
            }
        } else if (roll != 0) {
            opponentVelocity = 6;
        } else {
            opponentVelocity = -6;
        }
        // Unless the roll is 0, a right item already left of the opponent overrides the ball. The
        // opponent heads up when its centre is more than 4 pixels below the item, and down
        // otherwise.
        if (roll != 0) {
            for (int i = 0; i < 6; i++) {
                if (rightShotY[i] != 300 && rightShotX[i] < opponentX) {
                    if (opponentCenterY > rightShotY[i] + 4) {
                        opponentVelocity = -6;
                    } else {
                        opponentVelocity = 6;
                    }
                    break;
                }
            }

        }
        // The opponent fires only on the top roll, stageIndex + 3, which is 1 chance in stageIndex
        // + 4, and only into a free slot.
        if (rightEffectTimers[5] != 0 && roll > stageIndex + 2) {
            for (int i = 0; i < 2; i++) {
                if (rightLaserY[i] == 300) {
                    rightLaserY[i] = opponentCenterY - 1;
                    rightLaserX[i] = opponentX - 9;
                    rightLaserSpeed[i] = -10;
                    break;
                }
            }

        }
        // Unlike movePlayer, this clamps the opponent exactly to 0 or to 80 - height before
        // reversing its velocity.
        if (opponentY + opponentVelocity < 0) {
            opponentY = 0;
            opponentVelocity = -opponentVelocity;
        } else if (opponentY + opponentVelocity > 80 - opponentHeight) {
            opponentY = 80 - opponentHeight;
            opponentVelocity = -opponentVelocity;
        } else {
            opponentY += opponentVelocity;
        }
    }

    /**
     * Tests four paddle faces in order: player front, player back, opponent front, opponent back.
     * The first face the ball crosses within the paddle's height plus margins wins; the ball is
     * moved onto that face and ballDX is reversed. Returns false when no face is crossed.
     */
    boolean bounceOffPaddles() {
        int intersectionY = 0;
        int leftFrontEdge = playerX + 4;
        // The front face is 4 pixels right of the paddle's x and is hit only by a ball moving left
        // that crosses it this tick. The crossing height is interpolated: ballY 20, ballDY 3,
        // ballX 40, ballDX -6 and edge 36 give 20 + 3 * -4 / -6 = 22. ballDX is never 0 here
        // because updateBall returns first.
        if (ballX >= leftFrontEdge && ballX + ballDX <= leftFrontEdge) {
            intersectionY = ballY
                    + (ballDY * (leftFrontEdge - ballX)) / ballDX;
            if (intersectionY >= playerY - 5 - 1 && intersectionY <= playerY
                    + playerHeight + 1) {
                ballY = intersectionY;
                ballX = leftFrontEdge;
                ballDX = -ballDX;
                // Paddle motion adds spin: moving down adds 1 to ballDY, moving up subtracts 1.
                // The result is kept non-zero and within -5 to 5, and is saved in lastBallDY for
                // the wall bounces.
                if (playerVelocity > 0) {
                    ballDY++;
                } else if (playerVelocity < 0) {
                    ballDY--;
                }
                if (ballDY == 0) {
                    ballDY++;
                } else if (ballDY > 5) {
                    ballDY--;
                } else if (ballDY < -5) {
                    ballDY++;
                }
                lastBallDY = ballDY;
                return true;
            }
        }
        // The back face, 5 pixels left of the paddle's x, catches a ball moving right into the
        // paddle from behind.
        int leftBackEdge = playerX - 5;
        if (ballX <= leftBackEdge && ballX + ballDX >= leftBackEdge) {
            intersectionY = ballY
                    + (ballDY * (leftBackEdge - ballX)) / ballDX;
            if (intersectionY >= playerY - 5 - 1 && intersectionY <= playerY
                    + playerHeight + 1) {
                ballY = intersectionY;
                ballX = leftBackEdge;
                ballDX = -ballDX;
                if (playerVelocity > 0) {
                    ballDY++;
                } else if (playerVelocity < 0) {
                    ballDY--;
                }
                if (ballDY == 0) {
                    ballDY++;
                } else if (ballDY > 5) {
                    ballDY--;
                } else if (ballDY < -5) {
                    ballDY++;
                }
                lastBallDY = ballDY;
                return true;
            }
        }
        // The opponent's faces repeat the same tests using opponentY, opponentHeight and
        // opponentVelocity.
        int rightFrontEdge = opponentX + 4;
        if (ballX >= rightFrontEdge && ballX + ballDX <= rightFrontEdge) {
            intersectionY = ballY
                    + (ballDY * (rightFrontEdge - ballX)) / ballDX;
            if (intersectionY >= opponentY - 5 - 1 && intersectionY <= opponentY
                    + opponentHeight + 1) {
                ballY = intersectionY;
                ballX = rightFrontEdge;
                ballDX = -ballDX;
                if (opponentVelocity > 0) {
                    ballDY++;
                } else if (opponentVelocity < 0) {
                    ballDY--;
                }
                if (ballDY == 0) {
                    ballDY++;
                } else if (ballDY > 5) {
                    ballDY--;
                } else if (ballDY < -5) {
                    ballDY++;
                }
                lastBallDY = ballDY;
                return true;
            }
        }
        int rightBackEdge = opponentX - 5;
        if (ballX <= rightBackEdge && ballX + ballDX >= rightBackEdge) {
            intersectionY = ballY
                    + (ballDY * (rightBackEdge - ballX)) / ballDX;
            if (intersectionY >= opponentY - 5 - 1 && intersectionY <= opponentY
                    + opponentHeight + 1) {
                ballY = intersectionY;
                ballX = rightBackEdge;
                ballDX = -ballDX;
                if (opponentVelocity > 0) {
                    ballDY++;
                } else if (opponentVelocity < 0) {
                    ballDY--;
                }
                if (ballDY == 0) {
                    ballDY++;
                } else if (ballDY > 5) {
                    ballDY--;
                } else if (ballDY < -5) {
                    ballDY++;
                }
                lastBallDY = ballDY;
                return true;
            }
        }
        return false;
    }

    /**
     * Type 0 is removed, type 1 drops to type 0 so it needs a second hit, and type 2 is removed
     * after releasing an item. Left blocks in the layout tables lie left of x 48, so their items
     * go into the right slots and travel toward the opponent.
     */
    void onLeftBlockHit(int blockIndex) {
        if (leftBlockType[blockIndex] == 0) {
            leftBlockY[blockIndex] = 300;
            leftBlockX[blockIndex] = 300;
        } else if (leftBlockType[blockIndex] == 1) {
            leftBlockType[blockIndex] = 0;
        } else if (leftBlockType[blockIndex] == 2) {
            spawnShot(leftBlockY[blockIndex], leftBlockX[blockIndex]);
            leftBlockY[blockIndex] = 300;
            leftBlockX[blockIndex] = 300;
        }
    }

    /**
     * Same rules for the right side. Right blocks lie right of x 48, so their items travel left
     * toward the player.
     */
    void onRightBlockHit(int blockIndex) {
        if (rightBlockType[blockIndex] == 0) {
            rightBlockY[blockIndex] = 300;
            rightBlockX[blockIndex] = 300;
        } else if (rightBlockType[blockIndex] == 1) {
            rightBlockType[blockIndex] = 0;
        } else if (rightBlockType[blockIndex] == 2) {
            spawnShot(rightBlockY[blockIndex], rightBlockX[blockIndex]);
            rightBlockY[blockIndex] = 300;
            rightBlockX[blockIndex] = 300;
        }
    }

    /**
     * Left blocks are tested only while the ball is left of x 48, right blocks only while it is
     * right of it; at exactly 48 neither side is tested. Each move is swept one horizontal pixel
     * at a time, with the vertical offset interpolated as step * ballDY / ballDX. The block tests
     * use exact equality, so a single 6-pixel jump would skip over them. Steps run from 0 toward
     * ballDX, excluding ballDX itself.
     */
    boolean collideBlocks() {
        int centerX = 48;
        int stepIndex;
        if (ballDX < 0 && ballX < centerX) {
            stepIndex = 0;
            do {
                if (stepIndex <= ballDX) {
                    break;
                }
                int offsetY = stepIndex * ballDY / ballDX;
                if (collideLeftBlocks(ballY + offsetY, ballX + stepIndex)) {
                    playMusic();
                    // Only hits on left blocks vibrate; hits on either side play the melody.
                    if (vibratorOn) {
                        Vibrator.triggerVibrator(150);
                    }
                    return true;
                }
                stepIndex--;
            } while (true);
        }
        // A ball moving right while still left of centre can still meet a left block's left face.
        if (ballDX > 0 && ballX < centerX) {
            stepIndex = 0;
            do {
                if (stepIndex >= ballDX) {
                    break;
                }
                int offsetY = stepIndex * ballDY / ballDX;
                if (collideLeftBlocks(ballY + offsetY, ballX + stepIndex)) {
                    playMusic();
                    if (vibratorOn) {
                        Vibrator.triggerVibrator(150);
                    }
                    return true;
                }
                stepIndex++;
            } while (true);
        }
        if (ballDX > 0 && ballX > centerX) {
            stepIndex = 0;
            do {
                if (stepIndex >= ballDX) {
                    break;
                }
                int offsetY = stepIndex * ballDY / ballDX;
                if (collideRightBlocks(ballY + offsetY, ballX + stepIndex)) {
                    playMusic();
                    return true;
                }
                stepIndex++;
            } while (true);
        }
        if (ballDX < 0 && ballX > centerX) {
            stepIndex = 0;
            do {
                if (stepIndex <= ballDX) {
                    break;
                }
                int offsetY = stepIndex * ballDY / ballDX;
                if (collideRightBlocks(ballY + offsetY, ballX + stepIndex)) {
                    playMusic();
                    return true;
                }
                stepIndex--;
            } while (true);
        }
        return false;
    }

    /**
     * y is a vertical position and x a horizontal one. A ball moving left meets a block's right
     * face at blockX + 5, and one moving right meets its left face at blockX - 5, within the
     * vertical range blockY - 5 to blockY + 11. The top face (blockY - 5, ball moving down) and
     * the bottom face (blockY + 11, ball moving up) count only strictly between blockX - 5 and
     * blockX + 5.
     */
    boolean collideLeftBlocks(int y, int x) {
        for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
            if ((leftBlockX[blockIndex] + 5 == x && ballDX < 0 || leftBlockX[blockIndex] - 5 == x && ballDX > 0)
                    && y >= leftBlockY[blockIndex] - 5
                    && y <= leftBlockY[blockIndex] + (5 + 6)) {
                ballY = y;
                ballX = x;
                // While the opponent's power-ball timer runs, the ball keeps its direction through
                // left blocks and breaks each one it touches. The player's power-ball timer does
                // the same for right blocks in collideRightBlocks.
                if (rightEffectTimers[3] == 0) {
                    ballDX = -ballDX;
                }
                onLeftBlockHit(blockIndex);
                return true;
            }
            if ((leftBlockY[blockIndex] - 5 == y && ballDY > 0 || leftBlockY[blockIndex] + (5 + 6) == y
                    && ballDY < 0)
                    && x > leftBlockX[blockIndex] - 5
                    && x < leftBlockX[blockIndex] + 5) {
                ballX = x;
                ballY = y;
                if (rightEffectTimers[3] == 0) {
                    ballDY = -ballDY;
                }
                onLeftBlockHit(blockIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * Same tests as collideLeftBlocks, made against the right blocks; the player's power-ball
     * timer decides whether the ball passes through.
     */
    boolean collideRightBlocks(int y, int x) {
        for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
            if ((rightBlockX[blockIndex] + 5 == x && ballDX < 0 || rightBlockX[blockIndex] - 5 == x && ballDX > 0)
                    && y >= rightBlockY[blockIndex] - 5
                    && y <= rightBlockY[blockIndex] + 5 + 6) {
                ballY = y;
                ballX = x;
                if (leftEffectTimers[3] == 0) {
                    ballDX = -ballDX;
                }
                onRightBlockHit(blockIndex);
                return true;
            }
            if ((rightBlockY[blockIndex] - 5 == y && ballDY > 0 || rightBlockY[blockIndex] + 5 + 6 == y
                    && ballDY < 0)
                    && x > rightBlockX[blockIndex] - 5
                    && x < rightBlockX[blockIndex] + 5) {
                ballX = x;
                ballY = y;
                if (leftEffectTimers[3] == 0) {
                    ballDY = -ballDY;
                }
                onRightBlockHit(blockIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * Counts down or applies every item effect once per playing tick, for both sides.
     */
    void tickTimers() {
        // The long paddle lasts 150 ticks. Height and image are rewritten from the timer on every
        // call, so any other value set during play lasts only until the next tick.
        if (leftEffectTimers[1] != 0) {
            leftEffectTimers[1]--;
            playerHeight = 18;
            playerPaddleImage = barImages[1];
        } else {
            playerHeight = 11;
            playerPaddleImage = barImages[0];
        }
        if (rightEffectTimers[1] != 0) {
            rightEffectTimers[1]--;
            opponentHeight = 18;
            opponentPaddleImage = barImages[1];
        } else {
            opponentHeight = 11;
            opponentPaddleImage = barImages[0];
        }
        // Type 2 swaps the block sides at once, whichever side caught it, and then both flags are
        // cleared.
        if (leftEffectTimers[2] != 0 || rightEffectTimers[2] != 0) {
            leftEffectTimers[2] = 0;
            rightEffectTimers[2] = 0;
            mirrorBlocks();
        }
        // The power ball counts down by 2, so a timer of 150 lasts 75 ticks.
        if (leftEffectTimers[3] != 0) {
            leftEffectTimers[3] -= 2;
        }
        if (rightEffectTimers[3] != 0) {
            rightEffectTimers[3] -= 2;
        }
        // Type 0 narrows the field: while playerX is below 35, each live block and both paddles
        // move 3 pixels toward the centre. From the start, playerX 32 becomes 35, and further type
        // 0 items do nothing until a type 4 widens the field again.
        if (leftEffectTimers[0] != 0 || rightEffectTimers[0] != 0) {
            leftEffectTimers[0] = 0;
            rightEffectTimers[0] = 0;
            if (playerX < 35) {
                for (int i = 0; i < blocksPerStage[stageIndex]; i++) {
                    if (leftBlockX[i] != 300) {
                        leftBlockX[i] += 3;
                    }
                    if (rightBlockX[i] != 300) {
                        rightBlockX[i] -= 3;
                    }
                }

                playerX += 3;
                opponentX -= 3;
            }
        }
        // Type 4 widens the field by 5 while playerX is above 30, so 35 becomes 30. Both this move
        // and the type 0 move are symmetric, so each right x stays 91 minus its left x.
        if (leftEffectTimers[4] != 0 || rightEffectTimers[4] != 0) {
            leftEffectTimers[4] = 0;
            rightEffectTimers[4] = 0;
            if (playerX > 30) {
                for (int i = 0; i < blocksPerStage[stageIndex]; i++) {
                    if (leftBlockX[i] != 300) {
                        leftBlockX[i] -= 5;
                    }
                    if (rightBlockX[i] != 300) {
                        rightBlockX[i] += 5;
                    }
                }

                playerX -= 5;
                opponentX += 5;
            }
        }
        // Lasers last 150 / 3 = 50 ticks. While the timer is 0, both slots are freed on every
        // tick, which also removes lasers still in flight when it runs out.
        if (leftEffectTimers[5] == 0) {
            for (int i = 0; i < 2; i++) {
                leftLaserY[i] = leftLaserX[i] = 300;
                leftLaserSpeed[i] = 0;
            }

        } else {
            leftEffectTimers[5] -= 3;
        }
        if (rightEffectTimers[5] == 0) {
            for (int i = 0; i < 2; i++) {
                rightLaserY[i] = rightLaserX[i] = 300;
                rightLaserSpeed[i] = 0;
            }

        } else {
            rightEffectTimers[5] -= 3;
        }
    }

    /**
     * Full-screen message shown in STATE_DEMO once one side has no blocks left.
     */
    void drawDemoScreen() {
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 96, 80);
        bufferGraphics.setColor(0);
        bufferGraphics.setFont(Font.getFont(32, 1, 0));
        bufferGraphics.drawString("This is demo", 48, 26, 0x10 | 1);
        bufferGraphics.drawString("Press any key", 48, 52, 0x10 | 1);
    }

    /**
     * Swaps the two sides slot by slot, reflecting x about 91 and swapping y. With both blocks
     * alive, the positions are unchanged. If the left block was destroyed and the right one
     * survives at x 69, y 34, afterwards the left slot holds x 22, y 34 and the right slot has y
     * 300 and is no longer drawn. Block types stay with their slots.
     */
    void mirrorBlocks() {
        for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
            int swapY = rightBlockY[blockIndex];
            rightBlockY[blockIndex] = leftBlockY[blockIndex];
            leftBlockY[blockIndex] = swapY;
            int swapX = rightBlockX[blockIndex];
            rightBlockX[blockIndex] = 91 - leftBlockX[blockIndex];
            leftBlockX[blockIndex] = 91 - swapX;
		}
    }

	 /**
	  * Runs after drawing on each playing tick. When exactly one side is empty, the state becomes
	  * STATE_DEMO; when both or neither are empty, the state is unchanged.
	  */
	 void updateBlockFlags() {
        hasLeftBlocks = false;
        hasRightBlocks = false;
        for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
            if (leftBlockY[blockIndex] != 300) {
                hasLeftBlocks = true;
            }
        }

        for (int blockIndex = 0; blockIndex < blocksPerStage[stageIndex]; blockIndex++) {
            if (rightBlockY[blockIndex] != 300) {
                hasRightBlocks = true;
            }
        }

        if (hasLeftBlocks && !hasRightBlocks) {
             state = STATE_DEMO;
        } else if (hasRightBlocks && !hasLeftBlocks) {
             state = STATE_DEMO;
        }
    }
    /**
     * Returns the magnitude, used for the wall rebounds in updateBall.
     */
    int abs(int value) {
        int n;
        if (value < 0) {
            n = -value;
        } else {
            n = value;
        }
        return n;
    }

	/** connect state and keyInput*/
    public synchronized void keyPressed(int i) {
        // Keys whose game action is UP (1), LEFT (2), RIGHT (5), DOWN (6) or FIRE (8) are handled
        // by that action; any other key keeps its raw code in gameAction. Menu states use
        // gameAction to move and compare the raw code i with -4 and -12 to choose.
        int gameAction = super.getGameAction(i);
        switch (gameAction) {
        case 1: // '\001'
        case 2: // '\002' 
        case 5: // '\005'  
        case 6: // '\006'  
        case 8: // '\b' 
            break;

        default:
            gameAction = i;
            break;
        }
        switch (state) {
        // A key during the splash skips straight to the title with much the same setup update
        // performs at tick 29, except that the buffer is not cleared.
        case 0: // '\0'
            state = 1;
            melodyComposer.setBPM(123);
            appendMelody(titleMelodyNotes, titleMelodyDurations);
            melody = melodyComposer.getMelody();
            playMusic();
            frameCounter = 0;
            introFrame = 0;
            frameDelay = 300;
            topLogoLetters = null;
            bottomLogoLetters = null;
            System.gc();
            break;

        // Only key code -4 leaves the title; other keys are ignored.
        case 1: // '\001'
            if (i == -4) {
                state = 2;
                menuSelection = 0;
                introFrame = 0;
                frameCounter = 0;
            }
            break;

        case 2: // '\002'
		// button selection in mainMenuItems
            switch (gameAction) {
            // Up and down wrap around: up from 0 goes to Exit (8), and down from 8 goes to New
            // game.
            case 1: // '\001'
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = mainMenuItems.length - 1;
                }
                break;

            case 6: // '\006'
                menuSelection++;
                if (menuSelection > mainMenuItems.length - 1) {
                    menuSelection = 0;
                }
                break;
            }
		// button input in mainMenuItems
            if (i == -4) {
                switch (menuSelection) {
                // New game and Continue both stop the title melody and build the stage with inGame
                // false, so the stage banner waits for a serve.
                case 0: // '\0'
                    stageIndex = 0;
                    state = 3;
                    menuSelection = 0;
					Melody.stop();
                    resetStage();
                    break;

                case 1: // '\001'
                    // Continue starts play at the stage saved in record 1; a store failure is only
                    // printed.
                    try {
                        stageIndex = saveStore.readRecord(1)[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    state = 3;
                    menuSelection = 0;
					Melody.stop();
                    resetStage();
                    break;

                case 2: // '\002'
                    state = 10;
                    menuSelection = 0;
                    break;

                case 3: // '\003'
                    state = 13;
                    cameFromKeyControls = false;
                    menuSelection = 0;
                    break;
				
				// The toggle rewrites the matching pause menu entry as well, so both menus show
				// the same setting.
				case 4: //Sound
					soundOn = !soundOn;
					if(soundOn) {
						mainMenuItems[4] = "Sound on";
						pauseMenuItems[3] = "Sound on";
					}
					else {
						mainMenuItems[4] = "Sound off";
						pauseMenuItems[3] = "Sound off";
					}
                    break;
					
				case 5: //Vibrator
					vibratorOn = !vibratorOn;
					if(vibratorOn) {
						mainMenuItems[5] = "Vibrator on";
						pauseMenuItems[4] = "Vibrator on";
					}
					else {
						mainMenuItems[5] = "Vibrator off";
						pauseMenuItems[4] = "Vibrator off";
					}
                    break;
					
                case 6: // '\006'
                    state = 7;
                    menuSelection = 0;
                    break;

				case 7:
                    state = 11;
                    menuSelection = 0;
                    break;
					
                case 8: // '\b'
                    midlet.destroyApp(true);
                    break;

                default:
                    break;
                }
            }
            // Key code -12 returns to the title.
            if (i == -12) {
                state = 1;
                frameCounter = 0;
                menuSelection = 0;
            }
            break;

        case 3: // '\003'
            // During play, the raw digit keys 2 (50), 5 (53) and 8 (56) are checked first and
            // return. Other keys fall through to the game actions UP, RIGHT and DOWN, and key -4
            // opens the pause menu.
            if (inGame) {
                switch (i) {
                case -4: 
                    state = 12;
                    menuSelection = 0;
                    return ;
				
                case 50:	// '2'
                    playerVelocity = -6;
                    movePlayer();
                    // Clears the 6 by 6 strip just below the paddle's new position, redraws the
                    // sprites and repaints only the paddle column, so the move shows before the
                    // next tick.
                    bufferGraphics.fillRect(playerX, playerY + playerHeight, 6, 6);
                    drawSprites();
                    super.repaint(playerX, playerY, 6, playerHeight + 6);
                    return;

				case 53: 	// '5'
				// Fires into the first free laser slot from the paddle's vertical middle; with
				// both slots busy, the press does nothing.
				if (leftEffectTimers[5] != 0) {
					for (int j = 0; j < 2; j++) {
						if (leftLaserY[j] == 300) {
							leftLaserY[j] = (playerY + (playerHeight >> 1)) - 1;
							leftLaserX[j] = playerX + 4;
							leftLaserSpeed[j] = 10;
							break;
						}
					}
					return;
				}
				return;

                case 56:	// 8
                    playerVelocity = 6;
                    movePlayer();
                    // Mirror of the upward move: the strip above the paddle is cleared instead.
                    bufferGraphics.fillRect(playerX, playerY - 6, 6, 6);
                    drawSprites();
                    super.repaint(playerX, playerY - 6, 6, playerHeight + 6);
                    return;
                }

                switch (gameAction) {
                case 1:	// 1
                    playerVelocity = -6;
                    movePlayer();
                    bufferGraphics.fillRect(playerX, playerY + playerHeight, 6, 6);
                    drawSprites();
                    super.repaint(playerX, playerY, 6, playerHeight + 6);
                    break;

				case 5: // 5
                    if (leftEffectTimers[5] != 0) {
                        for (int i1 = 0; i1 < 2; i1++) {
                            if (leftLaserY[i1] == 300) {
                                leftLaserY[i1] = (playerY + (playerHeight >> 1)) - 1;
                                leftLaserX[i1] = playerX + 4;
                                leftLaserSpeed[i1] = 10;
                                break;
                            }
                        }
                    }
                    break;

                case 6:	// 6
                    playerVelocity = 6;
                    movePlayer();
                    bufferGraphics.fillRect(playerX, playerY - 6, 6, 6);
                    drawSprites();
                    super.repaint(playerX, playerY - 6, 6, playerHeight + 6);
                    break;
                }
                break;
            }
            // Any key while the stage banner shows serves the ball, which leaves moving 6 right
            // and 3 down. The block-hit melody is rebuilt as the one-note gameOverNotes at 160
            // BPM.
            inGame = true;
            // resetMelody empties the composer first, so notes from earlier compositions are not
            // kept.
            melodyComposer.resetMelody();
            melodyComposer.setBPM(160);
            appendMelody(gameOverNotes, gameOverDurations);
            melody = melodyComposer.getMelody();
            ballDX = 6;
            ballDY = 3;
            lastBallDY = ballDY;
            break;

        // On the ending screens a key counts only after the screen has run more than 8 ticks since
        // frameCounter was last zeroed.
        case STATE_GAME_OVER: // '\004'
            if (frameCounter > 8) {
                // Game over restarts the same stage.
                resetStage();
                state = 3;
                inGame = false;
                frameCounter = 0;
            }
            break;

        case STATE_NEXT_STAGE: // '\005'
            if (frameCounter > 8) {
                stageIndex++;
                // The stage reached is saved in record 1 for Continue.
                saveBuffer[0] = (byte) stageIndex;
                try {
                    saveStore.writeRecord(1, saveBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                state = 3;
                resetStage();
                frameCounter = 0;
            }
            break;

        // Leaving the intro scene goes back to stage 0 through resetSession and opens the main
        // menu.
        case STATE_INTRO_SCENE: // '\006'
            if (frameCounter > 8) {
                resetSession();
                state = 2;
                frameCounter = 0;
            }
            break;

        case STATE_ITEM_MENU: // '\007'
		// button selection in itemMenuText
            switch (gameAction) {
            case 1: // '\001'
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;

            case 6: // '\006'
                // Scrolling down stops at the last full page: with 12 item lines, scrollOffset
                // ends at 7.
                if (scrollOffset < itemMenuText.length - 5) {
                    scrollOffset++;
                }
                break;
            }
		// button input in itemMenuText
            if (i == -4) {
                state = 1;
                scrollOffset = 0;
            }
            break;

        case STATE_INSTRUCTION: // '\n'
		// button selection in instructionText
            switch (gameAction) {
            case 1: // '\001'
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;

            case 6: // '\006'
                if (scrollOffset < instructionText.length - 5) {
                    scrollOffset++;
                }
                break;
            }
		// button input in instructionText
            if (i == -4) {
                state = 1;
                scrollOffset = 0;
            }
            break;
			
        case STATE_CREDITS: // '\013'
		// button selection in creditsText
            switch (gameAction) {
            case 1: // '\001'
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;

            case 6: // '\006'
                if (scrollOffset < creditsText.length - 5) {
                    scrollOffset++;
                }
                break;
            }
		// button input in creditsText
            if (i == -4) {
                state = 1;
                scrollOffset = 0;
            }
            break;

        // Same wrapping selection as the main menu, over the 8 pause entries.
        case STATE_PAUSE_MENU: // '\f'
            switch (gameAction) {
            case 1: // '\001'
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = pauseMenuItems.length - 1;
                }
                break;

            case 6: // '\006'
                menuSelection++;
                if (menuSelection > pauseMenuItems.length - 1) {
                    menuSelection = 0;
                }
                break;
            }
            if (i == -4) {
                switch (menuSelection) {
                // Pause shows the frozen playfield in STATE_PAUSE_VIEW until -4 comes back to this
                // menu.
                case 0: // '\0'
                    state = 14;
                    menuSelection = 0;
					break;
				
				// Resume redraws the outer border the pause menu covered and goes back to play.
				// inGame is still true, so the ball carries on.
				case 1:
					bufferGraphics.setColor(0);
					bufferGraphics.drawRect(0, 0, 95, 79);
					super.repaint(0, 0, 96, 80);
					bufferGraphics.setColor(16777215);
                    state = 3;
                    menuSelection = 0;
					break;
				
                // Restart rebuilds the current stage with inGame false, so the banner waits for a
                // serve.
                case 2: // '\002'
                    state = 3;
                    resetStage();
                    menuSelection = 0;
                    break;
				
				case 3: //Sound
					soundOn = !soundOn;
					if(soundOn) {
						pauseMenuItems[3] = "Sound on";
						mainMenuItems[4] = "Sound on";
					}
					else {
						pauseMenuItems[3] = "Sound off";
						mainMenuItems[4] = "Sound off";
					}
                    break;
					
				case 4: // Vibrator
					vibratorOn = !vibratorOn;
					if(vibratorOn) {
						mainMenuItems[5] = "Vibrator on";
						pauseMenuItems[4] = "Vibrator on";
					}
					else {
						pauseMenuItems[4] = "Vibrator off";
						mainMenuItems[5] = "Vibrator off";						
					}
                    break;

                case 5: // '\005'
                    state = 13;
                    menuSelection = 0;
                    cameFromKeyControls = true;
                    break;

                // Back to menu goes to the title screen, state 1.
                case 6: // '\006'
                    state = 1;
                    menuSelection = 0;
					break;
				
				case 7: // 
                    midlet.destroyApp(true);
                    break;
                }
            }
            break;

        case STATE_KEY_CONTROLS: // '\r'
            switch (gameAction) {
            case 1: // '\001'
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;

            case 6: // '\006'
                if (scrollOffset < keyControlsText.length - 5) {
                    scrollOffset++;
                }
                break;
            }
            // When opened from the pause menu, OK redraws the border and returns to play;
            // otherwise it goes to the title.
            if (i == -4) {
                if (cameFromKeyControls) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.drawRect(0, 0, 95, 79);
                    bufferGraphics.setColor(0xffffff);
                    super.repaint(0, 0, 96, 80);
                    state = 3;
                } else {
                    state = 1;
                }
                scrollOffset = 0;
            }
            break;

        case STATE_PAUSE_VIEW: // '\016'
            if (i == -4) {
                state = 12;
                menuSelection = 0;
            }
            break;

        // In the demo state a key ends the app only after more than 3 demo ticks.
        case STATE_DEMO: // '\017'
            if (exitTicks > 3) {
                midlet.destroyApp(true);
            }
            break;
        }
    }

    /**
     * Draws one logo letter per tick without clearing, so the text builds up across ticks. Frames
     * 0 to 11 write topLogoLetters on the row at y 24, and frames from 12 on write
     * bottomLogoLetters at y 42.
     */
    void drawSplash() throws IOException {
        Font font = Font.getFont(0, 0, 16);
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(0);
        if (introFrame == 0) {
            // (96 - width of the whole word) >> 1 centres the row; each later letter starts where
            // the previous letter's width ends.
            textCursorX = 0x60 - font.stringWidth("Sample Games/") >> 1;
            bufferGraphics.drawString(topLogoLetters[introFrame], textCursorX, 24, 20);
        } else if (introFrame < 12) {
            textCursorX += font.stringWidth(topLogoLetters[introFrame - 1]);
            bufferGraphics.drawString(topLogoLetters[introFrame], textCursorX, 24, 20);
        } else if (introFrame == 12) {
            textCursorX = 0x60 - font.stringWidth("ACME-STUDIO") >> 1;
            bufferGraphics.drawString(bottomLogoLetters[introFrame - 12], textCursorX, 42, 20);
        } else {
            textCursorX += font.stringWidth(bottomLogoLetters[introFrame - 13]);
            bufferGraphics.drawString(bottomLogoLetters[introFrame - 12], textCursorX, 42, 20);
        }
    }

	/** connect state and drawing */
    synchronized void update() {
        // Handles one tick for the current state. Each branch draws into the buffer and requests a
        // repaint, and some branches also advance counters.
        switch (state) {
        // The boot splash adds one letter per tick. introFrame arrives at -1 from loading, so the
        // first tick draws letter 0. At tick 29 the screen is cleared, the title starts and the
        // logo arrays are dropped.
        case STATE_BOOT : 
            if (introFrame < 23) {
                introFrame++;
            }
            frameCounter++;
            if (frameCounter == 29) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, 96, 80);
                state = 1;
                melodyComposer.setBPM(123);
                appendMelody(titleMelodyNotes, titleMelodyDurations);
                melody = melodyComposer.getMelody();
                playMusic();
                frameCounter = 0;
                introFrame = 0;
                frameDelay = 300;
                topLogoLetters = null;
                bottomLogoLetters = null;
                System.gc();
                break;
            }
            // An exception from the splash drawing skips that tick's repaint.
            try {
                drawSplash();
                super.repaint(0, 0, 96, 80);
            } catch (Exception e) {
            }
            break;

        case STATE_TITLE : 
            drawTitle();
            super.repaint(0, 0, 96, 80);
            frameCounter++;
            break;

        case STATE_MAIN_MENU : 
            drawMenu("Main Menu", mainMenuItems);
            super.repaint(0, 0, 96, 80);
            break;

		// Tick order matters. The opponent moves first, so the ball is tested against its new
		// position, and lasers update only while their timer runs. tickTimers runs after
		// updateShots, so an item caught this tick takes effect in the same tick. The block flags
		// are checked after the repaint request, so the frame showing the last block break is
		// drawn before the demo screen.
		case STATE_PLAYING : 
            if (inGame) {
                moveOpponent();
                updateBall();
                if (leftEffectTimers[5] != 0) {
                    updateLeftLasers();
                }
                if (rightEffectTimers[5] != 0) {
                    updateRightLasers();
                }
                updateShots();
                tickTimers();
                drawPlayfield();
                super.repaint(1, 1, 94, 78);
				updateBlockFlags();  
                break;
            }
            // Before the serve, the banner shows the stage number, stageIndex + 1, over the
            // playfield. The colour is left white for the next clear.
            bufferGraphics.setColor(0xffffff);
            drawPlayfield();
            bufferGraphics.fillRect(12, 16, 72, 48);
            bufferGraphics.setFont(Font.getFont(0, 0, 16));
            bufferGraphics.setColor(0);
            bufferGraphics.drawRect(0, 0, 95, 79);
            bufferGraphics.drawRect(12, 16, 71, 47);
            bufferGraphics.drawRect(13, 17, 69, 45);
            bufferGraphics.drawString("Stage:" + (stageIndex + 1), 48, 34, 0x10 | 1);
            super.repaint(0, 0, 96, 80);
            bufferGraphics.setColor(0xffffff);
            break;

        case STATE_GAME_OVER : 
            drawGameOver();
            super.repaint(1, 1, 94, 78);
            frameCounter++;
            break;

        case STATE_NEXT_STAGE : 
            drawNextStage();
            super.repaint(1, 1, 94, 78);
            frameCounter++;
            break;

        // introFrame steps the picture in drawIntroFrame, and frameCounter gates keyPressed.
        case STATE_INTRO_SCENE : 
            drawIntroFrame();
            super.repaint(0, 0, 96, 80);
            frameCounter++;
            introFrame++;
            break;

        case STATE_ITEM_MENU : 
            drawSelectList("Item", itemMenuText);
            super.repaint(0, 0, 96, 80);
            break;

        // Runs one loadAssets step per tick for steps 0 to 9. At 10 it waits 700 ms, clears the
        // screen, switches to the splash with 150 ms ticks and sets introFrame to -1. The break
        // skips the increment, so the splash's own increment brings introFrame to 0.
        case STATE_LOADING : 
            try {
                if (introFrame >= 10) {
                    introFrame = -1;
                    Thread.sleep(700L);
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.fillRect(0, 0, 96, 80);
                    state = 0;
                    frameDelay = 150;
                    break;
                }
                loadAssets(introFrame);
                super.repaint(0, 0, 96, 80);
            } catch (Exception e) {
                // A failed step only prints its number; introFrame still advances, so loading
                // continues with the next step.
                System.out.println(introFrame);
            }
            introFrame++;
            break;

        case STATE_INSTRUCTION : 
            drawScrollList("Instruction", instructionText);
            super.repaint(0, 0, 96, 80);
            break;

		case STATE_CREDITS : 
            drawScrollList("Credits", creditsText);
            super.repaint(0, 0, 96, 80);
            break;

        case STATE_PAUSE_MENU : 
            drawMenu("Double Block", pauseMenuItems);
            super.repaint(0, 0, 96, 80);
            break;

        case STATE_KEY_CONTROLS : 
            drawScrollList("Key Controls", keyControlsText);
            super.repaint(0, 0, 96, 80);
            break;

        case STATE_PAUSE_VIEW : 
            drawPause();
            super.repaint(0, 0, 96, 80);
            break;

        case STATE_DEMO : 
            drawDemoScreen();
            super.repaint(0, 0, 96, 80);
            exitTicks++;
            break;
        }
    }

    /**
     * Appends each note with its duration to the composer in order. The first failure ends the
     * loop and keeps the notes added so far; callers then call getMelody to get the result.
     */
    public void appendMelody(int[] notes, int[] durations) {
        try {
            for (int i = 0; i < notes.length; i++) {
                melodyComposer.appendNote(notes[i], durations[i]);
            }
            
        } catch (Exception e) {
            return;
        }
        
    }

    /**
     * Does nothing when sound is off. Otherwise it stops whatever melody is playing and restarts
     * the current melody field from the beginning. The melody field is built first by the title
     * setup and again at the serve.
     */
    public void playMusic() {
        if (!soundOn) {
            return;
		}
		else {		
        	Melody.stop();
            melody.play();
		}
    }
}
