package unnamed;

/**
 * One contact: source is the actor that was hit, target the one that hit it, and response the
 * unit direction (10 fraction bits) that pushes the target away.
 */
public final class Collision {

    public Actor source;
    public Actor target;
    public Vec2 response = new Vec2();
}
