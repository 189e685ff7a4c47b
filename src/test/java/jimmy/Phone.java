package jimmy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts JimmyMain on MicroEmulator's own MIDP without a window, as org.microemu.app.Headless does, and presses its keys. */
public class Phone {
	// the record store lives in files under a fresh home, so that it outlasts a restart of the MIDlet
	static final File HOME = new File("target/phone-" + System.nanoTime()).getAbsoluteFile();
	static {
		// This must be set before any Headless run, so the file-backed record store lands under
		// HOME.
		HOME.mkdirs();
		System.setProperty("user.home", HOME.getPath());
	}

	JimmyMain midlet;
	GameScreen screen;

	/** a new phone, with an empty record store */
	public Phone() {
		this(false);
	}

	/** the MIDlet started again, on the record store of the last one when it keeps it */
	public Phone(boolean keepStore) {
		if (!keepStore) {
			// Deleting this file empties the record store named MelonDezign.
			new File(HOME, ".microemulator/suite-null/MelonDezign.rs").delete();
		}
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--classpath", "file:stubs/", "--device", "phone/device.xml", "jimmy.JimmyMain"});
		// Headless.main has just started the MIDlet, so the bridge holds it now.
		midlet = (JimmyMain) MIDletBridge.getCurrentMIDlet();
		screen = midlet.canvas;
	}

	public void stop() {
		screen.stop();
		// Gives the game thread time to end before the next phone starts.
		pause(200);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** presses and releases the key of a game action (Canvas.UP, Canvas.FIRE, ...) */
	public void press(int gameAction) {
		int code = screen.getKeyCode(gameAction);
		display().keyPressed(code);
		// Holds the key long enough for a frame to see it, then waits for the release to be
		// handled before the next press.
		pause(150);
		display().keyReleased(code);
		pause(300);
	}

	/** chooses a command of the current screen by its label */
	public void command(String label) {
		Displayable current = display().getCurrent();
		try {
			// getCommands is not public, so it is reached through reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
			m.setAccessible(true);
			Vector commands = (Vector) m.invoke(current, new Object[0]);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(label)) {
					display().commandAction(c, current);
					return;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// No command on the current screen carries this label.
		throw new IllegalArgumentException(label);
	}

	/** from the menu: PLAY, then FIRE on READY */
	public void play() {
		press(Canvas.FIRE);
		waitFor(GameScreen.STATE_READY);
		press(Canvas.FIRE);
		waitFor(GameScreen.STATE_PLAYING);
	}

	/** stops the game's own loop, so that the test steps its frames */
	public void stopLoop() {
		set("running", Boolean.FALSE);
		pause(400);
	}

	public void frames(int count) {
		// An offscreen Graphics is enough to step frames. Use this only after stopLoop, or two
		// threads would run frames at once.
		Graphics g = Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics();
		for (int i = 0; i < count; i++) {
			screen.playFrame(g);
		}
	}

	public void down(int gameAction) {
		display().keyPressed(screen.getKeyCode(gameAction));
	}

	public void up(int gameAction) {
		display().keyReleased(screen.getKeyCode(gameAction));
	}

	/** one key for one frame, then a frame with none */
	public void key(int gameAction) {
		down(gameAction);
		frames(1);
		up(gameAction);
		frames(1);
	}

	PlayerSprite player() {
		return (PlayerSprite) get("player");
	}

	LevelMap camera() {
		return (LevelMap) get("camera");
	}

	LevelManager levels() {
		return (LevelManager) get("levelManager");
	}

	/** frees every sprite and spawns no more of this level */
	public void clearSprites() {
		levels().removeAll();
		// With the index at the end, every spawn counts as already used.
		camera().spawnIndex = camera().spawns.length;
	}

	/** puts Jimmy with his feet on the top of a row, and the view on him */
	public void place(int x, int row) {
		// row * 16 is the top of that tile row; for example, row 12 puts his feet at 192. The view
		// keeps him 64 px from its left edge and never scrolls below 0.
		player().setPosition(x, row * 16 - PlayerSprite.FRAME_HEIGHT);
		camera().setScrollX(Math.max(0, x - 64));
	}

	public int integer(String field) {
		return ((Integer) get(field)).intValue();
	}

	public int state() {
		return integer("state");
	}

	/** waits until the game reaches a state, up to ten seconds */
	public boolean waitFor(int state) {
		// 200 polls of 50 ms each make the ten seconds.
		for (int i = 0; i < 200 && state() != state; i++) {
			pause(50);
		}
		// lets a frame of the new state run before the next key
		pause(200);
		return state() == state;
	}

	public Object get(String field) {
		return get(screen, GameScreen.class, field);
	}

	public void set(String field, Object value) {
		try {
			Field f = GameScreen.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(screen, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object o, Class c, String field) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void pause(int millis) {
		try {
			// An interrupt is swallowed, so the pause may end early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
