/*
 * Holds the level's fixed pools: three Bouncer instances, sixteen reusable Sprite2 objects and a
 * table of 35 FrameData definitions indexed by id. A caller takes an inactive sprite from
 * obtainObject, then passes it with an id to activate (or to spawnSprite, through GameHost), which
 * applies that id's frame data and sets whether it can hurt. Nothing here allocates after
 * construction, so at most sixteen objects can be live at once. removeAll returns every pooled
 * sprite to an inactive, hidden state but leaves the bouncers untouched.
 */
package jimmy;

import javax.microedition.lcdui.Image;

public class LevelManager implements GameHost {
	public static final int BUBBLES = 3;
	public static final int OBJECTS = 16;
	/** kind of Fiona, who waits at the end of the last level */
	public static final int FIONA = 15;
	/** first of the ids that are popups and sparkles */
	public static final int LIFE_POPUP = 19;

	private Bouncer[] bouncers = new Bouncer[BUBBLES];
	private Sprite2[] objects = new Sprite2[OBJECTS];
	private FrameData[] frameData;

	/**
	 * Shared frame lists passed to FrameData; the same array instances are reused across many
	 * table entries.
	 */
	private static final int[] LEFT = {0, 1}, RIGHT = {2, 3}, FIRST = {0}, SECOND = {1}, BOTH = {0, 1};

	public LevelManager(ImageAssets images, GameScreen canvas) {
		for (int i = 0; i < BUBBLES; i++) {
			bouncers[i] = new Bouncer(i, images, canvas);
		}
		Image yellow = ImageAssets.getYellowImage();
		// Every pooled sprite starts on the yellow image; activate later replaces its data with
		// the chosen entry.
		for (int i = 0; i < OBJECTS; i++) {
			objects[i] = new Sprite2(yellow);
		}
		Image ladybug = ImageAssets.getLadybugImage();
		Image blops = ImageAssets.getBlopsImage();
		Image eye = ImageAssets.getEyeImage();
		Image bullets = ImageAssets.getBulletsImage();
		Image stars = ImageAssets.getStarsImage();
		// Array position is the id that activate and spawnSprite accept, so entries must not be
		// reordered without updating FIONA, LIFE_POPUP and every caller's ids.
		frameData = new FrameData[] {
			// 0 to 18: the kinds of LevelMap.spawnTable; every harmful one is 16 x 16, as MicroEmulator
			// sizes a sprite's pixel collision buffer once, for the first frame it checks
			new FrameData(yellow, FrameData.TYPE_RUNNER, 16, 16, 0, 0, 1, 0, true, true, false, LEFT, RIGHT, 1, 0),
			new FrameData(ladybug, FrameData.TYPE_FLYER, 16, 16, 0, 0, -1, 2, true, false, false, LEFT, LEFT, 2, 0),
			new FrameData(blops, FrameData.TYPE_JUMPER, 16, 16, 0, 0, 0, -8, true, false, false, LEFT, RIGHT, 1, 0),
			new FrameData(eye, FrameData.TYPE_SPRINTER, 16, 16, 0, 0, 2, 0, false, false, true, LEFT, RIGHT, 0, 0),
			new FrameData(ladybug, FrameData.TYPE_SWIMMER, 16, 16, 0, 0, -1, 1, true, false, false, RIGHT, RIGHT, 3, 0),
			new FrameData(yellow, FrameData.TYPE_RUNNER, 16, 16, 0, 0, 2, 0, true, false, true, LEFT, RIGHT, 2, 0),
			new FrameData(bullets, FrameData.TYPE_BOMB, 16, 16, 0, 0, 1, -6, false, false, false, FIRST, SECOND, 0, 60),
			new FrameData(eye, FrameData.TYPE_ROLLER, 16, 16, 0, 0, -1, 0, true, false, false, LEFT, LEFT, 3, 0),
			new FrameData(bullets, FrameData.TYPE_SPIKE, 16, 16, 0, 0, 0, -2, false, false, false, FIRST, FIRST, 0, 120),
			new FrameData(blops, FrameData.TYPE_CLIMBER, 16, 16, 0, 0, -1, 0, true, false, false, LEFT, LEFT, 4, 0),
			new FrameData(ImageAssets.getMagnetImage(), FrameData.TYPE_CHASER, 16, 16, 0, 0, 0, 0, false, false, false, BOTH, BOTH, 0, 0),
			new FrameData(yellow, FrameData.TYPE_JUMPER, 16, 16, 0, 0, 0, -9, true, false, false, LEFT, RIGHT, 3, 0),
			new FrameData(ladybug, FrameData.TYPE_RUNNER, 16, 16, 0, 0, 1, 0, true, true, true, LEFT, RIGHT, 4, 0),
			new FrameData(eye, FrameData.TYPE_JUMPER, 16, 16, 0, 0, 0, -7, false, false, false, LEFT, RIGHT, 0, 0),
			new FrameData(blops, FrameData.TYPE_RUNNER, 16, 16, 0, 0, 1, 0, true, false, true, LEFT, RIGHT, 5, 0),
			new FrameData(ImageAssets.getFionaImage(), FrameData.TYPE_NONE, 16, 32, 0, 0, 0, 0, false, false, false, FIRST, FIRST, 0, 0),
			new FrameData(bullets, FrameData.TYPE_SPIKE, 16, 16, 0, 0, 0, 3, false, false, false, SECOND, SECOND, 0, 80),
			new FrameData(bullets, FrameData.TYPE_BOMB, 16, 16, 0, 0, -1, -6, false, false, false, SECOND, FIRST, 0, 60),
			new FrameData(eye, FrameData.TYPE_SPRINTER, 16, 16, 0, 0, 1, 0, true, false, true, LEFT, RIGHT, 5, 0),
			// 19: the extra life popup
			new FrameData(ImageAssets.getHeartImage(), FrameData.TYPE_SPIKE, 10, 10, 0, 0, 0, -2, false, false, false, FIRST, FIRST, 0, 16),
			// 20 to 28: the item popups, 10 to 90 points
			popup(0), popup(1), popup(2), popup(3), popup(4), popup(5), popup(6), popup(7), popup(8),
			// 29 to 34: the sparkle pairs
			new FrameData(stars, FrameData.TYPE_BOMB, 8, 8, 0, 0, 2, -4, false, false, false, FIRST, FIRST, 0, 12),
			new FrameData(stars, FrameData.TYPE_BOMB, 8, 8, 0, 0, -2, -4, false, false, false, FIRST, FIRST, 0, 12),
			new FrameData(stars, FrameData.TYPE_BOMB, 8, 8, 0, 0, 3, -5, false, false, false, SECOND, SECOND, 0, 12),
			new FrameData(stars, FrameData.TYPE_BOMB, 8, 8, 0, 0, -3, -5, false, false, false, SECOND, SECOND, 0, 12),
			new FrameData(stars, FrameData.TYPE_BOMB, 8, 8, 0, 0, 1, -6, false, false, false, BOTH, BOTH, 0, 12),
			new FrameData(stars, FrameData.TYPE_BOMB, 8, 8, 0, 0, -1, -6, false, false, false, BOTH, BOTH, 0, 12),
		};
	}

