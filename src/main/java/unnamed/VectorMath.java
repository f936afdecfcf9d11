package unnamed;

/**
 * Angle helpers in whole degrees: 0 points right, 90 up.
 */
public final class VectorMath {

    /**
     * Overwrites v with the unit vector at deg, 10 fraction bits: 90 gives (0, 1024).
     */
    public static Vec2 fromAngle(Vec2 v, int deg) {
        double rad = Math.toRadians(deg);
        return v.set((int) Math.floor(Math.cos(rad) * 1024 + 0.5), (int) Math.floor(Math.sin(rad) * 1024 + 0.5));
    }
}
