/*
 * Plays level 1 frame by frame. The setup starts a game, stops the game's own loop and frees every
 * sprite, so each test places Jimmy, holds keys and calls playFrame itself, with no timing
 * involved. Positions are in pixels, 16 to a tile, with the view's left edge in map.scrollX, and
 * Jimmy's feet rest on a row at row * 16 minus PlayerSprite.FRAME_HEIGHT. Sprites come from the
 * LevelManager pool through spawn, so a freed sprite can be handed out again. Results are read
 * from GameScreen's fields by reflection and checked against the tile layout in the class comment.
 */
package jimmy;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level 1: checkpoints at columns 2, 24, 45, 61 and 110 on the ground (row 12), items in row 11 at
 * columns 8 to 10, gaps at columns 5 and 6 and at 20 and 21, crumbling tiles in row 9 at columns 29
 * and 30, deadly tiles at columns 38 to 40, the secret block at column 44 of row 8, a step at column 56. */
public class PlayTest {
	Phone phone;
	PlayerSprite jimmy;
	LevelMap map;

	@Before
	public void play() {
		phone = new Phone();
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		phone.play();
		assertEquals(GameScreen.STATE_PLAYING, phone.state());
		// the loop is stopped before the sprites are cleared and frames are stepped, so the game's
		// thread runs no frames between the test's own.
		phone.stopLoop();
		phone.clearSprites();
		jimmy = phone.player();
		map = phone.camera();
	}

	@After
	public void stop() {
		phone.stop();
	}

	/**
	 * turns a tile cell into the pixel point LevelMap reads, e.g. column 29, row 9 becomes (464,
	 * 144).
	 */
	int tile(int col, int row) {
		return map.getTileIndex(col * 16, row * 16);
	}

	/** a level's map into the playfield's layers, as at the start of a level */
	void load(int level) {
		map.loadLevel(level);
		map.fillLayers((TiledLayer) phone.get("groundLayer"), (TiledLayer) phone.get("overlayLayer"));
	}

	/**
	 * takes a free sprite from the pool, places it, then activates it as kind id; the pool may
	 * hand back a sprite it gave out before.
	 */
	Sprite2 spawn(int id, int x, int y) {
		Sprite2 s = phone.levels().obtainObject();
		s.setPosition(x, y);
		phone.levels().activate(s, id);
		return s;
	}

