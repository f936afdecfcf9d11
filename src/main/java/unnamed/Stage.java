package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The run-up and the launch. position is the running character; the launcher stands at the
 * launch line (GameScreen.progressLimit). In the run-up (mode 8) the timing meter's left marker
 * sweeps across -256..256 and fire rates how close it is to the right one: the closer, the more
 * power. Each character has its strength, power capacity and aim jitter.
 */
public final class Stage {

    private static final int[] STRENGTHS = {3, 1, 6};
    private static final int[] CAPACITIES = {220, 255, 200};
    private static final int[] JITTERS = {6, 10, 16};
    public static Vec2 position = new Vec2();
    public static int launchState;
    public static int launchTime;
    public static int aimJitter;
    public static int powerCapacity;
    public static int strength;
    private static int sweep;
    private static DigitSprite runner;

    public static void reset() {
        position.set(0, 0);
        launchState = 0;
        launchTime = 0;
        sweep = 16;
        GameScreen.leftReelOffset = -256;
        GameScreen.rightReelOffset = GameScreen.randomOffset() >> 1;
        GameScreen.reelIndex = 0;
        GameScreen.lastHitTime = 0;
    }

    /**
     * Character 1 is the only one who can shoot: the fire trigger works for it alone.
     */
    public static void setCharacter(int d) {
        strength = STRENGTHS[d];
        powerCapacity = CAPACITIES[d];
        aimJitter = JITTERS[d];
        GameWorld.canShoot = d == 1;
        runner = d == 0 ? GameScreen.menuDigitsA : (d == 1 ? GameScreen.menuDigitsB : GameScreen.menuDigitsC);
        runner.load();
        GameScreen.speedSprites.load();
    }

    /**
     * Run-up: the character (carrying the player) runs at getSpeedRate, and a fire press, one
     * while no rating shows, adds half the power capacity when the markers are within 32, a
     * quarter within 96 and a sixteenth otherwise. At the launch line aiming (16) starts.
     * Launch: at launchTime the player appears and launchPlayer sets it flying.
     */
    public static boolean update() {
        if (GameScreen.mode == 8) {
            position.x += GameScreen.getSpeedRate() << 8;
            if (GameScreen.menuTime - GameScreen.lastHitTime > 400) {
                GameScreen.bonusVisible = false;
            }
            if ((GameScreen.pressedKeys & 0x10) != 0 && !GameScreen.bonusVisible) {
                int miss = Math.abs(GameScreen.leftReelOffset - GameScreen.rightReelOffset);
                GameScreen.reelIndex = miss < 32 ? 0 : (miss < 96 ? 1 : 2);
                GameScreen.powerLevel += powerCapacity >> (1 << GameScreen.reelIndex);
                if (GameScreen.powerLevel > GameScreen.maxPower) {
                    GameScreen.powerLevel = GameScreen.maxPower;
                }
                GameScreen.lastHitTime = GameScreen.menuTime;
                GameScreen.bonusVisible = true;
                GameScreen.rightReelOffset = GameScreen.randomOffset() >> 1;
            }
            GameScreen.leftReelOffset += sweep;
            if (GameScreen.leftReelOffset >= 256 || GameScreen.leftReelOffset <= -256) {
                sweep = -sweep;
            }
            if (position.x >= GameScreen.progressLimit) {
                position.x = GameScreen.progressLimit;
                GameScreen.mode = 16;
            }
            GameWorld.player.position.set(position);
        } else if (GameScreen.mode == 64 && launchState == 0 && GameScreen.menuTime >= launchTime) {
            launchState = 1;
            GameWorld.player.active = true;
            GameScreen.launchPlayer();
        }
        return true;
    }

    /**
     * Puts the player on top of the launcher, at rest.
     */
    public static void launch() {
        Mob player = GameWorld.player;
        player.position.set(GameScreen.progressLimit, GameScreen.speedSprites.frameHeight << 10);
        player.center.set(player.position);
        player.velocity.set(0, 0);
        player.landed = false;
    }

    /**
     * The launcher (frame 1 once fired) and, until the launch, the character, both standing on the
     * ground; then, for the character who can shoot, its shot over the player (bonusSprite once
     * firing).
     */
    public static void draw(Graphics g, int viewX, int viewY) {
        DigitSprite launcher = GameScreen.speedSprites;
        launcher.draw(g, launchState, GameScreen.progressLimit - viewX >> 10, (viewY >> 10) - launcher.halfHeight);
        if (launchState == 0) {
            int frame = GameScreen.mode == 8 ? GameScreen.menuTime / 100 % 8 : 0;
            runner.draw(g, frame, position.x - viewX >> 10, (viewY - position.y >> 10) - runner.halfHeight);
        } else if (GameWorld.canShoot && GameWorld.player.active) {
            Sprite shot = GameWorld.firing ? GameScreen.bonusSprite : GameScreen.bonusSprite2;
            g.drawImage(shot.image, GameWorld.player.position.x - viewX >> 10, viewY - GameWorld.player.position.y >> 10, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
