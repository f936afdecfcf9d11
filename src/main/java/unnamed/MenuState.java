package unnamed;

/**
 * The menu page being shown: its id (current, -1 before the first), the page to go back to, its
 * title, its item codes or its wrapped lines, the cursor and the layout sizes. The wrapped pages
 * are kept here once built.
 */
public final class MenuState {

    public static boolean initialized;
    public static boolean selectable;
    public static int current = -1;
    public static int back;
    public static int title;
    public static int cursor;
    public static int count;
    public static int rows;
    public static int visibleRows;
    public static int textWidth;
    public static int lineHeight;
    public static int headerHeight;
    public static byte[] items;
    public static byte[] levelItems;
    public static String[] lines;
    public static String[] instructionLines;
    public static String[] controlLines;
    public static String[] aboutLines;
    public static String[] quitLines;
    public static String[] offerLines;
    public static String[] trialEndLines;
    public static String[] noticeLines;
    public static String[] scoreLines;
}