	/**
	 * counts the sprites of the pool that are active.
	 */
	int active() {
		int n = 0;
		Sprite2[] objects = phone.levels().getObjects();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].isActive()) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void newGameStartsOnTheFirstCheckpoint() {
		assertEquals(5, phone.get("livesLeft"));
		assertEquals(0, phone.get("score"));
		assertEquals(3, phone.get("savesLeft"));
		assertEquals(0, map.getLevelNumber());
		phone.frames(1);
		// timeLeft is only set by a frame, and after one frame it lies between 178 and 180.
		assertTrue(phone.integer("timeLeft") >= 178 && phone.integer("timeLeft") <= 180);
		// the first checkpoint is column 2, so x = 2 * 16 = 32, and the feet are on row 12 at y +
		// FRAME_HEIGHT = 192.
		assertEquals(32, jimmy.getX());
		assertEquals(12 * 16, jimmy.getY() + PlayerSprite.FRAME_HEIGHT);
	}

	@Test
	public void jimmyRunsJumpsAndScrollsTheView() {
		// x 112 is column 7, just before the items; 30 frames with RIGHT held must carry him past
		// 172 and scroll the view.
		phone.place(112, 12);
		int scroll = map.scrollX;
		phone.down(Canvas.RIGHT);
		phone.frames(30);
		phone.up(Canvas.RIGHT);
		assertTrue(jimmy.getX() > 112 + 60);
		assertTrue(map.scrollX > scroll);
		phone.frames(10);
		int ground = jimmy.getY();
		// key holds UP for one frame only, so the jump starts from a single press; 30 more frames
		// bring him back to the same ground y.
		phone.key(Canvas.UP);
		phone.frames(1);
		assertTrue(jimmy.getY() < ground - 10);
		phone.frames(30);
		assertEquals(ground, jimmy.getY());
	}

	@Test
	public void wallsStopJimmyUntilHeJumpsAndTheLevelsEndsHold() {
		// starts 60 pixels left of the step at column 56 (896); held RIGHT keeps x + 26 short of
		// 896 until four frames of UP lift him over.
		phone.place(56 * 16 - 60, 12);
		phone.down(Canvas.RIGHT);
		phone.frames(20);
		assertTrue(jimmy.getX() + 26 < 56 * 16);
		phone.down(Canvas.UP);
		phone.frames(4);
		phone.up(Canvas.UP);
		phone.frames(20);
		phone.up(Canvas.RIGHT);
		assertTrue(jimmy.getX() > 56 * 16);

		phone.place(0, 12);
		// with the view scrolled 3 pixels and Jimmy at x 0, walking left brings the view back to 0
		// and keeps him from passing x -8.
		map.setScrollX(3);
		phone.down(Canvas.LEFT);
		phone.frames(10);
		phone.up(Canvas.LEFT);
		assertTrue(jimmy.getX() > -8);
		assertEquals(0, map.scrollX);
	}

	@Test
	public void aBubbleFliesRisesAndBurstsAndCarriesJimmy() {
		// the first bouncer is the bubble that FIRE shoots; it moves over 20 pixels right and
		// upward in 8 frames, lands within 60 frames and is inactive 4 frames after landing.
		Bouncer bubble = phone.levels().getBouncers()[0];
		phone.key(Canvas.FIRE);
		assertTrue(bubble.isActive());
		int x = bubble.getX();
		int y = bubble.getY();
		phone.frames(8);
		assertTrue(bubble.getX() > x + 20);
		assertTrue(bubble.getY() < y);
		for (int i = 0; i < 60 && !bubble.hasLanded(); i++) {
			phone.frames(1);
		}
		assertTrue(bubble.hasLanded());
		phone.frames(4);
		assertFalse(bubble.isActive());

		// a bubble under his feet holds Jimmy up in the air: he sinks slowly instead of falling
		phone.place(200, 7);
		// the bubble is put 26 pixels below Jimmy's top, under his feet on row 7, with no sideways
		// speed; after 10 frames he is still less than 20 pixels below where he stood.
		bubble.spawn(208, jimmy.getY() + 26, true);
		bubble.velocityX = 0;
		phone.frames(10);
		assertTrue(jimmy.getY() < 7 * 16 - PlayerSprite.FRAME_HEIGHT + 20);
	}

	@Test
	public void enemiesSpawnAsTheViewScrollsAndATouchKills() {
		// resetting the spawn points and scrolling 200 pixels passes two spawns and leaves one
		// active sprite; scrolling back and forth must not spawn it a second time.
		map.resetSpawnPoints(0);
		map.scrollBy(200, false);
		// the second spawn of level 1: kind 0, a runner, at (208, 112)
		assertEquals(2, map.spawnIndex);
		assertEquals(1, active());
		Sprite2 runner = phone.levels().getObjects()[0];
		assertEquals(FrameData.TYPE_RUNNER, runner.getKind());
		map.scrollBy(-10, false);
		map.scrollBy(10, false);
		assertEquals(1, active());

		// it falls onto the platform below and walks on
		phone.frames(30);
		// 9 * 16 - 16 = 128 is the top of row 9 less the runner's 16 pixels of height.
		assertEquals(9 * 16 - 16, runner.getY());
		assertTrue(runner.getX() != 208);

		// the runner is put 8 pixels right of and 10 pixels below Jimmy's corner, and one frame of
		// that touch costs a life, 5 to 4.
		runner.setPosition(jimmy.getX() + 8, jimmy.getY() + 10);
		phone.frames(1);
		assertTrue(jimmy.dead);
		assertEquals(4, phone.get("livesLeft"));
	}

	@Test
	public void aSpriteThatWasABulletKillsAsAnEnemyToo() {
		// the phone keeps a sprite's collision buffer at the size of the first frame it checked
		Sprite2 bullet = spawn(8, jimmy.getX() + 8, jimmy.getY() + 10);
		phone.frames(1);
		assertTrue(jimmy.dead);
		phone.frames(10);
		assertEquals(GameScreen.STATE_READY, phone.state());
		phone.clearSprites();
		Sprite2 runner = spawn(0, jimmy.getX() + 8, jimmy.getY() + 10);
		assertSame(bullet, runner);
		phone.frames(1);
		assertTrue(jimmy.dead);
	}

	@Test
	public void aBubbleCatchesAnEnemyWithABonusOnly() {
		// Fiona has no bonus: the bubble bursts on her
		phone.place(176, 12);
		// kind 15 stands 40 pixels ahead at y 160; a shot and 12 frames leave the score at 0 and
		// her solid, and she is then taken out of play for the second half.
		Sprite2 fiona = spawn(15, jimmy.getX() + 40, 160);
		phone.key(Canvas.FIRE);
		phone.frames(12);
		assertEquals(0, phone.get("score"));
		assertTrue(fiona.isSolid());
		fiona.setActive(false);
		fiona.setVisible(false);

		// the runner gives (level 1 + 1) * 100 points, a rising popup and a pair of sparkles
		Sprite2 runner = spawn(0, jimmy.getX() + 70, 176);
		phone.frames(10);
		phone.key(Canvas.FIRE);
		// the catch comes a few frames after the shot, so frames run until the score moves, at
		// most 20 of them.
		for (int i = 0; i < 20 && phone.integer("score") == 0; i++) {
			phone.frames(1);
		}
		assertEquals(200, phone.get("score"));
		// the caught runner is no longer solid and is 7 pixels high.
		assertFalse(runner.isSolid());
		assertEquals(7, runner.getHeight());
		assertEquals(3, active());
	}

	@Test
	public void theMagnetPullsBubbles() {
		// kind 10 is put 90 pixels ahead; the bubble shot toward it covers more than 60 pixels in
		// 15 frames, over 4 a frame on average.
		spawn(10, jimmy.getX() + 90, 170);
		Bouncer bubble = phone.levels().getBouncers()[0];
		phone.key(Canvas.FIRE);
		int x = bubble.getX();
		phone.frames(15);
		assertTrue(bubble.getX() > x + 60);
	}

	@Test
	public void eachKindMovesByItsType() {
		// a runner that turns at ledges walks up to the gap and back
		Sprite2 runner = spawn(0, 22 * 16, 100);
		// a jumper leaps up from where it started and comes back there
		Sprite2 jumper = spawn(2, 30 * 16, 150);
		// a runner that jumps at walls jumps the step
		Sprite2 leaper = spawn(5, 58 * 16, 176);
		// a bullet rises until its time is up
		Sprite2 bullet = spawn(8, 34 * 16, 150);
		// highest keeps the jumper's smallest y; that y must never go below its start at 150, and
		// it must rise above 130 within 60 frames.
		int highest = 150;
		map.setScrollX(20 * 16);
		for (int i = 0; i < 60; i++) {
			phone.frames(1);
			highest = Math.min(highest, jumper.getY());
			assertTrue(jumper.getY() <= 150);
		}
		assertTrue(highest < 130);
		assertTrue(runner.getX() >= 22 * 16 - 8);
		// 176 is the top of row 12 for a 16-pixel-high runner, so the runner is on the ground by
		// the gap and not in it.
		assertEquals(12 * 16 - 16, runner.getY());
		assertTrue(leaper.getX() < 56 * 16);
		assertTrue(bullet.getY() < 150 - 100);
		// 60 and then 61 frames, 121 in all, outlast the bullet's time.
		phone.frames(61);
		assertFalse(bullet.isActive());
	}

	@Test
	public void itemsScoreMoreInAQuickChain() {
		TiledLayer overlay = (TiledLayer) phone.get("overlayLayer");
		// the first item's cell is kept so an item can be put at column 0 later; 1 is the cell
		// left after a pickup.
		int item = overlay.getCell(8, 11);
		phone.place(112, 12);
		phone.down(Canvas.RIGHT);
		for (int i = 0; i < 40 && phone.integer("itemCount") < 3; i++) {
			phone.frames(1);
		}
		phone.up(Canvas.RIGHT);
		assertEquals(3, phone.get("itemCount"));
		// a quick chain scores 10, 20 and 30 for the first, second and third item.
		assertEquals(10 + 20 + 30, phone.get("score"));
		assertEquals(1, overlay.getCell(8, 11));
		assertEquals(1, overlay.getCell(10, 11));
		// the first column holds items too
		overlay.setCell(0, 11, item);
		phone.place(0, 12);
		phone.frames(2);
		assertEquals(1, overlay.getCell(0, 11));
		assertEquals(4, phone.get("itemCount"));
	}

	@Test
	public void fiftyItemsOrEvery25000PointsGiveALife() {
		// with 49 items and 24990 points, the next item's 10 points reach 25000 and its count
		// reaches 50; each gives a life, so lives go from 5 to 7 and the item count starts again
		// at 0.
		phone.set("itemCount", Integer.valueOf(49));
		phone.set("score", Integer.valueOf(24990));
		phone.place(112, 12);
		phone.down(Canvas.RIGHT);
		for (int i = 0; i < 40 && phone.integer("score") == 24990; i++) {
			phone.frames(1);
		}
		phone.up(Canvas.RIGHT);
		assertEquals(25000, phone.get("score"));
		assertEquals(0, phone.get("itemCount"));
		assertEquals(7, phone.get("livesLeft"));
	}

	@Test
	public void crumblingTilesFallAwayAndDeadlyTilesAndFallingOffKill() {
		// 7 is the crumbling tile, which turns to 4 while Jimmy stands on it from row 7; four
		// frames later he has fallen below row 9 and is still alive.
		assertEquals(7, tile(29, 9));
		phone.place(29 * 16 - 8, 7);
		for (int i = 0; i < 30 && tile(29, 9) != 4; i++) {
			phone.frames(1);
		}
		assertEquals(4, tile(29, 9));
		phone.frames(4);
		assertTrue(jimmy.getY() > 9 * 16 - PlayerSprite.FRAME_HEIGHT);
		assertFalse(jimmy.dead);

		// dropped from row 10 onto the deadly tiles at column 38, he is dead within eight frames.
		phone.place(38 * 16, 10);
		phone.frames(8);
		assertTrue(jimmy.dead);
	}

	@Test
	public void fallingIntoAGapKills() {
		// 2 pixels into the gap at column 20, he falls and dies within 6 frames.
		phone.place(20 * 16 + 2, 12);
		phone.frames(6);
		assertTrue(jimmy.dead);
	}

	@Test
	public void theSecretBlockLeadsIntoItsRoomAndTheExitBack() {
		// one tile left of the block at column 44, a jump bumps it, turns secretMode on, moves
		// Jimmy to x 370 * 16 = 5920 and raises the block's tile by BUMP_DECOR_AMOUNT.
		phone.place(44 * 16 - 16, 12);
		phone.down(Canvas.UP);
		phone.frames(2);
		phone.up(Canvas.UP);
		phone.frames(6);
		assertEquals(Boolean.TRUE, phone.get("secretMode"));
		assertEquals(GameScreen.STATE_PLAYING, phone.state());
		assertEquals(370 * 16, jimmy.getX());
		assertEquals(8 + LevelMap.BUMP_DECOR_AMOUNT, tile(44, 8));

		phone.down(Canvas.RIGHT);
		// walking right to the room's exit ends secretMode within 80 frames, scores on the way and
		// puts Jimmy back before column 46.
		for (int i = 0; i < 80 && Boolean.TRUE.equals(phone.get("secretMode")); i++) {
			phone.frames(1);
		}
		phone.up(Canvas.RIGHT);
		assertTrue(phone.integer("score") > 0);
		assertEquals(Boolean.FALSE, phone.get("secretMode"));
		assertTrue(jimmy.getX() < 46 * 16);

		// the bumped block is no secret any more
		phone.frames(20);
		phone.key(Canvas.UP);
		phone.frames(6);
		assertEquals(Boolean.FALSE, phone.get("secretMode"));
	}

	@Test
	public void aLostLifeRestartsAtTheLastCheckpointPassedWithAMinuteMore() {
		// x 400 is past the checkpoint at column 24 (384), so the restart is at 384, with at least
		// 59 seconds added to the time left.
		phone.place(400, 12);
		phone.frames(1);
		int time = phone.integer("timeLeft");
		jimmy.die();
		phone.frames(10);
		assertEquals(GameScreen.STATE_READY, phone.state());
		assertEquals(4, phone.get("livesLeft"));
		assertEquals(24 * 16, jimmy.getX());
		assertTrue(phone.integer("timeLeft") >= time + 59);

		// dying again on the checkpoint itself comes back to it
		jimmy.die();
		phone.frames(10);
		assertEquals(3, phone.get("livesLeft"));
		assertEquals(24 * 16, jimmy.getX());
	}

	@Test
	public void theClockAtZeroKillsAndTheLastLifeEndsTheGame() {
		phone.set("livesLeft", Integer.valueOf(1));
		// a deadline one millisecond past makes the next frame run the clock out; with one life
		// left, the death leads to STATE_GAME_OVER.
		phone.set("deadlineMillis", Long.valueOf(System.currentTimeMillis() - 1));
		phone.frames(1);
		assertTrue(jimmy.dead);
		phone.frames(10);
		assertEquals(GameScreen.STATE_GAME_OVER, phone.state());
	}

	@Test
	public void passingTheLastCheckpointGivesTheTimeBonusAndTheNextLevel() {
		phone.frames(1);
		int time = phone.integer("timeLeft");
		// two pixels past the last checkpoint clears level 1, adds about 10 points for each second
		// left and moves the map to level number 1.
		phone.place(map.getLastCheckpointX() + 2, 12);
		phone.frames(10);
		assertEquals(GameScreen.STATE_LEVEL_CLEAR, phone.state());
		assertEquals(1, map.getLevelNumber());
		assertTrue(phone.integer("score") >= time * 10 - 10);
		// frameDelay 0 and the game's own loop started again let the time bonus count down fast;
		// FIRE then starts the next level with the full LEVEL_SECONDS.
		phone.set("frameDelay", Integer.valueOf(0));
		phone.screen.start();
		for (int i = 0; i < 100 && phone.integer("timeLeft") > 0; i++) {
			Phone.pause(50);
		}
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_READY));
		assertEquals(GameScreen.LEVEL_SECONDS, phone.get("timeLeft"));
	}

	@Test
	public void theComboUpGivesALifeAndTheComboDownClearsTheLevel() {
		// key holds each key for one frame and releases it for one, so each combo is entered as
		// separate presses.
		int[] comboUp = {Canvas.GAME_B, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.GAME_B};
		for (int i = 0; i < comboUp.length; i++) {
			phone.key(comboUp[i]);
		}
		assertEquals(6, phone.get("livesLeft"));
		phone.frames(20);
		int[] comboDown = {Canvas.GAME_A, Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT, Canvas.GAME_A};
		for (int i = 0; i < comboDown.length; i++) {
			phone.key(comboDown[i]);
		}
		phone.frames(10);
		assertEquals(GameScreen.STATE_LEVEL_CLEAR, phone.state());
	}

	@Test
	public void afterTheLastLevelComesTheWinScreen() {
		phone.set("score", Integer.valueOf(0));
		// load(14) is the fifteenth and last level, so passing its last checkpoint leads to
		// STATE_WIN and not to a next level.
		load(14);
		phone.place(map.getLastCheckpointX() + 2, 12);
		phone.frames(10);
		assertEquals(GameScreen.STATE_WIN, phone.state());
	}

	@Test
	public void jimmyStartedOnAnyCheckpointIsAliveASecondLater() throws Exception {
		// a lost life and a loaded game start there the same way: the level, then loadLevel(x)
		Method restart = GameScreen.class.getDeclaredMethod("loadLevel", new Class[] {int.class});
		restart.setAccessible(true);
		// the number of frames in one second at the current delay, e.g. 1000 / 60 = 16.
		int second = 1000 / phone.integer("frameDelay");
		for (int level = 0; level < 15; level++) {
			map.loadLevel(level);
			Vector checkpoints = (Vector) Phone.get(map, LevelMap.class, "checkpoints");
			for (int i = 0; i < checkpoints.size(); i++) {
				// only the low 16 bits of a checkpoint entry hold its column.
				int col = ((Integer) checkpoints.elementAt(i)).intValue() & 0xFFFF;
				restart.invoke(phone.screen, new Object[] {Integer.valueOf(col * 16)});
				phone.frames(second);
				assertFalse("level " + (level + 1) + ", checkpoint at column " + col, jimmy.dead);
			}
		}
	}

	@Test
	public void everyLevelCanBeCrossedFromItsFirstCheckpointPastItsLast() {
		for (int level = 0; level < 15; level++) {
			load(level);
			int first = map.findCheckpoint(0) & 0xFFFF;
			int last = map.getLastCheckpointX() / 16;
			int gap = 0;
			for (int col = first; col <= last + 2; col++) {
				// gap counts the columns in a row with no floor in row 12; more than 3 of them, or
				// a right wall in row 10, fails, and every spawn must lie before the last
				// checkpoint.
				gap = (map.getBlockDescription(col * 16, 12 * 16) & LevelMap.IS_FLOOR) == 0 ? gap + 1 : 0;
				assertTrue("gap in level " + level, gap <= 3);
				assertEquals("wall in level " + level, 0, map.getBlockDescription(col * 16, 10 * 16) & LevelMap.IS_WALL_RIGHT);
			}
			for (int i = 0; i < map.spawns.length; i++) {
				assertTrue("spawn beyond the end of level " + level, map.spawns[i][1] < last * 16);
			}
		}
	}
}
