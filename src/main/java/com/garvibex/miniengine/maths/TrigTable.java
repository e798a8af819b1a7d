/*
 * Sine and cosine looked up from a table of whole degrees, built once, scaled so that 1.0 is 1024.
 * setAngle stores both values for an angle in the public fields sin and cos; any int is accepted
 * and taken modulo 360, so -90 gives the same values as 270.
 */
package com.garvibex.miniengine.maths;

// Integer sine / cosine table
public final class TrigTable {
	// Sine and cosine of the last angle set, times 1024
	public static int sin;
	public static int cos;

	// Sine of each whole degree, times 1024
	private static final int[] SINES = new int[360];

	static {
		for (int a = 0; a < 360; a++) {
			SINES[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 1024 + 0.5);
		}
	}

	private TrigTable() {
	}

	// Set the angle in degrees
	public static void setAngle(int degrees) {
		int a = degrees % 360;
		if (a < 0) {
			a += 360;
		}

		sin = SINES[a];
		// cos(a) = sin(a + 90)
		cos = SINES[(a + 90) % 360];
	}
}
