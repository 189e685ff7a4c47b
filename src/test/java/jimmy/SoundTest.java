/*
 * Turns sound on from the first options line and checks that the sound object has loaded and made
 * its three effect players. It then plays a game, shoots a bubble, and half a second later checks
 * that the log holds no line containing "problem".
 */
package jimmy;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {
	@Test
	public void soundFxOnLoadsTheEffectsAndABubblePlaysOne() {
		Phone phone = new Phone();
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		phone.press(Canvas.DOWN);
		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_OPTIONS));
		phone.press(Canvas.RIGHT);
		assertEquals(Boolean.TRUE, phone.get("soundOn"));
		assertTrue(phone.screen.sound.loaded);
		for (int i = 0; i < 3; i++) {
			assertNotNull(phone.screen.sound.sfxPlayers[i]);
		}

		phone.press(Canvas.FIRE);
		assertTrue(phone.waitFor(GameScreen.STATE_MENU));
		phone.play();
		phone.press(Canvas.FIRE);
		assertTrue(phone.levels().getBouncers()[0].isActive());
		Phone.pause(500);
		// a player that could not be made or started leaves its problem in the log
		assertEquals(-1, phone.midlet.logBuffer.toString().indexOf("problem"));
		phone.stop();
	}
}
