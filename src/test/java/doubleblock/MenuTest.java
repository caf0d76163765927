/*
 * Walks the menus and the screens shown between stages using keyPressed and update. Each test
 * checks the state field, the static menu label arrays, the save store, or pixels of the back
 * buffer. Several tests set state or block arrays by hand and then count ticks. This shows how
 * many updates a screen lets pass before it accepts a key.
 */
package doubleblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {
    @Test
    public void oneSideOutOfBlocksGivesTheDemoScreenAndALaterKeyExits() {
        playWithBallHeld();
        // Both sides lose all 14 blocks in one update, and the state stays PLAYING. Giving the
        // left side back block 0 makes the next update open the demo screen.
        for (int j = 0; j < 14; j++) {
            game.leftBlockY[j] = 300;
            game.rightBlockY[j] = 300;
        }
        game.update();
        assertEquals("both sides empty at once changes nothing", GameScreen.STATE_PLAYING, game.state);
        game.leftBlockY[0] = 34;
        game.update();
        assertEquals(GameScreen.STATE_DEMO, game.state);
        // After three ticks a key still leaves the canvas set. After one more update, a key
        // destroys the midlet and its canvas becomes null.
        ticks(3);
        keys(53);
        assertNotNull(midlet.canvas);
        game.update();
        keys(53);
        assertNull(midlet.canvas);
    }

    @Test
    public void listScreensScrollWithinTheirListsAndReturnToTheTitle() {
        // Each row holds a main menu index, the state it opens and the text array that screen
        // lists.
        Object[][] screens = {
            {2, GameScreen.STATE_INSTRUCTION, GameScreen.instructionText},
            {3, GameScreen.STATE_KEY_CONTROLS, GameScreen.keyControlsText},
            {6, GameScreen.STATE_ITEM_MENU, GameScreen.itemMenuText},
            {7, GameScreen.STATE_CREDITS, GameScreen.creditsText},
        };
        for (Object[] screen : screens) {
            openMainMenuEntry((Integer) screen[0]);
            assertEquals(screen[1], game.state);
            // Up at the top keeps scrollOffset at 0. Twenty downs stop at the array length minus
            // 5, whatever that length is.
            keys(up);
            assertEquals(0, game.scrollOffset);
            for (int i = 0; i < 20; i++) {
                keys(down);
            }
            assertEquals(((String[]) screen[2]).length - 5, game.scrollOffset);
            // The update draws the screen so that pixel 93, 67 can show the thumb at its lowest
            // place. SELECT then returns to the title and resets the offset to 0.
            game.update();
            assertEquals("the scroll thumb is drawn at the bottom", 0, pixel(93, 67));
            keys(SELECT);
            assertEquals(GameScreen.STATE_TITLE, game.state);
            assertEquals(0, game.scrollOffset);
        }
    }

    @Test
    public void soundAndVibratorSwitchBothMenusLabelsAndWhatABlockHitPlays() {
        // Entry 4 and then entry 5 switch sound and vibrator off. The labels change in both the
        // main and the pause arrays, which is why GameTestBase restores the arrays before each
        // test.
        openMainMenuEntry(4);
        keys(down, SELECT);
        assertEquals("Sound off", GameScreen.mainMenuItems[4]);
        assertEquals("Sound off", GameScreen.pauseMenuItems[3]);
        assertEquals("Vibrator off", GameScreen.mainMenuItems[5]);
        assertEquals("Vibrator off", GameScreen.pauseMenuItems[4]);
        // Five ups from entry 5 reach entry 0, and 53 serves. With both switched off, the block
        // hit removes the block but prints nothing.
        keys(up, up, up, up, up, SELECT, 53);
        game.ballDY = 0;
        game.ballDX = 0;
        printed.reset();
        hitFirstLeftBlock();
        assertEquals(300, game.leftBlockY[0]);
        assertEquals("", printed());
        // SELECT pauses. Three downs reach pause entry 3, and the next down reaches entry 4, so
        // both switches are turned back on.
        keys(SELECT, down, down, down, SELECT, down, SELECT);
        assertEquals("Sound on", GameScreen.mainMenuItems[4]);
        assertEquals("Sound on", GameScreen.pauseMenuItems[3]);
        assertEquals("Vibrator on", GameScreen.mainMenuItems[5]);
        assertEquals("Vibrator on", GameScreen.pauseMenuItems[4]);
        // Three ups from pause entry 4 reach entry 1, which resumes play. The restored block's hit
        // then prints a one-note melody and a 150 ms vibration.
        keys(up, up, up, SELECT);
        game.leftBlockY[0] = 34;
        game.leftBlockX[0] = 22;
        hitFirstLeftBlock();
        assertTrue(printed().contains("Melody: playing 1 notes at 160 BPM"));
        assertTrue(printed().contains("Vibrator: vibrating for 150 ms"));
    }

    @Test
    public void pauseMenuEntriesDoWhatTheySay() {
        playWithBallHeld();
        // Pause entry 0 opens the pause view. After an update, its box puts dark text pixels
        // somewhere in x 20..75, y 34..47.
        keys(SELECT);
        assertEquals(GameScreen.STATE_PAUSE_MENU, game.state);
        keys(SELECT);
        assertEquals(GameScreen.STATE_PAUSE_VIEW, game.state);
        game.update();
        assertTrue("the pause box shows its text", anyDarkPixel(20, 34, 56, 14));
        // SELECT in the pause view brings back the pause menu, and entry 1 resumes a game that is
        // still served.
        keys(SELECT, down, SELECT);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        assertTrue(game.inGame);
        // Entry 5 opens the key controls, and SELECT there goes back to play, not to the title.
        keys(SELECT, down, down, down, down, down, SELECT);
        assertEquals(GameScreen.STATE_KEY_CONTROLS, game.state);
        keys(SELECT);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        // Pause entry 2 leaves play waiting for a serve, with the ball moved from x 60 back to 40.
        game.ballX = 60;
        keys(SELECT, down, down, SELECT);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        assertFalse(game.inGame);
        assertEquals(40, game.ballX);
        // The pause menu wraps upward from entry 0. Two ups reach the entry that returns to the
        // title, and one up reaches the last entry, which destroys the midlet.
        keys(53, SELECT, up, up, SELECT);
        assertEquals(GameScreen.STATE_TITLE, game.state);
        openMainMenuEntry(0);
        keys(53, SELECT, up, SELECT);
        assertNull(midlet.canvas);
    }

    @Test
    public void gameOverRestartsTheStageOnAKeyAfterEightTicks() {
        playWithBallHeld();
        // Game over is set by hand. A key after eight ticks is ignored; after a ninth update a key
        // restarts play unserved, with removed left block 0 back at y 34.
        game.leftBlockY[0] = 300;
        game.state = GameScreen.STATE_GAME_OVER;
        ticks(8);
        keys(53);
        assertEquals(GameScreen.STATE_GAME_OVER, game.state);
        game.update();
        keys(53);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        assertFalse(game.inGame);
        assertEquals(34, game.leftBlockY[0]);
    }

    @Test
    public void nextStageMovesToTheNextLayoutAndTickAndSavesTheStage() throws Exception {
        playWithBallHeld();
        // The next-stage screen also takes its key after nine updates. It moves to stage index 1
        // with frameDelay 145 and the left xs from leftBlockXsSource at 14, past the 14 blocks of
        // the first stage, and writes 1 to record 1.
        game.state = GameScreen.STATE_NEXT_STAGE;
        ticks(9);
        keys(53);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        assertEquals(1, game.stageIndex);
        assertEquals(145, game.frameDelay);
        for (int j = 0; j < 10; j++) {
            assertEquals(GameScreen.leftBlockXsSource[14 + j], game.leftBlockX[j]);
        }
        assertEquals(1, game.saveStore.readRecord(1)[0]);
    }

    @Test
    public void endingFramesThenAKeyReturnToTheMainMenu() {
        playWithBallHeld();
        // From frame 0 of the intro scene at stage index 4, thirteen ticks reach the last end
        // image, sampled as 0x303030 at 70, 40. A key then opens the main menu with stageIndex
        // reset to 0.
        game.stageIndex = 4;
        game.state = GameScreen.STATE_INTRO_SCENE;
        game.introFrame = 0;
        ticks(13);
        assertEquals("the last end image is drawn", 0x303030, pixel(70, 40));
        keys(53);
        assertEquals(GameScreen.STATE_MAIN_MENU, game.state);
        assertEquals(0, game.stageIndex);
    }
}
