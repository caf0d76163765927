package doubleblock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DoubleBlock in MicroEmulator's headless host with the game's phone profile, stops its
 * game thread, and drives it as the phone does: keys through keyPressed, ticks through update.
 * What the Siemens stand-in plays or vibrates is read from System.out.
 */
public abstract class GameTestBase {
    static final int SELECT = -4;
    static final int SOFT1 = -12;
    static String[] mainMenuItems;
    static String[] pauseMenuItems;
    static String[] topLogoLetters;
    static String[] bottomLogoLetters;
    DoubleBlock midlet;
    GameScreen game;
    int up;
    int down;
    int right;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PrintStream systemOut = System.out;

    @BeforeClass
    public static void keepStaticTexts() {
        mainMenuItems = GameScreen.mainMenuItems.clone();
        pauseMenuItems = GameScreen.pauseMenuItems.clone();
        topLogoLetters = GameScreen.topLogoLetters;
        bottomLogoLetters = GameScreen.bottomLogoLetters;
    }

    @Before
    public void startMidlet() throws Exception {
        // The game changes these static texts as it runs; each test starts from the first ones.
        GameScreen.mainMenuItems = mainMenuItems.clone();
        GameScreen.pauseMenuItems = pauseMenuItems.clone();
        GameScreen.topLogoLetters = topLogoLetters;
        GameScreen.bottomLogoLetters = bottomLogoLetters;
        Headless.main(new String[] {"--device", "doubleblock/device.xml", "--appclassloader", "system",
            "doubleblock.DoubleBlock"});
        midlet = (DoubleBlock) MIDletBridge.getCurrentMIDlet();
        game = midlet.canvas;
        game.stop();
        midlet.gameThread.join();
        up = game.getKeyCode(Canvas.UP);
        down = game.getKeyCode(Canvas.DOWN);
        right = game.getKeyCode(Canvas.RIGHT);
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOut() {
        System.setOut(systemOut);
    }

    String printed() {
        return printed.toString();
    }

    void keys(int... codes) {
        for (int code : codes) {
            game.keyPressed(code);
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.update();
        }
    }

    void toState(int state) {
        for (int i = 0; i < 100 && game.state != state; i++) {
            game.update();
        }
    }

    /** Opens main menu entry index from the title. */
    void openMainMenuEntry(int index) {
        toState(GameScreen.STATE_TITLE);
        keys(SELECT);
        for (int i = 0; i < index; i++) {
            keys(down);
        }
        keys(SELECT);
    }

    /** New game and the serve, with the ball then held still so that only what a test moves moves. */
    void playWithBallHeld() {
        openMainMenuEntry(0);
        keys(53);
        game.ballDY = 0;
        game.ballDX = 0;
    }

    /** Sends the ball left into the first left block (stage 1: x 22, y 34), 6 pixels a tick. */
    void hitFirstLeftBlock() {
        game.ballX = 32;
        game.ballY = 36;
        game.ballDY = 0;
        game.ballDX = -6;
        game.update();
    }

    /** Every roll of the opponent's randomInt gives roll % range. */
    void rollAlways(final int roll) {
        game.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        game.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    boolean anyDarkPixel(int x, int y, int width, int height) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                if (pixel(i, j) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
