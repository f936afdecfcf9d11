/*
 * Checks the run-up, power and launch stages. runUp starts level 0 and presses 53 twice to reach
 * the run-up, mode 8. hit sets both reel offsets to the given values, hides the bonus, and returns
 * the power that one press of 53 adds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest extends Harness {

    private static void runUp() throws Exception {
        play(0, 0);
        press(53);
        press(53);
        assertEquals(8, GameScreen.mode);
    }

    private static int hit(int left, int right) throws Exception {
        GameScreen.bonusVisible = false;
        GameScreen.leftReelOffset = left;
        GameScreen.rightReelOffset = right;
        int before = GameScreen.powerLevel;
        press(53);
        return GameScreen.powerLevel - before;
    }

    @Test
    public void runUpReachesTheLineThenAimsAndLaunches() throws Exception {
        runUp();
        int x = Stage.position.x;
        assertTrue(frames(1));
        // One frame advances the stage by getSpeedRate() << 8; for example, a rate of 4 moves
        // 1024, which is one pixel.
        assertEquals(x + (GameScreen.getSpeedRate() << 8), Stage.position.x);
        assertTrue(stepUntil(16, 200));
        // The run-up stops exactly at progressLimit, in mode 16.
        assertEquals(GameScreen.progressLimit, Stage.position.x);
        GameScreen.powerLevel = GameScreen.maxPower;
        int angle = GameScreen.aimAngle;
        assertTrue(frames(5));
        // At full power the aim angle rises by at least 40 over five frames.
        assertTrue(GameScreen.aimAngle >= angle + 40);
        GameScreen.aimAngle = 45;
        press(53);
        assertEquals(32, GameScreen.mode);
        // A press at angle 45 goes to mode 32, then 64, one frame later 128, and then flight mode
        // 256 with the player moving right.
        assertTrue(stepUntil(64, 200));
        assertTrue(frames(1));
        assertEquals(128, GameScreen.mode);
        assertTrue(stepUntil(256, 10));
        assertTrue(GameWorld.player.velocity.x > 0);
    }

    @Test
    public void wellTimedPressesGiveMorePowerUpToTheMaximum() throws Exception {
        runUp();
        GameScreen.powerLevel = 0;
        int good = hit(0, 0);
        // Offsets 0,0 gain more power than -200,200, and both gain some; a third press straight
        // after gains nothing.
        int bad = hit(-200, 200);
        assertTrue(good > bad);
        assertTrue(bad > 0);
        int power = GameScreen.powerLevel;
        press(53);
        assertEquals(power, GameScreen.powerLevel);
        // One below maxPower plus a well-timed hit clamps the power at maxPower.
        GameScreen.powerLevel = GameScreen.maxPower - 1;
        hit(0, 0);
        assertEquals(GameScreen.maxPower, GameScreen.powerLevel);
    }

    @Test
    public void launchComesOnlyAtLaunchTime() throws Exception {
        runUp();
        assertTrue(stepUntil(16, 200));
        GameScreen.powerLevel = 0;
        // With no power and a hit just made, a press in mode 16 does not launch; ten frames later
        // a press does, setting launchTime 50 ahead.
        GameScreen.lastHitTime = GameScreen.menuTime;
        press(53);
        assertEquals(16, GameScreen.mode);
        assertTrue(frames(10));
        press(53);
        assertEquals(64, GameScreen.mode);
        assertEquals(GameScreen.menuTime + 50, Stage.launchTime);
        // Pushing launchTime further out holds mode 64 with the player inactive for five frames;
        // the sixth frame makes the player active in mode 128.
        Stage.launchTime = GameScreen.menuTime + 300;
        assertTrue(frames(5));
        assertEquals(64, GameScreen.mode);
        assertFalse(GameWorld.player.active);
        assertTrue(frames(1));
        assertEquals(128, GameScreen.mode);
        assertTrue(GameWorld.player.active);
    }
}
