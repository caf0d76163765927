/*
 * Checks what caught items and their effects do to play. Each test serves with the ball held
 * still, sets GameScreen's shot, block, laser and effect-timer arrays directly, and steps update
 * one tick at a time. leftEffectTimers and rightEffectTimers hold one timer per effect slot for
 * each side, and the tests start slots 0 to 5 by setting a timer to 150. Outcomes are read back
 * from the same public fields, with 300 as the coordinate of a removed block, a caught item or a
 * parked laser.
 */
package doubleblock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest extends GameTestBase {
    @Test
    public void anItemIsCaughtOnlyAtThePaddleFront() {
        playWithBallHeld();
        game.shotType[0] = 1;
        game.shotX[0] = 40;
        // The item starts level with the paddle's bottom edge (playerY + playerHeight) and moves 4
        // left a tick, so the first update only carries it from 40 to 36.
        game.shotY[0] = game.playerY + game.playerHeight;
        game.shotVelocity[0] = -4;
        game.update();
        assertEquals("an item level with the paddle's bottom passes", 36, game.shotX[0]);
        // Two pixels below the paddle top the same item is caught. Its x becomes 300, left slot 1
        // reads 149 after this update, and the paddle is 18 high instead of 11.
        game.shotY[0] = game.playerY + 2;
        game.update();
        assertEquals(300, game.shotX[0]);
        assertEquals(149, game.leftEffectTimers[1]);
        assertEquals(18, game.playerHeight);
        // With the timer at 1, the next update still leaves height 18. Height 11 and the first bar
        // image come back only on the update after that.
        game.leftEffectTimers[1] = 1;
        game.update();
        assertEquals(18, game.playerHeight);
        game.update();
        assertEquals(11, game.playerHeight);
        assertEquals(game.barImages[0], game.playerPaddleImage);
    }

    @Test
    public void blockDistanceChangesOnlyWithinItsRangeAndRemovedBlocksStayRemoved() {
        playWithBallHeld();
        // Left block 1 is removed first so that the distance changes can be seen not to bring it
        // back.
        game.leftBlockX[1] = 300;
        // Left slot 0 and then right slot 0 each get one update at 150. Together they leave the
        // paddles at 35 and 57 and the first blocks at 25 and 66, and right slot 0 is cleared.
        game.leftEffectTimers[0] = 150;
        game.update();
        game.rightEffectTimers[0] = 150;
        game.update();
        assertEquals(35, game.playerX);
        assertEquals(57, game.opponentX);
        assertEquals(25, game.leftBlockX[0]);
        assertEquals(66, game.rightBlockX[0]);
        assertEquals(0, game.rightEffectTimers[0]);
        // Right slot 4, run twice, moves everything back by 5: player from 35 to 30, opponent from
        // 57 to 62, and left block 0 from 25 to 20. Left block 1 stays at 300.
        for (int i = 0; i < 2; i++) {
            game.rightEffectTimers[4] = 150;
            game.update();
        }
        assertEquals(30, game.playerX);
        assertEquals(62, game.opponentX);
        assertEquals(20, game.leftBlockX[0]);
        assertEquals(300, game.leftBlockX[1]);
    }

    @Test
    public void replaceBlockMirrorsTheSidesOnceWhoeverCaughtIt() {
        playWithBallHeld();
        // Left block 0 is removed before the mirror. After it, right block 0 is the removed one,
        // and left block 0 is present at x 22, y 34.
        game.leftBlockY[0] = 300;
        // Both sides hold the replace item in the same update. The single swap and a timer sum of
        // 0 show that it ran once and cleared both timers.
        game.leftEffectTimers[2] = 150;
        game.rightEffectTimers[2] = 150;
        game.update();
        assertEquals(300, game.rightBlockY[0]);
        assertEquals(34, game.leftBlockY[0]);
        assertEquals(22, game.leftBlockX[0]);
        assertEquals(0, game.leftEffectTimers[2] + game.rightEffectTimers[2]);
    }

    @Test
    public void thePowerBallGoesThroughBlocksItDamagesFor75Ticks() {
        playWithBallHeld();
        // With right slot 3 running, the ball sent into left block 0 removes it and keeps ballDX
        // at -6 instead of turning.
        game.rightEffectTimers[3] = 150;
        hitFirstLeftBlock();
        assertEquals(300, game.leftBlockY[0]);
        assertEquals(-6, game.ballDX);
        // The ball is stopped so that only the timer changes. The update inside hitFirstLeftBlock
        // plus 73 ticks is 74 updates, and 150 less 2 for each leaves 2; the 75th update reaches
        // 0.
        game.ballDX = 0;
        ticks(73);
        assertEquals(2, game.rightEffectTimers[3]);
        game.update();
        assertEquals(0, game.rightEffectTimers[3]);
    }

    @Test
    public void laserKeysFireIntoFreeSlotsAndLasersStopAtBlocksOrThePaddle() {
        playWithBallHeld();
        // Without the laser item, key 53 fires nothing: leftLaserY[0] stays at 300.
        keys(53);
        assertEquals(300, game.leftLaserY[0]);
        game.leftEffectTimers[5] = 150;
        // With left slot 5 set, 53 fills laser slot 0 at x 36, y 38, and the right key fills slot
        // 1 with speed 10. The state is still PLAYING after all three keys.
        keys(53, right, right);
        assertEquals(38, game.leftLaserY[0]);
        assertEquals(36, game.leftLaserX[0]);
        assertEquals(10, game.leftLaserSpeed[1]);
        assertEquals(GameScreen.STATE_PLAYING, game.state);
        // Laser 0 is set where it meets right block 0, and laser 1 two pixels into the opponent's
        // paddle. One update removes that block and parks both lasers at 300.
        game.leftLaserX[0] = 51;
        game.leftLaserY[0] = 34;
        game.leftLaserX[1] = 45;
        game.leftLaserY[1] = game.opponentY + 2;
        rollAlways(1);
        game.update();
        assertEquals(300, game.rightBlockY[0]);
        assertEquals(300, game.leftLaserX[0]);
        assertEquals(300, game.leftLaserX[1]);
        // Counting the update above, this makes 49 updates. 150 less 3 for each leaves 3.
        ticks(48);
        assertEquals(3, game.leftEffectTimers[5]);
        // A last shot goes out while time remains. The next update clears the timer, and only the
        // update after that parks laser 0, even though it sits at x 0.
        keys(53);
        game.leftLaserX[0] = 0;
        game.update();
        assertEquals(0, game.leftEffectTimers[5]);
        game.update();
        assertEquals("a laser is parked once its item has run out", 300, game.leftLaserX[0]);
    }

    @Test
    public void theOpponentFiresOnItsHighestRollAndItsLaserStopsAtBlocksOrThePaddle() {
        playWithBallHeld();
        // A roll of 2 fires no opponent laser. A roll of 3 fires slot 0 at opponentX - 9 - 10.
        game.rightEffectTimers[5] = 150;
        rollAlways(2);
        game.update();
        assertEquals(300, game.rightLaserX[0]);
        rollAlways(3);
        game.update();
        assertEquals(game.opponentX - 9 - 10, game.rightLaserX[0]);
        // Right laser 0 set on left block 0 (x 30, y 34), and laser 1 moving at -10 two pixels
        // into the player's paddle, are both parked at 300 on one update. Left block 0 is removed.
        game.rightLaserX[0] = 30;
        game.rightLaserY[0] = 34;
        game.rightLaserX[1] = 45;
        game.rightLaserY[1] = game.playerY + 2;
        game.rightLaserSpeed[1] = -10;
        rollAlways(1);
        game.update();
        assertEquals(300, game.leftBlockY[0]);
        assertEquals(300, game.rightLaserX[0]);
        assertEquals(300, game.rightLaserX[1]);
    }
}
