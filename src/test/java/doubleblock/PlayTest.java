/*
 * Covers serving, paddle movement, wall and paddle bounces, the opponent's following and block
 * hits. Tests drive keyPressed and update and read GameScreen's position and velocity fields.
 * playWithBallHeld stops the ball after the serve, so each test places the ball by hand and one
 * update shows a single bounce or hit.
 */
package doubleblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTestBase {
    @Test
    public void newGameShowsTheStageBoxThenAnyKeyServesAndThePaddleMovesWithinTheField() {
        openMainMenuEntry(0);
        game.update();
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        assertEquals(0, game.stageIndex);
        // On the stage box, pixel 12, 16 is black and the box area holds dark text. Key 53 serves,
        // and the first update puts the ball at 46, 32.
        assertEquals(0, pixel(12, 16));
        assertTrue("the stage text is drawn in the box", anyDarkPixel(20, 34, 56, 14));
        keys(53);
        assertTrue(game.inGame);
        game.update();
        assertEquals(46, game.ballX);
        assertEquals(32, game.ballY);
        // Key 56 moves the paddle 6 down and key 50 moves it 6 up, like the down and up codes: 34
        // to 40, then 34, 28 and 34.
        keys(56);
        assertEquals(40, game.playerY);
        keys(up);
        assertEquals(34, game.playerY);
        keys(50);
        assertEquals(28, game.playerY);
        keys(down);
        assertEquals(34, game.playerY);
        // Ten downs stop at 68, one pixel short of 80 less the paddle height of 11. Fifteen
        // presses of 50 stop at 1.
        for (int i = 0; i < 10; i++) {
            keys(down);
        }
        assertEquals(80 - 11 - 1, game.playerY);
        for (int i = 0; i < 15; i++) {
            keys(50);
        }
        assertEquals(1, game.playerY);
    }

    @Test
    public void continueStartsAtTheSavedStageAndNewGameAtTheFirst() throws Exception {
        // A fresh store's record 1 holds 0, so Continue starts at stage index 0.
        openMainMenuEntry(1);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        assertEquals("a fresh store continues at stage 1", 0, game.stageIndex);
        // After writing 2 to record 1 and quitting to the title, Continue starts at index 2. Its
        // left xs and right ys are read from offset 24, past the 14 blocks of stage one and the 10
        // of stage two.
        game.saveStore.writeRecord(1, new byte[] {2});
        keys(53, SELECT, up, up, SELECT);
        assertEquals(GameScreen.STATE_TITLE, game.state);
        openMainMenuEntry(1);
        assertEquals(2, game.stageIndex);
        for (int j = 0; j < 15; j++) {
            assertEquals(GameScreen.leftBlockXsSource[24 + j], game.leftBlockX[j]);
            assertEquals(GameScreen.blockYsSource[24 + j], game.rightBlockY[j]);
        }
        keys(53, SELECT, up, up, SELECT);
        // New game ignores the saved index and starts at 0.
        openMainMenuEntry(0);
        assertEquals(0, game.stageIndex);
        // With the store closed, reading the record fails, yet Continue still enters play.
        game.saveStore.close();
        keys(53, SELECT, up, up, SELECT);
        openMainMenuEntry(1);
        assertEquals("a store failure still starts play", GameScreen.STATE_PLAYING, game.state);
    }

    @Test
    public void wallsTurnTheBallAndAClippedMoveLandsOnTheWall() {
        playWithBallHeld();
        // From y 73 moving 4 down, the move is clipped so the ball lands on 75. The next update,
        // from x 91, turns ballDY to -4 and ends at x 85, 6 left of 91.
        game.ballY = 73;
        game.ballDY = 4;
        game.lastBallDY = 4;
        game.ballDX = 6;
        game.update();
        assertEquals(75, game.ballY);
        game.ballX = 91;
        game.update();
        assertEquals(-4, game.ballDY);
        assertEquals(85, game.ballX);
        // At the top-left corner with lastBallDY -4, both directions turn: y goes to 4 and x to 6.
        game.ballY = 0;
        game.ballX = 0;
        game.lastBallDY = -4;
        game.update();
        assertEquals(4, game.ballY);
        assertEquals(6, game.ballX);
    }

    @Test
    public void paddlesTurnTheBallAndTheirMotionAddsSpinWithinFive() {
        playWithBallHeld();
        // Each case hits the player paddle from x 40 moving 6 left. The ball stops at 36 and
        // ballDX turns to 6, and ballDY ends at 5, -5 and 1, with lastBallDY matching it.
        int[][] cases = {
            // ballDY, playerVelocity, ballDY after the bounce
            {5, 6, 5}, {-5, -6, -5}, {-1, 6, 1},
        };
        for (int[] c : cases) {
            game.ballX = 40;
            game.ballY = game.playerY + 2;
            game.ballDY = c[0];
            game.ballDX = -6;
            game.playerVelocity = c[1];
            game.update();
            assertEquals(36, game.ballX);
            assertEquals(6, game.ballDX);
            assertEquals(c[2], game.ballDY);
            assertEquals(c[2], game.lastBallDY);
        }
        // From x 50 moving right into the opponent's paddle, the ball stops at 55 and turns to -6.
        game.ballX = 50;
        game.ballY = game.opponentY + 2;
        game.ballDY = 0;
        game.ballDX = 6;
        game.opponentVelocity = 0;
        game.update();
        assertEquals(55, game.ballX);
        assertEquals(-6, game.ballDX);
    }

    @Test
    public void theOpponentFollowsTheBallUnlessTheRollIsZero() {
        playWithBallHeld();
        // With the ball low at y 70, a roll of 1 moves the opponent from 34 to 40. A roll of 0 on
        // the next update puts it back at 34.
        game.ballY = 70;
        rollAlways(1);
        game.update();
        assertEquals(40, game.opponentY);
        rollAlways(0);
        game.update();
        assertEquals(34, game.opponentY);
    }

    @Test
    public void blockHitsFollowTheBlockType() {
        playWithBallHeld();
        // Each of types 0 to 2 turns the ball at x 27 going right. Type 1 stays in place with its
        // type set to 0, and the other two types are removed.
        for (int type = 0; type < 3; type++) {
            game.leftBlockType[0] = type;
            hitFirstLeftBlock();
            assertEquals(27, game.ballX);
            assertEquals(6, game.ballDX);
            assertEquals(type == 1 ? 34 : 300, game.leftBlockY[0]);
            assertEquals(type == 1 ? 0 : type, game.leftBlockType[0]);
            game.leftBlockY[0] = 34;
            game.leftBlockX[0] = 22;
        }
        // After the three hits there is one right shot, with velocity 4, starting at 22 + 4 + 4 =
        // 30.
        assertEquals(1, game.rightShotCount);
        assertEquals(4, game.rightShotVelocity[0]);
        assertEquals(22 + 4 + 4, game.rightShotX[0]);
        // With six drops already counted, a type 2 hit still removes the block but adds no seventh
        // shot.
        game.rightShotCount = 6;
        game.leftBlockType[0] = 2;
        hitFirstLeftBlock();
        assertEquals("a seventh drop on a side in one stage drops nothing", 6, game.rightShotCount);
        assertEquals(300, game.leftBlockY[0]);
    }
}
