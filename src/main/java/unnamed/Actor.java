package unnamed;

/**
 * Anything in the world. type 1 is a level object or the player, 2 the ground, 3 and 4 objects
 * that only react to touch. moveType 0 stays put; any other value falls under gravity and
 * bounces on the ground (GameWorld.update). Positions and velocities have 10 fraction bits.
 */
public class Actor {

    public int type;
    public int moveType;
    public Vec2 position = new Vec2();
    public Vec2 center = new Vec2();
    public Vec2 velocity = new Vec2();
    /**
     * The vector that contacts push: the same one as velocity.
     */
    public Vec2 momentum = velocity;
    /**
     * Springiness for bounce pads, in whole pixels per frame squared.
     */
    public int speed;
    public int mass = 1024;
    public boolean landed;
    public boolean collidable = true;
    public boolean moving;
    public DigitSprite sprite;

    public Actor(int type, int moveType) {
        this.type = type;
        this.moveType = moveType;
        moving = moveType != 0;
    }

    /**
     * A child rests on this actor: it is set on its top.
     */
    public void addChild(Actor child) {
        child.position.y = position.y;
        child.center.y = position.y;
    }

    /**
     * s is a squared length with 20 fraction bits, as Vec2.length gives it; setting a speed sets
     * the actor moving.
     */
    public void setSpeed(int s) {
        speed = s >> 20;
        moving = true;
    }
}
