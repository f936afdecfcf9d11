package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.sorrent.game.GameMIDletAQUA;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, as a phone would, answers
 * the sound prompt and waits for the main menu. Then it stops the game loop so that tests step
 * it frame by frame (GameScreen.updateFrame, then paint onto an off-screen image).
 */
public abstract class Harness {

    static GameScreen screen;
    static boolean reachedMenu;
    private static Method updateFrame;
    private static Graphics graphics;

    static void boot() throws Exception {
        if (screen != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", "program.jad", GameMIDletAQUA.class.getName()});
        waitFor(1024);
        screen = (GameScreen) Display.getDisplay(GameMIDletAQUA.midlet).getCurrent();
        screen.keyPressed(-7);
        waitFor(8);
        GameMIDletAQUA.midlet.pauseApp();
        Thread.sleep(300);
        reachedMenu = GameScreen.screenState == 8 && MenuState.current == 0;
        updateFrame = GameScreen.class.getDeclaredMethod("updateFrame", new Class[] {int.class});
        updateFrame.setAccessible(true);
        graphics = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
    }

    private static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 200 && GameScreen.screenState != state; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Runs n frames of the game loop and draws each; false if a frame said so.
     */
    static boolean frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            if (!((Boolean) updateFrame.invoke(null, new Object[] {new Integer(50)})).booleanValue()) {
                return false;
            }
            screen.paint(graphics);
        }
        return true;
    }

    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        frames(1);
    }

    /**
     * Runs frames until play reaches mode, at most max of them; false if it doesn't.
     */
    static boolean stepUntil(int mode, int max) throws Exception {
        for (int i = 0; i < max && GameScreen.mode != mode; i++) {
            if (!frames(1)) {
                return false;
            }
        }
        return GameScreen.mode == mode;
    }

    static void mainMenu() throws Exception {
        boot();
        GameScreen.gamePaused = false;
        GameScreen.setScreenState(8);
        GameScreen.setMenu(0);
    }

    /**
     * Starts a level as the menus do (state 16), then runs up to the intro (state 32, mode 4).
     */
    static void play(int level, int character) throws Exception {
        boot();
        GameScreen.gamePaused = false;
        GameScreen.character = character;
        GameScreen.currentLevel = level;
        GameScreen.setScreenState(16);
        if (!frames(2) || GameScreen.screenState != 32) {
            throw new AssertionError("level " + level + " did not start");
        }
    }

    /**
     * Presses fire until the results tally hands over to another screen.
     */
    static void tally() throws Exception {
        for (int i = 0; i < 800 && GameScreen.screenState == 32; i++) {
            screen.keyPressed(53);
            if (!frames(1)) {
                throw new AssertionError("a results frame failed");
            }
        }
    }

    /**
     * The ints of the saved record: unlockedLevel, then the 16 high scores.
     */
    static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("aqp", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(2);
        int[] ints = new int[17];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }
}
