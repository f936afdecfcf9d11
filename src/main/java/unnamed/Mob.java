/*
 * A game object whose behavior is picked by bit flags in effectType. The constructor chooses the
 * frame sequence, frame delay, loop limits and collision setup for each flag. Each tick,
 * updateBehavior runs the flagged behavior and advanceFrame moves frameIndex; checkCollision and
 * canInteract decide contact against the target's left/right/top/bottom box from updateBounds,
 * then handleEvent and updateAi react. updateTime counts timer down and calls explode when it runs
 * out. Positions use 10 fractional bits with y growing upward, and every Mob shares the static
 * scratch vectors declared near the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;


final public class Mob extends Actor {

	/**
	 * Set by handleEvent for 0x200000 mobs; makes updateBehavior lift the mob and emit particles.
	 */
	private boolean tracking;
	/**
	 * Private and cleared only on the 0x80 path of updateBehavior, so for 0x800 mobs it latches
	 * and makes canInteract refuse all later contacts.
	 */
	private boolean charging;
	public boolean dying;
	/**
	 * Makes the camera hand-off in updateBehavior happen once.
	 */
	private boolean trailSpawned;
	public boolean active;
	/**
	 * Once set by a contact, checkCollision returns 0 for 0x40000 mobs; nothing in this class
	 * clears it afterwards.
	 */
	private boolean hidden;
	/**
	 * Latches on the first nonzero movement, for the 0x10 pose choice and the 0x2000 chase switch.
	 */
	private boolean started;
	
	private int effectType;
	/**
	 * Frames where advanceFrame's slow drift stops: A when moving right or still, B when moving
	 * left.
	 */
	private int loopStartA;
	private int loopEndA;
	private int loopStartB;
	private int loopEndB;
	
	private int lastTick;
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int timer;
	public int elapsed;
	public int variant;
	public int waitTime;
	public int margin;
	public int width;
	public int height;
	public int altFrameCount;
	public int frameDelay;
	public int frameIndex;
	public int frameCount;
	public int lastFrameTick;
	
	private int chargeStart;
	public int baseOffset;
	public int yOffset;

	public byte[] frameSeq;
	public byte[] altFrameSeq;
	
	public DigitSprite idleSprites;
	public DigitSprite altSprites;
	public DigitSprite currentSprites;
	private DigitSprite chaseSprites;
	
	private Vec2 trailPath;
	public Vec2 trailTarget;
	
	public Mob(int effectType, int moveType, int width, int height, int margin, final DigitSprite sprites, final DigitSprite altSprites, int timer, int yOffset, final byte[] altFrameSeq, int altFrameCount)
	{
		super(1, moveType);
		
		// margin widens the box that other mobs test against this one in checkCollision.
		this.margin = margin;
		this.width = width;
		this.height = height;
		this.effectType = effectType;
		this.timer = timer;
		this.elapsed = 0;
		this.active = true;
		this.idleSprites = sprites;

		this.frameIndex = 0;
		this.frameSeq = singleFrame;
		this.lastFrameTick = 0;
		this.frameCount = 1;

		idleSprites.load();

		this.currentSprites = idleSprites;
		
		loopStartA = 0;
		loopEndA = 4;
		
		loopStartB = 0;
		loopEndB = 4;

		// Bits 4 and 8 use eight frames, a vertical yOffset, and an optional alternate sprite set
		// that explode swaps in; otherwise altSprites stays null.
		if ((this.effectType & 0xc) != 0)
		{
			frameSeq = eightFrames;
			frameCount = 8;
			
			this.yOffset = yOffset;
			
			if (altSprites != null)
			{
				this.altSprites = altSprites;
				this.altSprites.load();
			}
		}
		
		if ((this.effectType & 8) != 0)
		{
			this.altFrameSeq = altFrameSeq;
			this.altFrameCount = altFrameCount;
		}
		
		dying = false;
		
		// Per-effect animation and collision setup
		switch (this.effectType & ~0xe)
		{
		case 16:
			
			frameDelay = 100;
			
			frameSeq = fourFrames;
			frameCount = 4;
			
			started = false;
			
			break;
			
		case 32:
			
			frameDelay = 100;
			
			loopStartA = 2;
			loopEndA = 6;
			
			loopStartB = 2;
			loopEndB = 6;
			
			break;
			
		case 64:
			
			frameSeq = walkSeq;
			frameCount = 1;
			frameDelay = 0;
			
			type = 4;
			
			collidable = false;
			
			break;
			
		case 128:
			
			frameSeq = walkSeq;
			frameCount = 2;
			frameDelay = 0;
			
			type = 4;
			
			collidable = false;
			charging = false;
			
			chargeStart = 0;
			
			break;
			
		case 256:
			
			frameSeq = threeFrames;
			frameCount = 3;
			frameDelay = 150;
			
			type = 3;
			
			collidable = false;
			
			break;
			
		case 512:
		case 1024:
			
			frameDelay = 100;
			
			frameSeq = fourFrames;
			frameCount = 4;
			
			// With frameCount 4, slow rightward drift from frame 0 stops at 1 and from 2 stops at
			// 3.
			loopStartA = 1;
			loopEndA = 3;
			
			loopStartB = 1;
			loopEndB = 4;
			
			break;
			
		case 2048:
			
			frameSeq = walkSeq;
			frameCount = 2;
			frameDelay = 0;
			
			type = 4;
			
			collidable = false;
			charging = false;
			
			break;
			
		case 4096:
			
			frameSeq = walkSeq;
			frameCount = 1;
			frameDelay = 0;
			
			type = 4;
			
			collidable = false;
			
			break;
			
		case 8192:
			
			frameDelay = 100;
			frameSeq = fourFrames;
			frameCount = 1;
			
			// Swapped in by updateBehavior once the mob first moves; loaded now so the swap needs
			// no load.
			chaseSprites = GameScreen.gaugeDigits;
			chaseSprites.load();
			
			started = false;
			
			break;
			
		case 16384:
			
			frameDelay = 100;
			
			break;

		case 32768:
			
			frameSeq = walkSeq;
			frameCount = 1;
			frameDelay = 0;
			
			type = 4;
			
			collidable = false;
			
			break;
			
		case 65536:
			
			frameDelay = 100;
			
			loopStartA = 2;
			loopEndA = 6;
			
			loopStartB = 2;
			loopEndB = 6;
			
			break;
			
		case 131072:
			
			frameDelay = 100;
			
			break;
			
		case 262144:
			
			frameSeq = walkSeq;
			frameCount = 2;
			frameDelay = 0;
			
			type = 4;
			
			hidden = false;
			
			collidable = false;
			
			break;
			
		case 524288:
			
			frameDelay = 100;
			
			break;
			
		case 1048576:
			
			frameDelay = 100;
			
			break;

		case 2097152:
			
			frameSeq = walkSeq;
			frameCount = 1;
			frameDelay = 0;
			
			type = 4;
			
			collidable = false;
			
			tracking = false;
			
			trailPath = new Vec2();
			
			break;
			
		case 4194304:
			
			frameDelay = 100;
			frameSeq = fourFrames;
			frameCount = 1;
			
			break;
			
		case 8388608:
			
			frameDelay = 100;
			frameSeq = fourFrames;
			frameCount = 1;
			
			break;
		}
	}

	public final void advanceFrame(Vec2 movement)
	{
		// The 0x10 pose depends on velocity rather than time: frame 0 until the first movement,
		// then 1 while |vy| is under 8000, else 2 for positive y and 3 for negative.
		if ((effectType & 0x10) != 0)
		{
			int vx = Math.abs(movement.x);
			int vy = Math.abs(movement.y);
			int frame = 0;

			if (started == false)
			{
				if (vx != 0 || vy != 0)
				{
					started = true;
				}
				
				frameIndex = 0;
			}
			
			if (started)
			{
				if (vy < 8000)
				{
					frameIndex = 1;
				}
				else
				{
					if (movement.y > 0)
					{
						frameIndex = 2;
					}
					else
					{
						frameIndex = 3;
					}
				}
			}
			
			return;
		}
		
		// Time-driven frames step at most once per frameDelay of menuTime; a delay of 0 still
		// needs the clock to advance.
		if (GameScreen.menuTime - lastFrameTick > frameDelay)
		{
			lastFrameTick = GameScreen.menuTime;
			
			if ((effectType & 0x60c) != 0)
			{
				int frame = frameIndex;
				
				// Fast horizontal motion (beyond 0x4298) steps the frame forward or back. Slower
				// motion keeps stepping toward the nearest loop limit and rests there, except for
				// 0x2000 mobs or while dying.
				if (movement.x > 0x4298)
				{
					frame++;
				}
				else if (movement.x < -0x4298)
				{
					frame--;
				}
				else if ((effectType & 0x2000) == 0 && dying == false)
				{
					if (movement.x >= 0)
					{
						if (frame != loopStartA && frame != loopEndA)
						{
							frame++;
						}
					}
					else
					{
						if (frame != loopStartB && frame != loopEndB)
						{
							frame--;
						}
					}
				}
				
				// Wrap both ways: with frameCount 8, frame 8 becomes 0 and -1 becomes 7.
				if (frame == frameCount)
				{
					frame = 0;
				}
				
				if (frame == -1)
				{
					frame = frameCount - 1;
				}

				frameIndex = frame;
				
				return;
			}

			// Plain cycling; with frameCount 1 the frame stays 0.
			frameIndex = (frameIndex + 1) % frameCount;
		}
	}

	public final boolean updateBehavior()
	{
		if ((effectType & 0x80) != 0)
		{
			// After a bump, frame 1 shows for 50 units of menuTime; charging clears after 350,
			// which lets canInteract accept contacts again.
			if (charging)
			{
				if (GameScreen.menuTime - chargeStart > 50)
				{
					frameIndex = 0;
				}

				if (GameScreen.menuTime - chargeStart > 350)
				{
					charging = false;
				}
			}

			return true;
		}

		if ((effectType & 0x2000) != 0)
		{
			if (started)
			{
				advanceFrame(velocity);
			}
			else
			{
				// The first nonzero velocity switches to the chase sprites, four-frame sequence
				// and a 0x5000 square box; animation starts on the next call.
				if (velocity.x != 0 || velocity.y != 0)
				{
					started = true;
					
					currentSprites = chaseSprites;
					frameCount = 4;
					frameIndex = 0;
					frameSeq = chaseSeq;
					
					height = 0x5000;
					width = 0x5000;
				}
			}

			return true;
		}

		if ((effectType & 0x200000) != 0)
		{
			if (tracking)
			{
				// Rises by 0x1000 per call until y reaches 1945600, emitting spark and row
				// particles at most every 100 units of menuTime, 15000 below the mob, with
				// horizontal speeds in steps of 64.
				if (position.y < 1945600)
				{
					position.y += 0x1000;

					if (GameScreen.menuTime - lastTick > 100)
					{
						lastTick = GameScreen.menuTime;

						Vec2 spawnPosition = sparkPool.set(position.x, position.y - 15000);
						Vec2 spawnVelocity = smokePool.set(GameScreen.randomMod997() % 32 << 6, -2048);

						GameScreen.sparkScroller.spawn(spawnPosition, spawnVelocity);

						spawnVelocity.set(GameScreen.randomMod997() % 32 << 6, -3048);

						GameScreen.rowScroller.spawn(spawnPosition, spawnVelocity);
					}
				}

				// Past 921600 the camera is retargeted once, and mode 256 moves on to 1024.
				if (position.y > 921600)
				{
					if (trailSpawned == false)
					{
						trailSpawned = true;

						trailPath.set(position);
						
						GameWorld.setCameraTarget(trailPath);
						GameWorld.cameraSettled = false;
					}
					
					if (GameScreen.mode == 256)
					{
						GameScreen.mode = 1024;
					}
				}
			}

			return true;
		}

		if ((effectType & 0x400020) != 0)
		{
			if ((effectType & 0x20) != 0)
			{
				advanceFrame(velocity);
			}
			
			// While firing, emits one particle from a jittered position with a sixteenth of the
			// velocity, adding under five 1024-unit steps per axis.
			if (GameWorld.firing && active)
			{
				Vec2 impact = sparkPool.set(velocity);
				impact.x >>= 4;
				impact.y >>= 4;

				Vec2 source = smokePool.set(position);
				source.x += GameScreen.randomMod997() % 5 << 10;
				source.y += GameScreen.randomMod997() % 5 << 10;

				impact.x += GameScreen.randomMod997() % 5 << 10;
				impact.y += GameScreen.randomMod997() % 5 << 10;

				GameScreen.midScroller.spawn(source, impact);

				if (GameScreen.mode == 2048 && active && GameWorld.firing)
				{
					for (int i = 0; i < 10; i++)
					{
						Vec2 trailHead;

						// The guard avoids modulo by zero for boxes under 2048 wide or 1024 tall.
						// For width 0x5000, width >> 11 is 10, so x offsets run in 1024 steps up
						// to 9216, inside the half width of 10240.
						if (width >> 11 != 0 && height >> 10 != 0)
						{
							trailHead = smokePool.set(position.x + (GameScreen.randomMod997() % (width >> 11) << 10), position.y + (GameScreen.randomMod997() % (height >> 10) << 10));
						}
						else
						{
							trailHead = smokePool.set(position.x, position.y);
						}

						Vec2 momentum = sparkPool.set(GameScreen.randomMod997() % 10 << 10, GameScreen.randomMod997() % 10 << 10);

						if (momentum.x == 0)
						{
							momentum.x = velocity.x;
						}

						if (momentum.y == 0)
						{
							momentum.y = velocity.x;
						}

						GameScreen.sparkScroller.spawn(trailHead, momentum);
					}

					// The burst runs once; clearing active ends the firing effect for this mob.
					active = false;
				}
			}

			return true;
		}

		// 0x71c covers the modifier bits 4 and 8 plus 0x10, 0x100, 0x200 and 0x400, all of which
		// animate every tick.
		if ((effectType & 0x71c) != 0)
		{
			advanceFrame(velocity);
		}

		return true;
	}

	public final void paint(Graphics g, int viewOffsetX, int viewOffsetY)
	{
		
		switch (effectType & ~0xe)
		{
			case 32:
				
				// Adding to viewOffsetY lowers the sprite on screen: near the ground (y under
				// 10240, ten pixels), frames 2 and 6 drop 6 pixels and the other nonzero frames
				// drop 4.
				if (position.y < 10240)
				{
					if (frameIndex == 2 || frameIndex == 6)
					{
						viewOffsetY += 0x1800;
					}
					else if (frameIndex != 0)
					{
						viewOffsetY += 0x1000;
					}
				}
				
				break;
			
			case 2048:
				{
					paintFrame(g, viewOffsetX, viewOffsetY);

					// Draw the linked twin at its target position
					Vec2 currentPosition = position;

					position = trailTarget;
					frameIndex = 1;

					paintFrame(g, viewOffsetX, viewOffsetY);

					position = currentPosition;
					frameIndex = 0;
				}
				
				return;
				
			case 16384:
				
				// Odd frames of 16384 mobs draw yOffset lower.
				if ((frameIndex & 1) != 0)
				{
					viewOffsetY += yOffset;
				}
				
				break;
				
			case 65536:
				
				if (position.y < 10240 && currentSprites == altSprites)
				{
					if (frameIndex == 2 || frameIndex == 6)
					{
						viewOffsetY += 0x1800;
					}
					else if (frameIndex != 0)
					{
						viewOffsetY += 0x1000;
					}
				}
				
				break;
				
			case 524288:
				
				if ((frameIndex & 1) != 0 && dying == false)
				{
					viewOffsetY += yOffset;
				}
				
				if (dying)
				{
					viewOffsetY += 5000;
				}
				
				break;
		}

		// For bits 4 and 8, dying and every frame except 0 and 4 each add yOffset, so a dying mob
		// on frame 3 is lowered twice.
		if ((effectType & 0xc) != 0)
		{
			if (dying)
			{
				viewOffsetY += yOffset;
			}

			if (frameIndex != 0 && frameIndex != 4)
			{
				viewOffsetY += yOffset;
			}
		}

		// Shifting by 10 turns fixed point into pixels. Drawing is skipped when x is more than
		// half a sprite off either side, or when y is above the top by more than half a sprite or
		// below the bottom.
		int stageX = (position.x - viewOffsetX) >> 10;
		
		if (stageX < -currentSprites.halfWidth || stageX > GameScreen.screenWidth + currentSprites.halfWidth)
		{
			return;
		}
		
		int stageY = (-(position.y) + viewOffsetY) >> 10;
		
		if (stageY < -currentSprites.halfHeight || stageY > GameScreen.screenHeight)
		{
			return;
		}
		
		currentSprites.draw(g, frameSeq[frameIndex], stageX, stageY);


	}

	/**
	 * Same offsets and clipping as the tail of paint, used by the 2048 case to draw each copy.
	 */
	private void paintFrame(Graphics g, int viewOffsetX, int viewOffsetY)
	{
		if ((effectType & 0xc) != 0)
		{
			if (dying)
			{
				viewOffsetY += yOffset;
			}

			if (frameIndex != 0 && frameIndex != 4)
			{
				viewOffsetY += yOffset;
			}
		}

		int stageX = (position.x - viewOffsetX) >> 10;
		
		if (stageX < -currentSprites.halfWidth || stageX > GameScreen.screenWidth + currentSprites.halfWidth)
		{
			return;
		}
		
		int stageY = (-(position.y) + viewOffsetY) >> 10;
		
		if (stageY < -currentSprites.halfHeight || stageY > GameScreen.screenHeight)
		{
			return;
		}
		
		currentSprites.draw(g, frameSeq[frameIndex], stageX, stageY);
	}

	public final boolean updateTime(int timeScore)
	{
		elapsed += timeScore;

		// A timer of 0 means no countdown; once it runs out it is clamped to 0, so explode runs
		// only once.
		if (timer == 0)
		{
			return true;
		}

		timer -= timeScore;

		// Adds half the millions of timeScore to the score: 3,500,000 gives 3 / 2 = 1.
		GameWorld.baseScore += (timeScore / 1000000) / 2;

		if (timer <= 0)
		{
			timer = 0;

			explode();
		}

		return true;
	}

	public final boolean explode()
	{
		// 0x400000 mobs burst five sparks from the box centre, switch the game to mode 1024 and
		// stop moving or colliding. They return before the altSprites swap.
		if ((effectType & 0x400000) != 0)
		{
			for (int i = 0; i < 5; i++)
			{
				Vec2 impact = sparkPool.set(position.x + (width >> 1), position.y + (height >> 1));
				Vec2 momentum = smokePool.set(GameScreen.randomMod997() % 20 << 10, GameScreen.randomMod997() % 20 << 10);

				GameScreen.sparkScroller.spawn(impact, momentum);
			}

			active = false;
			GameScreen.mode = 1024;

			moving = false;
			collidable = false;

			return true;
		}

		if ((effectType & 8) != 0)
		{
			// Bit 8 plays its own death sequence; frameIndex resets so the shorter sequence is not
			// indexed out of range.
			dying = true;

			frameIndex = 0;
			frameSeq = altFrameSeq;
			frameCount = altFrameCount;

			for (int i = 0; i < 10; i++)
			{
				Vec2 impact = sparkPool.set(position.x + (width >> 1), position.y + (height >> 1));
				Vec2 momentum = smokePool.set(GameScreen.randomMod997() % 10 << 10, GameScreen.randomMod997() % 10 << 10);

				GameScreen.sparkScroller.spawn(impact, momentum);
			}
		}

		if (altSprites != null)
		{
			currentSprites = altSprites;
		}

		return true;
	}

	public final void handleEvent(Collision collision)
	{
		// Every case reads or changes the other party as a Mob, so the target must be a Mob or
		// this cast throws.
		Mob z = (Mob) collision.target;
		
		switch (effectType & ~0xe)
		{
		case 64:
			
			z.active = false;
			z.moving = false;
			z.collidable = false;
			
			GameWorld.levelComplete = true;
			Sound.play(131079);
			GameWorld.bonusScore += 1000;
			GameScreen.mode = 1024;
			
			break;
			
		case 128:
		{
			// Starts the charge that updateBehavior times out. The push is the relative-speed
			// figure >> 5 times speed >> 5 (0x640 >> 5 = 50), applied against the collision normal
			// from checkCollision.
			chargeStart = GameScreen.menuTime;
			charging = true;
			
			frameIndex = 1;
			
			Sound.play(131076);
			
			speed = 0x0640;
			
			int coeff = collision.response.relativeSpeed(z.velocity) >> 5;
			int amount = coeff * (speed >> 5);
			
			Vec2 momentum = sparkPool.set(collision.response);
			
			momentum.scale(-amount);
			
			z.momentum.add(momentum);
			
			break;
		}
			
		case 256:
			if (GameWorld.canShoot) {
				GameWorld.firing = true;
			}
			
			break;
			
		case 2048:
		{
			charging = true;
			
			Sound.play(131078);
			
			// Moves the target to trailTarget plus half this mob's size; paint draws that
			// destination as the second frame.
			int targetX = trailTarget.x + (width >> 1);
			int targetY = trailTarget.y + (height >> 1);
			
			z.position.set(targetX, targetY);
			z.center.set(targetX, targetY);
			
			break;
		}
			
		case 4096:
			
			z.active = false;
			z.moving = false;
			z.collidable = false;
			
			GameWorld.bonusScore += 1000;
			GameWorld.setCameraTarget(position);
			
			GameWorld.cameraSettled = false;
			
			for (int i = 0; i < 5; i++)
			{
				// Five sparks come from the target's centre, which is captured before the mode
				// change.
				Vec2 source = sparkPool.set(z.center);
				Vec2 impact = smokePool.set(GameScreen.randomMod997() % 10 << 10, GameScreen.randomMod997() % 10 << 10);
				
				GameScreen.sparkScroller.spawn(source, impact);
			}
			
			GameScreen.mode = 1024;
			
			break;
			
		case 32768:
			
		    Sound.play(131076);
			
			active = false;
			
			// variant picks the bonus (5, 15, 25) and the particle layer; a variant outside 0 to 2
			// throws here. Ten particles go out at 36 degree steps, scaled by 0x1c00.
			GameWorld.bonusScore += bonusScores[variant];
			
			for (int i = 0; i < 10; i++)
			{
				Vec2 momentum = sparkPool;
				
				VectorMath.fromAngle(momentum, ((360 * i) / 10) % 360);
				
				momentum.scale(0x1c00);
				
				if (variant == 0)
				{
					GameScreen.groundScroller.spawn(position, momentum);
				}
				else if (variant == 1)
				{
					GameScreen.lowerScroller.spawn(position, momentum);
				}
				else if (variant == 2)
				{
					GameScreen.lowestScroller.spawn(position, momentum);
				}
			}
			
			break;
			
		case 262144:
		{
			Sound.play(131076);
			
			hidden = true;
			
			frameIndex = 1;
			
			// factor simplifies to (2*speed + z.speed) >> 5: with speed 512 and z.speed 256, slack
			// is 256 and factor 40. The target's new y momentum is (|y| >> 5) * factor +
			// baseOffset.
			int slack = 1024 - (speed + z.speed);
			int factor = (1024 + speed - slack) >> 5;
			int speedY = Math.abs(z.momentum.y) >> 5;
			
			z.momentum.y = speedY * factor;
			z.momentum.y += baseOffset;
			
			// Assigns the reference, so velocity and momentum become the same Vec2 object.
			z.velocity = z.momentum;
			
			break;
		}
			
		case 2097152:
			
			z.active = false;
			z.moving = false;
			z.collidable = false;
			
			tracking = true;
			
			GameWorld.bonusScore += 1000;
			
			// Seeds the particle throttle used while tracking.
			lastTick = GameScreen.menuTime;
			
			GameWorld.levelComplete = true;
			GameWorld.setCameraTarget(position);
			
			GameWorld.cameraSettled = false;

			GameScreen.mode = 1024;
			
			Sound.play(131075);
			
			break;
		}
	}

	/**
	 * chaseSeq and walkSeq refer to the same arrays as fourFrames and eightFrames.
	 */
	static public final byte[] singleFrame = { 0 };
	static public final byte[] fourFrames = { 0, 1, 2, 3 };

	static public final byte[] chaseSeq = fourFrames;
	static public final byte[] threeFrames = { 0, 1, 2 };
	static public final byte[] eightFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };
	static public final byte[] pairFrames = { 8, 9 };
	static public final byte[] walkSeq = eightFrames;
	
	static private final byte[] bonusScores = { 5, 15, 25 };

	/**
	 * Static scratch vectors shared by every Mob; a value written into one is only good until the
	 * next write.
	 */
	static private Vec2 sparkPool = new Vec2();
	static private Vec2 smokePool = new Vec2();
	static private Vec2 debrisPool = new Vec2();
	static private Vec2 shardPool = new Vec2();

	public final int checkCollision(Actor z, Collision collision)
	{
		// 0x100 tests the target's bounds against this mob's box, anchored at position, with no
		// margin, and reports an upward (0, 0x400) response.
		if ((effectType & 0x100) != 0)
		{
			Mob target = (Mob) z;
			
			if (target.left < position.x + width && target.right > position.x && target.top < position.y + height && target.bottom > position.y)
			{
				collision.source = this;
				collision.target = z;
				
				collision.response.set(0, 0x0400);
				
				return 2;
			}
			
			return 0;
		}
		
		if ((effectType & 0x2498c0) != 0)
		{
			// A triggered trampoline stops colliding.
			if ((effectType & 0x40000) != 0 && hidden)
			{
				return 0;
			}
			
			Mob target = (Mob) z;
			
			// The box grows by target.margin on every side.
			if (target.left < position.x + width + target.margin && target.right > position.x - target.margin && target.top < position.y + height + target.margin && target.bottom > position.y - target.margin)
			{
				collision.source = this;
				collision.target = z;
				
				if ((effectType & 0x40000) != 0)
				{
					collision.response.set(0, 0x0400);
				}
				
				if ((effectType & 0x80) != 0)
				{
					// The normal runs from this mob's left edge at half height to the target's
					// position at half height, normalized, so handleEvent pushes along it. Other
					// flags leave collision.response as it was.
					Vec2 impulse = sparkPool.set(-position.x + target.position.x, -(position.y + (height  >> 1)) + (target.position.y + (target.height >> 1)));
					
					impulse.normalize();
					
					collision.response.set(impulse);
				}
				
				return 2;
			}
			
			return 0;
		}
		
		return 0;
	}

	public final boolean canInteract(Actor z)
	{
		if ((effectType & 0x2499c0) != 0)
		{
			// 0x880 mobs refuse contact while charging; 0x8000 pickups refuse once inactive. In
			// all cases only type 1 actors qualify.
			if ((effectType & 0x880) != 0)
			{
				if (charging)
				{
					return false;
				}
			}
			else if ((effectType & 0x8000) != 0)
			{
				if (active == false)
				{
					return false;
				}
			}

			if (z.type != 1)
			{
				return false;
			}

			return true;
		}

		return false;
	}

	public final void attachTo(Actor parent)
	{
		sprite.load();
		
		updateBounds();

		if (parent != null)
		{
			if (parent.type == 2)
			{
				parent.addChild(this);
			}
		}
	}

	// Bounds are centred horizontally on the centre point and extend upwards by the height
	public final void updateBounds()
	{
		// With width 0x3000 and center.x 0x10000, left is 0xA800 and right 0x15800. An odd width
		// loses one unit because of the shift.
		int halfWidth = width >> 1;
		
		left = center.x - halfWidth;
		right = center.x + halfWidth;
		
		top = center.y;
		bottom = top + height;
	}

	public final boolean updateAi(Collision collision)
	{
		// These flags do all their work in handleEvent, so there is nothing more to do here.
		if ((effectType & 0x248840) != 0)
		{
			return true;
		}

		if ((effectType & 0x80) != 0)
		{
			Mob target = (Mob) collision.target;

			Vec2 factor = sparkPool.set(target.momentum);

			// The time charged is (mx>>5)^2 + 2*(my>>5)^2, so vertical speed counts double.
			// Momentum (3200, 1600) gives 10000 + 5000 = 15000. A component beyond about 1.48
			// million overflows int.
			if (target.updateTime(((factor.x >> 5) * (factor.x >> 5)) + (((factor.y >> 5) * (factor.y >> 5)) << 1)) == false)
			{
				return false;
			}

			return true;
		}

		if ((effectType & 0x100) != 0)
		{
			Mob target = (Mob) collision.target;

			return target.updateTime(waitTime);
		}

		if ((effectType & 0x1000) != 0)
		{
			Mob target = (Mob) collision.target;

			Vec2 factor = sparkPool.set(target.momentum);

			// The mob charges its own timer with the target's momentum figure plus the target's
			// remaining timer, so a hit can trigger explode.
			if (updateTime(((factor.x >> 5) * (factor.x >> 5)) + (((factor.y >> 5) * (factor.y >> 5)) << 1) + target.timer) == false)
			{
				return false;
			}

			Sound.play(131075);

			if (GameWorld.firing)
			{
				active = false;
				GameWorld.levelComplete = true;

				// The spark layer is cleared before the ten-spark burst.
				GameScreen.sparkScroller.reset();

				for (int i = 0; i < 10; i++)
				{
					Vec2 trailHead = sparkPool;

					if (width >> 11 != 0 && height >> 10 != 0)
					{
						trailHead.set(position.x + (GameScreen.randomMod997() % (width >> 11) << 10), position.y + (GameScreen.randomMod997() % (height >> 10) << 10));
					}
					else
					{
						trailHead.set(position.x, position.y);
					}

					Vec2 momentum = smokePool.set(GameScreen.randomMod997() % 10 << 10, GameScreen.randomMod997() % 10 << 10);

					if (momentum.x == 0)
					{
						momentum.x = collision.target.velocity.x;
					}

					if (momentum.y == 0)
					{
						momentum.y = collision.target.velocity.x;
					}

					GameScreen.sparkScroller.spawn(trailHead, momentum);
				}
			}
			
			return true;
		}

		// Reacts only when this mob was hit by a type 2 source: its own speed is charged to its
		// timer, and fragments fly out.
		if (collision.target == this && collision.source.type == 2)
		{
			int invertX = -velocity.x >> 1;
			int invertY = -velocity.y >> 1;
			
			// Zero halves become 2 so the modulo below never divides by zero.
			if (invertX == 0)
			{
				invertX = 2;
			}
			
			if (invertY == 0)
			{
				invertY = 2;
			}
			
			int coeff = velocity.length();
			
			if (updateTime((velocity.x >> 5) * (velocity.x >> 5) + (((velocity.y >> 5) * (velocity.y >> 5)) << 1)) == false)
			{
				return false;
			}
			
			if (coeff > 8192)
			{
				// Each rubble component takes the sign of the reversed velocity, with size below
				// half the velocity component.
				int directionX = invertX < 0 ? -1 : 1;
				int directionY = invertY < 0 ? -1 : 1;
				
				for (int i = 0; i < 3; i++)
				{
					Vec2 rubble = sparkPool.set(directionX * (GameScreen.randomMod997() % (invertX >= 0 ? invertX : -invertX)), directionY * (GameScreen.randomMod997() % (invertY >= 0 ? invertY : -invertY)));
					
					GameScreen.farScroller.spawn(position, rubble);
				}
			}
			
			// Above a speed of 0xf4240, debris also leaves both bottom corners. The left and right
			// vectors are cross-used on the row layer, so each corner sends debris both ways.
			if (coeff > 0xf4240)
			{
				int leftX = position.x - (width >> 1);
				int rightX = position.x + (width >> 1);
				
				Vec2 leftEdge = sparkPool.set(leftX, position.y);
				Vec2 rightEdge = smokePool.set(rightX, position.y);
				
				for (int i = 0; i < 3; i++)
				{
					Vec2 rubbleLeft = debrisPool.set(-(GameScreen.randomMod997() % 1000), GameScreen.randomMod997() % 15000);
					
					GameScreen.sparkScroller.spawn(leftEdge, rubbleLeft);
					
					Vec2 rubbleRight = shardPool.set(GameScreen.randomMod997() % 1000, GameScreen.randomMod997() % 15000);
					
					GameScreen.sparkScroller.spawn(rightEdge, rubbleRight);
					GameScreen.rowScroller.spawn(leftEdge, rubbleRight);
					GameScreen.rowScroller.spawn(rightEdge, rubbleLeft);
				}
			}
		}

		return true;
	}
	
}
