/*
 * Drives the menus through the harness's key presses and checks the resulting page, highlighted
 * item and screen state. Key 56 moves the cursor down and 50 moves it up, -6 selects and -7 backs
 * out, 53 starts the run-up and 35 opens the in-game menu. Items are text ids read through item().
 * Tests that change shared statics such as unlockedLevel, highScores, levelSkip or the build flags
 * restore them in finally, because static fields keep their values across tests in the same JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sorrent.game.GameMIDletAQUA;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest extends Harness {

    /**
     * Returns the text id under the cursor; this only works while items is non-null, which it is
     * not on page 14.
     */
    private static byte item() {
        return MenuState.items[MenuState.cursor];
    }

    @Test
    public void mainMenuWrapsOpensPagesAndGoesBack() throws Exception {
        mainMenu();
        // The main menu holds seven text ids followed by a -1 end marker.
        assertArrayEquals(new byte[] {25, 34, 29, 120, 17, 16, 32, -1}, MenuState.items);
        press(56);
        assertEquals(34, item());
        press(50);
        // Up from 34 reaches 25, and a second up wraps to the last item, 32; down from 32 then
        // wraps back to 25.
        press(50);
        assertEquals(32, item());
        press(56);
        assertEquals(25, item());
        press(50);
        // The last item opens page 14, which has no item list; -7 returns to main menu 0 on screen
        // state 8.
        press(-6);
        assertEquals(14, MenuState.current);
        assertNull(MenuState.items);
        press(-7);
        assertEquals(0, MenuState.current);
        assertEquals(8, GameScreen.screenState);
    }

    @Test
    public void gameMenuContinuesAndRestartsPlay() throws Exception {
        play(0, 0);
        // Two presses of 53 start the run-up in mode 8; runX records the position so the continue
        // path can be shown not to move it.
        press(53);
        press(53);
        assertTrue(frames(5));
        assertEquals(8, GameScreen.mode);
        int runX = Stage.position.x;
        // 35 opens in-game menu 1 on screen state 8 with item 35 highlighted; selecting it resumes
        // play in state 32 at the same mode and position.
        press(35);
        assertEquals(8, GameScreen.screenState);
        assertEquals(1, MenuState.current);
        assertEquals(35, item());
        press(-6);
        assertEquals(32, GameScreen.screenState);
        assertEquals(8, GameScreen.mode);
        assertEquals(runX, Stage.position.x);
        press(35);
        press(56);
        assertEquals(31, item());
        // The next item, 31, restarts the level: state 16 for two frames, then play from mode 4 at
        // position 0.
        press(-6);
        assertEquals(16, GameScreen.screenState);
        assertTrue(frames(2));
        assertEquals(32, GameScreen.screenState);
        assertEquals(4, GameScreen.mode);
        assertEquals(0, Stage.position.x);
    }

    @Test
    public void characterChoiceStopsAtTheEndsAndListsUnlockedLevels() throws Exception {
        boot();
        int unlocked = GameScreen.unlockedLevel;
        try {
            // With unlockedLevel 2 the level list has three entries, ids 76 to 78, so the count is
            // unlockedLevel plus one.
            GameScreen.unlockedLevel = 2;
            mainMenu();
            press(-6);
            assertEquals(2, MenuState.current);
            // Up on the first character, 37, does not wrap, and three downs stop at 39, the third
            // entry, which selects character 2.
            press(50);
            assertEquals(37, item());
            press(56);
            press(56);
            press(56);
            assertEquals(39, item());
            press(-6);
            assertEquals(2, GameScreen.character);
            assertEquals(3, MenuState.current);
            assertEquals(3, MenuState.count);
            assertEquals(76, MenuState.items[0]);
            assertEquals(78, MenuState.items[2]);
            press(56);
            // Two downs reach the third level entry, and selecting it loads level 2 in state 16.
            press(56);
            press(-6);
            assertEquals(16, GameScreen.screenState);
            assertEquals(2, GameScreen.currentLevel);
        } finally {
            GameScreen.unlockedLevel = unlocked;
        }
    }

    @Test
    public void highScoresListTheTotalAndEveryLevel() throws Exception {
        boot();
        int kept = GameScreen.highScores[5];
        try {
            // A distinct score for level 5 makes its line easy to find: it is the line right after
            // text 81.
            GameScreen.highScores[5] = 4321;
            mainMenu();
            press(56);
            press(56);
            press(-6);
            assertEquals(9, MenuState.current);
            String[] lines = MenuState.lines;
            assertEquals(" - " + GameScreen.totalScore, lines[1]);
            assertEquals(" - 4321", lines[Arrays.asList(lines).indexOf(TextTable.get(81)) + 1]);
            assertEquals(" - " + GameScreen.highScores[15], lines[lines.length - 1]);
        } finally {
            GameScreen.highScores[5] = kept;
        }
    }

    @Test
    public void helpLeadsToInstructionsAndControlsAndAboutShowsTheVersion() throws Exception {
        mainMenu();
        // Four downs reach item 17, which opens help page 5. Its first entry opens page 6, whose
        // first line starts text 7, and its next entry opens page 7, which starts text 8.
        for (int i = 0; i < 4; i++) {
            press(56);
        }
        press(-6);
        assertEquals(5, MenuState.current);
        press(-6);
        assertEquals(6, MenuState.current);
        assertTrue(TextTable.read()[7].startsWith(MenuState.lines[0]));
        press(-7);
        press(56);
        press(-6);
        assertEquals(7, MenuState.current);
        assertTrue(TextTable.read()[8].startsWith(MenuState.lines[0]));
        press(-7);
        press(-7);
        assertEquals(0, MenuState.current);
        // Two ups and a select open page 4, whose lines include the version " 1.0.0," that
        // getAppVersion returns.
        press(50);
        press(50);
        press(-6);
        assertEquals(4, MenuState.current);
        assertEquals("1.0.0", GameMIDletAQUA.getAppVersion());
        assertTrue(Arrays.asList(MenuState.lines).toString().indexOf(" 1.0.0,") > 0);
        press(-7);
        assertEquals(0, MenuState.current);
    }

    @Test
    public void levelSkipOptionLetsStarCompleteTheLevel() throws Exception {
        boot();
        int unlocked = GameScreen.unlockedLevel;
        try {
            // With levelSkip off, the options page shows 122; selecting it switches the option on,
            // stays on page 10 and relabels the entry 121.
            GameScreen.levelSkip = false;
            mainMenu();
            for (int i = 0; i < 3; i++) {
                press(56);
            }
            press(-6);
            assertEquals(10, MenuState.current);
            assertEquals(122, item());
            press(-6);
            assertTrue(GameScreen.levelSkip);
            assertEquals(10, MenuState.current);
            assertEquals(121, item());
            press(56);
            // The entry below leaves the options page for the main menu.
            press(-6);
            assertEquals(0, MenuState.current);
            GameScreen.unlockedLevel = 0;
            play(0, 0);
            press(53);
            press(53);
            assertTrue(frames(45));
            // After 45 frames of run-up, the star key (42) ends the level as won, shows state 256
            // and raises unlockedLevel from 0 to 1.
            screen.keyPressed(42);
            assertTrue(frames(1));
            assertTrue(GameWorld.levelComplete);
            assertEquals(256, GameScreen.screenState);
            assertEquals(1, GameScreen.unlockedLevel);
        } finally {
            GameScreen.levelSkip = false;
            GameScreen.unlockedLevel = unlocked;
        }
    }

    @Test
    public void trialAndOfferBuildsShowTheirPages() throws Exception {
        boot();
        try {
            // With build and offer type 1 the main menu gains extra pages; initialized is cleared
            // so the next menu build includes them.
            GameMIDletAQUA.buildType = 1;
            GameMIDletAQUA.offerType = 1;
            MenuState.initialized = false;
            mainMenu();
            // The first item, 124, opens page 18 showing text 125; the next, 126, opens page 17,
            // and selecting on it leads to the character choice, page 2.
            assertEquals(124, item());
            press(-6);
            assertEquals(18, MenuState.current);
            assertTrue(TextTable.read()[125].startsWith(MenuState.lines[0]));
            press(-7);
            press(56);
            assertEquals(126, item());
            press(-6);
            assertEquals(17, MenuState.current);
            press(-6);
            assertEquals(2, MenuState.current);
            play(2, 0);
            // A won flight forced into mode 1024 and tallied takes this build to page 19 on menu
            // state 8 instead of a results screen.
            GameWorld.levelComplete = true;
            GameScreen.mode = 1024;
            tally();
            assertEquals(8, GameScreen.screenState);
            assertEquals(19, MenuState.current);
            assertTrue(frames(1));
        } finally {
            GameMIDletAQUA.buildType = 0;
            GameMIDletAQUA.offerType = 0;
            // The unlock and hard-mode flags are reset together with the build flags, so later
            // tests start from the default state.
            GameScreen.unlockedA = GameScreen.unlockedB = GameScreen.unlockedC = GameScreen.unlockedD = false;
            GameScreen.hardMode = false;
            MenuState.initialized = false;
        }
    }

    @Test
    public void textTableRereadsFreedTextsAndFillsParameters() throws Exception {
        boot();
        // A null cache entry is read again from read() and stored back in texts.
        TextTable.texts[132] = null;
        assertEquals(TextTable.read()[132], TextTable.get(132));
        assertEquals(TextTable.read()[132], TextTable.texts[132]);
        TextTable.texts[12] = null;
        // Placeholders in text 12 are filled from the array, and no '{' remains afterwards.
        String about = TextTable.get(12, new String[] {"#0", "#1", "#2", "#3", "#4"});
        assertTrue(about.indexOf("#0") > 0 && about.indexOf("#4") > 0);
        assertTrue(about.indexOf('{') < 0);
    }
}
