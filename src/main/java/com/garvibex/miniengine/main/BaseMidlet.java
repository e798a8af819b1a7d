/*
 * Supplies a MIDlet skeleton whose constructor runs the subclass's init hook, creates the shared
 * GameCanvas with an Exit command, then calls onReady. The canvas thread calls update and
 * drawOverlay on every frame and forwards key events to the key hooks. The static state field
 * controls that loop: 1000 or 2000 ends it, and 1000 also destroys the MIDlet. The Exit command
 * only calls onExit, so a subclass has to set state itself to finish.
 */
package com.garvibex.miniengine.main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Base MIDlet for use with the mini-engine classes
public abstract class BaseMidlet extends MIDlet implements CommandListener {

	public static GameCanvas canvas;

	protected static volatile int state;

	/**
	 * init runs before canvas exists, so it must not use canvas; the canvas thread starts inside
	 * the GameCanvas constructor, so update may run before onReady returns.
	 */
	public BaseMidlet() {
		// Query free memory
		Runtime.getRuntime().freeMemory();

		// Set app state
		state = 0;

		// Perform initialisation
		init();

		// Create a canvas instance
		canvas = new GameCanvas(this);

		// Add the exit command
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);

		// Ready for game to begin
		onReady();
	}

	// Commands
	private static Command exitCommand = new Command("Exit", Command.EXIT, 0);

	// Initialise game stuff
	public void init() {
	}

	// Game is ready for use
	public void onReady() {
	}

	// Key was pressed
	public void onKeyPressed(int keyCode) {
	}

	// Key was released
	public void onKeyReleased(int keyCode) {
	}

	// Called on exit
	public void onExit() {
	}

	// Midlet standard methods

	protected final void destroyApp(boolean conditional) {
		// Ends the canvas loop without a second notifyDestroyed
		state = 2000;
		Display.getDisplay(this).setCurrent(null);
	}

	protected final void pauseApp() {
	}

	protected final void startApp() {
		// startApp runs after the constructor, so canvas is already set when it is shown, and it
		// shows the same canvas again if called after a pause.
		Display.getDisplay(this).setCurrent(canvas);
	}

	// Override this method for game logic etc
	public void update() {
	}

	// Override this method if you need to draw additional elements (HUD etc)
	public void drawOverlay(Graphics g, int w, int h, int framerate) {
		// Clear screen
		g.setColor(0);
		// The default overlay clears the whole screen to black and prints the frame rate at the
		// top-left.
		g.fillRect(0, 0, w, h);

		// Dummy test framerate read out
		g.setColor(0xFFFFFF);
		g.drawString("" + framerate, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Commands
	public final void commandAction(Command c, Displayable s) {
		// Exit from game
		if (c == exitCommand) {
			// Call exit event
			onExit();
		}
	}
}
