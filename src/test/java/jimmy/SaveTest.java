/*
 * Covers saving, loading and high scores through the record store that the game keeps in files
 * under Phone's home. A test saves in one MIDlet, stops it, then starts a new Phone(true) on the
 * same store to read the data back. save opens the save screen, whose cursor starts on EXIT below
 * five slots, and moves up to the slot, so save(0) presses UP five times. Each wait for a state
 * lets a frame run before the next key.
 */
package jimmy;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {
	Phone phone;

	@After
	public void stop() {
		phone.stop();
	}

	void startAndPlay() {
		phone = new Phone();
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		phone.play();
		phone.clearSprites();
	}

	/** "Save game", up from EXIT to a slot, FIRE */
	void save(int slot) {
		phone.command("Save game");
		assertTrue(phone.waitFor(GameScreen.STATE_SAVE));
		// slots count from 0 at the top: save(1) presses UP four times.
		for (int i = 5; i > slot; i--) {
			phone.press(Canvas.UP);
		}
		phone.press(Canvas.FIRE);
	}

	@Test
	public void threeSavesAGameOnlyWhilePlaying() {
		phone = new Phone();
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		// Save game from the menu leaves the game in STATE_MENU; it opens the save screen only
		// while playing.
		phone.command("Save game");
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));

		phone.play();
		phone.clearSprites();
		// savesLeft counts down 2, 1, 0 as slots 0, 1 and 2 are filled, and FIRE on the saved
		// screen returns to play.
		for (int saves = 2; saves >= 0; saves--) {
			save(2 - saves);
			assertTrue(phone.waitFor(GameScreen.STATE_SAVED));
			assertEquals(saves, phone.get("savesLeft"));
			phone.press(Canvas.FIRE);
			assertTrue(phone.waitFor(GameScreen.STATE_PLAYING));
		}
		// with no saves left, choosing a slot goes back to STATE_PLAYING and savesLeft stays 0.
		phone.command("Save game");
		assertTrue(phone.waitFor(GameScreen.STATE_SAVE));
		phone.press(Canvas.UP);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_PLAYING));
		assertEquals(0, phone.get("savesLeft"));
	}

	@Test
	public void aSavedGameLoadsAfterARestart() throws Exception {
		startAndPlay();
		phone.set("score", Integer.valueOf(1234));
		phone.set("livesLeft", Integer.valueOf(4));
		phone.set("itemCount", Integer.valueOf(7));
		// x 400 is past the checkpoint at column 24, and the pause lets the game's loop run frames
		// with these values before the save.
		phone.player().setPosition(400, 162);
		Phone.pause(300);
		save(1);
		assertTrue(phone.waitFor(GameScreen.STATE_SAVED));
		int time = phone.integer("timeLeft");
		phone.stop();

		phone = new Phone(true);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		// the third menu entry, index 2, opens the load screen.
		phone.press(Canvas.DOWN);
		phone.press(Canvas.DOWN);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_LOAD));
		// EXIT returns to the menu, and the menu does not take its FIRE as PLAY
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		// one more second in STATE_MENU shows that the FIRE on EXIT was not taken as PLAY.
		Phone.pause(1000);
		assertEquals(GameScreen.STATE_MENU, phone.state());
		phone.press(Canvas.DOWN);
		phone.press(Canvas.DOWN);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_LOAD));
		// savedRecords is indexed by slot: save(1) wrote index 1, and index 0 stays null.
		SaveCode saved = (SaveCode) ((java.util.Vector) phone.get("savedRecords")).elementAt(1);
		assertEquals(1234, saved.points);
		assertNull(((java.util.Vector) phone.get("savedRecords")).elementAt(0));
		// from EXIT up to the empty slot 1, where FIRE loads nothing, then down to slot 2
		for (int i = 0; i < 5; i++) {
			phone.press(Canvas.UP);
		}
		phone.press(Canvas.FIRE);
		// FIRE on an empty slot keeps STATE_LOAD and logs no exception.
		assertEquals(GameScreen.STATE_LOAD, phone.state());
		assertEquals(-1, phone.midlet.logBuffer.toString().indexOf("Exception"));
		phone.press(Canvas.DOWN);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_READY));
		assertEquals(0, phone.camera().getLevelNumber());
		assertEquals(1234, phone.get("score"));
		assertEquals(4, phone.get("livesLeft"));
		assertEquals(7, phone.get("itemCount"));
		assertEquals(time, phone.integer("timeLeft"));
		// after a load savesLeft is 3 again, not the 2 left at the time of the save.
		assertEquals(3, phone.get("savesLeft"));
		// the checkpoint passed: column 24
		assertEquals(24 * 16, phone.player().getX());
		// the game has closed its records again
		RecordStore.deleteRecordStore("MelonDezign");
	}

	/** the last life lost with a score that makes the table */
	void newHighScore(int score) {
		// deadlineMillis 0 makes the running loop's next frame run the clock out, so the last life
		// is lost and game over follows; FIRE there opens name entry.
		phone.set("score", Integer.valueOf(score));
		phone.set("livesLeft", Integer.valueOf(1));
		phone.set("deadlineMillis", Long.valueOf(0));
		assertTrue(phone.waitFor(GameScreen.STATE_GAME_OVER));
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_NEW_HIGHSCORE));
	}

	@Test
	public void aNewHighScoreIsEnteredAndKeptAfterARestart() {
		startAndPlay();
		newHighScore(45000);
		// A, B, then the dash deletes twice
		phone.press(Canvas.RIGHT);
		phone.press(Canvas.FIRE);
		phone.press(Canvas.RIGHT);
		phone.press(Canvas.FIRE);
		// the dash is chosen by its index in alphabet instead of by stepping RIGHT to it.
		phone.set("letterIndex", Integer.valueOf(((String) phone.get("alphabet")).indexOf('-')));
		phone.press(Canvas.FIRE);
		phone.press(Canvas.FIRE);
		assertEquals("A.........", new String((char[]) phone.get("nameBuffer")));
		// DOWN then FIRE confirms the name and returns to the menu.
		phone.press(Canvas.DOWN);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		// the next high score of the same session starts with an empty name
		phone.play();
		newHighScore(44000);
		assertEquals("..........", new String((char[]) phone.get("nameBuffer")));
		assertEquals(0, phone.get("nameIndex"));
		phone.stop();

		phone = new Phone(true);
		// 45000 comes second, behind ALPHA's 50000, and pushes the defaults down; the second
		// game's name was never confirmed, so BRAVO is third and INDIA tenth.
		String[][] table = (String[][]) phone.get("highScores");
		assertEquals("ALPHA.....", table[0][0]);
		assertEquals("A.........", table[1][0]);
		assertEquals("045000", table[1][1]);
		assertEquals("BRAVO.....", table[2][0]);
		assertEquals("INDIA.....", table[9][0]);
	}
}
