package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One image by id, held only between load and unload.
 */
public final class Sprite {

    public Image image;
    private final int id;

    public Sprite(int id) {
        this.id = id;
    }

    public final void load() {
        if (image == null) {
            image = ImageLoader.getImage(id);
        }
    }

    public final void unload() {
        image = null;
    }
}
