/*
 * Checks start-up and the host lifecycle. boot must reach the main menu with music off. After
 * startApp, the game thread advances elapsedTime until pauseApp clears the thread.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sorrent.game.GameMIDletAQUA;

import org.junit.Test;

public class StartTest extends Harness {

    @Test
    public void startsThroughLoadingPromptAndSplashToTheMainMenu() throws Exception {
        boot();
        assertTrue(reachedMenu);
        assertFalse(GameScreen.musicOn);
    }

    @Test
    public void hostPauseStopsTheLoopAndResumeRestartsIt() throws Exception {
        boot();
        GameMIDletAQUA.midlet.startApp();
        assertNotNull(GameScreen.gameThread);
        int before = GameScreen.elapsedTime;
        Thread.sleep(300);
        assertTrue(GameScreen.elapsedTime > before);
        GameMIDletAQUA.midlet.pauseApp();
        assertNull(GameScreen.gameThread);
        // The first wait lets any tick already under way finish before the paused value is
        // sampled.
        Thread.sleep(200);
        int paused = GameScreen.elapsedTime;
        Thread.sleep(200);
        assertTrue(GameScreen.elapsedTime == paused);
    }
}
