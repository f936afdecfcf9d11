package unnamed;

/**
 * A 2D vector with 10 fraction bits (1024 is one pixel or one unit); y grows upward.
 */
public final class Vec2 {

    public int x;
    public int y;

    public final Vec2 set(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public final Vec2 set(Vec2 v) {
        return set(v.x, v.y);
    }

    public final Vec2 add(Vec2 v) {
        x += v.x;
        y += v.y;
        return this;
    }

    /**
     * s carries 10 fraction bits: scaling by 2048 doubles.
     */
    public final Vec2 scale(int s) {
        x = x * s >> 10;
        y = y * s >> 10;
        return this;
    }

    /**
     * The squared length, which needs no root: (3072, 4096) gives 26214400, 25 px squared.
     * Worked out in a long and kept at most Integer.MAX_VALUE, so a long vector never reads as short.
     */
    public final int length() {
        long len = (long) x * x + (long) y * y;
        return len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) len;
    }

    /**
     * Scales to length 1024. A zero vector stays zero.
     */
    public final Vec2 normalize() {
        int len = (int) Math.sqrt((double) x * x + (double) y * y);
        if (len != 0) {
            x = (x << 10) / len;
            y = (y << 10) / len;
        }
        return this;
    }

    /**
     * The dot product with 10 fraction bits: with this at length 1024, v's speed along it.
     */
    public final int relativeSpeed(Vec2 v) {
        return x * v.x + y * v.y >> 10;
    }
}
