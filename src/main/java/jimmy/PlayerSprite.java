/*
 * Runs the player sprite one tick at a time. update() applies gravity and velocity, scrolls the
 * map to keep the sprite inside a window set by leftOffset and rightOffset, and settles floor,
 * ceiling and wall contacts by probing map block flags at hotspots. It also lets the player stand
 * on bubbles, reads the movement, jump and fire keys, tracks two key sequences, and then picks the
 * animation. die() switches update() to a short death fall counted down by frameCounter. The
 * Bouncer array is shared: fireBubble() spawns into its first inactive slot, and update() lets the
 * player land on active members.
 */
package jimmy;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class PlayerSprite
  extends Sprite
{
// Horizontal inset used to place the collision hotspots inside the frame.
private static final int BODY_INSET = 11;
public static final int FRAME_WIDTH = 32;
public static final int FRAME_HEIGHT = 30;
private static final int FLAG_NONE = 0;
private static final int FLAG_LEFT = 1;
private static final int FLAG_RIGHT = 2;
/**
 * Ticks before another bubble may be fired; fireBubble sets it to 8 and update lowers it by one
 * per tick.
 */
private int cooldown;
private GameScreen level;
/**
 * Set by spawnAt and raised whenever the sprite passes it, through setSpawnX, so it is unchanged
 * while the secret area is active.
 */
int spawnX;
private Bouncer[] bubbles;
private static final int MARGIN = 8;
private static final int MAX_SPEED = 5;
public static final int STATE_FALL = 2;
public static final int STATE_IDLE = 4;
public static final int STATE_RUN = 3;
public static final int ANIM_RUN = 3;
public static final int STATE_DEAD = 6;
public static final int JUMP_VELOCITY = -10;
public static final int ANIM_WALK_RIGHT = 0;
public static final int ANIM_JUMP_RIGHT = 1;
public static final int ANIM_FALL_RIGHT = 2;
public static final int ANIM_IDLE_RIGHT = 3;
public static final int ANIM_STAND_RIGHT = 4;
public static final int ANIM_WALK_LEFT = 5;
public static final int ANIM_JUMP_LEFT = 6;
public static final int ANIM_FALL_LEFT = 7;
public static final int ANIM_IDLE_LEFT = 8;
public static final int ANIM_STAND_LEFT = 9;
public static final int ANIM_FAIL = 12;
public static final int IDLE_TIMEOUT_MS = 10000;
/**
 * Sprite x relative to map.scrollX; while facing left, standing left of this point scrolls the map
 * left.
 */
public int leftOffset = 0;
/**
 * Sprite x relative to map.scrollX; while facing right, standing right of this point scrolls the
 * map right.
 */
public int rightOffset = 0;
/**
 * Snapshot fields written by saveState and read back by restoreState.
 */
int savedX;
int savedY;
int savedSpeed;
int pendingTicks;
int savedCounter;
boolean savedFacingRight;
boolean grounded;
boolean savedFalling;
boolean savedLanded;
// Key sequences that trigger the cheats.
int[] COMBO_UP =
{
GameCanvas.GAME_B_PRESSED,
GameCanvas.UP_PRESSED,
GameCanvas.RIGHT_PRESSED,
GameCanvas.DOWN_PRESSED,
GameCanvas.LEFT_PRESSED,
GameCanvas.GAME_B_PRESSED
};
int[] COMBO_DOWN =
{
GameCanvas.GAME_A_PRESSED,
GameCanvas.LEFT_PRESSED,
GameCanvas.RIGHT_PRESSED,
GameCanvas.LEFT_PRESSED,
GameCanvas.RIGHT_PRESSED,
GameCanvas.LEFT_PRESSED,
GameCanvas.RIGHT_PRESSED,
GameCanvas.GAME_A_PRESSED
};
/**
 * Index of the next expected key in each sequence; it is reset to 0 on a mismatch or on
 * completion.
 */
int comboUpIndex;
int comboDownIndex;
/**
 * Last non-zero key state, so a held key advances a sequence only once.
 */
int lastInput;
int velocityX;
int velocityY;
boolean facingRight;
boolean jumping;
public boolean dead;
boolean landed;
/**
 * Boost ticks left while UP stays held; it starts at 3 on take-off.
 */
int jumpCounter;
/**
 * Starts at 0, which is ANIM_WALK_RIGHT, matching the sequence spawnAt installs.
 */
int currentAnim;
/**
 * Ticks left in the death fall; die() sets it to FAIL_FRAMES.length.
 */
int frameCounter;
long lastActiveTime;
/**
 * Its length of 15 also sets how many ticks the death fall moves the sprite.
 */
public static final int[] FAIL_FRAMES =
{
8, 8, 8, 8, 8, 8, 18, 18, 18, 18, 18, 18, 18, 18, 18
};
/**
 * Scroll step of the latest push; it is capped at MAX_SPEED.
 */
int pushDelta = 0;

public PlayerSprite(GameScreen level, ImageAssets images, Bouncer[] bouncers) {
  super(ImageAssets.getJimmyImage(), FRAME_WIDTH, FRAME_HEIGHT);
  this.level = level;
  this.bubbles = bouncers;
  int levelHalfWidth = level.getWidth() / 2;
  // The camera leads toward the facing side. Example with a width of 240: the half width is 120
  // and a fifth is 48, so leftOffset = 120+48-32 = 136 and rightOffset = 120-48 = 72.
  this.leftOffset = (levelHalfWidth + level.getWidth() / 5 - FRAME_WIDTH);
  this.rightOffset = (levelHalfWidth - level.getWidth() / 5);
}

/**
 * tileY is the ground line; the sprite's bottom pixel ends up at tileY-1. The frame sequence is
 * set directly, so currentAnim is left as it was.
 */
public void spawnAt(int tileX, int tileY) {
  setPosition(tileX, tileY - getHeight());
  setSpawnX(tileX);
  this.facingRight = true;
  setFrameSequence(WALK_RIGHT_FRAMES);
  this.dead = false;
  this.velocityX = 0;
  velocityY = 0;
  this.jumping = false;
  touch();
}

public void touch() {
	    lastActiveTime = System.currentTimeMillis();
	  }

/**
 * The guard lets the level be notified once per death even if several probes in one tick call
 * this.
 */
public void die() {
  if (!this.dead) {
	  
    level.onDeath();
    this.dead = true;
    this.frameCounter = FAIL_FRAMES.length;
    velocityY = -14;
  }
}


public int getSpawnX() {
  return this.spawnX;
}

private void setSpawnX(int x) {
  if (!this.level.isSecretActive()) {
    this.spawnX = x;
  }
}


// Position 0 is the leading edge, 1 the centre and anything else the trailing edge.
public int getHotspotX(int position) {
		    int hotspotX;
		    switch (position) {
		      case 0:
		        // Facing right with a width of 32, the leading point is x+5+21 = x+26; facing left
		        // it is x+5. Position 2 mirrors this.
		        hotspotX = getX() + 5 + (facingRight ? getWidth() - BODY_INSET : 0);
		        break;
		        
		      case 1:
		    	hotspotX = getX() + 16;
		        break;
		        
		      default:
		        hotspotX = getX() + 5 + (facingRight ? 0 : getWidth() - BODY_INSET);
		        break;
		    }
		    
		    return hotspotX;
		  }

/**
 * For y=100 and height 30 this gives 129.
 */
public int getBottomY() {
  return getY() + getHeight() - 1;
}

public void update(LevelMap map, int keys) {
  if (this.dead)
  {
    // Post-decrement runs 15 ticks. The rise speed goes -14, -11, -8, -5, -2, 1, 4, 7 and then
    // holds at 7, after which the sprite stays frozen.
    if (this.frameCounter-- > 0)
    {
      move(0, this.velocityY);
      if (this.velocityY < 6) {
        this.velocityY += 3;
      }
      setAnimation(ANIM_FAIL);
    }
    return;
  }

  // Assumed each tick; only a floor contact or a bubble clears it below.
  this.falling = true;
  int oldBottomY = getBottomY();
  int oldY = getY();

  // The player can never walk off either end of the level.
  if ((getX() < 0 && this.velocityX < 0) ||
      (getX() > 6128 && this.velocityX > 0))
  {
    this.velocityX = 0;
  }
  // The move comes first; the probes that follow correct any overlap.
  move(this.velocityX, this.velocityY);
  // Falling below 13 rows of 16 pixels kills the player.
  if (getBottomY() > 13 * 16) {
    die();
  }
  // Called on every tick the sprite is beyond the last checkpoint, unless the secret area is
  // active.
  if ((getX() > map.getLastCheckpointX()) && (!this.level.isSecretActive())) {
    this.level.beginBonus();
  }
  if (getX() > this.spawnX) {
    setSpawnX(getX());
  }
  
  if(facingRight) {
	  int maxScreenRight = map.scrollX + rightOffset;
	  // Example: scrollX 0, rightOffset 72 and x 80 give a push of 8, capped to 5. The scroll is
	  // skipped if it would reach 6144 minus the screen width.
	  int pushAmount = getX() - maxScreenRight;
          if (pushAmount > 0)
          {
        pushDelta = Math.min(MAX_SPEED, pushAmount);
        
	      if ((map.scrollX + pushDelta) < (6144 - this.level.getWidth())) {
	    	map.scrollBy(pushDelta, this.level.isSecretActive());
	      }
          }
  }else {
	  int maxScreenLeft = map.scrollX + leftOffset;
      int pushAmount = getX() - maxScreenLeft;
          if (pushAmount < 0)
          {
        // Example: scrollX 3 and a push of -10 give max(-3, -10) = -3, so scrollX never goes below
        // 0.
        pushDelta = Math.max(-Math.min(MAX_SPEED, map.scrollX), pushAmount);
      // Only scroll map if there is space behind us
        if (pushDelta < 0) {
      	  map.scrollBy(pushDelta, this.level.isSecretActive());
        }
          }
    }
  

  // Rows are 16 pixels (>>4). Floor and ceiling probes run only on the tick the feet or head enter
  // a new row.
  int bottomTileRow = getBottomY() >> 4;
  int topTileRow = getY() >> 4;
  if (bottomTileRow > oldBottomY >> 4)
  {
    map.triggerTile(getHotspotX(0), getBottomY());
    map.triggerTile(getHotspotX(1), getBottomY());
    map.triggerTile(getHotspotX(2), getBottomY());
    byte combinedFlags = (byte)(map.getBlockDescription(getHotspotX(0), getBottomY()) | map.getBlockDescription(getHotspotX(1), getBottomY()) | map.getBlockDescription(getHotspotX(2), getBottomY()));
    if ((combinedFlags & LevelMap.IS_FLOOR) != 0)
    {
      this.jumping = false;
      this.falling = false;
      this.landed = false;
      // This lifts the feet to the last pixel of the row above. Example: bottom 133, and 133&15 =
      // 5, so the sprite moves -6 to 127.
      move(0, -((getBottomY() & 0xF) + 1));
    }
    else if ((combinedFlags & LevelMap.IS_DEADLY) != 0)
    {
      die();
    }
    else
    {
      this.landed = true;
    }
  }
  else if (topTileRow < oldY >> 4)
  {
    byte combinedFlags = map.getBlockDescription(getHotspotX(0), getY());
    if ((combinedFlags & LevelMap.IS_SECRET) != 0) {
      this.level.onSecretFound(getHotspotX(0), getY());
    }
    combinedFlags = (byte)(combinedFlags | map.getBlockDescription(getHotspotX(1), getY()));
    if ((combinedFlags & LevelMap.IS_SECRET) != 0) {
      this.level.onSecretFound(getHotspotX(1), getY());
    }
    combinedFlags = (byte)(combinedFlags | map.getBlockDescription(getHotspotX(2), getY()));
    if ((combinedFlags & LevelMap.IS_SECRET) != 0) {
      this.level.onSecretFound(getHotspotX(2), getY());
    }
    if ((combinedFlags & LevelMap.IS_CEILING) != 0)
    {
      // This drops the head to the next row boundary, for example y 37 moves by 11 to 48.
      // jumpCounter 0 and landed end the jump boost.
      move(0, 16 - (getY() & 0xF));
      this.velocityY = 0;
      this.jumpCounter = 0;
      this.landed = true;
    }
    else if ((combinedFlags & LevelMap.IS_DEADLY) != 0)
    {
      die();
    }
  }
  else if (this.velocityY > 0)
  {
    // Descending inside the same row still marks the player airborne-landed, which blocks starting
    // a new jump.
    this.landed = true;
  }
  boolean onBubble = false;
  int feetY = getBottomY();
  // Bubbles can carry the player only while not rising. The bubble must overlap x+10..x+22 and
  // have its top within 10 pixels above the feet.
  if (this.velocityY >= 0)
  {
    for (int i = 0; i < this.bubbles.length; i++)
    {
      Bouncer bubble = this.bubbles[i];
      if ((bubble.isActive()) && (!bubble.hasLanded()) && (bubble.getX() + 16 >= getX() + 10) && (bubble.getX() <= getX() + FRAME_WIDTH - 10) && (bubble.getY() <= feetY) && (bubble.getY() + 10 >= feetY))
      {
        bubble.setPosition(bubble.getX(), feetY);
        bubble.velocityY = 0.0;
        // With onBubble set, gravity is skipped, so the player sinks 1 pixel per tick while the
        // bubble is held at the feet.
        this.velocityY = 1;
        onBubble = true;
        this.falling = false;
        this.landed = false;
        this.jumping = false;
      }
    }
  }
  // Adding 3 only while below 6 leaves the fall speed at 6 to 8, depending on where it started;
  // from -10 it runs -7, -4, -1, 2, 5, 8.
  if ((!onBubble) && (this.velocityY < 6)) {
    this.velocityY += 3;
  }
  if ((keys & GameCanvas.LEFT_PRESSED) != 0)
  {
    this.lastActiveTime = System.currentTimeMillis();
    // From rest, the speed steps 2 per tick to 4; with no key, friction removes 1 per tick.
    if (this.velocityX > -4) {
      this.velocityX -= 2;
    }
  }
  else if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
  {
    this.lastActiveTime = System.currentTimeMillis();
    if (this.velocityX < 4) {
      this.velocityX += 2;
    }
  }
  else if (this.velocityX > 0)
  {
    this.velocityX -= 1;
  }
  else if (this.velocityX < 0)
  {
    this.velocityX += 1;
  }
  // Only changes in key state count, and the whole key mask must equal the expected single key. A
  // key that matches COMBO_UP is not tested against COMBO_DOWN.
  if ((keys != 0) && (keys != this.lastInput))
  {
    this.lastInput = keys;
    if (keys == this.COMBO_UP[this.comboUpIndex])
    {
      this.comboUpIndex += 1;
      if (this.comboUpIndex == this.COMBO_UP.length)
      {
        this.level.grantLife();
        this.comboUpIndex = 0;
      }
    }
    else
    {
      this.comboUpIndex = 0;
      if (keys == this.COMBO_DOWN[this.comboDownIndex])
      {
        this.comboDownIndex += 1;
        if (this.comboDownIndex == this.COMBO_DOWN.length)
        {
          this.level.beginBonus();
          this.comboDownIndex = 0;
        }
      }
      else
      {
        this.comboDownIndex = 0;
      }
    }
  }
  if (this.velocityX > 0)
  {
    this.facingRight = true;
  }
  else if (this.velocityX < 0)
  {
    this.facingRight = false;
  }
  if (this.velocityX != 0)
  {
    // The probe is taken at the leading hotspot shifted by the coming step, at the feet row and
    // one row above.
    byte combinedFlags = (byte)(map.getBlockDescription(getHotspotX(0) + this.velocityX, getBottomY()) | map.getBlockDescription(getHotspotX(0) + this.velocityX, getBottomY() - 16));
    if (this.facingRight)
    {
      if ((combinedFlags & LevelMap.IS_WALL_RIGHT) != 0) {
        this.velocityX = 0;
      } else if ((combinedFlags & LevelMap.IS_DEADLY) != 0) {
        die();
      }
    }
    else if ((combinedFlags & LevelMap.IS_WALL_LEFT) != 0) {
      this.velocityX = 0;
    } else if ((combinedFlags & LevelMap.IS_DEADLY) != 0) {
      die();
    }
  }
  // The first held tick sets jumpCounter to 3, and later ticks decrement it. The boost of -10
  // applies while the counter is at least 0, which is four ticks. Releasing UP sets landed, which
  // blocks another jump until a floor clears it.
  if ((keys & GameCanvas.UP_PRESSED) != 0)
  {
    this.lastActiveTime = System.currentTimeMillis();
    if (!this.landed)
    {
      if (!this.jumping)
      {
        this.jumping = true;
        this.jumpCounter = 3;
      }
      else
      {
        this.jumpCounter -= 1;
      }
      if (this.jumpCounter >= 0) {
        this.velocityY = JUMP_VELOCITY;
      }
    }
  }
  else if (this.jumping)
  {
    this.landed = true;
  }
  // Four probe points, 16 pixels apart, cover the body; each removed overlay tile spawns an item
  // at that point.
  if (map.removeOverlayTile(getX() + 5, getY())) {
    this.level.spawnItem(getX() + 5, getY());
  }
  if (map.removeOverlayTile(getX() + 5, getY() + 16)) {
    this.level.spawnItem(getX() + 5, getY() + 16);
  }
  if (map.removeOverlayTile(getX() + 5 + 16, getY())) {
    this.level.spawnItem(getX() + 5 + 16, getY());
  }
  if (map.removeOverlayTile(getX() + 5 + 16, getY() + 16)) {
    this.level.spawnItem(getX() + 5 + 16, getY() + 16);
  }
  if (this.level.isSecretActive())
  {
    if ((map.getBlockDescription(getX() + 5, getY()) & LevelMap.IS_EXIT) != 0) {
      this.level.endSecret();
    }
    if ((map.getBlockDescription(getX() + 5, getY() + 16) & LevelMap.IS_EXIT) != 0) {
      this.level.endSecret();
    }
    if ((map.getBlockDescription(getX() + 5 + 16, getY()) & LevelMap.IS_EXIT) != 0) {
      this.level.endSecret();
    }
    if ((map.getBlockDescription(getX() + 5 + 16, getY() + 16) & LevelMap.IS_EXIT) != 0) {
      this.level.endSecret();
    }
  }
  // Holding FIRE retries every tick; fireBubble itself limits the rate.
  if ((keys & GameCanvas.FIRE_PRESSED) != 0)
  {
    this.lastActiveTime = System.currentTimeMillis();
    fireBubble(getX() + 8, getY() + 15 - 4, this.facingRight);
  }
  if (this.cooldown > 0) {
    this.cooldown -= 1;
  }
  // Priority order: jump or fall, then fall, then walk, then idle after 10 seconds without input,
  // then stand.
  if (this.jumping)
  {
    if (this.velocityY < 0)
    {
      if (this.facingRight) {
        setAnimation(ANIM_JUMP_RIGHT);
      } else {
        setAnimation(ANIM_JUMP_LEFT);
      }
    }
    else if (this.facingRight) {
      setAnimation(ANIM_FALL_RIGHT);
    } else {
      setAnimation(ANIM_FALL_LEFT);
    }
  }
  else if (this.falling)
  {
    if (this.facingRight) {
      setAnimation(ANIM_FALL_RIGHT);
    } else {
      setAnimation(ANIM_FALL_LEFT);
    }
  }
  else if (this.velocityX != 0)
  {
    if (this.facingRight) {
      setAnimation(ANIM_WALK_RIGHT);
    } else {
      setAnimation(ANIM_WALK_LEFT);
    }
  }
  else if (System.currentTimeMillis() - this.lastActiveTime > IDLE_TIMEOUT_MS)
  {
    if (this.facingRight) {
      setAnimation(ANIM_IDLE_RIGHT);
    } else {
      setAnimation(ANIM_IDLE_LEFT);
    }
  }
  else if (this.facingRight) {
    setAnimation(ANIM_STAND_RIGHT);
  } else {
    setAnimation(ANIM_STAND_LEFT);
  }
}

// Frame sequences selected by setAnimation().
public static final int[] WALK_RIGHT_FRAMES = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5};
public static final int[] JUMP_RIGHT_FRAMES = {6};
public static final int[] FALL_RIGHT_FRAMES = {7};
public static final int[] IDLE_RIGHT_FRAMES =
{
		24, 24, 24, 24, 24, 24, 20, 20, 21, 20, 21, 24, 24, 20, 21,
		24, 24, 24, 24, 24, 22, 23, 22, 24, 24, 24, 24, 24, 24, 24,
		24, 22, 23, 22, 24, 24, 24, 24, 22, 23, 22, 24, 24, 24, 24
};
public static final int[] STAND_RIGHT_FRAMES = {9};
public static final int[] WALK_LEFT_FRAMES = {10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15};
public static final int[] JUMP_LEFT_FRAMES = {16};
public static final int[] FALL_LEFT_FRAMES = {17};
public static final int[] IDLE_LEFT_FRAMES =
{
		25, 25, 25, 26, 26, 29, 29, 25, 25, 26, 25, 26, 26, 25, 26, 29, 29, 29, 29, 29,
		28, 27, 28, 29, 29, 29, 29, 29, 29, 29, 29, 28, 27, 28, 29, 29, 29, 29, 28, 27,
		28, 29, 29, 29, 29
};
public static final int[] STAND_LEFT_FRAMES = {19};
/**
 * A new id installs its sequence, which MIDP restarts at frame 0. A repeated id advances one frame
 * with wraparound, so the doubled entries hold each image for two ticks. An unknown id keeps the
 * sequence but still updates currentAnim.
 */
