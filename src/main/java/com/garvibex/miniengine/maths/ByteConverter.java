/*
 * Bit tables shared by the engine's 1-bit masks (MonoImage, Tileset bitmasks), which pack 32
 * pixels into an int with the first pixel in bit 31. Element i of POWERS_OF_TWO_32 is 1L << i;
 * the values are long so that bit 31 stays positive after a mask word is widened with
 * & 0xFFFFFFFFL.
 */
package com.garvibex.miniengine.maths;

// Bit tables for mask tests
public final class ByteConverter {
	// 1, 2, 4 ... 2^31
	public static final long[] POWERS_OF_TWO_32 = new long[32];

	static {
		for (int i = 0; i < 32; i++) {
			POWERS_OF_TWO_32[i] = 1L << i;
		}
	}

	private ByteConverter() {
	}
}
