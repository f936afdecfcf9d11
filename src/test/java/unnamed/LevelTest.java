/*
 * Checks each of the sixteen levels through the shared test harness. Each level must load with a
 * bounded object list, with the player last and with frame indices its sprite sheets hold. Each
 * level must also be won by one of a fixed grid of launches. fly drives a single launch by setting
 * the screen and launch state directly, then steps frames until the mode reaches 2048 or 2000
 * frames have passed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelTest extends Harness {

    @Test
    public void everyLevelLoadsWithObjectsItsSheetsCanDraw() throws Exception {
        boot();
        // effectType is private on Mob, so it is read through reflection; objects with bit 0x800
        // set must have their trailTarget to their right.
        Field effect = Mob.class.getDeclaredField("effectType");
        effect.setAccessible(true);
        for (int level = 0; level < 16; level++) {
            assertTrue(GameWorld.loadLevel(level));
            assertTrue(GameScreen.enemyCount <= 60 && GameScreen.progressLimit >= 1024);
            assertEquals(GameWorld.player, GameScreen.enemies[GameScreen.enemyCount - 1]);
            for (int i = 0; i < GameScreen.enemyCount; i++) {
                Mob m = GameScreen.enemies[i];
                assertTrue(m.variant >= 0 && m.variant <= 2);
                assertFrames(m.frameSeq, m.frameCount, m.currentSprites);
                if (m.altFrameSeq != null) {
                    assertFrames(m.altFrameSeq, m.altFrameCount, m.altSprites != null ? m.altSprites : m.currentSprites);
                }
                if ((effect.getInt(m) & 0x800) != 0) {
                    assertTrue(m.trailTarget.x > m.position.x);
                }
            }
        }
    }

    /**
     * Each of the first count entries of seq must index a frame that sheet holds.
     */
    private static void assertFrames(byte[] seq, int count, DigitSprite sheet) {
        for (int k = 0; k < count; k++) {
            assertTrue(seq[k] < sheet.frames.length);
        }
    }

    /**
     * Some launch, by some character, completes each level: by its goal, a rocket, a shot target
     * or its target score.
     */
    @Test
    public void everyLevelCanBeCompleted() throws Exception {
        boot();
        for (int level = 0; level < 16; level++) {
            boolean won = false;
            for (int tries = 0; tries < 30 && !won; tries++) {
                // The 30 tries cycle the character with tries % 3, drop power from 255 to 195
                // after 15 tries, and step the angle 20, 30, 40, 50, 60 every three tries; for
                // example try 17 is character 2, power 195, angle 20.
                won = fly(level, tries % 3, 255 - tries / 15 * 60, 20 + tries / 3 % 5 * 10);
            }
            assertTrue("level " + level, won);
        }
    }

    private static boolean fly(int level, int character, int power, int angle) throws Exception {
        GameScreen.gamePaused = false;
        GameScreen.character = character;
        GameScreen.currentLevel = level;
        GameScreen.setScreenState(16);
        frames(2);
        GameScreen.lastPower = power;
        GameScreen.aimAngle = angle;
        Stage.launch();
        // Launch time goes 50 past the menu clock and the mode to 64, the same state a launch
        // press in mode 16 produces, so the flight starts without key input.
        Stage.launchTime = GameScreen.menuTime + 50;
        GameScreen.mode = 64;
        for (int i = 0; i < 2000 && GameScreen.mode != 2048; i++) {
            frames(1);
        }
        return GameWorld.levelComplete;
    }
}
