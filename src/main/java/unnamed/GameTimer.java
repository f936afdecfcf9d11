package unnamed;

/**
 * The flight clock: while the player is in the air every object's countdown runs (Mob's
 * timer), so an object with a timer acts when it runs out.
 */
public final class GameTimer {

    /**
     * Nothing to clear: the countdowns belong to the level's objects, which loadLevel makes anew.
     */
    public static void reset() {
    }

    public static boolean update(int step) {
        for (int i = 0; i < GameScreen.enemyCount; i++) {
            if (GameScreen.enemies[i].active && !GameScreen.enemies[i].updateTime(step)) {
                return false;
            }
        }
        return true;
    }
}
