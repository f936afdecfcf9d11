package unnamed;

/**
 * The flight clock: while the player is in the air every object's countdown runs (Mob's
 * timer), so an object with a timer acts when it runs out.
 */
public final class GameTimer {

    /**
     * Time flown in this attempt.
     */
    public static int time;

    public static void reset() {
        time = 0;
    }

    public static boolean update(int step) {
        time += step;
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            if (GameScreen.enemies[i].active && !GameScreen.enemies[i].updateTime(step)) {
                return false;
            }
        }
        return true;
    }
}
