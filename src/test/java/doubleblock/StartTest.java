/*
 * Follows the game's start from the loading steps through the splash to the title and the main
 * menu, and checks the midlet's lifecycle and its save store. With the game thread stopped, tests
 * step update by hand. The title melody is read from the line that Melody.play prints to
 * System.out.
 */
package doubleblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestBase {
    @Test
    public void loadingStepsAndSplashLeadToTheTitleAndItsMelody() {
        // The game thread may have run a load step before it was stopped.
        for (int i = 0; i < 10 && game.introFrame < 10; i++) {
            // introFrame counts load steps, so the loop stops once it reaches 10, whether or not
            // the thread ran one step first.
            game.update();
        }
        // After ten steps every image array and single image is loaded, and the last progress cell
        // shows dark pixels in x 72..76, y 51..58.
        Image[][] arrays = {game.ballImages, game.barImages, game.blockImages, game.itemImages,
            game.laserImages, game.endImages};
        for (Image[] images : arrays) {
            for (Image image : images) {
                assertNotNull(image);
            }
        }
        Image[] single = {game.titleBackground, game.nextStageImage, game.gameOverImage, game.endingImage,
            game.menuPointerImage, game.menuImage, game.scrollImage};
        for (Image image : single) {
            assertNotNull(image);
        }
        assertTrue("the tenth step fills the last progress cell", anyDarkPixel(72, 51, 5, 8));
        // One update opens the boot splash, and twelve ticks draw the top logo letters in y
        // 24..35. After 29 updates the screen is still the splash with no melody; the 30th reaches
        // the title and plays 22 notes at 123 BPM.
        game.update();
        assertEquals(GameScreen.STATE_BOOT, game.state);
        ticks(12);
        assertTrue("the top logo letters are drawn", anyDarkPixel(0, 24, 96, 12));
        ticks(16);
        assertEquals(GameScreen.STATE_BOOT, game.state);
        assertFalse(printed().contains("Melody"));
        game.update();
        assertEquals(GameScreen.STATE_TITLE, game.state);
        assertTrue(printed().contains("Melody: playing 22 notes at 123 BPM"));
    }

    @Test
    public void aResumeAfterAPauseKeepsTheOneGameThread() throws Exception {
        // The thread the start ran was stopped for the tests, so a fresh one runs here.
        game.running = true;
        // A new Thread replaces the stopped one. Start, pause and start through the host must
        // leave it alive, and the test stops and joins it so it does not run on.
        midlet.gameThread = new Thread(game);
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.startApp();
        host.pauseApp();
        host.startApp();
        assertTrue(midlet.gameThread.isAlive());
        game.stop();
        midlet.gameThread.join();
    }

    @Test
    public void anyKeySkipsTheSplash() {
        // A key on the splash goes straight to the title and starts its melody.
        toState(GameScreen.STATE_BOOT);
        keys(53);
        assertEquals(GameScreen.STATE_TITLE, game.state);
        assertTrue(printed().contains("Melody: playing 22 notes at 123 BPM"));
    }

    @Test
    public void onlySelectOpensTheMainMenuFromTheTitle() {
        toState(GameScreen.STATE_TITLE);
        // On the title, neither down nor 53 opens the menu. SELECT does, with selection 0.
        keys(down, 53);
        assertEquals(GameScreen.STATE_TITLE, game.state);
        keys(SELECT);
        assertEquals(GameScreen.STATE_MAIN_MENU, game.state);
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void mainMenuWrapsAtBothEndsAndSoftKeyReturnsToTheTitle() {
        toState(GameScreen.STATE_TITLE);
        // Up from entry 0 wraps to 8 and down from 8 wraps to 0, so the menu has nine entries.
        // SOFT1 (-12) returns to the title.
        keys(SELECT, up);
        assertEquals(8, game.menuSelection);
        game.update();
        keys(down);
        assertEquals(0, game.menuSelection);
        keys(SOFT1);
        assertEquals(GameScreen.STATE_TITLE, game.state);
    }

    @Test
    public void exitFromTheMainMenuDestroysTheMidlet() {
        toState(GameScreen.STATE_TITLE);
        // Up from 0 reaches the last entry, and selecting it destroys the midlet, leaving its
        // canvas null.
        keys(SELECT, up, SELECT);
        assertNull(midlet.canvas);
    }

    @Test
    public void aNewSaveStoreGetsOneOneByteRecordOnlyOnce() throws Exception {
        // A new store gets record 1, holding a single 0 byte. A second GameScreen opening the same
        // store adds no record 2, so reading record 2 throws.
        assertEquals(1, game.saveStore.readRecord(1).length);
        assertEquals(0, game.saveStore.readRecord(1)[0]);
        GameScreen again = new GameScreen(midlet, midlet.display);
        try {
            again.saveStore.readRecord(2);
            fail("a store that has its record gets no second one");
        } catch (Exception expected) {
        }
    }
}
