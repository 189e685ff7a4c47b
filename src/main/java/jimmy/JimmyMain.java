/*
 * JimmyMain is the application entry point: on its first start it builds one GameScreen that
 * shares logBuffer, starts it, and shows it. Four commands are attached, and the listener picks
 * the action by command type, not by label. Exit stops the screen and ends the application, Back
 * and Item switch the screen into its menu or save state, and Help opens the log text. Because the
 * screen already exists on a later startApp, nothing is built twice after a pause.
 */
package jimmy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class JimmyMain extends MIDlet {
	StringBuffer logBuffer = new StringBuffer();
	
	GameScreen canvas;
	
	public void startApp() {
		if (canvas != null) // resumed after pauseApp: the screen and its loop still run
			return;
		canvas = new GameScreen(new ImageAssets(), logBuffer);
		canvas.start();
		canvas.addCommand(new Command("Save game", Command.ITEM, 0));
		canvas.addCommand(new Command("End game", Command.BACK, 0));
		canvas.addCommand(new Command("Exit application", Command.EXIT, 0));
		canvas.addCommand(new Command("Show log", Command.HELP, 0));
		canvas.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				if (command.getCommandType() == Command.EXIT) {
					// The screen is stopped before the application reports itself destroyed.
					canvas.stop();
					notifyDestroyed();
				} else if (command.getCommandType() == Command.HELP) {
					showLog();
				} else if (command.getCommandType() == Command.BACK) {
					canvas.setState(GameScreen.STATE_MENU);
				} else if (command.getCommandType() == Command.ITEM) {
					canvas.setState(GameScreen.STATE_SAVE);
				}
			}});
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	private void showLog() {
		// A TextBox rejects text longer than its maximum size, so the limit is at least the log
		// length; constraint 0 allows any text.
		TextBox logBox = new TextBox("Log", logBuffer.toString(), Math.max(1000, logBuffer.length()), 0);
		logBox.addCommand(new Command("Exit", Command.EXIT, 0));
		logBox.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable displayable) {
				if (command.getCommandType()==Command.EXIT)
					Display.getDisplay(JimmyMain.this).setCurrent(canvas);
			}});
		Display.getDisplay(this).setCurrent(logBox);
	}
}
