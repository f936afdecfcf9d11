/*
 * Cuts one sheet into equal frames on the first load after construction or unload, and draws a
 * chosen frame; unload frees them until load is called again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one sheet of image id, left to right in rows of columns. draw centres a frame
 * on the point it is given.
 */
public final class DigitSprite {

    public final int id;
    public Image[] frames;
    public int frameWidth;
    public int frameHeight;
    public int halfWidth;
    public int halfHeight;
    private final int frameCount;
    private final int columns;

    public DigitSprite(int id, int frameCount, int columns) {
        this.id = id;
        this.frameCount = frameCount;
        this.columns = columns;
    }

    public final void load() {
        // Already cut: a repeated load keeps the frames and sizes it has.
        if (frames != null) {
            return;
        }
        Image sheet = ImageLoader.getImage(id);
        frameWidth = sheet.getWidth() / columns;
        // The row count rounds up, so a short last row still counts: 10 frames in 4 columns gives
        // 3 rows, and a 96-px-high sheet gives 32-px frames.
        frameHeight = sheet.getHeight() / ((frameCount + columns - 1) / columns);
        halfWidth = frameWidth >> 1;
        halfHeight = frameHeight >> 1;
        frames = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // Frame i sits at column i % columns and row i / columns: with 4 columns, frame 5 is
            // column 1, row 1.
            frames[i] = Image.createImage(sheet, i % columns * frameWidth, i / columns * frameHeight, frameWidth, frameHeight, 0);
        }
    }

    public final void unload() {
        frames = null;
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        // Needs load first, and frame from 0 to frameCount - 1.
        g.drawImage(frames[frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
