/*
 * Runs the game on one full-screen canvas. A frame thread (run) calls updateFrame once per frame,
 * and updateFrame picks its work by screenState: loading, splash, start prompt, menus, level
 * start, play or level end. paint then draws by the same screenState. Input arrives through
 * keyPressed and commandAction, which OR bits into pressedKeys, and each state reads and clears
 * those bits. Almost all state is static and shared with GameWorld, Stage, MenuState and the
 * sprite and scroller objects, so initAssets must run before loadPlayArt, and setPriorities must
 * run before any soft-key labels are set. During play the integer mode steps through title,
 * aiming, launch, flight, landing and the score tally, and one 70-byte record keeps the settings
 * and the best score of each level.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.sorrent.game.GameMIDletAQUA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas
    implements Runnable, CommandListener {

    /**
     * Set true by initMenus when unlockedA or unlockedB is set. While it is true, canAdvance
     * refuses to unlock level 3.
     */
    public static boolean hardMode = false;
    public static final Font smallFont = Font.getDefaultFont();
    /**
     * Font.getFont(0, 0, 16) asks for the system face, plain style and large size. It is used for
     * the level title and the prompt boxes.
     */
    public static final Font largeFont = Font.getFont(0, 0, 16);
    public static Sprite titleSprite;
    public static Sprite logoSprite;
    public static Sprite barSprite;
    public static Sprite barCapSprite;
    public static Sprite clockSprite;
    public static Sprite reelFrame;
    public static Sprite leftReelSprite;
    public static Sprite rightReelSprite;
    public static Sprite menuBarSprite;
    public static Sprite arrowSprite;
    public static Sprite enemySprite;
    public static Sprite enemyAltSprite;
    public static Sprite backdropSprite;
    public static Sprite menuIcon1Sprite;
    public static Sprite menuIcon2Sprite;
    public static Sprite menuIcon0Sprite;
    public static Sprite bonusSprite;
    public static Sprite bonusSprite2;
    public static Sprite pauseSprite;
    public static Sprite splashSprite;
    public static Sprite introSprite;
    public static Sprite backgroundSprite;
    public static DigitSprite boldDigits;
    public static DigitSprite plainDigits;
    public static DigitSprite reelSymbols;
    public static DigitSprite hudDigits;
    public static DigitSprite goldDigits;
    public static DigitSprite reelIcons;
    public static DigitSprite scoreDigits;
    public static DigitSprite trackTiles;
    public static DigitSprite rowTiles;
    public static DigitSprite transitionDigits;
    public static DigitSprite speedSprites;
    public static DigitSprite effectDigits;
    public static DigitSprite ghostDigits;
    public static DigitSprite menuDigitsA;
    public static DigitSprite menuDigitsB;
    public static DigitSprite menuDigitsC;
    public static DigitSprite iconDigits;
    public static DigitSprite iconDigits2;
    public static DigitSprite comboDigits;
    public static DigitSprite lifeDigits;
    public static DigitSprite keyDigits;
    public static DigitSprite coinDigits;
    public static DigitSprite barFrames;
    public static DigitSprite sparkDigits;
    public static DigitSprite cardDigits;
    public static DigitSprite bulletTiles;
    public static DigitSprite pickupDigits;
    public static DigitSprite doorDigits;
    public static DigitSprite exitDigits;
    public static DigitSprite labelDigits;
    public static DigitSprite gaugeDigits;
    public static DigitSprite choiceSprite;
    /**
     * Layer and particle scrollers, drawn back to front in drawLayers. Most of them take their
     * tile frames from the sheets assigned in loadPlayArt.
     */
    public static Scroller farScroller;
    public static Scroller sparkScroller;
    public static Scroller rowScroller;
    public static Scroller midScroller;
    public static Scroller groundScroller;
    public static Scroller lowerScroller;
    public static Scroller lowestScroller;
    public static Scroller upperScroller;
    public static boolean musicOn = true;
    /**
     * Best score for each of the 16 levels, indexed by GameWorld.levelIndex. loadRecords and
     * saveRecords both recompute totalScore as their sum.
     */
    public static int highScores[] = new int[16];
    /**
     * Highest level index the player may pick. The level menu lists 0..unlockedLevel, and
     * advanceLevel raises it by one.
     */
    public static int unlockedLevel;
    public static int currentLevel;
    /**
     * Top-level screen: 2 is the loading bar, 4 the splash, 1024 the start prompt, 8 the menus, 16
     * and 64 the level start, 32 play, and 128 and 256 the level end. Change it through
     * setScreenState so the soft-key labels follow.
     */
    public static int screenState = 2;
    /**
     * Phase within play, always a single-bit value, read by updateGameplay and drawGame. The value
     * 512 makes the shows* tests use modeAlt instead.
     */
    public static int mode;
    public static int modeAlt;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    /**
     * Screen height less the soft-key bar. The menus lay out inside it, and drawSoftKeys places
     * the bar just below it.
     */
    public static int playHeight;
    /**
     * drawBar fills powerLevel / maxPower of the power bar. startNewGame sets them to 0 and 255.
     */
    public static int powerLevel;
    public static int maxPower;
    /**
     * Swept by the aiming code and bounced between 0 and 90 by bounceAimAngle. It is shown as two
     * digits with a clock hand, and launchPlayer turns it into the launch direction.
     */
    public static int aimAngle;
    /**
     * Horizontal distance flown, (player x - startPos.x) >> 3, floored at 0. The landing score
     * takes distance >> 11 from it.
     */
    public static int distance;
    public static int progressLimit;
    public static int rightReelOffset;
    public static int leftReelOffset;
    public static int extraCount;
    public static boolean bonusVisible;
    public static int reelIndex;
    public static int character;
    public static int lastPower;
    /**
     * Clock for play and the level-end screens, in 50 ms steps. It is reset to 0 when a level's
     * intro starts and again when the intro hands over to mode 2.
     */
    public static int menuTime;
    /**
     * Advanced by a fixed 50 on every frame by updateFrame. It times the splash and flips blinkOn.
     */
    public static int elapsedTime;
    public static int lastHitTime;
    public static int blinkStart;
    public static boolean blinkOn;
    public static Random random = new Random(System.currentTimeMillis());
    public static int enemyCount;
    /**
     * Only the first enemyCount entries are drawn in drawLayers and updated in flight.
     */
    public static Mob enemies[] = new Mob[60];
    public static int launchStart;
    public static boolean autoAdvance;
    public static boolean levelAdvanced = false;
    /**
     * Score tally: barProgress counts toward barTarget for the current phase, and shownScore grows
     * by the same steps.
     */
    public static int shownScore;
    public static int barTarget;
    public static int barProgress;
    public static int stateStart;
    public static int phaseStart;
    /**
     * Tally phase: -1 not begun, 0 counts the distance score, 1 the bonus score, 2 the base score,
     * and 3 is finished and waits for a key.
     */
    public static int phase;
    public static String[] winLines;
    public static String[] newLevelLines;
    public static String[] loseLines;
    public static String[] lastLevelLines;
    public static String[] trialCompleteLines;
    public static String[] versionEndLines;
    public static boolean gamePaused = false;
    /**
     * Stage of the results (mode 2048): 0 runs the wipe box and message, 1 waits, 2 runs the
     * tally.
     */
    public static int subPhase;
    /**
     * Launch point stored by launchPlayer. distance and the spark bursts are measured from it.
     */
    private static Vec2 startPos;
    private static int angleDir;
    /**
     * Splash stage: 0 shows splashSprite and 1 shows pauseSprite. While it is 0, keyPressed lets
     * only one soft key through.
     */
    private static int pauseState;
    private static int pauseStart;
    /**
     * Five drifting images inside the wipe box. Kind 0 draws enemySprite and kind 1 draws
     * enemyAltSprite; positions are relative to the box's top-left.
     */
    private static Vec2[] particlePos;
    private static Vec2[] particleVel;
    private static int[] particleKind;
    /**
     * Wipe box state shared by updateGameplay and drawWipe. wipeStep is the animation step,
     * wipeWidth and wipeHeight size the clip, and wipeX and wipeSpeed move the sliding character
     * picture.
     */
    private static int wipeStep;
    private static int wipeWidth;
    private static int wipeHeight;
    private static int wipeX;
    private static int wipeSpeed;
    private static int wipeEnd;
    /**
     * Character picture chosen in loadPlayArt by character. It slides into the wipe box and sets
     * where the tip text starts.
     */
    private static Sprite activeSprite;
    /**
     * Closing line chosen at random on landing. wipeStep 5 scrolls it across the wipe box.
     */
    private static String message;
    private static int messageX;
    private static boolean messageVisible;
    private static int messageIndex;
    private static int lastSpawn;
    private static int blinkTimer;
    private static boolean blinkVisible;
    /**
     * Level title x. It moves 4 px left per frame until it passes textEnd, which is minus the
     * title's width, so the title leaves completely.
     */
    private static int textX;
    private static int textEnd;
    private static String popupText;
    /**
     * Camera target that pans from the goal object back to the player at the start of a level.
     * popupDone turns true once it reaches the player's x.
     */
    private static Vec2 popupPos = new Vec2();
    private static boolean popupDone;
    /**
     * Scratch vectors reused for the launch, the sparks and the clock hand. A value held in them
     * lasts only until their next use.
     */
    public static Vec2 randomVecA;
    public static Vec2 randomVecB;
    /**
     * paint fills loadingStep / loadingSteps of the loading bar. Starting at 1 keeps the divisor
     * non-zero.
     */
    public static int loadingSteps = 1;
    public static int loadingStep;
    private static GameScreen instance;
    /**
     * Pending input bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x8000 '#', 0x10000 '*',
     * 0x20000 left command, and 0x40000 right command or key -8. A state clears them with
     * clearInput once it has acted on them.
     */
    public static int pressedKeys = 0;
    /**
     * Command priorities of the two soft keys. setPriorities swaps them when
     * GameMIDletAQUA.swapSoftKeys is set, and commandAction maps priorities back to input bits.
     */
    public static int leftPriority;
    public static int rightPriority;
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * Toggled from the settings menu. While it is on, '*' during play ends the level as won.
     */
    public static boolean levelSkip = false;
    /**
     * The thread that run's loop belongs to. Replacing or clearing it ends a running loop after
     * its current frame.
     */
    public static Thread gameThread;
    /**
     * When false, drawGame may skip the overlay and power bar in the flight modes. drawSoftKeys
     * sets it while the bar slides, and setScreenState(8) sets it too.
     */
    public static boolean redrawAll = true;
    public static int totalScore;
    public static int rowHeight;
    private static CommandListener commandListener;
    private static Command leftLabelCommand;
    private static Command rightLabelCommand;
    /**
     * Soft-key bar draws since the last setMenu. During play, once it passes 20, the bar starts
     * sliding off the bottom.
     */
    private static int menuDrawCount = 0;
    private static int softKeyBarHeight;
    public static long lastFrameTime;
    public static boolean unlockedA;
    public static boolean unlockedB;
    public static boolean unlockedC;
    public static boolean unlockedD;
    /**
     * Menu item lists. Each byte is both the text index of the label and the action code in
     * handleMenuInput, and every list ends with -1.
     */
    public static byte mainMenuItems[];
    public static byte gameMenuItems[];
    public static final byte helpItems[];
    public static final byte characterItems[];
    public static final byte levelSkipOnItems[];
    public static final byte levelSkipOffItems[];

    /**
     * Measures the canvas, so it must be built before initAssets, loadTexts or initMenus size
     * anything from screenWidth. The bar is the small font height plus 4 px, and playHeight leaves
     * it out. Setting instance lets startThread run this canvas and lets setSoftKeyLabels attach
     * commands.
     */
    public GameScreen() {
        softKeyBarHeight = smallFont.getHeight() + 4;
        playHeight = screenHeight = getHeight();
        playHeight -= softKeyBarHeight;
        screenWidth = getWidth();
        centerX = screenWidth >> 1;
        GameWorld.init();
        introSprite = new Sprite(1);
        introSprite.load();
        instance = this;
        setCommandListener(this);
    }

    /**
     * Picks the soft-key texts for the new state, where -1 gives a blank label. States not listed
     * get two blank labels, and state 1024, for example, gets texts 139 and 140. State 8 keeps the
     * current labels, since setMenu sets its own, and forces a full game redraw.
     */
    public static void setScreenState(int state) {
        if (state != 8) {
            int label1 = -1;
            int label2 = -1;
            int i;
            switch (state) {
                case 4: // '\004'
                    i = 32;
                    label2 = i;
                    break;

                case 32: // ' '
                    i = 2;
                    label2 = i;
                    break;

                case 256: // '\u0100'
                case 128: // '\200'
                    // In states 128 and 256, both texts depend on unlockedB at level index 2, and
                    // the left one also depends on levelAdvanced.
                    label1 = unlockedB && GameWorld.levelIndex == 2 ? 137 : (levelAdvanced ? 6 : 40);
                    i = unlockedB && GameWorld.levelIndex == 2 ? 136 : 41;
                    label2 = i;
                    break;

                case 1024:
                    label1 = 139;
                    i = 140;
                    label2 = i;
                    break;

                default:
                    break;
            }
            setSoftKeyLabels(label1, label2);
        } else {
            redrawAll = true;
        }
        screenState = state;
    }

    /**
     * Per-character rate for characters 0, 1 and 2. Any other character value gives 0.
     */
    public static final int getSpeedRate() {
        switch (character) {
            case 0:
                return 20;

            case 1:
                return 26;

            case 2:
                return 14;
        }
        return 0;
    }

    /**
     * In mode 512, modeAlt decides. 0x58 covers modes 8, 16 and 64; these draw the progress bar
     * (drawProgressBar).
     */
    private static boolean showsProgressBar() {
        int bits = mode;
        if (bits == 512) {
            bits = modeAlt;
        }
        return (bits & 0x58) != 0;
    }

    /**
     * 0xda0 is the set of modes 32, 128, 256, 1024 and 2048, and these draw the distance counter.
     */
    private static boolean showsDistance() {
        int bits = mode;
        if (bits == 512) {
            bits = modeAlt;
        }
        return (bits & 0xda0) != 0;
    }

    /**
     * Only mode 8, or mode 512 with modeAlt 8, draws the reels.
     */
    private static boolean showsReels() {
        int bits = mode;
        if (bits == 512) {
            bits = modeAlt;
        }
        return bits == 8;
    }

    /**
     * Takes the magnitude of a random int and its remainder by 997, so values run up to 996.
     * Callers reduce it further with %.
     */
    public static final int randomMod997() {
        int rand = random.nextInt();
        return (rand < 0 ? -rand : rand) % 997;
    }

    /**
     * Works like randomMod997 but takes the remainder by 256, so values run up to 255.
     */
    private static int randomByte() {
        int rand = random.nextInt();
        return (rand < 0 ? -rand : rand) % 256;
    }

    /**
     * Returns 512 minus a remainder below 1025, which spreads offsets around 0 by up to 512 either
     * way. It scatters sparks around startPos.
     */
    public static final int randomOffset() {
        int rand = random.nextInt();
        return 512 - (rand < 0 ? -rand : rand) % 1025;
    }

    /**
     * Maps key -6 to 1 and key -7 to 2, and anything else to 0. Only the splash filter in
     * keyPressed uses it.
     */
    private static int mapKeyToSoftkey(int keyCode) {
        byte b = 0;
        switch (keyCode) {
            case -6: // '\uFFFA'
                b = 1;
                break;

            case -7: // '\uFFF9'
                b = 2;
                break;
        }
        return b;
    }

    /**
     * Turns a key press into pressedKeys bits. Soft keys -6 and -7 go through dispatchSoftKey and
     * commandAction. Up, down, left, right and fire game actions return before the raw key codes
     * are checked. The method is synchronized on the canvas, like commandAction and the
     * read-and-clear in handleMenuInput, so no bits are lost between threads.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (keyCode == 48) {
            return;
        }
        // On the first splash stage only the soft key numbered 2 passes, or the one numbered 1
        // when the keys are swapped. With swapSoftKeys clear, that is key -7.
        if (!GameMIDletAQUA.swapSoftKeys && mapKeyToSoftkey(keyCode) != 2 && screenState == 4 && pauseState == 0) {
            return;
        }
        if (GameMIDletAQUA.swapSoftKeys && mapKeyToSoftkey(keyCode) != 1 && screenState == 4 && pauseState == 0) {
            return;
        }
        if (keyCode == -10) {
            return;
        }
        if (dispatchSoftKey(keyCode, this)) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case 1: // '\001'
                pressedKeys |= 1;
                return;

            case 2: // '\002'
                pressedKeys |= 4;
                return;

            case 6: // '\006'
                pressedKeys |= 2;
                return;

            case 5: // '\005'
                pressedKeys |= 8;
                return;

            case 8: // '\b'
                pressedKeys |= 0x10;
                return;
            default:
                break;
        }
        switch (keyCode) {
            case 48: // '0'
                pressedKeys |= 0x20;
                break;

            case -8:
                pressedKeys |= 0x40000;
                break;

            case 42: // '*'
                pressedKeys |= 0x10000;
                break;

            // These digit keys also set movement or fire bits: '8' adds down, '2' adds up and '5'
            // adds fire.
            case 56: // '8'
                pressedKeys |= 0x2002;
                break;

            case 35: // '#'
                pressedKeys |= 0x8000;
                break;

            case 50: // '2'
                pressedKeys |= 0x81;
                break;

            case 53: // '5'
                pressedKeys |= 0x410;
                break;
        }
    }

    public static void clearInput() {
        pressedKeys = 0;
    }

    /**
     * Only builds the sprite objects; most art loads later in loadPlayArt. Records are read
     * before the menu art. reelSymbols loads only long enough to measure rowHeight.
     */
    public static void initAssets() {
        logoSprite = new Sprite(4);
        titleSprite = new Sprite(5);
        barSprite = new Sprite(7);
        barCapSprite = new Sprite(8);
        clockSprite = new Sprite(13);
        reelFrame = new Sprite(6);
        leftReelSprite = new Sprite(12);
        rightReelSprite = new Sprite(11);
        menuBarSprite = new Sprite(34);
        arrowSprite = new Sprite(33);
        enemySprite = new Sprite(60);
        enemyAltSprite = new Sprite(61);
        backdropSprite = new Sprite(59);
        menuIcon1Sprite = new Sprite(18);
        menuIcon2Sprite = new Sprite(20);
        menuIcon0Sprite = new Sprite(15);
        bonusSprite = new Sprite(51);
        bonusSprite2 = new Sprite(17);
        boldDigits = new DigitSprite(9, 10, 1);
        plainDigits = new DigitSprite(10, 10, 1);
        reelSymbols = new DigitSprite(16, 5, 1);
        hudDigits = new DigitSprite(14, 4, 1);
        goldDigits = new DigitSprite(19, 6, 1);
        reelIcons = new DigitSprite(21, 3, 3);
        scoreDigits = new DigitSprite(24, 10, 1);
        trackTiles = new DigitSprite(25, 5, 5);
        rowTiles = new DigitSprite(30, 3, 3);
        transitionDigits = new DigitSprite(41, 3, 1);
        speedSprites = new DigitSprite(42, 2, 1);
        effectDigits = new DigitSprite(44, 8, 1);
        ghostDigits = new DigitSprite(43, 10, 1);
        menuDigitsA = new DigitSprite(45, 8, 1);
        menuDigitsB = new DigitSprite(47, 8, 1);
        menuDigitsC = new DigitSprite(46, 8, 1);
        iconDigits = new DigitSprite(48, 4, 1);
        iconDigits2 = new DigitSprite(49, 4, 1);
        comboDigits = new DigitSprite(50, 8, 1);
        lifeDigits = new DigitSprite(39, 2, 1);
        keyDigits = new DigitSprite(40, 1, 1);
        coinDigits = new DigitSprite(52, 1, 1);
        barFrames = new DigitSprite(62, 4, 4);
        sparkDigits = new DigitSprite(53, 1, 1);
        cardDigits = new DigitSprite(54, 2, 1);
        bulletTiles = new DigitSprite(36, 3, 3);
        pickupDigits = new DigitSprite(55, 1, 1);
        doorDigits = new DigitSprite(56, 1, 1);
        exitDigits = new DigitSprite(58, 1, 1);
        labelDigits = new DigitSprite(57, 4, 1);
        gaugeDigits = new DigitSprite(66, 4, 1);
        choiceSprite = new DigitSprite(67, 3, 1);
        pauseSprite = new Sprite(3);
        splashSprite = new Sprite(2);
        backgroundSprite = new Sprite(35);
        farScroller = new Scroller(0);
        sparkScroller = new Scroller(1);
        rowScroller = new Scroller(3);
        midScroller = new Scroller(1);
        groundScroller = new Scroller(2);
        lowerScroller = new Scroller(2);
        lowestScroller = new Scroller(2);
        upperScroller = new Scroller(3);
        loadRecords();
        boldDigits.load();
        pauseSprite.load();
        splashSprite.load();
        backgroundSprite.load();
        menuBarSprite.load();
        arrowSprite.load();
        menuIcon1Sprite.load();
        menuIcon0Sprite.load();
        menuIcon2Sprite.load();
        reelSymbols.load();
        rowHeight = reelSymbols.frames[0].getHeight();
        reelSymbols.unload();
        barFrames.load();
        choiceSprite.load();
    }

    /**
     * Wraps each level-end text to the screen width less 10 px, then nulls its TextTable entry.
     * paint reads these arrays in states 128 and 256, so this must run before any level can end.
     */
    public static void loadTexts() {
        winLines = wrapText(TextTable.get(36), screenWidth - 10, smallFont);
        TextTable.texts[36] = null;
        newLevelLines = wrapText(TextTable.get(109), screenWidth - 10, smallFont);
        TextTable.texts[109] = null;
        trialCompleteLines = wrapText(TextTable.get(18), screenWidth - 10, smallFont);
        TextTable.texts[18] = null;
        versionEndLines = wrapText(TextTable.get(131), screenWidth - 10, smallFont);
        TextTable.texts[131] = null;
        loseLines = wrapText(TextTable.get(111), screenWidth - 10, smallFont);
        TextTable.texts[111] = null;
        lastLevelLines = wrapText(TextTable.get(110), screenWidth - 10, smallFont);
        TextTable.texts[110] = null;
    }

    /**
     * Platform hide and show events are passed on to the MIDlet's pause and start.
     */
    public final void hideNotify() {
        GameMIDletAQUA.midlet.pauseApp();
    }

    public final void showNotify() {
        GameMIDletAQUA.midlet.startApp();
    }

    /**
     * Each pass updates one frame, paints and waits for the paint to finish, then sleeps for the
     * rest of GameMIDletAQUA.frameDelay. With a 50 ms delay and a 20 ms frame it sleeps 30 ms.
     * updateFrame moves its clocks in fixed 50 ms steps whatever delta is, so slow frames slow the
     * game instead of skipping time. Any Throwable ends the loop without a trace.
     */
    public final void run() {
        try {
            Thread thread = Thread.currentThread();
            do {
                long timestamp = System.currentTimeMillis();
                int delta = (int) (timestamp - lastFrameTime);
                lastFrameTime = timestamp;
                updateFrame(delta);
                repaint();
                serviceRepaints();
                delta = (int) (System.currentTimeMillis() - timestamp);
                if (delta < GameMIDletAQUA.frameDelay) {
                    try {
                        Thread.sleep(GameMIDletAQUA.frameDelay - delta);
                    } catch (Exception exception) {
                    }
                }
            } while (thread == gameThread);
        } catch (Throwable t) {
        }
    }

    /**
     * Resets lastFrameTime so the first frame's delta is near 0. instance must already be set by
     * the constructor.
     */
    public static final void startThread() {
        lastFrameTime = System.currentTimeMillis();
        gameThread = new Thread(instance);
        gameThread.start();
    }

    /**
     * Runs one frame of the current screen. It returns false when a load or world update fails or
     * the game quits; run ignores the value. blinkOn flips once more than 150 ms have passed,
     * which is every fourth frame.
     */
    private static boolean updateFrame(int delta) {
        int input;
        elapsedTime += 50;
        if (elapsedTime - blinkStart > 150) {
            blinkStart = elapsedTime;
            blinkOn = !blinkOn;
        }
        input = pressedKeys;
        switch (screenState) {
            // Start prompt: input of exactly 0x40000 turns music off, and the left command or fire
            // turns it on. Both choices move on to the splash.
            case 1024:
                if (input == 262144) {
                    clearInput();
                    musicOn = false;
                    return showSplash();
                }
                if ((input & 0x20010) != 0) {
                    clearInput();
                    musicOn = true;
                    return showSplash();
                }
                break;

            case 2: // '\002'
                return showSplash();

            case 4: // '\004'
                // Input of exactly 0x40000 quits from the splash.
                if (input == 262144) {
                    GameMIDletAQUA.quit();
                    return false;
                }
                // Each splash stage lasts just over 2000 ms of elapsedTime, which is 41 frames.
                // After the second stage, leaveSplash opens the main menu.
                if (pauseState == 0) {
                    if (elapsedTime - pauseStart > 2000) {
                        pauseStart = elapsedTime;
                        pauseState = 1;
                        setScreenState(4);
                        splashSprite.unload();
                        clearInput();
                    }
                } else {
                    if (elapsedTime - pauseStart > 2000) {
                        return leaveSplash();
                    }
                    if (elapsedTime - blinkTimer > 500) {
                        blinkTimer = elapsedTime;
                        blinkVisible = !blinkVisible;
                    }
                }
                break;

            // State 256 becomes 128 after 2000 ms of menuTime. Through the fall-through it shares
            // 128's blink and key handling meanwhile.
            case 256: // '\u0100'
                if (menuTime - stateStart > 2000) {
                    setScreenState(128);
                }
            // fall through
            case 128: // '\200'
                menuTime += 50;
                if (menuTime - blinkTimer > 500) {
                    blinkTimer = menuTime;
                    blinkVisible = !blinkVisible;
                }
                // The left command or fire plays currentLevel, which advanceLevel has already
                // raised if the won level unlocked the next one. With unlockedB at level index 2
                // it quits instead.
                if ((pressedKeys & 0x20010) != 0) {
                    if (unlockedB && GameWorld.levelIndex == 2) {
                        GameMIDletAQUA.quit();
                        break;
                    }
                    clearInput();
                    stopGame();
                    if (!loadPlayArt()) {
                        return false;
                    }
                    if (!startNewGame(currentLevel)) {
                        return false;
                    }
                    clearInput();
                    setScreenState(64);
                }
                // The right command or bit 0x20 stops the game and returns to the main menu.
                if ((pressedKeys & 0x40020) != 0) {
                    clearInput();
                    stopGame();
                    setScreenState(8);
                    return enterMainMenu();
                }
                break;

            case 1: // '\001'
            case 512: // '\u0200'
            default:
                return false;

            // Level start: state 64 is set first, so the next frame runs the intro setup.
            // loadPlayArt and startNewGame run in this frame.
            case 16: // '\020'
                setScreenState(64);
                if (!loadPlayArt()) {
                    return false;
                }
                if (!startNewGame(currentLevel)) {
                    return false;
                }
                break;

            // Intro setup runs for one frame. It centres the camera on the stage, starts the title
            // past the right edge, and moves the camera to the goal object if there is one, so
            // that mode 4 can pan back. It then falls into play in the same frame.
            case 64: // '@'
                setScreenState(32);
                GameWorld.setCameraTarget(Stage.position);
                GameWorld.cameraSettled = false;
                if (!GameWorld.update()) {
                    return false;
                }
                menuTime = 0;
                textX = screenWidth;
                popupText = GameWorld.levelTitle;
                textEnd = -largeFont.stringWidth(popupText);
                popupDone = true;
                if (GameWorld.goalObject != null) {
                    popupPos.set(GameWorld.goalObject.position);
                    GameWorld.setCameraTarget(popupPos);
                    GameWorld.cameraSettled = false;
                    if (!GameWorld.update()) {
                        return false;
                    }
                    popupDone = false;
                }
                mode = 4;
                blinkStart = 0;
                blinkOn = false;
            // fall through

            case 32: // ' '
                if (!updateGameplay()) {
                    return false;
                }
                break;

            case 8: // '\b'
                return handleMenuInput();
        }
        return true;
    }

    /**
     * Enters splash stage 0, timed from elapsedTime, and frees the intro image.
     */
    private static boolean showSplash() {
        clearInput();
        setScreenState(4);
        pauseState = 0;
        pauseStart = elapsedTime;
        introSprite.unload();
        return true;
    }

    /**
     * Ends the splash, frees pauseSprite and opens the main menu.
     */
    private static boolean leaveSplash() {
        pauseStart = elapsedTime;
        pressedKeys = 0;
        setScreenState(8);
        pauseSprite.unload();
        return enterMainMenu();
    }

    /**
     * State 2 is the loading bar: gap is an eighth of the image height (40 px gives 5). The fill
     * is (width - 2) * loadingStep / loadingSteps, so 100 px at 3/4 fills 73.
     */
    public final void paint(Graphics g) {
        if (screenState == 8) {
            drawMenu(g);
        } else if (screenState == 32) {
            drawGame(g);
        } else if (screenState == 2) {
            Image img = ImageLoader.getImage(1);
            int totalHeight = img.getHeight();
            int startY = screenHeight >> 1;
            int gap = totalHeight >> 3;
            int barY = startY - (totalHeight + gap + 4 >> 1);
            int imgWidth = img.getWidth();
            int progress = (imgWidth - 2) * loadingStep / loadingSteps;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight + softKeyBarHeight);
            // Anchor 17 is top and horizontal centre. The bar is drawn 4 px below the image and is
            // gap pixels tall.
            g.drawImage(img, centerX, barY, 17);
            barY += totalHeight + 4;
            g.setColor(4473924);
            g.fillRect(screenWidth - imgWidth >> 1, barY, imgWidth, gap);
            if (progress > 0) {
                g.setColor(13421772);
                g.fillRoundRect((screenWidth - imgWidth >> 1) + 1, barY + 1, progress, gap - 2, gap >> 1, gap >> 1);
            }
            // the loading screen has no soft key bar
            return;
        } else if (screenState == 4) {
            // Splash: stage 0 centres splashSprite. Stage 1 centres pauseSprite 3 px higher, but
            // never above the top edge.
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (pauseState == 0) {
                g.drawImage(splashSprite.image, centerX, screenHeight >> 1, 3);
            } else {
                Image img = pauseSprite.image;
                int w = img.getWidth();
                int h = img.getHeight();
                int x = screenWidth - w >> 1;
                int y = screenHeight - h >> 1;
                y -= 3;
                if (y < 0) {
                    y = 0;
                }
                g.drawImage(img, x, y, 20);
                g.setFont(smallFont);
            }
        } else if (screenState == 1024) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawShadowText(g, TextTable.texts[138], screenHeight >> 1, smallFont);
        } else if (screenState == 128) {
            drawBackground(g);
            g.setFont(smallFont);
            int lineHeight = 2 + smallFont.getHeight();
            // isVictory is 1 from level index 15 on, so a won level there shows lastLevelLines
            // instead of newLevelLines.
            int isVictory = GameWorld.levelIndex < 15 ? 0 : 1;
            String[] lines;
            if (GameWorld.levelIndex == 2 && unlockedA) {
                lines = isVictory != 0 ? lastLevelLines : trialCompleteLines;
            } else if (GameWorld.levelIndex == 2 && unlockedB) {
                lines = isVictory != 0 ? lastLevelLines : versionEndLines;
            } else {
                lines = GameWorld.levelComplete ? ((isVictory != 0) ? lastLevelLines : newLevelLines) : loseLines;
            }
            // The lines are centred vertically. Three 12 px lines on a 208 px screen start at y
            // 86.
            int startY = screenHeight - lines.length * lineHeight >> 1;
            for (int i = 0; i < lines.length; i++) {
                drawCenteredText(g, lines[i], startY, smallFont);
                startY += lineHeight;
            }

        } else if (screenState == 256) {
            drawBackground(g);
            g.setFont(smallFont);
            int lineHeight = 2 + smallFont.getHeight();
            // For unlockedA or unlockedB builds at level index 2, state 256 shows their end texts;
            // otherwise it shows winLines.
            if (GameWorld.levelIndex == 2 && unlockedA) {
                int startY = screenHeight - trialCompleteLines.length * lineHeight >> 1;
                for (int i = 0; i < trialCompleteLines.length; i++) {
                    drawCenteredText(g, trialCompleteLines[i], startY, smallFont);
                    startY += lineHeight;
                }

            } else if (GameWorld.levelIndex == 2 && unlockedB) {
                int startY = screenHeight - versionEndLines.length * lineHeight >> 1;
                for (int i = 0; i < versionEndLines.length; i++) {
                    drawCenteredText(g, versionEndLines[i], startY, smallFont);
                    startY += lineHeight;
                }

            } else {
                int startY = screenHeight - winLines.length * lineHeight >> 1;
                for (int i = 0; i < winLines.length; i++) {
                    drawCenteredText(g, winLines[i], startY, smallFont);
                    startY += lineHeight;
                }

            }
        }
        // Every state except the loading bar finishes by drawing the soft-key bar.
        drawSoftKeys(g);
    }

    /**
     * Tiles backgroundSprite from the top-left corner until both screen edges are covered. The
     * last row and column may hang past the edge.
     */
    private static void drawBackground(Graphics g) {
        Image backdrop = backgroundSprite.image;
        int w = backdrop.getWidth();
        int h = backdrop.getHeight();
        for (int y = 0; y < screenHeight; y += h) {
            for (int x = 0; x < screenWidth; x += w) {
                g.drawImage(backdrop, x, y, 20);
            }

        }

    }

    /**
     * Redraws everything unless redrawAll is clear, the HUD bar is off (showsProgressBar false) and
     * mode has bit 0x100. In that case the clip keeps out the bottom 17 px so the power bar drawn
     * earlier stays.
     */
    private static void drawGame(Graphics g) {
        boolean fullClear;
        fullClear = !redrawAll && !showsProgressBar() && (mode & 0x100) != 0;
        fullClear = !fullClear;
        if (!fullClear) {
            g.setClip(0, 0, screenWidth, screenHeight - 17);
        }
        GameWorld.drawScene(g);
        drawLayers(g);
        if (fullClear) {
            GameWorld.drawOverlay(g);
            drawBar(g);
            redrawAll = false;
        }
        if (showsDistance()) {
            drawDistance(g);
        }
        if (showsReels()) {
            drawReels(g);
        }
        if (showsProgressBar()) {
            drawProgressBar(g);
        }
        g.setFont(smallFont);
        // Mode 4 draws the level title in a boxed strip at the top until the title slides past
        // textEnd.
        if (mode == 4) {
            g.setFont(largeFont);
            if (textX >= textEnd) {
                int boxHeight = largeFont.getHeight() - 2;
                g.setColor(0);
                g.fillRect(-1, 0, screenWidth + 2, boxHeight + 4);
                g.setColor(0xffff00);
                g.drawRect(-1, 0, screenWidth + 2, boxHeight + 4);
                g.setColor(0xffffff);
                g.drawString(popupText, textX, 1, 20);
            }
        }
        // Results boxes. In phase 2 the upper box shows the base score still to count, next to
        // choiceSprite frame phase. The lower box always shows shownScore. In phase 3 a blinking
        // strip marks a new best for the level.
        if (mode == 2048 && phase >= 2) {
            int rowHeight = smallFont.getHeight();
            int choiceWidth = choiceSprite.frameWidth;
            int choiceHeight = Math.max(7, choiceSprite.frameHeight);
            int labelWidth = choiceWidth + 20;
            int boxX = screenWidth - labelWidth >> 1;
            int boxWidth = labelWidth + 16;
            int boxLeft = screenWidth - boxWidth >> 1;
            // The boxes are centred on a 51 px block, so a 208 px screen gives 78 and then 81. The
            // second box sits 15 px lower.
            int boxY = screenHeight - 51 >> 1;
            boxY += 3;
            if (blinkVisible && phase == 3 && isNewHighScore()) {
                int hintY = boxY - rowHeight + 8;
                g.setColor(0xffff00);
                g.fillRect(0, hintY - 1, screenWidth, rowHeight + 2);
                g.setColor(0);
                g.drawString(TextTable.get(108), centerX, hintY, 17);
            }
            if (phase != -1 && phase != 3) {
                g.setColor(0);
                g.fillRect(boxLeft, boxY - 3, boxWidth, choiceHeight + 5);
                g.setColor(0xffff00);
                g.drawRect(boxLeft, boxY - 3, boxWidth, choiceHeight + 5);
                choiceSprite.draw(g, phase, boxX - 1, boxY);
                drawNumber(g, barTarget - barProgress, boxX + 2 + choiceWidth, boxY, 4, 1, true);
            }
            boxY += 15;
            g.setColor(0);
            g.fillRect(boxLeft, boxY - 3, boxWidth, choiceHeight + 5);
            g.setColor(0xffff00);
            g.drawRect(boxLeft, boxY - 3, boxWidth, choiceHeight + 5);
            drawNumber(g, shownScore, boxX + 2 + choiceWidth, boxY, 4, 1, true);
        }
        // Mode 2 shows prompt text 1 in a centred box and returns, so no wipe is drawn with it.
        if (mode == 2) {
            g.setFont(largeFont);
            int boxHeight = largeFont.getHeight() - 2;
            String label = TextTable.get(1);
            int textWidth = largeFont.stringWidth(label);
            g.setColor(0);
            g.fillRect(screenWidth - textWidth - 8 >> 1, screenHeight - boxHeight - 8 >> 1, textWidth + 8, boxHeight + 8);
            g.setColor(0xffff00);
            g.drawRect(screenWidth - textWidth - 8 >> 1, screenHeight - boxHeight - 8 >> 1, textWidth + 8, boxHeight + 8);
            g.setColor(0xffffff);
            g.drawString(label, centerX, screenHeight - boxHeight - 2 >> 1, 17);
            return;
        } else if (mode == 32 || mode == 2048 && phase < 2) {
            drawWipe(g);
        }
    }

    /**
     * Draws the reel frame centred, then places each reel at originX plus halfW scaled by its
     * offset in 256ths. halfW 30 with offset 128 puts a reel 15 px right of originX. Anchor 6
     * aligns images by left edge and vertical centre on boxY. When bonusVisible is set, icon
     * reelIndex is centred over the left reel.
     */
    private static void drawReels(Graphics g) {
        Image reelsImg = reelFrame.image;
        int reelW = reelsImg.getWidth();
        int boxX = screenWidth - reelW >> 1;
        int boxY = 7 + (screenHeight - (rowHeight + 33)) / 3;
        int halfW = reelW >> 1;
        halfW -= 2;
        g.drawImage(reelsImg, boxX, boxY, 6);
        int originX = centerX - 4;
        Image leftImg = leftReelSprite.image;
        g.drawImage(leftImg, originX + (halfW * leftReelOffset >> 8), boxY, 6);
        Image rightImg = rightReelSprite.image;
        g.drawImage(rightImg, originX + (halfW * rightReelOffset >> 8), boxY, 6);
        if (bonusVisible) {
            int reelPos = originX + (halfW * leftReelOffset >> 8);
            int bonusX = reelPos + (leftImg.getWidth() >> 1);
            Image bonusImg = reelIcons.frames[reelIndex];
            int bonusW = bonusImg.getWidth();
            g.drawImage(bonusImg, bonusX - (bonusW >> 1), boxY, 6);
        }
    }

    /**
     * Bottom HUD. Red covers barW * powerLevel / maxPower of the bar and yellow the rest, so power
     * 128 of 255 on a 50 px bar fills 25. The bar image and its cap are drawn on top. On the right
     * sit the clock image, aimAngle in two digits and a red hand.
     */
    private static void drawBar(Graphics g) {
        int clockTop = screenHeight - 16;
        Image barImg = barSprite.image;
        int barW = barImg.getWidth();
        int barH = barImg.getHeight();
        int barY = screenHeight - 2 - barH;
        int fillW = barW * powerLevel / maxPower;
        int emptyW = barW - fillW;
        int splitX = 2 + fillW;
        g.setColor(0xfae35d);
        g.fillRect(splitX, barY, emptyW, barH);
        g.setColor(0xdf0024);
        g.fillRect(2, barY, fillW, barH);
        g.drawImage(barImg, 2, barY, 20);
        int capX = 2 + barImg.getWidth();
        Image capImg = barCapSprite.image;
        int capW = capImg.getWidth();
        int capH = capImg.getHeight();
        g.drawImage(capImg, capX - capW, barY - capH, 20);
        Image clockImg = clockSprite.image;
        int clockX = screenWidth - clockImg.getWidth() - 4 - ((boldDigits.frameWidth << 1) + 5);
        int clockY = clockTop + 3;
        g.drawImage(clockImg, clockX, clockY, 20);
        drawNumber(g, aimAngle, clockX + clockImg.getWidth() + 4, clockY, 2, 1, true);
        g.setColor(0xffff00);
        g.drawRect(screenWidth - 3, clockY, 2, 2);
        clockX++;
        int clockYCenter = clockY + (clockImg.getHeight() - 2);
        Vec2 handVec = randomVecA;
        // The angle vector is scaled to (clock width - 1) << 10 and then shifted back by 10, so
        // the hand length is in whole pixels. Its y is subtracted because screen y grows downward.
        VectorMath.fromAngle(handVec, aimAngle);
        handVec.scale(clockImg.getWidth() - 1 << 10);
        g.setColor(0xff0000);
        g.drawLine(clockX, clockYCenter, clockX + (handVec.x >> 10), clockYCenter - (handVec.y >> 10));
    }

    /**
     * distance / 2 has 10 fraction bits and is shown as 3 digits plus hundredths: 3072 shows 001
     * 50. It is capped at 1023990 (999.99), and the capped value blinks.
     */
    private static void drawDistance(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 33, 12);
        g.setColor(0xffff00);
        g.drawLine(0, 12, 33, 12);
        g.drawLine(33, 0, 33, 12);
        int ticks = distance >> 1;
        if (ticks > 1023990) {
            ticks = 1023990;
        }
        int whole = ticks >> 10;
        // frac turns the 10 fraction bits into hundredths, so a fraction of 512 gives 50.
        int frac = (ticks & 0x3ff) * 100 >> 10;
        if (ticks < 1023990 || blinkOn) {
            drawNumber(g, whole, 5, 3, 3, 1, true);
            drawNumber(g, frac, 22, 3, 2, 1, false);
        }
    }

    /**
     * The marker advances with the stage x over progressLimit. Both are shifted down 10 bits
     * before dividing: width 166, x 512000, limit 1024000 gives 83. Past the limit it sits at full
     * width. Frames 0..2 are the marker per character, frame 3 the end cap.
     */
    private static void drawProgressBar(Graphics g) {
        int fillW = screenWidth - 10;
        Image[] barImg = barFrames.frames;
        int barH = barImg[0].getHeight();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, barH);
        Image endImg = barImg[3];
        g.drawImage(endImg, screenWidth, 0, 24);
        int iconX = fillW;
        if (progressLimit >= Stage.position.x) {
            iconX = (fillW * Stage.position.x >> 10) / (progressLimit >> 10);
        }
        if (iconX != 0) {
            g.setColor(0xffff00);
            g.fillRect(1, 1, iconX, barH - 2);
        }
        Image iconImg = barImg[character];
        g.drawImage(iconImg, iconX, 0, 20);
    }

    /**
     * Draws the world layers inside the area above the bottom 17 px, then sets the clip to the
     * full width and the caller's clip height. dataOffset becomes the world y, in 1/1024 units, of
     * the bottom of a window screenHeight - 26 tall. The window is centred on the camera and its
     * top stops at 0. With a 208 px screen and camera y 100 << 10, that gives 191 << 10.
     */
    private static void drawLayers(Graphics g) {
        int clipH = g.getClipHeight();
        int dataOffset = screenHeight - 26;
        g.setClip(0, 0, screenWidth, screenHeight - 17);
        int screenY = GameWorld.getCameraX();
        int dataY = GameWorld.getCameraY() >> 10;
        int dataTop = dataY - (dataOffset >> 1);
        if (dataTop < 0) {
            dataTop = 0;
        }
        dataOffset += dataTop;
        dataOffset <<= 10;
        // Drawn back to front: the six background and terrain layers, then the active enemies, the
        // row layer and Stage, with the sparks on top.
        farScroller.draw(g, screenY, dataOffset);
        midScroller.draw(g, screenY, dataOffset);
        upperScroller.draw(g, screenY, dataOffset);
        groundScroller.draw(g, screenY, dataOffset);
        lowerScroller.draw(g, screenY, dataOffset);
        lowestScroller.draw(g, screenY, dataOffset);
        for (int i = 0; i < enemyCount; i++) {
            Mob e = enemies[i];
            if (e.active) {
                e.paint(g, screenY, dataOffset);
            }
        }

        rowScroller.draw(g, screenY, dataOffset);
        Stage.draw(g, screenY, dataOffset);
        sparkScroller.draw(g, screenY, dataOffset);
        g.setClip(0, 0, screenWidth, clipH);
    }

    /**
     * Writes exactly digits digits with leading zeros, from the lowest digit leftward, and drops
     * higher digits. 42 with 3 digits shows 042, and 1234 shows 234. gap is the space between
     * digits, and isLarge picks boldDigits over plainDigits.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, int digits, int gap, boolean isLarge) {
        DigitSprite sprites = !isLarge ? plainDigits : boldDigits;
        int digitWidth = sprites.frameWidth;
        // digits are drawn right to left, starting after the last one
        int posX = x + (digitWidth + gap) * digits;
        for (int n = value; digits > 0; digits--) {
            posX -= digitWidth + gap;
            int prev = n;
            n /= 10;
            int digit = prev - (n * 10);
            sprites.draw(g, digit, posX, y);
        }

    }

    /**
     * Centres the label across the screen at posY, with a black copy 1 px down and right as a
     * shadow. A null label draws nothing.
     */
    private static void drawCenteredText(Graphics g, String label, int posY, Font font) {
        if (label != null) {
            g.setColor(0);
            int posX = screenWidth - font.stringWidth(label) >> 1;
            g.drawString(label, posX + 1, posY + 1, 20);
            g.setColor(0xffffff);
            g.drawString(label, posX, posY, 20);
        }
    }

    /**
     * Draws the same shadowed, centred text as drawCenteredText. The start prompt uses it.
     */
    private static void drawShadowText(Graphics g, String text, int y, Font font) {
        if (text != null) {
            g.setColor(0);
            int startX = screenWidth - font.stringWidth(text) >> 1;
            g.drawString(text, startX + 1, y + 1, 20);
            g.setColor(0xffffff);
            g.drawString(text, startX, y, 20);
        }
    }

    private static boolean enterMainMenu() {
        return setMenu(0);
    }

    /**
     * Art for play. The scrollers share the frames of the tile sheets, so those must load first.
     * character must be 0..2 or activeSprite keeps its previous value.
     */
    private static boolean loadPlayArt() {
        barSprite.load();
        barCapSprite.load();
        plainDigits.load();
        clockSprite.load();
        reelFrame.load();
        leftReelSprite.load();
        rightReelSprite.load();
        reelIcons.load();
        trackTiles.load();
        rowTiles.load();
        bulletTiles.load();
        enemyAltSprite.load();
        enemySprite.load();
        backdropSprite.load();
        // Three tile sheets feed seven scrollers. lowerScroller and lowestScroller reuse the
        // bulletTiles frames with variants 1 and 2.
        sparkScroller.frames = trackTiles.frames;
        rowScroller.frames = trackTiles.frames;
        midScroller.frames = rowTiles.frames;
        upperScroller.frames = trackTiles.frames;
        groundScroller.frames = bulletTiles.frames;
        lowerScroller.frames = bulletTiles.frames;
        lowestScroller.frames = bulletTiles.frames;
        lowerScroller.variant = 1;
        lowestScroller.variant = 2;
        // Character 1 also loads both bonus sprites, which stopGame frees again.
        if (character == 1) {
            bonusSprite.load();
            bonusSprite2.load();
            activeSprite = menuIcon1Sprite;
        } else if (character == 2) {
            activeSprite = menuIcon2Sprite;
        } else if (character == 0) {
            activeSprite = menuIcon0Sprite;
        }
        activeSprite.load();
        return true;
    }

    /**
     * Leaves a level: clears the pause flag, frees the bonus sprites, empties every scroller and
     * resets GameTimer. Art loaded by loadPlayArt stays loaded.
     */
    private static void stopGame() {
        gamePaused = false;
        bonusSprite.unload();
        bonusSprite2.unload();
        resetEffects();
        GameTimer.reset();
    }

    /**
     * Resets the shot for a fresh level: power 0 of 255, aim 45 with angleDir 1 so the angle first
     * rises, and no distance. Stage is set for the chosen character. The result is
     * GameWorld.loadLevel's, and updateFrame passes a false on.
     */
    private static boolean startNewGame(int level) {
        powerLevel = 0;
        maxPower = 255;
        aimAngle = 45;
        angleDir = 1;
        distance = 0;
        bonusVisible = false;
        autoAdvance = true;
        Stage.reset();
        Stage.setCharacter(character);
        levelAdvanced = false;
        lastSpawn = 0;
        resetEffects();
        GameTimer.reset();
        return GameWorld.loadLevel(level);
    }

    /**
     * Reads the single record of store "aqp": two booleans, the unlocked level and 16 scores, 70
     * bytes in all, adding up totalScore as it goes. Any other record count, including a new empty
     * store, deletes the store and writes the current values as a fresh record. It returns false
     * on any exception or on a failed save.
     */
    private static boolean loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("aqp", true);
            if (store.getNumRecords() == 1) {
                byte _data[] = store.getRecord(1);
                // The store is closed before parsing, because getRecord has already copied the
                // bytes out.
                store.closeRecordStore();
                ByteArrayInputStream byteBuf = new ByteArrayInputStream(_data);
                DataInputStream dataIn = new DataInputStream(byteBuf);
                GameMIDletAQUA.highScoreSet = dataIn.readBoolean();
                musicOn = dataIn.readBoolean();
                unlockedLevel = dataIn.readInt();
                totalScore = 0;
                for (int i = 0; i < 16; i++) {
                    highScores[i] = dataIn.readInt();
                    totalScore += highScores[i];
                }

                dataIn.close();
                return true;
            }
            store.closeRecordStore();
            deleteRecords();
            if (saveRecords()) {
                return true;
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    /**
     * Writes the same 70-byte layout. The first record added to a new store gets id 1, so wrote ==
     * 1 means success on either path. An exception closes the store and gives false.
     */
    private static boolean saveRecords() {
        int wrote = 0;
        RecordStore store = null;
        try {
            ByteArrayOutputStream byteBuf = new ByteArrayOutputStream(70);
            DataOutputStream dataOut = new DataOutputStream(byteBuf);
            dataOut.writeBoolean(GameMIDletAQUA.highScoreSet);
            dataOut.writeBoolean(musicOn);
            dataOut.writeInt(unlockedLevel);
            // totalScore is recomputed here as well, so it always matches what was written.
            totalScore = 0;
            for (int i = 0; i < 16; i++) {
                dataOut.writeInt(highScores[i]);
                totalScore += highScores[i];
            }

            byte data[] = byteBuf.toByteArray();
            byteBuf.close();
            store = RecordStore.openRecordStore("aqp", true);
            if (store.getNumRecords() < 1) {
                wrote = store.addRecord(data, 0, 70);
            } else {
                store.setRecord(1, data, 0, 70);
                wrote = 1;
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return wrote == 1;
    }

    /**
     * Deleting a store that does not exist throws. That is ignored, so loadRecords can always go
     * on to write a new one.
     */
    private static void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("aqp");
        } catch (Exception exception) {
        }
    }

    /**
     * Raises both the unlocked level and the level to play next. Callers check canAdvance first.
     */
    private static void advanceLevel() {
        unlockedLevel++;
        currentLevel++;
        levelAdvanced = true;
    }

    /**
     * A won level unlocks the next one only when that level is beyond unlockedLevel and below 16.
     * With unlockedLevel 4, winning level 4 unlocks 5, but replaying level 2 unlocks nothing. In
     * hardMode, level 3 never unlocks this way.
     */
    private static boolean canAdvance() {
        if (!GameWorld.levelComplete) {
            return false;
        }
        int nextLevel = GameWorld.levelIndex + 1;
        if (nextLevel > unlockedLevel && nextLevel < 16) {
            if (hardMode && nextLevel == 3) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares against the stored best for the level just played. Once updateScore has raised that
     * best, this turns false.
     */
    private static boolean isNewHighScore() {
        return GameWorld.score > highScores[GameWorld.levelIndex];
    }

    /**
     * Stores a higher score as the level's best, and saves the record every time, returning the
     * save's result.
     */
    private static boolean updateScore() {
        if (GameWorld.score > highScores[GameWorld.levelIndex]) {
            highScores[GameWorld.levelIndex] = GameWorld.score;
            GameMIDletAQUA.highScoreSet = true;
        }
        return saveRecords();
    }

    /**
     * Runs one frame of play by mode and returns false when a load, the timer or a world update
     * fails. A block that sets the next mode often lets that mode's block run in the same frame;
     * for example 1024 sets 2048, and the results code runs at once. menuTime gains 50 per frame
     * below, and the tally adds another 50.
     */
    private static boolean updateGameplay() {
        int input = pressedKeys;
        // Once gamePaused is set, each frame sends play back to the in-game menu (1) until a menu
        // item clears it.
        if (gamePaused || (input & 0x48000) != 0) {
            gamePaused = true;
            clearInput();
            setScreenState(8);
            return setMenu(1);
        }
        // Landing: the score is derived once. distanceScore is distance >> 11, so distance 40960
        // scores 20. A targetScore of 0 means the level has no target.
        if (mode == 1024) {
            GameWorld.distanceScore = distance >> 11;
            GameWorld.score = GameWorld.baseScore + GameWorld.distanceScore + GameWorld.bonusScore;
            if (GameWorld.targetScore != 0 && GameWorld.score >= GameWorld.targetScore) {
                GameWorld.levelComplete = true;
            }
            subPhase = 0;
            phaseStart = menuTime;
            mode = 2048;
            wipeStep = 0;
            messageVisible = false;
            // The closing line is one text picked at random: five entries from the character's
            // base on success, or six entries after base + 5 on failure. Character 1 failing
            // picks 70..75.
            int baseIndex = 43;
            if (character == 1) {
                baseIndex = 65;
            } else if (character == 2) {
                baseIndex = 54;
            }
            int idx;
            if (GameWorld.levelComplete) {
                idx = randomMod997() % 5;
            } else {
                baseIndex += 5;
                idx = randomMod997() % 6;
            }
            message = TextTable.get(baseIndex + idx);
        }
        // Results. subPhase 1 leads straight to the tally. The exception is a won level with
        // currentLevel 1, 7 or 13, which waits until more than 14800 ms after landing.
        if (mode == 2048) {
            if (subPhase == 1 && (currentLevel != 1 && currentLevel != 7 && currentLevel != 13 || !GameWorld.levelComplete || menuTime - phaseStart > 14800)) {
                blinkTimer = menuTime;
                blinkVisible = false;
                barProgress = 0;
                barTarget = 0;
                shownScore = 0;
                phase = -1;
                stateStart = menuTime;
                subPhase = 2;
            }
            if (subPhase == 2) {
                menuTime += 50;
                // phase -1 starts the tally, with the distance score as the first target.
                if (phase == -1) {
                    phase = 0;
                    barTarget = GameWorld.distanceScore;
                    barProgress = 0;
                    stateStart = menuTime;
                } else if (phase == 3) {
                    if (menuTime - blinkTimer > 500) {
                        blinkTimer = menuTime;
                        blinkVisible = !blinkVisible;
                    }
                    shownScore = GameWorld.score;
                    // The left command or fire leaves the results. The unlockedA build goes to
                    // menu 19 at level index 2. Otherwise a level that unlocks the next shows
                    // state 256 and any other shows 128, and the best score is saved.
                    if ((input & 0x20010) != 0) {
                        clearInput();
                        if (GameWorld.levelIndex == 2 && unlockedA) {
                            clearInput();
                            setScreenState(8);
                            return setMenu(19);
                        }
                        int state;
                        if (canAdvance()) {
                            stateStart = menuTime;
                            advanceLevel();
                            state = 256;
                        } else {
                            state = 128;
                        }
                        setScreenState(state);
                        return updateScore();
                    }
                } else if (phase != 3) {
                    // The left command or fire skips straight to phase 3, which shows the full
                    // score.
                    if ((input & 0x20010) != 0) {
                        clearInput();
                        stateStart = menuTime;
                        phase = 3;
                        return true;
                    }
                    // Each count step waits more than 500 ms after stateStart, then adds up to 5
                    // per frame, so a target of 12 counts 5, 10, 12. Reaching a nonzero target
                    // zeroes it and restarts the wait; the next step then sees 0 == 0 and moves to
                    // the next phase. A zero target moves on after one wait.
                    if (menuTime - stateStart > 500) {
                        int delta = 5;
                        if (barProgress + 5 > barTarget) {
                            delta = barTarget - barProgress;
                        }
                        barProgress += delta;
                        shownScore += delta;
                        if (barProgress == barTarget && barTarget != 0) {
                            stateStart = menuTime;
                            barProgress = 0;
                            barTarget = 0;
                        } else if (barProgress == barTarget) {
                            stateStart = menuTime;
                            if (phase == 0) {
                                phase = 1;
                                barTarget = GameWorld.bonusScore;
                                barProgress = 0;
                            } else if (phase == 1) {
                                phase = 2;
                                barTarget = GameWorld.baseScore;
                                barProgress = 0;
                            } else if (phase == 2) {
                                phase = 3;
                                barProgress = 0;
                                barTarget = 0;
                                stateStart = menuTime;
                            }
                        }
                    }
                }
            }
        }
        // While levelSkip is on, '*' ends the level as completed and jumps straight to the
        // level-end screens without the tally.
        if (levelSkip && (input & 0x10000) != 0) {
            if (GameWorld.levelIndex == 2 && unlockedA) {
                clearInput();
                setScreenState(8);
                return setMenu(19);
            }
            clearInput();
            GameWorld.levelComplete = true;
            int state;
            if (canAdvance()) {
                advanceLevel();
                state = 256;
            } else {
                state = 128;
            }
            setScreenState(state);
            return true;
        }
        // Mode 2 holds until fire, then moves to mode 8. Input is cleared every frame, and the
        // world is not updated while waiting.
        if (mode == 2) {
            if ((input & 0x10) != 0) {
                mode = 8;
            }
            clearInput();
            return true;
        }
        // Intro: the title slides 4 px left per frame while popupPos moves 4000 down in x and 2000
        // down in y. y stops at 0, and x stops at the player's x, which ends the pan. Fire, or the
        // title gone with the pan ended, sends the camera back to the stage and moves to mode 2.
        if (mode == 4) {
            int slideSpeed = -4;
            textX += slideSpeed;
            if (!popupDone) {
                popupPos.x -= 4000;
                popupPos.y -= 2000;
                if (popupPos.y < 0) {
                    popupPos.y = 0;
                }
                if (popupPos.x < GameWorld.player.position.x) {
                    popupPos.x = GameWorld.player.position.x;
                    popupDone = true;
                }
            }
            if ((input & 0x10) != 0 || textX < textEnd && popupDone) {
                GameWorld.setCameraTarget(Stage.position);
                GameWorld.cameraSettled = false;
                if (!GameWorld.update()) {
                    return false;
                }
                menuTime = 0;
                mode = 2;
            }
            clearInput();
            // In the frame the intro ends, GameWorld.update runs a second time here.
            return GameWorld.update();
        }
        // Wipe box, either for a strong shot (mode 32) or at the start of the results (mode 2048,
        // subPhase 0). A won level with currentLevel 1, 7 or 13 uses the copy below instead, which
        // starts only 10800 ms after landing.
        if (mode == 32 || mode == 2048 && subPhase == 0) {
            if (currentLevel != 1 && currentLevel != 7 && currentLevel != 13 || !GameWorld.levelComplete) {
                int screenH = backdropSprite.image.getHeight();
                int spriteW = activeSprite.image.getWidth();
                // Fire during the results skips to subPhase 1. messageX is pushed to twice the
                // screen width, so the message is off screen.
                if ((input & 0x10) != 0 && mode == 2048) {
                    clearInput();
                    subPhase = 1;
                    wipeHeight = 0;
                    messageX = screenWidth << 1;
                }
                // Steps: 0 sets up, and 1 grows the box 10 px per frame to full size. 2 slides the
                // character in at a halving speed. Then 3 holds 1000 ms for a shot, or 5 scrolls
                // the message for the results. 4 shrinks the box.
                switch (wipeStep) {
                    case 0: // '\0'
                        wipeWidth = screenWidth;
                        wipeHeight = 0;
                        wipeStep = 1;
                        wipeX = -spriteW - 1;
                        wipeSpeed = 20;
                        messageX = screenWidth;
                        for (int i = 0; i < 5; i++) {
                            particleKind[i] = randomMod997() % 2;
                            // The particles start scattered over the box, moving left at 5 to 14
                            // px per frame.
                            particlePos[i].set(randomMod997() % screenWidth, randomMod997() % screenH);
                            particleVel[i].set(-5 - randomMod997() % 10, 0);
                        }

                        break;

                    case 1: // '\001'
                        // The check runs before the growth, and the clamps below hold the height
                        // at screenH. A 40 px backdrop therefore grows in four frames and moves to
                        // step 2 on the fifth.
                        if (wipeHeight == screenH && wipeWidth == screenWidth) {
                            wipeStep = 2;
                        }
                        wipeHeight += 10;
                        wipeWidth += 10;
                        break;

                    case 2: // '\002'
                        // wipeSpeed goes 20, 10, 5, 3, 2, 1 and then stays at 1, so the slide
                        // slows down but always reaches x 0.
                        wipeX += wipeSpeed;
                        wipeSpeed -= wipeSpeed >> 1;
                        if (wipeSpeed <= 0) {
                            wipeSpeed = 1;
                        }
                        if (wipeX > 0) {
                            wipeX = 0;
                            wipeEnd = menuTime;
                            if (mode == 2048) {
                                wipeStep = 5;
                            } else {
                                wipeStep = 3;
                            }
                        }
                        break;

                    case 3: // '\003'
                        if (menuTime - wipeEnd > 1000) {
                            wipeStep = 4;
                        }
                        break;

                    // Shrinks 10 px per frame. For a shot it then launches via beginLaunch;
                    // for the results it hands over to subPhase 1.
                    case 4: // '\004'
                        wipeHeight -= 10;
                        if (wipeHeight < 0) {
                            wipeHeight = 0;
                            if (mode != 2048) {
                                beginLaunch();
                                return true;
                            }
                            subPhase = 1;
                        }
                        break;

                    case 5: { // '\005'
                        // The results message moves 4 px left per frame and hands over to the
                        // shrink once its whole width has left.
                        int textW = smallFont.stringWidth(message);
                        messageX -= 4;
                        if (messageX < -textW) {
                            wipeStep = 4;
                        }
                        break;
                    }
                }
                // A particle that has passed the left edge by its own image width comes back at
                // the right edge, at a random height and a new speed of 5 to 19 px per frame.
                for (int i = 0; i < 5; i++) {
                    boolean recycle = false;
                    particlePos[i].add(particleVel[i]);
                    if (particleKind[i] == 0 && particlePos[i].x < -enemySprite.image.getWidth() || particleKind[i] == 1 && particlePos[i].x < -enemyAltSprite.image.getWidth()) {
                        recycle = true;
                    }
                    if (recycle) {
                        particleKind[i] = randomMod997() % 2;
                        particlePos[i].set(screenWidth, randomMod997() % screenH);
                        particleVel[i].set(-5 - randomMod997() % 15, 0);
                    }
                }

                if (wipeWidth < 0) {
                    wipeWidth = 0;
                }
                if (wipeHeight < 0) {
                    wipeHeight = 0;
                }
                if (wipeHeight > screenH) {
                    wipeHeight = screenH;
                }
                if (wipeWidth > screenWidth) {
                    wipeWidth = screenWidth;
                }
            } else if (menuTime - phaseStart > 10800) {
                int screenH = backdropSprite.image.getHeight();
                int spriteW = activeSprite.image.getWidth();
                if ((input & 0x10) != 0 && mode == 2048) {
                    clearInput();
                    subPhase = 1;
                    wipeHeight = 0;
                    messageX = screenWidth << 1;
                }
                switch (wipeStep) {
                    case 0: // '\0'
                        wipeWidth = screenWidth;
                        wipeHeight = 0;
                        wipeStep = 1;
                        wipeX = -spriteW - 1;
                        wipeSpeed = 20;
                        messageX = screenWidth;
                        for (int i = 0; i < 5; i++) {
                            particleKind[i] = randomMod997() % 2;
                            particlePos[i].set(randomMod997() % screenWidth, randomMod997() % screenH);
                            particleVel[i].set(-5 - randomMod997() % 10, 0);
                        }

                        break;

                    case 1: // '\001'
                        if (wipeHeight == screenH && wipeWidth == screenWidth) {
                            wipeStep = 2;
                        }
                        wipeHeight += 10;
                        wipeWidth += 10;
                        break;

                    case 2: // '\002'
                        wipeX += wipeSpeed;
                        wipeSpeed -= wipeSpeed >> 1;
                        if (wipeSpeed <= 0) {
                            wipeSpeed = 1;
                        }
                        if (wipeX > 0) {
                            wipeX = 0;
                            wipeEnd = menuTime;
                            if (mode == 2048) {
                                wipeStep = 5;
                            } else {
                                wipeStep = 3;
                            }
                        }
                        break;

                    case 3: // '\003'
                        if (menuTime - wipeEnd > 1000) {
                            wipeStep = 4;
                        }
                        break;

                    case 4: // '\004'
                        wipeHeight -= 10;
                        if (wipeHeight < 0) {
                            wipeHeight = 0;
                            if (mode != 2048) {
                                beginLaunch();
                                return true;
                            }
                            subPhase = 1;
                        }
                        break;

                    case 5: { // '\005'
                        int textW = smallFont.stringWidth(message);
                        messageX -= 4;
                        if (messageX < -textW) {
                            wipeStep = 4;
                        }
                        break;
                    }
                }
                for (int i = 0; i < 5; i++) {
                    boolean recycle = false;
                    particlePos[i].add(particleVel[i]);
                    if (particleKind[i] == 0 && particlePos[i].x < -enemySprite.image.getWidth() || particleKind[i] == 1 && particlePos[i].x < -enemyAltSprite.image.getWidth()) {
                        recycle = true;
                    }
                    if (recycle) {
                        particleKind[i] = randomMod997() % 2;
                        particlePos[i].set(screenWidth, randomMod997() % screenH);
                        particleVel[i].set(-5 - randomMod997() % 15, 0);
                    }
                }

                if (wipeWidth < 0) {
                    wipeWidth = 0;
                }
                if (wipeHeight < 0) {
                    wipeHeight = 0;
                }
                if (wipeHeight > screenH) {
                    wipeHeight = screenH;
                }
                if (wipeWidth > screenWidth) {
                    wipeWidth = screenWidth;
                }
            }
        }
        // Launch burst: one spark per frame around startPos. After more than 150 ms the camera
        // follows the player and flight (mode 256) begins.
        if (mode == 128) {
            sparkScroller.update();
            rowScroller.update();
            Vec2 tryPos = randomVecA.set(randomOffset(), randomOffset());
            tryPos.add(startPos);
            Vec2 tryVel = randomVecB.set(randomMod997(), randomMod997());
            tryVel.normalize();
            // Each spark moves in a normalised random direction at speed (5 to 7) << 10.
            tryVel.scale((5 + randomMod997() % 3) << 10);
            sparkScroller.spawn(tryPos, tryVel);
            if (menuTime - launchStart > 150) {
                GameWorld.setCameraTarget(GameWorld.player.position);
                GameWorld.cameraSettled = false;
                mode = 256;
                return true;
            }
        }
        menuTime += 50;
        // Aiming: the angle sweeps by 1 + power * 7 / maxPower per frame (power 128 of 255 gives
        // 4), plus a random 0 or 1, and bounceAimAngle bounces it between 0 and 90.
        if (mode == 16) {
            bonusVisible = false;
            int speedStep = powerLevel * 7 / maxPower;
            speedStep++;
            aimAngle += angleDir * speedStep;
            int flutter = randomMod997() % 2;
            aimAngle += flutter;
            bounceAimAngle();
            // Input within 500 ms of lastHitTime is cleared without being read.
            if (menuTime - lastHitTime < 500) {
                clearInput();
            } else if ((input & 0x10) != 0) {
                // Fire adds a random error of aimJitter % jitter minus half of Stage.aimJitter, so
                // aimJitter 10 gives -5 to 4, and then bounces the angle again. Stage.aimJitter
                // must be positive, since it is a modulo divisor.
                int jitter = randomByte() % Stage.aimJitter;
                aimAngle += jitter - (Stage.aimJitter >> 1);
                bounceAimAngle();
                clearInput();
                wipeStep = 0;
                messageVisible = true;
                messageIndex = randomByte() % 6;
                // Above 80 percent of Stage.powerCapacity, the shot first shows the wipe box (mode
                // 32) with one of six tips. Power 210 of 255 gives 82 and takes that path.
                if (powerLevel * 100 / Stage.powerCapacity > 80) {
                    mode = 32;
                } else {
                    beginLaunch();
                }
            }
            return true;
        }
        // Stage.update runs in modes 8, 64 and 256, and its false ends the frame with false.
        if (mode == 8 || mode == 64 || mode == 256) {
            if (!Stage.update()) {
                return false;
            }
            clearInput();
        }
        // The other layers keep moving in these modes, including the results.
        if (mode == 8 || mode == 256 || mode == 64 || mode == 2048) {
            midScroller.update();
            upperScroller.update();
            groundScroller.update();
            lowerScroller.update();
            lowestScroller.update();
        }
        // In flight the timer always ticks; in the results only while autoAdvance is false.
        // distance is the horizontal distance from startPos >> 3 and never negative.
        if (mode == 256 || mode == 2048) {
            if ((mode == 256 || mode == 2048 && !autoAdvance) && !GameTimer.update(200)) {
                return false;
            }
            distance = GameWorld.player.position.x - startPos.x >> 3;
            if (distance < 0) {
                distance = 0;
            }
            // In flight, a speed over 4000000 drops a trail particle every 400 ms, moving at the
            // player's velocity >> 11.
            if (mode == 256 && menuTime - lastSpawn > 400 && GameWorld.player.velocity.length() > 4000000) {
                lastSpawn = menuTime;
                Vec2 spawn = randomVecA.set(GameWorld.player.velocity);
                spawn.x >>= 11;
                spawn.y >>= 11;
                upperScroller.spawn(GameWorld.player.position, spawn);
            }
            farScroller.update();
            sparkScroller.update();
            rowScroller.update();
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].updateBehavior();
            }

            // Landing happens when the player has landed, is below y 3000 and moves slower than
            // 1024. Mode 1024 then scores the shot at the top of the next frame. Once the results
            // are running, only autoAdvance is set again.
            if (GameWorld.player.landed && GameWorld.player.position.y < 3000 && GameWorld.player.velocity.length() < 1024) {
                if (mode != 2048) {
                    clearInput();
                    mode = 1024;
                }
                autoAdvance = true;
            }
        }
        return GameWorld.update();
    }

    /**
     * lastPower keeps the power used for this shot, for launchPlayer. The launch time is one frame
     * ahead.
     */
    private static void beginLaunch() {
        lastPower = powerLevel;
        Stage.launchState = 0;
        Stage.launch();
        Stage.launchTime = menuTime + 50;
        mode = 64;
    }

    /**
     * Draws the wipe box through a clip of wipeWidth by wipeHeight centred on (centerX, barY), and
     * restores the caller's clip at the end. barY starts near a quarter of the screen height, is
     * pushed down so the backdrop fits with 10 px to spare, and is then raised by 10. A 208 px
     * screen with a 40 px backdrop gives 60, then 50.
     */
    private static void drawWipe(Graphics g) {
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        Image lvlImg = backdropSprite.image;
        int centerX = GameScreen.centerX;
        int barY = screenHeight - (screenHeight >> 1) >> 1;
        if ((barY >> 1) < (lvlImg.getHeight() >> 1) + 10) {
            barY = 10 + (lvlImg.getHeight() >> 1) << 1;
        }
        barY -= 10;
        g.setClip(centerX - (wipeWidth >> 1), barY - (wipeHeight >> 1), wipeWidth, wipeHeight);
        int baseY = barY - (lvlImg.getHeight() >> 1);
        int tileW = lvlImg.getWidth();
        for (int x = 0; x < screenWidth; x += tileW) {
            g.drawImage(lvlImg, x, baseY, 20);
        }

        Image barImg = enemySprite.image;
        Image altBarImg = enemyAltSprite.image;
        // Aiming sets messageVisible for a strong shot. The particles then fly, and during the
        // hold in step 3 tip text 114 plus messageIndex appears beside the character with a 1 px
        // shadow. Otherwise the box belongs to the results, and only the closing message scrolls.
        if (messageVisible) {
            for (int i = 0; i < 5; i++) {
                g.drawImage(particleKind[i] != 0 ? altBarImg : barImg, particlePos[i].x, baseY + particlePos[i].y, 20);
            }

            if (wipeStep == 3) {
                g.setFont(smallFont);
                g.setColor(0);
                int textH = smallFont.getHeight();
                String tip = TextTable.get(114 + messageIndex);
                g.drawString(tip, activeSprite.image.getWidth() + 5, baseY + (lvlImg.getHeight() - textH >> 1), 20);
                g.setColor(0xffffff);
                g.drawString(tip, activeSprite.image.getWidth() + 5 - 1, baseY + (lvlImg.getHeight() - textH >> 1) - 1, 20);
            }
        } else {
            g.setFont(smallFont);
            g.setColor(0xffffff);
            int textH = smallFont.getHeight();
            g.drawString(message, messageX, baseY + (lvlImg.getHeight() - textH >> 1), 20);
        }
        g.drawImage(activeSprite.image, wipeX, baseY, 20);
        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * At 90 or more the angle is set to 90 and turns downward. At 0 or less it is mirrored to its
     * magnitude and turns upward. So 93 becomes 90, and -3 becomes 3.
     */
    private static void bounceAimAngle() {
        int over = 90 - aimAngle;
        if (over <= 0) {
            aimAngle += over;
            angleDir = -1;
        }
        if (aimAngle <= 0) {
            aimAngle = -aimAngle;
            angleDir = 1;
        }
    }

    /**
     * Sets the launch velocity from aimAngle. Speed is lastPower * (strength + 5) * 100 / (mass >>
     * 10): power 200, strength 3, mass 10240 gives 16000. startPos keeps the launch point that
     * distance is measured from.
     */
    public static void launchPlayer() {
        mode = 128;
        launchStart = menuTime;
        startPos.set(GameWorld.player.position);
        Vec2 launch = randomVecA;
        VectorMath.fromAngle(launch, aimAngle);
        launch.scale(lastPower * (Stage.strength + 5) * 100 / (GameWorld.player.mass >> 10));
        GameWorld.player.velocity.set(launch);
        GameWorld.player.setSpeed(launch.length());
        // Ten sparks burst from around startPos, built the same way as the per-frame spark in mode
        // 128.
        for (int i = 10; i > 0; i--) {
            Vec2 sparkPos = randomVecA.set(randomOffset(), randomOffset());
            sparkPos.add(startPos);
            Vec2 sparkVel = randomVecB.set(randomMod997(), randomMod997());
            sparkVel.normalize();
            sparkVel.scale((5 + randomMod997() % 3) << 10);
            sparkScroller.spawn(sparkPos, sparkVel);
        }

    }

    /**
     * Empties all eight scrollers. stopGame and startNewGame both call it.
     */
    private static void resetEffects() {
        rowScroller.reset();
        sparkScroller.reset();
        farScroller.reset();
        midScroller.reset();
        upperScroller.reset();
        groundScroller.reset();
        lowerScroller.reset();
        lowestScroller.reset();
    }

    /**
     * Draws the label bar just below playHeight, with the labels of the stored commands. In play
     * states 16, 32 and 64 it slides down one pixel per draw after the first 20 draws; at a count
     * of 30 it sits 10 px lower. It is skipped once it is below the screen. Meanwhile redrawAll
     * keeps drawGame redrawing the area the bar uncovers.
     */
    private static void drawSoftKeys(Graphics g) {
        int barW = screenWidth;
        int barH = playHeight;
        barH++;
        int barHeight = smallFont.getHeight() + 4;
        if (screenState == 16 || screenState == 32 || screenState == 64) {
            // the bar slides off the screen during play
            if (menuDrawCount > 20) {
                barH += menuDrawCount - 20;
            }
            if (barH > screenHeight) {
                return;
            }
            menuDrawCount++;
            redrawAll = true;
        }
        g.setClip(0, barH, barW, barHeight);
        if (screenState != 16 && screenState != 32 && screenState != 64) {
            g.setColor(0);
            g.fillRect(0, barH, barW, 2);
        }
        barH += 2;
        g.setColor(0x7bc1);
        g.fillRect(0, barH, barW, barHeight);
        String leftLabel = null;
        String rightLabel = null;
        if (leftLabelCommand != null) {
            leftLabel = leftLabelCommand.getLabel();
        }
        if (rightLabelCommand != null) {
            rightLabel = rightLabelCommand.getLabel();
        }
        g.setFont(smallFont);
        g.setColor(0xffffff);
        if (leftLabel != null) {
            g.drawString(leftLabel, 2, barH + 1, 20);
        }
        if (rightLabel != null) {
            g.drawString(rightLabel, screenWidth - 2, barH + 1, 24);
        }
    }

    /**
     * Keeps commands here instead of handing them to the platform. Priority 1 becomes the left
     * label and priority 2 the right; other priorities are ignored. With swapSoftKeys,
     * setPriorities gives leftCommand priority 2, so its label and key move to the right side.
     */
    public final void addCommand(Command cmd) {
        if (cmd != null) {
            int pri = cmd.getPriority();
            if (pri == 1) {
                leftLabelCommand = cmd;
                return;
            }
            if (pri == 2) {
                rightLabelCommand = cmd;
            }
        }
    }

    /**
     * Clears a slot only when it holds this very command.
     */
    public final void removeCommand(Command cmd) {
        if (leftLabelCommand == cmd) {
            leftLabelCommand = null;
        }
        if (rightLabelCommand == cmd) {
            rightLabelCommand = null;
        }
    }

    /**
     * Stores the listener that dispatchSoftKey calls. The constructor passes the canvas itself.
     */
    public final void setCommandListener(CommandListener cl) {
        commandListener = cl;
    }

    /**
     * Key -6 fires the command in the left slot and -7 the one in the right slot. An empty slot or
     * any other key returns false, so keyPressed goes on to the game actions.
     */
    private static boolean dispatchSoftKey(int key, Displayable d) {
        Command cmd = null;
        switch (key) {
            case -6: // '\uFFFA'
                cmd = leftLabelCommand;
                break;

            case -7: // '\uFFF9'
                cmd = rightLabelCommand;
                break;
        }
        if (cmd != null) {
            commandListener.commandAction(cmd, d);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must run before setSoftKeyLabels. Both priorities start at 0, which addCommand ignores, so
     * no labels would show.
     */
    public static void setPriorities() {
        leftPriority = GameMIDletAQUA.swapSoftKeys ? 2 : 1;
        rightPriority = GameMIDletAQUA.swapSoftKeys ? 1 : 2;
    }

    /**
     * Turns a command back into an input bit by its priority, not by its slot. leftPriority gives
     * 0x20000, rightPriority 0x40000, and anything else gives nothing.
     */
    public final synchronized void commandAction(Command cmd, Displayable d) {
        int pri = cmd.getPriority();
        int mask = 0;
        if (pri == leftPriority) {
            mask = 131072;
        } else if (pri == rightPriority) {
            mask = 262144;
        }
        pressedKeys |= mask;
    }

    /**
     * Builds the main and in-game item lists from the build flags, then sets the menu layout in
     * MenuState and wraps the text pages. With neither unlockedA nor unlockedB, the main list
     * starts with item 25, after 124 when an offer flag is set. Unlocked builds set hardMode and
     * start with 126, or with 127 and then 126 for unlockedB.
     */
    private static boolean initMenus() {
        byte buf[] = new byte[14];
        int len = 0;
        if (GameMIDletAQUA.buildType == 1) {
            unlockedA = true;
        } else if (GameMIDletAQUA.buildType == 2) {
            unlockedB = true;
        }
        if (GameMIDletAQUA.offerType == 1) {
            unlockedC = true;
        } else if (GameMIDletAQUA.offerType == 2) {
            unlockedD = true;
        }
        if (!unlockedA && !unlockedB) {
            if (unlockedC || unlockedD) {
                buf[0] = 124;
                buf[++len] = 25;
            } else {
                buf[0] = 25;
            }
        } else {
            if (unlockedB) {
                hardMode = true;
                buf[0] = 127;
                buf[++len] = 126;
            } else {
                hardMode = true;
                if (unlockedC || unlockedD) {
                    buf[0] = 124;
                    buf[++len] = 126;
                } else {
                    buf[0] = 126;
                }
            }
        }
        buf[++len] = 34;
        buf[++len] = 29;
        if (GameMIDletAQUA.optionsMenuEnabled) {
            buf[++len] = 120;
        }
        buf[++len] = 17;
        buf[++len] = 16;
        buf[++len] = 32;
        buf[++len] = -1;
        mainMenuItems = new byte[len + 1];
        System.arraycopy(buf, 0, mainMenuItems, 0, len + 1);
        int len2 = 0;
        // The in-game list reuses buf, and only its first len2 + 1 bytes are copied out.
        buf[0] = 35;
        buf[++len2] = 31;
        if (unlockedA || unlockedB) {
            buf[++len2] = 126;
        } else {
            buf[++len2] = 25;
        }
        buf[++len2] = 34;
        buf[++len2] = 29;
        if (GameMIDletAQUA.optionsMenuEnabled) {
            buf[++len2] = 120;
        }
        buf[++len2] = 17;
        buf[++len2] = 16;
        buf[++len2] = 32;
        buf[++len2] = -1;
        gameMenuItems = new byte[len2 + 1];
        System.arraycopy(buf, 0, gameMenuItems, 0, len2 + 1);
        MenuState.textWidth = screenWidth - 20;
        MenuState.lineHeight = smallFont.getHeight() - 2;
        MenuState.headerHeight = MenuState.lineHeight + 8 + menuBarSprite.image.getHeight();
        // Rows fit between the header and the down arrow, each lineHeight + 14 px tall. With
        // playHeight 180, lineHeight 10 and both arrow images 8 px, the header is 26 and 6 rows
        // fit. At least one row is always kept.
        int maxRows = (playHeight - MenuState.headerHeight - arrowSprite.image.getHeight()) / (MenuState.lineHeight + 6 + 8);
        MenuState.visibleRows = maxRows;
        if (MenuState.visibleRows <= 0) {
            MenuState.visibleRows = 1;
        }
        // s is passed to TextTable.get with texts 12, 125, 132 and 112.
        String s[] = new String[5];
        s[0] = GameMIDletAQUA.getAppVersion();
        s[1] = "\251";
        s[2] = "\251";
        s[3] = "$Name:  $";
        s[4] = String.valueOf(GameMIDletAQUA.versionCode);
        MenuState.instructionLines = wrapText(TextTable.get(7), MenuState.textWidth, smallFont);
        TextTable.texts[7] = null;
        MenuState.controlLines = wrapText(TextTable.get(8), MenuState.textWidth, smallFont);
        TextTable.texts[8] = null;
        MenuState.aboutLines = wrapText(TextTable.get(12, s), MenuState.textWidth, smallFont);
        TextTable.texts[12] = null;
        MenuState.quitLines = wrapText(TextTable.get(123), MenuState.textWidth, smallFont);
        TextTable.texts[123] = null;
        MenuState.offerLines = wrapText(TextTable.get(125, s), MenuState.textWidth, smallFont);
        TextTable.texts[125] = null;
        wrapText(TextTable.get(125, s), MenuState.textWidth, smallFont);
        TextTable.texts[125] = null;
        wrapText(TextTable.get(125, s), MenuState.textWidth, smallFont);
        TextTable.texts[125] = null;
        MenuState.trialEndLines = wrapText(TextTable.get(132, s), MenuState.textWidth, smallFont);
        TextTable.texts[132] = null;
        MenuState.noticeLines = wrapText(TextTable.get(112, s), MenuState.textWidth, smallFont);
        TextTable.texts[112] = null;
        return true;
    }

    /**
     * Opens menu id. It resets the cursor, lines and items, and stores the previous menu in back
     * unless the case sets its own. Item menus list text-index bytes; text pages set lines and
     * clear selectable. count is the number of lines, or the items without their end byte, and
     * text pages keep one row fewer. While gamePaused is set, a back of 0 becomes 1, so leaving
     * returns to the in-game menu.
     */
    public static boolean setMenu(int id) {
        pressedKeys = 0;
        menuDrawCount = 0;
        if (!MenuState.initialized) {
            // Layout and lists are built on first use, after the screen size is known.
            initMenus();
            MenuState.initialized = true;
        }
        MenuState.selectable = true;
        MenuState.cursor = 0;
        MenuState.lines = null;
        MenuState.items = null;
        if (id != MenuState.current) {
            MenuState.back = MenuState.current;
            MenuState.current = id;
        }
        int label2 = -1;
        int label3 = -1;
        switch (id) {
            case 0:
                MenuState.title = 13;
                MenuState.items = mainMenuItems;
                MenuState.back = -1;
                label2 = 5;
                break;

            case 1:
                MenuState.title = 13;
                MenuState.items = gameMenuItems;
                MenuState.back = -1;
                label2 = 5;
                break;

            case 14:
                MenuState.title = 32;
                MenuState.selectable = false;
                MenuState.lines = MenuState.quitLines;
                label2 = 5;
                label3 = 33;
                break;

            case 16:
                GameMIDletAQUA.quit();
                break;

            case 17:
                MenuState.title = 132;
                MenuState.selectable = false;
                MenuState.lines = MenuState.noticeLines;
                label2 = 5;
                label3 = 33;
                break;

            case 18:
                if (unlockedC) {
                    MenuState.title = 124;
                    MenuState.selectable = false;
                    MenuState.lines = MenuState.offerLines;
                    label3 = 33;
                    break;
                }
                if (unlockedD) {
                    GameMIDletAQUA.quit();
                }
                break;

            case 19:
                MenuState.title = 125;
                MenuState.selectable = false;
                MenuState.lines = MenuState.trialEndLines;
                MenuState.back = 0;
                label3 = 33;
                break;

            case 2: // '\002'
                MenuState.back = 0;
                MenuState.title = 14;
                MenuState.items = characterItems;
                label2 = 5;
                label3 = 33;
                break;

            case 3: // '\003'
                MenuState.back = 2;
                MenuState.title = 15;
                // Level list: levels 0..unlockedLevel become items 76 + i, followed by one unused
                // end byte. unlockedLevel 2 gives 76, 77, 78 and a count of 3.
                int entries = unlockedLevel;
                MenuState.levelItems = null;
                MenuState.levelItems = new byte[entries + 2];
                for (int i = 0; i <= entries; i++) {
                    MenuState.levelItems[i] = (byte) (76 + i);
                }

                MenuState.items = MenuState.levelItems;
                label2 = 5;
                label3 = 33;
                break;

            case 4: // '\004'
                MenuState.title = 16;
                MenuState.selectable = false;
                MenuState.lines = MenuState.aboutLines;
                label3 = 33;
                break;

            case 5: // '\005'
                MenuState.back = 0;
                MenuState.title = 17;
                MenuState.items = helpItems;
                label2 = 5;
                label3 = 33;
                break;

            case 6: // '\006'
                MenuState.title = 10;
                MenuState.selectable = false;
                MenuState.lines = MenuState.instructionLines;
                label3 = 33;
                break;

            case 7: // '\007'
                MenuState.title = 11;
                MenuState.selectable = false;
                MenuState.lines = MenuState.controlLines;
                label3 = 33;
                break;

            case 9: // '\t'
                MenuState.title = 29;
                MenuState.selectable = false;
                MenuState.scoreLines = null;
                // The score page lists the total, then each level's name with its best, two lines
                // each, wrapped to the menu width.
                String data = new StringBuffer().append(TextTable.get(30)).append("\n").append(" - ").append(totalScore).append("\n").toString();
                for (int i = 0; i < 16; i++) {
                    data = new StringBuffer().append(data).append(TextTable.get(76 + i)).append("\n").append(" - ").append(highScores[i]).append("\n").toString();
                }

                MenuState.scoreLines = wrapText(data, MenuState.textWidth, smallFont);
                MenuState.lines = MenuState.scoreLines;
                label3 = 33;
                break;

            case 10: // '\n'
                MenuState.title = 120;
                // The list shown depends on levelSkip: item 121 while it is on, item 122 while it
                // is off.
                MenuState.items = levelSkip ? levelSkipOnItems : levelSkipOffItems;
                label2 = 5;
                label3 = 33;
                break;

            default:
                break;
        }
        setSoftKeyLabels(label2, label3);
        MenuState.count = MenuState.lines != null ? MenuState.lines.length : MenuState.items.length - 1;
        if (!MenuState.selectable) {
            MenuState.rows = MenuState.visibleRows - 1;
            if (MenuState.rows <= 0) {
                MenuState.rows = 1;
            }
        } else {
            MenuState.rows = MenuState.visibleRows;
        }
        if (MenuState.back == 0 && gamePaused) {
            MenuState.back = 1;
        }
        return true;
    }

    /**
     * Replaces both soft-key commands, with -1 giving a blank label. It does nothing before the
     * canvas exists. The priorities come from leftPriority and rightPriority, so addCommand puts
     * each label on the side setPriorities chose.
     */
    private static void setSoftKeyLabels(int leftKey, int rightKey) {
        if (instance != null) {
            if (leftCommand != null) {
                instance.removeCommand(leftCommand);
            }
            String leftTextStr = leftKey >= 0 ? TextTable.get(leftKey) : " ";
            leftCommand = new Command(leftTextStr, 1, leftPriority);
            instance.addCommand(leftCommand);
            if (rightCommand != null) {
                instance.removeCommand(rightCommand);
            }
            String rightTextStr = rightKey >= 0 ? TextTable.get(rightKey) : " ";
            rightCommand = new Command(rightTextStr, 1, rightPriority);
            instance.addCommand(rightCommand);
        }
    }

    /**
     * Takes all pending input at once. Up and down stop at the ends on text pages, settings and
     * the character menu, and wrap around in the other menus.
     */
    private static boolean handleMenuInput() {
        if (MenuState.current == -1) {
            return setMenu(0);
        }
        int input;
        // Reads and clears under the canvas lock, the same lock keyPressed and commandAction hold,
        // so a key arriving at this moment is not lost.
        synchronized (instance) {
            input = pressedKeys;
            pressedKeys = 0;
        }
        int scrollDir = 0;
        if ((input & 1) != 0) {
            scrollDir = -1;
        } else if ((input & 2) != 0) {
            scrollDir = 1;
        }
        MenuState.cursor += scrollDir;
        int cur;
        if (MenuState.current == 6 || MenuState.current == 7 || MenuState.current == 5 || MenuState.current == 9 || MenuState.current == 4 || MenuState.current == 2 || MenuState.current == 18 || MenuState.current == 19) {
            if (MenuState.cursor < 0) {
                MenuState.cursor = 0;
            }
            cur = MenuState.cursor;
            if (cur >= MenuState.count) {
                MenuState.cursor = MenuState.count - 1;
            }
        } else {
            if (MenuState.cursor < 0) {
                MenuState.cursor = MenuState.count - 1;
            }
            cur = MenuState.cursor;
            if (cur >= MenuState.count) {
                MenuState.cursor = 0;
            }
        }
        // The right command goes back unless back is -1. Menus 11 and 13 instead return to the
        // in-game or the main menu, depending on gamePaused.
        if ((input & 0x40000) != 0 && MenuState.back != -1) {
            if (MenuState.current == 11 || MenuState.current == 13) {
                if (gamePaused) {
                    return setMenu(1);
                }
                return setMenu(0);
            }
            return setMenu(MenuState.back);
        }
        if ((input & 0x20010) != 0) {
            // The byte under the cursor is both the label's text index and the action code.
            if (MenuState.items != null) {
                byte code = MenuState.items[MenuState.cursor];
                switch (code) {
                    case 120: // 'x'
                        return setMenu(10);

                    case 31: // '\037'
                        // Item 31 clears the pause and goes to state 16, which reloads the art and
                        // restarts currentLevel. Item 35 below instead resumes play in state 32
                        // with the level as it was.
                        gamePaused = false;
                        setScreenState(16);
                        return true;

                    case 17: // '\021'
                        return setMenu(5);

                    case 16: // '\020'
                        return setMenu(4);

                    case 19: // '\023'
                        return setMenu(14);

                    // Quick play: random character 0..2 and a random level among
                    // 0..unlockedLevel.
                    case 34: // '"'
                        gamePaused = false;
                        int level = 0;
                        character = randomMod997() % 3;
                        setScreenState(16);
                        if (unlockedLevel != 0) {
                            level = randomMod997() % (unlockedLevel + 1);
                        }
                        currentLevel = level;
                        return true;

                    case 35: // '#'
                        gamePaused = false;
                        setScreenState(32);
                        return true;

                    case 32: // ' '
                        return setMenu(14);

                    case 33: // '!'
                        return setMenu(MenuState.back);

                    case 37: // '%'
                        character = 0;
                        return setMenu(3);

                    case 38: // '&'
                        character = 1;
                        return setMenu(3);

                    case 39: // '\''
                        character = 2;
                        return setMenu(3);

                    case 76: // 'L'
                    case 77: // 'M'
                    case 78: // 'N'
                    case 79: // 'O'
                    case 80: // 'P'
                    case 81: // 'Q'
                    case 82: // 'R'
                    case 83: // 'S'
                    case 84: // 'T'
                    case 85: // 'U'
                    case 86: // 'V'
                    case 87: // 'W'
                    case 88: // 'X'
                    case 89: // 'Y'
                    case 90: // 'Z'
                    case 91: // '['
                        gamePaused = false;
                        setScreenState(16);
                        // Level items 76 to 91 map to levels 0 to 15.
                        currentLevel = code - 76;
                        return true;

                    case 29: // '\035'
                        return setMenu(9);

                    case 25: // '\031'
                        return setMenu(2);

                    case 11: // '\013'
                        return setMenu(7);

                    case 10: // '\n'
                        return setMenu(6);

                    default:
                        break;

                    // Toggles level skip, then opens menu 10 again so it shows the other item
                    // list; its back entry still leads to the settings menu.
                    case 122: // 'z'
                    case 121: // 'y'
                        levelSkip = !levelSkip;
                        if (!setMenu(MenuState.back)) {
                            return false;
                        } else {
                            return setMenu(10);
                        }
                    case 124:
                        return setMenu(18);
                    case 126:
                        return setMenu(17);
                    case 127:
                        return setMenu(16);
                }
            } else if (MenuState.current == 14) {
                GameMIDletAQUA.quit();
                return false;
            } else if (MenuState.current == 17) {
                return setMenu(2);
            }
        }
        // On a text page, bit 0x20 also goes back.
        if ((input & 0x20) != 0 && MenuState.items == null) {
            setMenu(MenuState.back);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Draws the tiled background, then a title bar of height headerHeight less the arrow image and
     * 5 px, then the visible rows and the scroll arrows. Until the menus are built, only the
     * background is drawn.
     */
    private static void drawMenu(Graphics g) {
        g.setFont(smallFont);
        drawBackground(g);
        if (!MenuState.initialized) {
            return;
        }
        Image upArrow = menuBarSprite.image;
        int popupHeight = MenuState.headerHeight - upArrow.getHeight() - 5;
        g.setColor(0x7bc1);
        g.fillRect(0, 0, screenWidth, popupHeight);
        g.setColor(0x323232);
        g.fillRect(0, popupHeight, screenWidth, 2);
        g.setColor(0xffffff);
        g.drawString(TextTable.get(MenuState.title), centerX, popupHeight - MenuState.lineHeight >> 1, 17);
        // capacity is last minus first, so capacity + 1 rows show. Item lists take one off rows,
        // which makes both kinds show visibleRows rows.
        int capacity = MenuState.rows - (MenuState.items == null ? 0 : 1);
        int lastIndex;
        int first;
        int last;
        switch (MenuState.current) {
            case 4: // '\004'
            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
            case 17: // '\021'
            case 18: // '\022'
            case 19: { // '\023'
                // text pages scroll so the cursor is the first visible line
                int cursor = MenuState.cursor;
                lastIndex = MenuState.count - 1;
                first = cursor;
                if (cursor >= lastIndex - capacity) {
                    MenuState.cursor = first = lastIndex - capacity;
                }
                if (first < 0) {
                    first = 0;
                }
                last = first + capacity;
                if (last > lastIndex) {
                    last = lastIndex;
                }
                break;
            }

            default: {
                // item lists keep the cursor centred
                int half = capacity >> 1;
                int cursor = MenuState.cursor;
                lastIndex = MenuState.count - 1;
                first = cursor - half;
                // Near the end the window stops at the last item. 10 items with capacity 4 and the
                // cursor on 8 show items 5 to 9.
                if (lastIndex - cursor <= half) {
                    first = lastIndex - capacity;
                }
                if (first < 0) {
                    first = 0;
                }
                last = first + capacity;
                if (last > lastIndex) {
                    last = lastIndex;
                }
                break;
            }
        }
        int itemH = playHeight - MenuState.headerHeight - upArrow.getHeight();
        // The rows are centred in the space between the header and the down arrow, with one slot
        // per visibleRows.
        int itemY = MenuState.headerHeight + itemH / 2 - MenuState.visibleRows * (MenuState.lineHeight + 8 + 6) / 2;
        int itemStep = 8 + MenuState.lineHeight + 6;
        int boxW = screenWidth - 10;
        int boxH = MenuState.lineHeight + 6;
        boolean drawUp = first > 0;
        boolean drawDown = last != lastIndex;
        // The character menu draws only the selected entry, in a box with that character's icon
        // below it. The arrows show whether more entries lie either way.
        if (MenuState.current == 2) {
            int j = MenuState.cursor;
            String s = MenuState.items == null ? MenuState.lines[j] : TextTable.get(MenuState.items[j]);
            int midY = playHeight >> 1;
            if (j == 3) {
                g.setColor(0x323232);
                g.fillRect(5, midY, boxW + 2, boxH + 2);
                g.setColor(0xf5e200);
                g.fillRect(5, midY - 3, boxW, boxH);
                g.setColor(0xffffff);
                g.drawRect(5, midY - 3, boxW - 1, boxH);
                g.drawRect(6, midY - 2, boxW - 3, boxH - 2);
                g.setColor(0);
                g.drawString(s, centerX, midY, 17);
            } else {
                Image imgIcon = ((j == 0) ? menuIcon0Sprite : ((j == 1) ? menuIcon1Sprite : menuIcon2Sprite)).image;
                int boxY = midY - (4 + (imgIcon.getHeight() + 3) >> 1);
                g.setColor(0x323232);
                g.fillRect(5, boxY, boxW + 2, boxH + 2);
                g.setColor(0xf5e200);
                g.fillRect(5, boxY - 3, boxW, boxH);
                g.setColor(0xffffff);
                g.drawRect(5, boxY - 3, boxW - 1, boxH);
                g.drawRect(6, boxY - 2, boxW - 3, boxH - 2);
                g.setColor(0);
                g.drawString(s, centerX, boxY, 17);
                int iconY = boxY + (9 + boxH);
                int iconBoxW = screenWidth - 10;
                g.setColor(0x99d8);
                g.fillRect(screenWidth - iconBoxW >> 1, iconY, iconBoxW, imgIcon.getHeight());
                g.drawImage(imgIcon, screenWidth - imgIcon.getWidth() >> 1, iconY, 20);
                g.setColor(0);
                g.drawRect(screenWidth - iconBoxW >> 1, iconY, iconBoxW, imgIcon.getHeight());
            }
            drawUp = MenuState.cursor != 0;
            drawDown = MenuState.cursor != lastIndex;
        } else {
            for (int j = first; j <= last; j++) {
                String s = MenuState.items == null ? MenuState.lines[j] : TextTable.get(MenuState.items[j]);
                if (MenuState.items == null) {
                    drawCenteredText(g, s, itemY + 4, smallFont);
                } else {
                    if (j == MenuState.cursor) {
                        g.setColor(0x323232);
                        g.fillRect(5, itemY + 4, boxW + 2, boxH + 2);
                        g.setColor(0xf5e200);
                        g.fillRect(5, itemY + 4 - 3, boxW, boxH);
                        g.setColor(0xffffff);
                        g.drawRect(5, itemY + 4 - 3, boxW - 1, boxH);
                        g.drawRect(6, itemY + 4 - 2, boxW - 3, boxH - 2);
                    } else {
                        g.setColor(0x323232);
                        g.fillRect(5, itemY + 4, boxW + 2, boxH + 2);
                        g.setColor(0xf5e200);
                        g.fillRect(5, itemY + 4 - 3, boxW, boxH);
                    }
                    g.setColor(0);
                    g.drawString(s, centerX, itemY + 4, 17);
                }
                itemY += itemStep;
            }

        }
        Image downArrow;
        // Text pages put the arrows at the right edge, and item lists centre them.
        if (MenuState.items == null) {
            if (drawUp) {
                g.drawImage(upArrow, screenWidth - upArrow.getWidth() - 1, popupHeight + 3, 20);
            }
            downArrow = arrowSprite.image;
            if (!drawDown) {
                return;
            }
            g.drawImage(downArrow, screenWidth - downArrow.getWidth() - 1, playHeight - downArrow.getHeight(), 20);
        } else {
            if (drawUp) {
                g.drawImage(upArrow, screenWidth - upArrow.getWidth() >> 1, popupHeight + 3, 20);
            }
            downArrow = arrowSprite.image;
            if (!drawDown) {
                return;
            }
            g.drawImage(downArrow, screenWidth - downArrow.getWidth() >> 1, playHeight - downArrow.getHeight(), 20);
        }
    }

    /**
     * Splits text into lines no wider than width, breaking at a newline or at the last space. A
     * word with no space before it is cut where the width ran out. The space or newline at each
     * break is dropped. With 6 px letters and width 30, "aaaa bbbb" measures up to the b at 5,
     * backs up to the space at 4, and gives "aaaa" and "bbbb".
     */
    private static String[] wrapText(String text, int width, Font font) {
        int lineStart = 0;
        int pos = 0;
        int len = text.length();
        // The initial capacity is a guess based on the width of 'b', and the Vector grows by 4.
        // width must be positive, since it is a divisor here.
        Vector lines = new Vector(font.charWidth('b') * len / width, 4);
        while (pos < len) {
            int lineW;
            for (lineW = 0; lineW < width && pos < len && text.charAt(pos) != '\n'; pos++) {
                lineW += font.charWidth(text.charAt(pos));
            }
            int next = pos;
            if (pos < len) {
                // break at the last space unless the line ended on a newline
                if (lineW > width || text.charAt(pos) != '\n') {
                    while (pos >= lineStart && text.charAt(pos) != ' ') {
                        pos--;
                    }
                }
                if (pos >= lineStart) {
                    next = pos + 1;
                } else {
                    pos = next;
                }
            }
            lines.addElement(text.substring(lineStart, pos));
            pos = next;
            lineStart = next;
        }

        String ret_val[] = new String[lines.size()];
        lines.copyInto(ret_val);
        return ret_val;
    }

    static {
        // Allocates the five particle slots and the fixed item lists. Each list ends with -1,
        // which setMenu leaves out of count.
        startPos = new Vec2();
        particlePos = new Vec2[5];
        particleVel = new Vec2[5];
        particleKind = new int[5];
        randomVecA = new Vec2();
        randomVecB = new Vec2();
        for (int i = 4; i >= 0; i--) {
            particlePos[i] = new Vec2();
            particleVel[i] = new Vec2();
        }

        helpItems = (new byte[]{10, 11, -1});
        characterItems = (new byte[]{37, 38, 39, -1});
        levelSkipOnItems = new byte[]{121, 33, -1};
        levelSkipOffItems = new byte[]{122, 33, -1};
    }
}
