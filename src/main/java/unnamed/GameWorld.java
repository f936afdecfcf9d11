package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: its objects (GameScreen.enemies), the player, the ground, the scores and
 * the camera. World units have 10 fraction bits and y grows upward from the ground at 0.
 * Levels are read from /levels.txt (see the README).
 */
public final class GameWorld {

    /**
     * Taken from every airborne actor's vertical speed each frame.
     */
    public static final int GRAVITY = 400;
    public static Mob player;
    public static Mob goalObject;
    public static int levelIndex;
    public static String levelTitle;
    public static boolean levelComplete;
    public static boolean firing;
    public static boolean canShoot;
    public static boolean cameraSettled;
    public static int score;
    public static int baseScore;
    public static int bonusScore;
    public static int distanceScore;
    public static int targetScore;
    private static Actor ground;
    private static Collision contact;
    private static Vec2 camera;
    private static Vec2 cameraTarget;
    private static String data;
    private static int cursor;

    public static void init() {
        ground = new Actor(2, 0);
        contact = new Collision();
        camera = new Vec2();
        cameraTarget = camera;
    }

    /**
     * Level index's block starts at its index + 1st "L" line: target score (0 none), launch line,
     * start x and the player's timer, then one line per object. false if the data can't be read.
     */
    public static boolean loadLevel(int index) {
        try {
            InputStream in = GameWorld.class.getResourceAsStream("/levels.txt");
            StringBuffer buf = new StringBuffer();
            for (int c; (c = in.read()) != -1;) {
                buf.append((char) c);
            }
            in.close();
            data = buf.toString();
            cursor = 0;
            for (int n = -1; n < index;) {
                if ("L".equals(token())) {
                    n++;
                }
            }
            levelIndex = index;
            levelTitle = TextTable.get(76 + index);
            levelComplete = false;
            firing = false;
            score = baseScore = bonusScore = distanceScore = 0;
            targetScore = number(token());
            GameScreen.progressLimit = number(token()) << 10;
            Stage.position.set(number(token()) << 10, 0);
            player = new Mob(0x14, 0, 12 << 10, 12 << 10, 0, GameScreen.iconDigits, GameScreen.hudDigits, number(token()), 0, null, 0);
            player.mass = 10240;
            player.active = false;
            player.position.set(Stage.position);
            goalObject = null;
            GameScreen.enemyCount = 0;
            for (String t; (t = token()) != null && !"L".equals(t);) {
                int effect = number(t);
                int moveType = number(token());
                int x = number(token()) << 10;
                int y = number(token()) << 10;
                int dying;
                Mob m = new Mob(effect, moveType, number(token()) << 10, number(token()) << 10, number(token()) << 10, sheet(number(token())), sheet(number(token())), number(token()), number(token()) << 10, (dying = number(token())) > 0 ? Mob.pairFrames : null, dying);
                m.position.set(x, y);
                m.center.set(m.position);
                m.variant = number(token());
                m.waitTime = number(token());
                m.speed = number(token());
                m.baseOffset = number(token());
                m.trailTarget = new Vec2().set(number(token()) << 10, number(token()) << 10);
                int flags = number(token());
                m.sprite = m.idleSprites;
                m.attachTo((flags & 1) != 0 ? ground : null);
                if ((flags & 2) != 0) {
                    goalObject = m;
                }
                GameScreen.enemies[GameScreen.enemyCount++] = m;
            }
            GameScreen.enemies[GameScreen.enemyCount++] = player;
            camera.set(Stage.position);
            setCameraTarget(Stage.position);
            cameraSettled = true;
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The next word of the level data; '#' starts a comment. null at the end.
     */
    private static String token() {
        int len = data.length();
        while (cursor < len && (data.charAt(cursor) <= ' ' || data.charAt(cursor) == '#')) {
            if (data.charAt(cursor) == '#') {
                while (cursor < len && data.charAt(cursor) != '\n') {
                    cursor++;
                }
            } else {
                cursor++;
            }
        }
        int start = cursor;
        while (cursor < len && data.charAt(cursor) > ' ') {
            cursor++;
        }
        return start < cursor ? data.substring(start, cursor) : null;
    }

    private static int number(String t) {
        return t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
    }

    /**
     * The level objects' sheets by image id; 0 is none.
     */
    private static DigitSprite sheet(int id) {
        DigitSprite[] sheets = {GameScreen.goldDigits, GameScreen.scoreDigits, GameScreen.lifeDigits, GameScreen.keyDigits, GameScreen.transitionDigits, GameScreen.ghostDigits, GameScreen.effectDigits, GameScreen.iconDigits2, GameScreen.comboDigits, GameScreen.coinDigits, GameScreen.sparkDigits, GameScreen.cardDigits, GameScreen.pickupDigits, GameScreen.doorDigits, GameScreen.exitDigits, GameScreen.labelDigits};
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i].id == id) {
                return sheets[i];
            }
        }
        return null;
    }

    /**
     * One step: the camera eases toward its target (settled once there, then it keeps to it),
     * moving actors fall and bounce on the ground, then, in the launch and the flight (modes 128
     * and 256), the player's contacts with the objects run. A hit on the ground goes to the
     * player's updateAi with the ground as source.
     */
    public static boolean update() {
        int dx = cameraTarget.x - camera.x;
        int dy = cameraTarget.y - camera.y;
        if (cameraSettled || Math.abs(dx) + Math.abs(dy) < 2048) {
            camera.set(cameraTarget);
            cameraSettled = true;
        } else {
            camera.x += dx >> 2;
            camera.y += dy >> 2;
        }
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            Mob m = GameScreen.enemies[i];
            if (!m.moving) {
                continue;
            }
            if (!m.landed) {
                m.velocity.y -= GRAVITY;
            }
            m.position.add(m.velocity);
            if (m.position.y <= 0) {
                m.position.y = 0;
                if (m.velocity.y < 0) {
                    if (m == player) {
                        contact.source = ground;
                        contact.target = player;
                        contact.response.set(0, 1024);
                        if (!player.updateAi(contact)) {
                            return false;
                        }
                    }
                    m.velocity.y = -m.velocity.y >> 1;
                    m.velocity.x -= m.velocity.x >> 2;
                    if (m.velocity.y < 1024) {
                        m.velocity.y = 0;
                    }
                }
                m.velocity.x -= m.velocity.x >> 4;
            }
            m.landed = m.position.y <= 0 && m.velocity.y <= 0;
            m.center.set(m.position);
        }
        if ((GameScreen.mode & 0x180) == 0 || !player.moving || !player.active) {
            return true;
        }
        player.updateBounds();
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            Mob m = GameScreen.enemies[i];
            if (m != player && m.active && m.canInteract(player) && m.checkCollision(player, contact) == 2) {
                m.handleEvent(contact);
                if (!m.updateAi(contact)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void setCameraTarget(Vec2 v) {
        cameraTarget = v;
    }

    /**
     * The left edge of the view: the camera keeps its target in the middle.
     */
    public static int getCameraX() {
        return camera.x - (GameScreen.centerX << 10);
    }

    public static int getCameraY() {
        return camera.y;
    }

    /**
     * Sky and ground, with a mark every 64 px so the ground is seen to pass. The ground sits where
     * drawLayers puts world height 0.
     */
    public static void drawScene(Graphics g) {
        int h = GameScreen.screenHeight - 26;
        int groundY = h + Math.max(0, (camera.y >> 10) - (h >> 1));
        g.setColor(0x86c5f0);
        g.fillRect(0, 0, GameScreen.screenWidth, groundY);
        g.setColor(0x5a8a32);
        g.fillRect(0, groundY, GameScreen.screenWidth, GameScreen.screenHeight - groundY);
        g.setColor(0x3d6a1e);
        for (int x = -(getCameraX() >> 10 & 63); x < GameScreen.screenWidth; x += 64) {
            g.fillRect(x, groundY, 2, 5);
        }
    }

    /**
     * The panel behind the power bar and the aim clock.
     */
    public static void drawOverlay(Graphics g) {
        g.setColor(0x202830);
        g.fillRect(0, GameScreen.screenHeight - 17, GameScreen.screenWidth, 17);
    }
}
