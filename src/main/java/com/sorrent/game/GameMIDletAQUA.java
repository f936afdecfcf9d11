package com.sorrent.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.TextTable;

/**
 * The MIDlet the host starts. The build settings come from the application descriptor: Build-Type
 * (1 ends at level index 2 with the trial-end page, 2 quits there), Offer-Type (1 offer page, 2
 * offer quits), Options-Menu (menu item 120) and Swap-Soft-Keys.
 */
public final class GameMIDletAQUA extends MIDlet {

    public static GameMIDletAQUA midlet;
    /**
     * Milliseconds per frame; the game counts every frame as 50 whatever it took.
     */
    public static int frameDelay = 50;
    public static boolean swapSoftKeys;
    public static boolean highScoreSet;
    public static int buildType;
    public static int offerType;
    public static boolean optionsMenuEnabled;
    public static int versionCode;
    private static GameScreen screen;
    private static boolean loading;

    public GameMIDletAQUA() {
        midlet = this;
        buildType = number("Build-Type");
        offerType = number("Offer-Type");
        versionCode = number("Version-Code");
        optionsMenuEnabled = "true".equals(getAppProperty("Options-Menu"));
        swapSoftKeys = "true".equals(getAppProperty("Swap-Soft-Keys"));
    }

    private int number(String key) {
        try {
            return Integer.parseInt(getAppProperty(key).trim());
        } catch (Exception exception) {
            return 0;
        }
    }

    public static String getAppVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * The first call builds the game behind the loading bar (one step each: texts, soft-key
     * priorities, art and records, wrapped texts), then asks about sound and starts the loop.
     * setCurrent calls showNotify and so this method again: loading keeps that call out. Later
     * calls restart a stopped loop.
     */
    public void startApp() {
        if (loading) {
            return;
        }
        if (screen == null) {
            loading = true;
            screen = new GameScreen();
            GameScreen.loadingSteps = 4;
            Display.getDisplay(this).setCurrent(screen);
            TextTable.texts = TextTable.read();
            step();
            GameScreen.setPriorities();
            step();
            GameScreen.initAssets();
            step();
            GameScreen.loadTexts();
            step();
            GameScreen.setScreenState(1024);
            GameScreen.startThread();
            loading = false;
        } else if (GameScreen.gameThread == null) {
            GameScreen.startThread();
        }
    }

    private static void step() {
        GameScreen.loadingStep++;
        screen.repaint();
        screen.serviceRepaints();
    }

    public void pauseApp() {
        GameScreen.gameThread = null;
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.gameThread = null;
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
