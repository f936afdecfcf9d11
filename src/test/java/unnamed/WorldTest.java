/*
 * Tests the fixed-point vectors and GameWorld's single world update. touch builds a 16 px object
 * with the given effect bits and variant, puts the player 14 px above it falling 2 px per step,
 * and runs one update in flight mode 256, so the contact result for each effect can be read.
 * Positions carry 10 fraction bits, so n << 10 is n pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest extends Harness {

    @Test
    public void vectorsCarryTenFractionBits() {
        Vec2 v = new Vec2().set(3072, 4096);
        // length() returns the squared length: (3, 4) px gives 5120 squared, which is 26214400.
        assertEquals(26214400, v.length());
        // A normalized vector has a squared length near 1024 squared, so its square root is 1024
        // within 2; the zero vector normalizes to zero.
        assertEquals(1024, Math.sqrt(v.normalize().length()), 2);
        assertEquals(0, new Vec2().normalize().length());
        // scale takes a 1024-based factor, so 2048 doubles -5 to -10; relativeSpeed is the dot
        // product over 1024, so 1024 * 5000 / 1024 = 5000.
        assertEquals(-10, new Vec2().set(-5, 0).scale(2048).x);
        assertEquals(5000, new Vec2().set(1024, 0).relativeSpeed(new Vec2().set(5000, 7)));
        // Angles are in degrees with y pointing up: 90 gives (0, 1024).
        Vec2 up = VectorMath.fromAngle(new Vec2(), 90);
        assertEquals(0, up.x);
        assertEquals(1024, up.y);
    }

    /**
     * One world step in flight with the player falling onto a 16 px object at (100, 100) px.
     */
    private static Mob touch(int effect, int variant, boolean freshPlayer) {
        // freshPlayer reloads level 0 first; passing false keeps whatever state the previous call
        // left.
        if (freshPlayer) {
            GameWorld.loadLevel(0);
        }
        Mob m = new Mob(effect, 0, 16 << 10, 16 << 10, 0, GameScreen.keyDigits, null, 0, 0, null, 0);
        m.position.set(100 << 10, 100 << 10);
        m.variant = variant;
        m.speed = 300;
        m.baseOffset = 40000;
        m.trailTarget = new Vec2().set(300 << 10, 50 << 10);
        Mob p = GameWorld.player;
        p.active = true;
        p.moving = true;
        // The player is 14 px above the object's position, inside its 16 px height, and falls 2048
        // per step.
        p.position.set(100 << 10, 114 << 10);
        p.velocity.set(0, -2048);
        GameScreen.enemies[0] = m;
        GameScreen.enemies[1] = p;
        GameScreen.enemyCount = 2;
        GameScreen.mode = 256;
        GameWorld.levelComplete = false;
        GameWorld.bonusScore = 0;
        assertTrue(GameWorld.update());
        return m;
    }

    private static void settleCamera() {
        for (int i = 0; i < 40; i++) {
            GameWorld.update();
        }
    }

    @Test
    public void eachObjectActsOnContact() throws Exception {
        boot();
        // Effect 0x40 completes the level with a 1000 bonus, ends the flight in mode 1024 and
        // deactivates the player.
        touch(0x40, 0, true);
        assertTrue(GameWorld.levelComplete);
        assertEquals(1000, GameWorld.bonusScore);
        assertEquals(1024, GameScreen.mode);
        assertFalse(GameWorld.player.active);

        for (int shoots = 0; shoots < 2; shoots++) {
            GameWorld.canShoot = shoots == 1;
            // Effect 0x100 sets firing only when canShoot is on.
            touch(0x100, 0, true);
            assertEquals(GameWorld.canShoot, GameWorld.firing);
        }
        GameWorld.canShoot = false;

        // Effect 0x800 moves the player 8 px past trailTarget on each axis: (300, 50) px becomes
        // (308, 58).
        touch(0x800, 0, true);
        assertEquals(308 << 10, GameWorld.player.position.x);
        assertEquals(58 << 10, GameWorld.player.position.y);

        for (int firing = 0; firing < 2; firing++) {
            GameWorld.loadLevel(0);
            GameWorld.firing = firing == 1;
            // Effect 0x1000 gives a 1000 bonus and ends the flight; it completes the level only
            // while firing, and the catcher stays active only when not firing.
            Mob catcher = touch(0x1000, 0, false);
            assertEquals(1000, GameWorld.bonusScore);
            assertEquals(1024, GameScreen.mode);
            assertEquals(GameWorld.firing, GameWorld.levelComplete);
            assertEquals(!GameWorld.firing, catcher.active);
        }

        // Effect 0x8000 pays 5, 15 or 25 depending on the variant, and deactivates the object.
        int[] bonus = {5, 15, 25};
        for (int variant = 0; variant < 3; variant++) {
            Mob m = touch(0x8000, variant, true);
            assertEquals(bonus[variant], GameWorld.bonusScore);
            assertFalse(m.active);
        }

        // Effect 0x200000 completes the level; once the camera has settled, camera x plus centerX
        // px equals the rocket's x, and camera y equals its y.
        Mob rocket = touch(0x200000, 0, true);
        assertTrue(GameWorld.levelComplete);
        assertEquals(1024, GameScreen.mode);
        settleCamera();
        assertEquals(rocket.position.x, GameWorld.getCameraX() + (GameScreen.centerX << 10));
        assertEquals(rocket.position.y, GameWorld.getCameraY());

        touch(0x80, 0, true);
        int pushed = GameWorld.player.velocity.y;
        // Effect 0x80 pushes the player upward, so its vertical speed ends above free fall from
        // -2048.
        assertTrue(pushed > -2048 - GameWorld.GRAVITY);
        touch(0x40000, 0, true);
        assertTrue(GameWorld.player.velocity.y > 0);
        // Effect 0x40000 sends the player upward. A later 0x80 contact without a reload gives
        // exactly the first push, so the 0x40000 contact leaves that push unchanged.
        touch(0x80, 0, false);
        assertEquals(pushed, GameWorld.player.velocity.y);
    }

    @Test
    public void groundHitsBounceCostTimeAndComeToRest() throws Exception {
        play(0, 0);
        Mob p = GameWorld.player;
        p.active = true;
        p.moving = true;
        p.position.set(p.position.x, 2 << 10);
        p.velocity.set(3000, -20000);
        int timer = p.timer;
        GameScreen.mode = 256;
        assertTrue(GameWorld.update());
        assertTrue(p.velocity.y > 0 && p.velocity.y < 20400);
        // The timer cost of the ground hit is (vx >> 5)^2 + 2 * (vy >> 5)^2 at the impact speed of
        // -20400: 93 * 93 + 2 * 638 * 638 = 822737.
        assertEquals((3000 >> 5) * (3000 >> 5) + 2 * (-20400 >> 5) * (-20400 >> 5), timer - p.timer);
        // Updates run, at most 300 of them, until the player has landed and its squared speed is
        // below 1024; the next frame then ends the flight in mode 1024.
        for (int i = 0; i < 300 && !(p.landed && p.velocity.length() < 1024); i++) {
            assertTrue(GameWorld.update());
        }
        assertTrue(p.landed);
        assertTrue(frames(1));
        assertEquals(1024, GameScreen.mode);
    }

    @Test
    public void timersRunDownToEndTheFlightOrPlayTheDyingFrames() throws Exception {
        play(0, 0);
        Mob bomb = new Mob(0x400000, 0, 14 << 10, 14 << 10, 0, GameScreen.keyDigits, null, 1000, 0, null, 0);
        Mob ghost = new Mob(0x80008, 0, 16 << 10, 16 << 10, 0, GameScreen.ghostDigits, null, 600, 2 << 10, Mob.pairFrames, 2);
        bomb.position.set(20 << 10, 0);
        ghost.position.set(40 << 10, 30 << 10);
        GameScreen.enemies[0] = ghost;
        GameScreen.enemies[1] = bomb;
        // The player goes last in the list, the same layout loadLevel produces.
        GameScreen.enemies[2] = GameWorld.player;
        GameScreen.enemyCount = 3;
        GameScreen.mode = 256;
        // Within three frames the ghost is dying on the pairFrames sequence while the flight
        // continues; two frames later the bomb is inactive and the flight has ended.
        assertTrue(frames(3));
        assertTrue(ghost.dying);
        assertSame(Mob.pairFrames, ghost.frameSeq);
        assertEquals(256, GameScreen.mode);
        assertTrue(frames(2));
        assertFalse(bomb.active);
        assertEquals(1024, GameScreen.mode);
    }

    @Test
    public void cameraEasesToAMovedTargetThenKeepsToIt() throws Exception {
        boot();
        GameWorld.loadLevel(0);
        GameScreen.mode = 0;
        int half = GameScreen.centerX << 10;
        // The target is 400 px ahead of the stage; a single update moves the camera centre a
        // quarter of the way, which is 100 px.
        Vec2 target = new Vec2().set(Stage.position.x + (400 << 10), 100 << 10);
        GameWorld.setCameraTarget(target);
        GameWorld.cameraSettled = false;
        GameWorld.update();
        assertEquals(Stage.position.x + (100 << 10), GameWorld.getCameraX() + half);
        settleCamera();
        assertTrue(GameWorld.cameraSettled);
        assertEquals(target.x, GameWorld.getCameraX() + half);
        assertEquals(target.y, GameWorld.getCameraY());
        // Once settled, the camera follows a 50 px move of the target within a single update.
        target.x += 50 << 10;
        GameWorld.update();
        assertEquals(target.x, GameWorld.getCameraX() + half);
    }
}
