/*
 * Describes one kind of sprite as a plain record: its image, a TYPE_ code, frame size, hitbox,
 * speeds, behaviour flags and left/right frame index arrays, all kept in package-private fields
 * that are read directly. The constructor only stores its arguments, and the frame arrays are kept
 * by reference.
 */
package jimmy;

import javax.microedition.lcdui.Image;

public class FrameData {
	Image image;
	int type;
	int frameWidth, frameHeight;
	int speedX;
	int speedY;
	int hitboxX, hitboxY;
	int[] leftFrames, rightFrames;
	boolean hasBonus;
	boolean turnsAtLedge;
	boolean jumpsAtWall;
	/**
	 * index is not set by the constructor, so it starts at 0.
	 */
	int index, lifetime, level;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_RUNNER = 1;
	public static final int TYPE_JUMPER = 2;
	public static final int TYPE_SPRINTER = 3;
	public static final int TYPE_FLYER = 4;
	public static final int TYPE_SWIMMER = 5;
	public static final int TYPE_CLIMBER = 6;
	public static final int TYPE_ROLLER = 7;
	/**
	 * The type codes are not contiguous: 1 to 7, then 30, 50 and 60.
	 */
	public static final int TYPE_CHASER = 30;
	public static final int TYPE_SPIKE = 50;
	public static final int TYPE_BOMB = 60;
	
	public FrameData(Image image, int type, int frameWidth,
			int frameHeight, int hitboxX, int hitboxY, int speedX,
			int speedY, boolean hasBonus, boolean turnsAtLedge, boolean jumpsAtWall,
			int[] leftFrames, int[] rightFrames, int level, int lifetime) {
		super();
		this.image = image;
		this.type = type;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.speedX = speedX;
		this.speedY = speedY;
		this.hitboxX = hitboxX;
		this.hitboxY = hitboxY;
		this.hasBonus = hasBonus;
		this.turnsAtLedge = turnsAtLedge;
		this.jumpsAtWall = jumpsAtWall;
		this.leftFrames = leftFrames;
		this.rightFrames = rightFrames;
		this.level = level;
		this.lifetime = lifetime;
	}
}