	/**
	 * Builds one points popup on the given frame of the points image, using the same one-element
	 * array for both frame lists; popup(3) becomes id 23.
	 */
	private static FrameData popup(int frame) {
		int[] frames = {frame};
		return new FrameData(ImageAssets.getPointsImage(), FrameData.TYPE_SPIKE, 16, 7, 0, 0, 0, -1, false, false, false, frames, frames, 0, 12);
	}

	public Bouncer[] getBouncers() {
		return bouncers;
	}

	public Sprite2[] getObjects() {
		return objects;
	}

	/**
	 * Returns the pool array itself, not a copy, so GameHost users and getObjects callers see the
	 * same sprites.
	 */
	public Sprite2[] getSprites() {
		return getObjects();
	}

	/**
	 * Linear scan for the first inactive sprite; returns null once all sixteen are active, so
	 * callers must check before use.
	 */
	public Sprite2 obtainObject() {
		for (int i = 0; i < objects.length; i++) {
			if (!objects[i].isActive()) {
				return objects[i];
			}
		}
		return null;
	}

	/**
	 * An id outside 0 to 34 throws ArrayIndexOutOfBoundsException. Harmlessness is derived from
	 * the id: Fiona (15) and every id from 19 up, such as popup id 20 or sparkle id 31, are
	 * harmless, while id 16, a spike, stays harmful.
	 */
	public void activate(Sprite2 sprite, int id) {
		sprite.setData(frameData[id]);
		sprite.harmless = id == FIONA || id >= LIFE_POPUP;
	}

	public void spawnSprite(Sprite2 sprite, int id) {
		activate(sprite, id);
	}

	/**
	 * Clears both flags on all sixteen sprites, so each is free for obtainObject again and no
	 * longer drawn.
	 */
	public void removeAll() {
		for (int i = 0; i < objects.length; i++) {
			objects[i].setActive(false);
			objects[i].setVisible(false);
		}
	}
}
