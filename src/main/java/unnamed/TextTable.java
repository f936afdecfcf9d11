package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

/**
 * All texts of the game, one per index, from the resource /texts.txt: line i of the file
 * (counting from 0) is text i, and backslash-n in a line is a line break inside that text.
 */
public final class TextTable {

    public static String[] texts;

    public static String[] read() {
        try {
            InputStreamReader in = new InputStreamReader(TextTable.class.getResourceAsStream("/texts.txt"), "UTF-8");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) != -1;) {
                int last = line.length() - 1;
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && last >= 0 && line.charAt(last) == '\\') {
                    line.setCharAt(last, '\n');
                } else {
                    line.append((char) c);
                }
            }
            in.close();
            String[] all = new String[lines.size()];
            lines.copyInto(all);
            return all;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * A slot that GameScreen freed after wrapping it is read from the file again and kept: 125 and
     * 132 come back as page titles, drawn every frame.
     */
    public static String get(int i) {
        if (texts[i] == null) {
            texts[i] = read()[i];
        }
        return texts[i];
    }

    /**
     * Text i with each {k} replaced by params[k]: "Version {0}" with "1.0" gives "Version 1.0".
     */
    public static String get(int i, String[] params) {
        String text = get(i);
        for (int k = 0; k < params.length; k++) {
            String key = "{" + k + "}";
            for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + params[k].length())) {
                text = text.substring(0, at) + params[k] + text.substring(at + key.length());
            }
        }
        return text;
    }
}
