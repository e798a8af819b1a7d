/*
 * Runs the game loop on its own thread, started from the constructor. Each pass calls the MIDlet's
 * update, forces a repaint and then sleeps to hold roughly the target frame rate. paint hands a
 * Graphics to BaseMidlet.drawOverlay, drawing into an offscreen image first when the device does
 * not double-buffer. Once per second the number of frames drawn is copied into fps, which paint
 * passes on. The loop ends when BaseMidlet.state becomes 1000 or 2000.
 */
package com.garvibex.miniengine.main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Mini-engine main canvas class
public final class GameCanvas extends Canvas implements Runnable {
	// Counts frames since last FPS update
	public int frameCounter;

	// Target frames per second (defaults to 24, ~41 ms per frame)
	private volatile short frameRate = 24;

	// Frames per second
	private static int fps;

	// Maximum FPS since last reset of the maximum counter
	private static int maxFps;

	// Screen dimensions
	private static short width, height;

	// Offscreen image
	private static Image buffer;

	// If true, uses offscreen (ie not double buffered)
	private boolean offscreen;

	// Graphics instance
	Graphics graphics;

	// Pointer the the MIDlet
	private BaseMidlet midlet;
	
	// Set the current framerate
	public final void setFrameRate(short framerate) {
		// The loop works out the frame delay from this on every pass, so a change made here after
		// the thread has begun takes effect on the next frame.
		this.frameRate = framerate;
	}

	protected final void keyPressed(int keyCode) {
		// Forward key pressed event to the BaseMidlet
		this.midlet.onKeyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		// Forward key released event to the BaseMidlet
		this.midlet.onKeyReleased(keyCode);
	}

	/**
	 * width, height and buffer are static, so a second canvas overwrites the values of the first.
	 */
	public GameCanvas(BaseMidlet midlet) {
		// Store pointer to the MIDlet
		this.midlet = midlet;

		// Read screen dimensions
		width = (short) getWidth();
		height = (short) getHeight();

		// Create offscreen if the canvas is not double buffered
		if (!isDoubleBuffered()) {
			buffer = Image.createImage(width, height);
			offscreen = true;
		} else {
			buffer = null;
			offscreen = false;
		}

		// Start running main thread
		Thread t = new Thread(this);
		t.start();
	}

	protected final void paint(Graphics g) {
		// Store pointer to the graphics object
		graphics = g;

		// If offscreen is required, parent graphics stored in 'graphics'
		if (offscreen) {
			// Use offscreen image
			g = buffer.getGraphics();
		}

		// Draw the overlay image
		midlet.drawOverlay(g, width, height, fps);

		// If using an offscreen, draw it to the parent graphics object
		if (offscreen) {
			// The finished frame is copied in a single draw, so a partly drawn overlay never
			// reaches the screen.
			graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void run() {
		// Store time for FPS calculations
		long fpsTimer = System.currentTimeMillis();
		// Reset frame counter
		frameCounter = 0;

		// Convert frames per second into frame delay in ms
		int frameDelay = 0;

		// Main loop
		while (BaseMidlet.state != 1000 && BaseMidlet.state != 2000) {
			// The default of 24 gives 1000 / 24 = 41 ms per frame; frameRate must not be 0 here,
			// because integer division by zero throws.
			frameDelay = (1000 / frameRate);

			// If one second has passed, reset the FPS counter
			if (System.currentTimeMillis() - fpsTimer >= 1000) {
				// Store current frame counter to FPS
				fps = frameCounter;

				// Restart timer
				fpsTimer = System.currentTimeMillis();

				// If current FPS is greater than maximum FPS, store new maximum
				// FPS
				if (fps > maxFps) {
					maxFps = fps;
				}

				// Reset frame counter
				frameCounter = 0;
			}

			// Store loop time
			long loopTime = System.currentTimeMillis();

			// Store current tick count
			long tickCount = System.currentTimeMillis();

			// Call user update method
			midlet.update();

			// Repaint

			this.repaint();
			// serviceRepaints waits until paint has run, so the timing below covers both update
			// and drawing.
			this.serviceRepaints();

			// Increase frame counter
			frameCounter++;

			// Get current tick count
			tickCount = System.currentTimeMillis();

			// Figure out how long it took to perform that last update
			int tDiff = (int) (tickCount - loopTime);

			// If it was less than the number of ms in the frame interval,
			// sleep
			// When that was performed, loop again until the time between
			// frames
			// has exceeded the interval time
			if (tDiff < frameDelay) {
				try {
					// A frame that took 15 ms with a 41 ms delay sleeps for the remaining 26 ms.
					Thread.sleep(frameDelay - tDiff);
				} catch (Exception e) {
				}
			} else {
				// Used to prevent 100% CPU usage
				try {
					// A frame that used its whole interval still sleeps 2 ms, so the thread
					// yields.
					Thread.sleep(2);
				} catch (Exception e) {
				}
			}
		}

		// State 2000 leaves the loop without calling notifyDestroyed.
		if (BaseMidlet.state == 1000) {
			midlet.notifyDestroyed();
		}
	}
}
