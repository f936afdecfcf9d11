package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pool of short-lived particles in world units. kind 0 is dust drawn as dots and falls, kind 1
 * drifts and steps through frames as it ages, kind 2 flies out showing frame variant, kind 3
 * steps through frames and falls. A spawn takes the oldest slot when all are in use.
 */
public final class Scroller {

    private static final int SIZE = 24;
    private static final int LIFE = 16;
    public Image[] frames;
    public int variant;
    private final int kind;
    private final int[] x = new int[SIZE];
    private final int[] y = new int[SIZE];
    private final int[] vx = new int[SIZE];
    private final int[] vy = new int[SIZE];
    private final int[] age = new int[SIZE];
    private int next;

    public Scroller(int kind) {
        this.kind = kind;
        reset();
    }

    public final void spawn(Vec2 pos, Vec2 vel) {
        x[next] = pos.x;
        y[next] = pos.y;
        vx[next] = vel.x;
        vy[next] = vel.y;
        age[next] = 0;
        next = (next + 1) % SIZE;
    }

    public final void update() {
        for (int i = 0; i < SIZE; i++) {
            if (age[i] < LIFE) {
                age[i]++;
                x[i] += vx[i];
                y[i] += vy[i];
                if (kind == 0 || kind == 3) {
                    vy[i] -= GameWorld.GRAVITY >> 1;
                }
            }
        }
    }

    /**
     * Screen x is (x - viewX) >> 10 and screen y (viewY - y) >> 10, as for the level objects.
     */
    public final void draw(Graphics g, int viewX, int viewY) {
        g.setColor(0xc0a060);
        for (int i = 0; i < SIZE; i++) {
            if (age[i] < LIFE) {
                int sx = x[i] - viewX >> 10;
                int sy = viewY - y[i] >> 10;
                if (frames == null) {
                    g.fillRect(sx - 1, sy - 1, 2, 2);
                } else {
                    int frame = kind == 2 ? variant : age[i] * frames.length / LIFE;
                    g.drawImage(frames[frame], sx, sy, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    public final void reset() {
        for (int i = 0; i < SIZE; i++) {
            age[i] = LIFE;
        }
        next = 0;
    }
}