private void setAnimation(int anim) {
  if (this.currentAnim != anim)
  {
    switch (anim)
    {
    default:
    	break;
    case ANIM_FAIL:
    	setFrameSequence(PlayerSprite.FAIL_FRAMES);
    	break;
    case ANIM_JUMP_LEFT:
    	setFrameSequence(PlayerSprite.JUMP_LEFT_FRAMES);
    	break;
    case ANIM_IDLE_LEFT:
    	setFrameSequence(PlayerSprite.IDLE_LEFT_FRAMES);
    	break;
    case ANIM_JUMP_RIGHT:
    	setFrameSequence(PlayerSprite.JUMP_RIGHT_FRAMES);
    	break;
    case ANIM_WALK_RIGHT:
    	setFrameSequence(PlayerSprite.WALK_RIGHT_FRAMES);
    	break;
    case ANIM_FALL_RIGHT:
    	setFrameSequence(PlayerSprite.FALL_RIGHT_FRAMES);
    	break;
    case ANIM_STAND_RIGHT:
		setFrameSequence(PlayerSprite.STAND_RIGHT_FRAMES);
    	break;
    case ANIM_WALK_LEFT:
    	setFrameSequence(PlayerSprite.WALK_LEFT_FRAMES);
    	break;
    case ANIM_IDLE_RIGHT:
    	setFrameSequence(PlayerSprite.IDLE_RIGHT_FRAMES);
    	break;
    case ANIM_STAND_LEFT:
    	setFrameSequence(PlayerSprite.STAND_LEFT_FRAMES);
    	break;
    case ANIM_FALL_LEFT:
    	setFrameSequence(PlayerSprite.FALL_LEFT_FRAMES);
    	break;
    }
    this.currentAnim = anim;
  }
  else
  {
	  
    nextFrame();
  }
}

