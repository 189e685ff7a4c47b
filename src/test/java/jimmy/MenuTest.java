/*
 * Drives the game's menu through a headless phone. Each test starts a fresh MIDlet with an empty
 * record store, waits for the menu, presses game-action keys and reads GameScreen's private fields
 * to see where the keys led. choose moves the cursor down from the top entry and presses FIRE, so
 * it relies on the menu opening at index 0. After each screen change a test waits for the expected
 * state before pressing the next key.
 */
package jimmy;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	Phone phone;

	@Before
	public void start() {
		phone = new Phone();
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
	}

	@After
	public void stop() {
		phone.stop();
	}

	/**
	 * entry counts from 0 at the top of the menu: choose(3) presses DOWN three times, then FIRE,
	 * and that opens the high score table.
	 */
	void choose(int entry) {
		for (int i = 0; i < entry; i++) {
			phone.press(Canvas.DOWN);
		}
		phone.press(Canvas.FIRE);
	}

	@Test
	public void menuCursorMovesAndStopsAtTheEnds() {
		// UP on the first entry leaves the index at 0, and four more DOWNs from 2 stop at 4, so
		// the menu has five entries, 0 to 4.
		phone.press(Canvas.UP);
		assertEquals(0, phone.get("menuIndex"));
		phone.press(Canvas.DOWN);
		phone.press(Canvas.DOWN);
		assertEquals(2, phone.get("menuIndex"));
		for (int i = 0; i < 4; i++) {
			phone.press(Canvas.DOWN);
		}
		assertEquals(4, phone.get("menuIndex"));
		phone.press(Canvas.UP);
		assertEquals(3, phone.get("menuIndex"));
	}

	@Test
	public void instructionsAndBack() {
		choose(4);
		assertTrue(phone.waitFor(GameScreen.STATE_HELP));
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
	}

	@Test
	public void highScoreTableShowsTheDefaults() {
		choose(3);
		assertTrue(phone.waitFor(GameScreen.STATE_HIGHSCORES));
		String[][] table = (String[][]) phone.get("highScores");
		assertEquals(10, table.length);
		assertEquals("ALPHA.....", table[0][0]);
		assertEquals("050000", table[0][1]);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
	}

	@Test
	public void settingsToggleFullscreenAndSpeed() {
		choose(1);
		assertTrue(phone.waitFor(GameScreen.STATE_OPTIONS));
		// the first options line is sound, so DOWN moves to fullscreen and RIGHT turns it off;
		// without fullscreen the canvas is shorter than 240.
		phone.press(Canvas.DOWN);
		phone.press(Canvas.RIGHT);
		assertEquals(Boolean.FALSE, phone.get("fullscreen"));
		assertTrue(phone.screen.getHeight() < 240);
		phone.press(Canvas.DOWN);
		// LEFT then RIGHT on the speed line brings frameDelay back to 60, and one more LEFT lowers
		// it by 5, to 55.
		phone.press(Canvas.LEFT);
		phone.press(Canvas.RIGHT);
		assertEquals(60, phone.get("frameDelay"));
		// a tap released before the next frame counts too
		phone.down(Canvas.LEFT);
		phone.up(Canvas.LEFT);
		Phone.pause(300);
		assertEquals(55, phone.get("frameDelay"));
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		assertEquals("", phone.midlet.logBuffer.toString());
	}

	@Test
	public void commandsShowTheLogEndTheGameAndExit() {
		// one hundred lines fill the log that Show log puts into a TextBox; Exit on that box
		// returns to the game screen.
		for (int i = 0; i < 100; i++) {
			phone.midlet.logBuffer.append("a long log\n");
		}
		phone.command("Show log");
		Phone.pause(300);
		assertTrue(phone.display().getCurrent() instanceof TextBox);
		phone.command("Exit");
		Phone.pause(300);
		assertSame(phone.screen, phone.display().getCurrent());

		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_READY));
		phone.command("End game");
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));

		phone.command("Exit application");
		Phone.pause(300);
		// after Exit application the MIDlet is no longer the current one and the game's running
		// flag is false.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(Boolean.FALSE, phone.get("running"));
	}

	@Test
	public void aGameGoesOnAfterThePhonePausesAndResumesTheMidlet() throws Exception {
		phone.play();
		// what the phone window does when it is minimized and restored
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		Phone.pause(300);
		assertSame(phone.screen, phone.display().getCurrent());
		assertSame(phone.screen, phone.midlet.canvas);
	}
}
