package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads image id from the JAR as /id.png; null when it can't.
 */
public final class ImageLoader {

    public static Image getImage(int id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception exception) {
            return null;
        }
    }
}