/**
 * velocityY and jumping are not saved.
 */
public void saveState() {
  this.savedX = getX();
  this.savedY = getY();
  this.savedSpeed = this.velocityX;
  this.savedCounter = this.jumpCounter;
  this.savedFacingRight = this.facingRight;
  this.savedFalling = this.falling;
  this.savedLanded = this.landed;
}

public void restoreState() {
  setPosition(this.savedX, this.savedY);
  this.velocityX = this.savedSpeed;
  // Zero vertical speed plus a forced falling state make the next update re-probe from rest.
  velocityY = 0;
  this.jumpCounter = this.savedCounter;
  this.facingRight = this.savedFacingRight;
  this.falling = true;
  this.landed = this.savedLanded;
}

/**
 * This does nothing while cooldown is non-zero or when every bubble is active. A spawn starts an
 * 8-tick cooldown.
 */
private final void fireBubble(int x, int y, boolean movingRight) {
  if (this.cooldown == 0)
  {
    for (int i = 0; i < this.bubbles.length; i++)
    {
      Bouncer bubble = this.bubbles[i];
      if (!bubble.isActive())
      {
        bubble.spawn(x, y, movingRight);
        this.cooldown = 8;
        return;
      }
    }
  }
}

/**
 * Set true at the start of each update and read when choosing the animation.
 */
boolean falling;
}
