/*
 * Plays flights from start to finish through the harness and checks landing, scoring, goal
 * completion and quick play. flyInto places the player just before an object at mid height, gives
 * it 8 px per step, and steps up to ten times until the mode reaches 1024. Several tests use
 * flyInto to trigger a single contact. Shared statics such as highScores[0] and unlockedLevel are
 * restored in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends Harness {

    @Test
    public void aFlightLandsAndIsScored() throws Exception {
        boot();
        int best = GameScreen.highScores[0];
        try {
            // Zeroing level 0's best score makes any score from this flight the new best, so the
            // save can be checked.
            GameScreen.highScores[0] = 0;
            play(0, 0);
            // The first two presses of 53 pass through modes 2 and 8; the next four, eight frames
            // apart, build power before the run-up ends in mode 16.
            press(53);
            assertEquals(2, GameScreen.mode);
            press(53);
            assertEquals(8, GameScreen.mode);
            for (int i = 0; i < 4; i++) {
                press(53);
                frames(8);
            }
            assertTrue(GameScreen.powerLevel > 0);
            assertTrue(stepUntil(16, 100));
            assertTrue(frames(10));
            GameScreen.aimAngle = 40;
            press(53);
            assertTrue(GameScreen.mode == 32 || GameScreen.mode == 64);
            assertTrue(stepUntil(1024, 2000));
            // distance is read before the scoring frame. That frame moves to 2048 and sets
            // distanceScore to distance >> 11; for example, 40960 gives 20.
            int distance = GameScreen.distance;
            assertTrue(frames(1));
            assertEquals(2048, GameScreen.mode);
            assertEquals(distance >> 11, GameWorld.distanceScore);
            assertTrue(GameWorld.distanceScore > 0);
            assertEquals(GameWorld.baseScore + GameWorld.distanceScore + GameWorld.bonusScore, GameWorld.score);
            tally();
            // Tally shows 256 after a completed level and 128 otherwise, and stores the score both
            // as level 0's best and in the saved record's second entry.
            assertEquals(GameWorld.levelComplete ? 256 : 128, GameScreen.screenState);
            assertEquals(GameWorld.score, GameScreen.highScores[0]);
            assertEquals(GameWorld.score, saved()[1]);
        } finally {
            GameScreen.highScores[0] = best;
        }
    }

    /**
     * Red Rocks: rolling onto a strong pad sends the player up at 60000, past the int range of a
     * squared length; the flight goes on to a real landing.
     */
    @Test
    public void aStrongPadPushFromTheGroundKeepsTheFlightGoing() throws Exception {
        play(12, 0);
        Mob pad = GameScreen.enemies[0];
        Mob player = GameWorld.player;
        player.active = true;
        player.moving = true;
        // The player starts on the ground 4 px left of the pad, moving at 7872 per step (about 7.7
        // px), so it reaches the pad within the two frames.
        player.position.set(pad.position.x - (4 << 10), 0);
        player.velocity.set(7872, 0);
        GameScreen.mode = 256;
        assertTrue(frames(2));
        assertEquals(256, GameScreen.mode);
        assertTrue(player.position.y > 0);
        assertTrue(stepUntil(1024, 2000));
        // The landing must come below 3000, which is under 3 px.
        assertTrue(player.landed);
        assertTrue(player.position.y < 3000);
    }

    /**
     * Beacon Point: one catch uses up its catcher's timer, so it breaks up (its dying frames).
     */
    @Test
    public void beaconPointsCatcherBreaksUpWhenItCatches() throws Exception {
        play(10, 0);
        Mob catcher = GameScreen.enemies[0];
        assertTrue(flyInto(catcher));
        assertTrue(catcher.dying);
    }

    /**
     * The player flies level into m from 20 px before it; true once the flight has ended.
     */
    private static boolean flyInto(Mob m) throws Exception {
        Mob player = GameWorld.player;
        player.active = true;
        player.moving = true;
        // m.height >> 1 is half the object's height, so the player meets it at mid height; at 8 px
        // per step, the 20 px gap closes within three steps.
        player.position.set(m.position.x - (20 << 10), m.position.y + (m.height >> 1));
        player.velocity.set(8 << 10, 0);
        GameScreen.mode = 256;
        return stepUntil(1024, 10);
    }

    @Test
    public void reachingTheGoalCompletesAndUnlocksTheLevel() throws Exception {
        boot();
        int unlocked = GameScreen.unlockedLevel;
        try {
            int level = 0;
            // Finds the first level that loads and has a goal object; the loop has no bound, so
            // some level must have one.
            while (!GameWorld.loadLevel(level) || GameWorld.goalObject == null) {
                level++;
            }
            // Setting unlockedLevel to this level means completing it unlocks level + 1, which is
            // also written to the saved record's first entry.
            GameScreen.unlockedLevel = level;
            play(level, 0);
            assertTrue(flyInto(GameWorld.goalObject));
            assertTrue(GameWorld.levelComplete);
            tally();
            assertEquals(256, GameScreen.screenState);
            assertEquals(level + 1, GameScreen.unlockedLevel);
            assertEquals(level + 1, saved()[0]);
        } finally {
            GameScreen.unlockedLevel = unlocked;
        }
    }

    @Test
    public void quickPlayStartsAnUnlockedLevel() throws Exception {
        boot();
        int unlocked = GameScreen.unlockedLevel;
        try {
            GameScreen.unlockedLevel = 2;
            // Quick play is checked five times; each pick must be a character from 0 to 2 and a
            // level no higher than unlockedLevel, equal to the loaded levelIndex.
            for (int i = 0; i < 5; i++) {
                mainMenu();
                press(56);
                assertEquals(34, MenuState.items[MenuState.cursor]);
                press(-6);
                assertEquals(16, GameScreen.screenState);
                assertTrue(frames(2));
                assertEquals(32, GameScreen.screenState);
                assertTrue(GameScreen.character >= 0 && GameScreen.character <= 2);
                assertTrue(GameScreen.currentLevel <= 2);
                assertEquals(GameScreen.currentLevel, GameWorld.levelIndex);
            }
        } finally {
            GameScreen.unlockedLevel = unlocked;
        }
    }
}
