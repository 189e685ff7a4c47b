/*
 * Sprite2 is a level object whose behaviour comes from the FrameData given to setData: walkers,
 * jumpers, patrolling movers, spikes and bombs. setData loads image, speeds and lifetime, records
 * the current position and speed as the start, and makes the sprite active, so the caller must
 * place it first. update runs once per tick, moves it by type and reads LevelMap tile flags to
 * fall, land, turn or reverse. collect marks it dead; update then floats it upward for deathTimer
 * ticks before hiding it.
 */
package jimmy;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Sprite2 extends Sprite {
	boolean active;
	FrameData data;
	int timer;
	boolean dead;
	boolean harmless;
	int deathTimer;
	int[] deathSequence = {0};
	
	int velocityY = 0;
	int velocityX = 2;
	int startX;
	int startY;
	int startVx;
	int startVy;
	
	boolean flipped;
	
	public static final int MODE_WALK_BUMP = 3;
	public static final int MODE_WALK = 1;
	
	public static final int MAX_FALL = 6;
	public static final int JUMP_VELOCITY = -8;

	public Sprite2(Image image) {
		super(image);
		setVisible(false);
		active = false;
	}
	
	public void setData(FrameData data) {
		this.data = data;
		setImage(data.image, data.frameWidth, data.frameHeight);
		timer = data.lifetime;
		velocityX = data.speedX;
		velocityY = data.speedY;
		
		startX = getX();
		startY = getY();
		startVx = data.speedX;
		startVy = data.speedY;
		
		active = true;
		dead = false;
		flipped = false;
		
		setVisible(true);
		
		// startWalk flips the sign, so a positive speedX makes the sprite start moving left with
		// the left frames.
		startWalk();
	}
	
	public int getEdgeX(boolean front) {
		// Front is the leading edge; a speed of zero counts as moving left.
		if (front)
			return getX() + (velocityX > 0 ? getWidth() : 0);
		else
			return getX() + (velocityX > 0 ? 0 : getWidth());
	}
	
	public int getBottomY() {
		// The last pixel row inside the sprite.
		return getY() + getHeight() - 1;
	}
	
	public void turnAround() {
		velocityX = -velocityX;
		if (velocityX > 0) {
			setFrameSequence(data.rightFrames);
		} else {
			setFrameSequence(data.leftFrames);
		}
		setFrame(0);
	}
	
	private void startWalk() {
		setFrameSequence(data.leftFrames);
		setFrame(0);
		velocityX = -velocityX;
	}
	
	// block flags: 1 floor, 2 ceiling, 4 wall on the right, 8 wall on the left
	public void update(LevelMap map) {
		if (dead) {
			if (deathTimer--<=0) {
				active = false;
				setVisible(false);
			} else
				move(0, -2);
			return;
		}
		switch (data.type) {
		case FrameData.TYPE_SPRINTER:
		case FrameData.TYPE_RUNNER:
			// Velocity is applied before gravity, so a new speed takes effect the next tick.
			move(velocityX, velocityY);
			
			// Gravity is +1 for sprinters and +3 for runners, clamped to 6, e.g. a runner at 4
			// becomes 7, then 6.
			if (velocityY<MAX_FALL) {

				if (data.type==FrameData.TYPE_SPRINTER)
					velocityY++;
				else
					velocityY+=3;
				
				if (velocityY > MAX_FALL)
					velocityY = MAX_FALL;
			}
			
			// Floor is tested under the trailing edge and only while falling.
			if ((map.getBlockDescription(getEdgeX(false), getBottomY()) & LevelMap.IS_FLOOR)!=0 && velocityY > 0) {
				if (data.type==FrameData.TYPE_SPRINTER) {
					// Lifts the sprite so its bottom rests on the row above the tile, e.g. a
					// bottom at 37 moves up 6 to 31; sprinters then bounce at -8 and restart their
					// animation.
					move(0, -((getBottomY() & 15) + 1));
					velocityY = JUMP_VELOCITY;

					setFrame(0);
				} else {
					velocityY = 0;

					move(0, -((getBottomY() & 15) + 1));
				}
			}
			
			int dir1 = map.getBlockDescription(getEdgeX(true), getBottomY());
			// dir2 is the tile one row above the front-bottom corner; a free tile there lets a
			// jumping type hop the wall instead of turning.
			int dir2 = map.getBlockDescription(getEdgeX(true), getBottomY() - 16);
			if ((dir1&(LevelMap.IS_WALL_RIGHT | LevelMap.IS_WALL_LEFT))!=0) {
				if (data.jumpsAtWall && (dir2&(LevelMap.IS_WALL_RIGHT | LevelMap.IS_WALL_LEFT))==0) {
					jump();
					// Skips the ledge test for this tick; the shared nextFrame still runs.
					break;
				}
				turnAround();
			} else {
				// Turns when the tile one row below the front edge has no floor.
				if (data.turnsAtLedge &&
					(map.getBlockDescription(getEdgeX(true), getBottomY() + 16) & LevelMap.IS_FLOOR)==0) {
						
					turnAround();
				}
			}
			break;
		case FrameData.TYPE_JUMPER:
			// Jumpers move only vertically, e.g. a start speed of -8 rises 36 pixels (8+7+…+1)
			// before falling back.
			move(0, velocityY);
			
			if (velocityY<MAX_FALL) {
				velocityY++;
				
				if (velocityY > MAX_FALL)
					velocityY = MAX_FALL;
			}
			
			// Once it drops below its start it snaps back, restarts the jump and faces the other
			// way.
			if (getY()>startY) {
				setPosition(startX, startY);
				velocityY = startVy;
				
				flipped = !flipped;
				if (flipped)
					setFrameSequence(data.rightFrames);
				else
					setFrameSequence(data.leftFrames);
			}
			break;
		case FrameData.TYPE_CLIMBER:
		case FrameData.TYPE_ROLLER:
		case FrameData.TYPE_FLYER:
		case FrameData.TYPE_SWIMMER:
			// These types move by startVx and startVy, which are reversed at boundaries; velocityX
			// and velocityY are not used.
			move(startVx, startVy);
			
			switch (data.type) {
			case FrameData.TYPE_SWIMMER:
			case FrameData.TYPE_FLYER:
				boolean sboundary;
				if (startVy > 0) {
					// A vertical mover reverses at a floor or ceiling or where the tile beside its
					// leading row has description 0: left of it for flyers, right of it for
					// swimmers.
					sboundary = (map.getBlockDescription(getX(), getY() + data.frameHeight) & LevelMap.IS_FLOOR)!=0;
					if (!sboundary) {
						if (data.type == FrameData.TYPE_FLYER)
							sboundary = map.getBlockDescription(getX() - 16, getY() + data.frameHeight)==0;
						else
							sboundary = map.getBlockDescription(getX() + 16, getY() + data.frameHeight)==0;
					}
				} else {
					sboundary = (map.getBlockDescription(getX(), getY()) & LevelMap.IS_CEILING)!=0;
					if (!sboundary) {
						if (data.type == FrameData.TYPE_FLYER)
							sboundary = map.getBlockDescription(getX() - 16, getY())==0;
						else
							sboundary = map.getBlockDescription(getX() + 16, getY())==0;
					}
				}
				
				if (sboundary)
					startVy = -startVy;
				//continue animating
				nextFrame();
				// Returns here so nextFrame runs once per tick, not again after the switch.
				return;
			case FrameData.TYPE_CLIMBER:
			case FrameData.TYPE_ROLLER:
				
				boolean hboundary;
				if (startVx > 0) {
					// A horizontal mover reverses at a wall or where the tile above (climber) or
					// below (roller) its leading corner has description 0.
					hboundary = (map.getBlockDescription(getX() + data.frameWidth, getY()) & LevelMap.IS_WALL_RIGHT)!=0;
					if (!hboundary) {
						if (data.type == FrameData.TYPE_CLIMBER)
							hboundary = map.getBlockDescription(getX() + data.frameWidth, getY() - 16)==0;
						else
							hboundary = map.getBlockDescription(getX() + data.frameWidth, getY() + 16)==0;
					}
				} else {
					hboundary = (map.getBlockDescription(getX(), getY()) & LevelMap.IS_WALL_LEFT)!=0;
					if (!hboundary) {
						if (data.type == FrameData.TYPE_CLIMBER)
							hboundary = map.getBlockDescription(getX(), getY() - 16)==0;
						else
							hboundary = map.getBlockDescription(getX(), getY() + 16)==0;
					}
				}
				
				if (hboundary)
					startVx = -startVx;
				nextFrame();
				return;
			default:
				nextFrame();
				return;
			}
		case FrameData.TYPE_SPIKE:
			move(0, velocityY);
			// Spikes move only vertically and vanish when the lifetime runs out or they pass the
			// top of the map.
			if (timer--<=0 || getY()<0) {
				active = false;
				setVisible(false);
			}
			break;
		case FrameData.TYPE_BOMB:
			// Bombs fly with +1 gravity, capped at 6, until their lifetime ends.
			move(velocityX, velocityY);
			
			if (velocityY<MAX_FALL) {
				velocityY++;
				
				if (velocityY > MAX_FALL)
					velocityY = MAX_FALL;
			}
			
			if (timer--<=0) {
				active = false;
				setVisible(false);
			}
			break;
		}
		nextFrame();
	}
	
	private void jump() {
		velocityY = JUMP_VELOCITY;
	}
	
	public boolean tickTimer() {
		// Pre-decrements and is true only on reaching exactly zero, e.g. a timer of 1; it shares
		// the counter that spikes and bombs use.
		return --timer==0;
	}
	
	public int getPoints()
	{
		// Points are (level+1)*100, e.g. 300 for level 2; level 0 or below gives none.
		if (data.level>0)
			return (data.level+1)*100;
		return 0;
	}
	
	public boolean isFruit()
	{
		return data.hasBonus;
	}

	public boolean isSolid() {
		// A collected sprite stops being solid while its points float away.
		return !dead;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public int getKind() {
		return data.type;
	}

	public void collect() {
		// active stays true; the dead branch of update hides the sprite.
		dead = true;
		
		if (data.level>0) {
			// Points frames are 16x7, and frame 9+level is shown, e.g. frame 11 for level 2, for 8
			// ticks.
			setImage(ImageAssets.getPointsImage(), 16, 7);
			deathSequence[0] = 9 + data.level;
			setFrameSequence(deathSequence);
			deathTimer = 8;
		}
	}
}
