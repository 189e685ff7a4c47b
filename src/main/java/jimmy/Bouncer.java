/*
 * Bouncer is a thrown bubble that flies sideways, slows under friction, drifts upward, bounces off
 * walls and bursts on floors, hazards or when its time runs out. spawn resets its motion, timer
 * and flight animation; update, called once per tick with the level map, checks tiles ahead,
 * moves, applies friction and rise, and then counts lifeTimer down. startLanding swaps in the
 * burst frames with a short timer, after which update hides the bubble. The active flag and
 * visibility together mark whether the bubble is in play.
 */
package jimmy;

import javax.microedition.lcdui.game.Sprite;

public class Bouncer extends Sprite {
	public static final int FRAME_WIDTH = 16, FRAME_HEIGHT = 16;
	/**
	 * MAX_RISE is the upward speed limit: velocityY goes 0, -0.5, -1 … and stops at -3.
	 */
	private static final int START_TIMER = 45, MAX_RISE = -3, INITIAL_SPEED_X = 8;
	private static final double GRAVITY = 0.5, FRICTION = 0.8;
	
	private GameScreen canvas;
	
	boolean active;
	double velocityX, velocityY;
	int lifeTimer;
	boolean landed;
	
	/**
	 * One row per variant, so variant must be 0, 1 or 2; the flight row is longer than
	 * START_TIMER, so the timer ends the flight before the sequence wraps.
	 */
	private static final int[][] frameSequences =
	{
		{0,3,6, 9,9,12,12, 9,9,12,12, 9,9,12,12, 9,9,12,12, 9,9,12,12, 9,9,12,12,
		9,9,12,12, 9,9,12,12, 9,9,12,12, 9,9,12,12, 9,9,12,12, 9,9},
		{1,4,7, 10,10,13,13, 10,10,13,13, 10,10,13,13, 10,10,13,13, 10,10,13,13, 10,10,13,13,
		10,10,13,13, 10,10,13,13, 10,10,13,13, 10,10,13,13, 10,10,13,13, 10,10},
		{2,5,8, 11,11,14,14, 11,11,14,14, 11,11,14,14, 11,11,14,14, 11,11,14,14, 11,11,14,14,
		11,11,14,14, 11,11,14,14, 11,11,14,14, 11,11,14,14, 11,11,14,14, 11,11}
	};
	
	private static final int[][] landFrames =
	{
		{15,18,21},
		{16,19,22},
		{17,20,23}
	};
	
	//sprite index
	int variant;
	
	public Bouncer(int variant, ImageAssets imageAssets, GameScreen canvas) {
		// Frames are 16x16 tiles of the bubbles image; the bubble stays hidden until spawn.
		super(ImageAssets.getBubblesImage(), FRAME_WIDTH, FRAME_HEIGHT);
		this.canvas = canvas;
		this.variant = variant;
		setVisible(false);
	}
	
	public void spawn(int x, int y, boolean movingRight) {
		canvas.playSound(SoundManager.SFX_SWOSH);
		setPosition(x, y);
		lifeTimer = START_TIMER;
		velocityX = movingRight ? INITIAL_SPEED_X : -INITIAL_SPEED_X;
		velocityY = 0;
		active = true;
		landed = false;
		setFrame(0);
		setFrameSequence(frameSequences[variant]);
		
		setVisible(true);
	}
	
	public void update(LevelMap map) {
		if (!landed) {
			if (velocityY<0) {
				int localY = getY() + (int)velocityY;
				// Both top corners are tested; the bitwise OR yields an int, hence the byte cast.
				byte dest = (byte)(map.getBlockDescription(getX(), localY) | map.getBlockDescription(getX() + FRAME_WIDTH, localY));
				if ((dest & LevelMap.IS_CEILING)!=0) {
					// Clears the low four bits of Y so the bubble sits on a 16-pixel row under the
					// ceiling.
					setPosition(getX(), getY() & 0xf0);
					velocityY = 0;
				}
			} else {
				int localY = getY() + FRAME_HEIGHT;
				// Only the bottom-left corner is tested for floors or deadly tiles.
				byte dest = map.getBlockDescription(getX(), localY);
				if ((dest & (LevelMap.IS_FLOOR | LevelMap.IS_DEADLY))!=0) {
					startLanding();
				}
			}
			if (velocityX!=0) {
				// Tests the leading edge: the right side when moving right, the left side
				// otherwise.
				int localX = getX() + (int)velocityX + (velocityX>0 ? FRAME_WIDTH : 0);
				byte dest = (byte)(map.getBlockDescription(localX, getY()) | map.getBlockDescription(localX, getY() + FRAME_HEIGHT));
				boolean destWall;
				if (velocityX>0) {
					destWall = (dest & LevelMap.IS_WALL_RIGHT)!=0;
				} else {
					destWall = (dest & LevelMap.IS_WALL_LEFT)!=0;
				}
				if (destWall)
					velocityX = -velocityX/1.5;
			}
			// The int cast truncates, so speeds under 1 move nothing.
			move((int)velocityX, (int)velocityY);
			
			if (getY()<0 - FRAME_HEIGHT)
			{
				deactivate();
			}
			
			if (velocityX>0)
				velocityX -= FRICTION;
			else if (velocityX<0)
				velocityX += FRICTION;
			if (velocityY>MAX_RISE)
				velocityY -= GRAVITY;
		}
		// The check uses the value before the decrement: a flight timer of 45 gives 45 animated
		// ticks, and a landing timer of 2 shows the three burst frames before deactivate.
		if (lifeTimer--<=0) {
			if (landed)
				deactivate();
			else
				startLanding();
		} else {
			nextFrame();
		}
	}

	public boolean isActive() {
		return active;
	}
	
	public boolean hasLanded() {
		return landed;
	}

	private void deactivate() {
		active = false;
		setVisible(false);
	}

	public void startLanding() {
		setFrameSequence(landFrames[variant]);
		setFrame(0);
		// Length of a burst row minus one; every row has three frames.
		lifeTimer = landFrames[0].length - 1;
		landed = true;
		canvas.playSound(SoundManager.SFX_BUBBLEBURST);
	}
}
