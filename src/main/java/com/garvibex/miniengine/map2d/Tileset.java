/*
 * Cuts one image into equally sized tile images, numbered left to right and row by row, and loads
 * a separate collision file that holds an optional bitmask for each tile. The constructor
 * allocates the image array that splitTiles fills. loadBitmasks allocates the mask arrays itself,
 * so hasBitmask and getBitmask work only after it has run. MapRenderer draws with getImage and
 * clips sprites with the masks, reading 32 tile pixels per int starting from the top bit.
 */
package com.garvibex.miniengine.map2d;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splits and provides access to an array of tile images
public final class Tileset {
	// Images
	private Image[] images;

	// True if tileset has been loaded successfully, false otherwise
	private boolean ready;

	// Next element to add image at
	private int nextIndex;

	// Bitmasks
	private int[][] bitmasks;
	private boolean[] bitmaskPresent;
	private int maskWords; // 32-bit integers required to store the bitmask
							// array (empty bits are padded with zeros)
	private int maskBytes; // Bytes required to store the bitmask array (empty
							// bits are padded with zeros)

	// Retrieves the image at the specified index
	public final Image getImage(int index) {
		return images[index];
	}

	// Returns a bitmask
	public final int[] getBitmask(int index) {
		return bitmasks[index];
	}

	// Returns true if there is a bitmask associated
	public final boolean hasBitmask(int index) {
		return bitmaskPresent[index];
	}

	// Loads a collision bitmask file
	public final void loadBitmasks(String path, int fileSize) {
		// Get file contents
		byte[] bitmaskData = null;
		InputStream in = this.getClass().getResourceAsStream(path);
		try {
			// A missing resource throws on read; the error is printed and the masks stay unset.
			bitmaskData = new byte[fileSize]; // Load all file contents

			// Read file contents; one read may return only part of them
			int got = 0;
			int n;
			while (got < fileSize && (n = in.read(bitmaskData, got, fileSize - got)) > 0) {
				got += n;
			}

			// Close stream
			in.close();
		} catch (Exception e) {
			System.out.println("Error reading bitmask.");
			return;
		}

		// Reusable data byte cache
		byte b;

		// Read the bitmask data and store internally
		int len = bitmaskData.length; // Number of bytes to read

		// Off set in the byte array
		int offset = 0;

		// Read width and height
		int tileCount = 0;
		int tileWidth = 0;
		int tileHeight = 0;

		// Bitmask data processing helpers

		// Shift of the next byte within the 32-bit element
		int shift = 24;

		// The 32-bit element being built
		int word = 0;

		// Element of the bitmask array being filled
		int wordIndex = 0;

		// The layout is '*', 0, 0, 2, then version 1, 0, one skipped byte, and the tile count,
		// tile width and tile height as signed bytes. Each tile then has a flag byte, followed by
		// maskBytes bytes of mask data when the flag is non-zero.
		if (len > 0) {
			// Check for a header
			if (bitmaskData[0] == '*' && bitmaskData[1] == 0
					&& bitmaskData[2] == 0 && bitmaskData[3] == 2) {
				// If there is a header, skip to the next part after it
				offset = offset + 4;

				// Check file version
				if (bitmaskData[offset] == 1 && bitmaskData[offset + 1] == 0) {
					// Update position
					offset = offset + 2;

					// Skip one byte
					offset++;

					// Read contents of byte array

					// Number of tiles
					b = bitmaskData[offset];
					offset++;
					tileCount = b;

					// Tileset width
					b = bitmaskData[offset];
					offset++;
					tileWidth = b;

					// Tileset height
					b = bitmaskData[offset];
					offset++;
					tileHeight = b;

					// Imagebank size info
					maskBytes = (tileWidth * tileHeight) / 8
							+ ((tileWidth * tileHeight) % 8);

					// Number of 32 bit elements
					maskWords = (maskBytes / 4) + (maskBytes % 4);

					// For 16x16 tiles maskBytes is 256 / 8 + 0 = 32 and maskWords is 32 / 4 + 0 =
					// 8; for 5x5 tiles it is 25 / 8 + 25 % 8 = 4 bytes and one word. Rows are
					// indexed by tile number, so any tile value passed to hasBitmask must be below
					// tileCount.
					bitmasks = new int[tileCount][maskWords];
					bitmaskPresent = new boolean[tileCount];

					// Reset general helper values
					len = 0;

					// Read each bitfield (individual tiles masks)
					for (int i = 0; i < tileCount; i++) {
						b = 0;

						// Reading past the data leaves b at 0, so tiles the file does not cover
						// are marked as having no mask.
						if (offset < bitmaskData.length) {
							// Read mask check integer (skip if 0)
							b = bitmaskData[offset];
							offset++;
						}

						// Create map
						word = 0;

						shift = 24;

						// Ignore if '00' is read
						// Only read bit values if '01' is passed
						if (b == 0) {
							// Mark mask as rejected
							bitmaskPresent[i] = false;

							// Update the bitmask array with 0-filled entries
							for (int e = 0; e < maskWords; e++) {
								// Fill with 0s
								bitmasks[i][e] = 0;
							}
						} else {
							// Mark mask as current
							bitmaskPresent[i] = true;

							// Reset the bitmasks array
							for (int e = 0; e < maskWords; e++) {
								// Fill with 0s
								bitmasks[i][e] = 0;
							}

							// All available bytes are read in and converted
							// into bitfields

							// Bitfield builder
							shift = 24;
							len = maskBytes;
							word = 0;

							// Read each individual byte in the bitfield
							wordIndex = 0; //Pointer to element in bitmask array
							// Bytes are packed from the top down: bytes 0x80, 0, 0, 1 make the int
							// 0x80000001 as shift steps through 24, 16, 8 and 0. It then
							// reaches -8, which stores the int and resets shift to 24.
							for (int k = 0; k < len; k++) {

								if (offset < bitmaskData.length) {
									b = bitmaskData[offset];
									offset++;

									// Convert the data in the byte to an
									// 8-bit fragment of a 32-bit integer
									word += ((b & 0x000000FF) << shift);

									// Update shift
									shift = shift - 8;

									// If shift is below 0, continue
									// with the next bitmask element
									if (shift < 0) {
										// Store bitmask
										bitmasks[i][wordIndex] = word;

										// Advance pointer in the bitmasks array
										wordIndex++;

										// Reset or loop
										shift = 24;

										// Clear temp byte
										word = 0;
									}
								}

							} // Next byte to process

							// Store a partially filled 32-bit element
							while (shift != 24) {
								// Reset after the current val has led to the
								// word being committed into the byte array
								shift = 24;

								// A trailing partial int keeps its bytes in the high bits, so a
								// single leftover 0xF0 is stored as 0xF0000000. A zero remainder
								// is skipped because the row was already cleared, and the loop
								// runs at most once because it resets shift to 24.
								if (word != 0) {
									// Store partial bitmask
									bitmasks[i][wordIndex] = word;
								}

								// Clear partial accumulator
								word = 0;
							}
						} // End bitmask creation
					}
				}
			} else {
				// Something went wrong, error here
				System.out.println("Not a TBM file");
			}
		}
	}

	// Loads an image and splits it uniformly in to an array of images
	public final void loadTileset(String path, int tileWidth, int tileHeight,
			int maxTiles) {
		// Load image
		Image image = null;
		try {
			// Any failure to create the image is printed and returns before splitTiles, leaving
			// the images array untouched.
			image = Image.createImage(path);
		} catch (Exception e) {
			// Handle errors here
			System.out.println("Error loading tileset image.");
			return;
		}

		// Store full image dimensions
		int fullWidth = image.getWidth();
		int fullHeight = image.getHeight();

		// Check image loaded correctly
		if (fullWidth >= -1 && fullHeight >= -1) {
			// Image loaded correctly, transfer into array
			ready = true;
		}

		// Split image if the above checks were passed
		if (ready) {
			splitTiles(tileWidth, tileHeight, fullWidth, fullHeight, image,
					maxTiles);
		} else {
			// Image wasn't loaded properly, handle errors here
			System.out.println("Error splitting tileset image.");
		}
	}

	// Splits a single image into a uniform tile array
	private void splitTiles(int tileWidth, int tileHeight, int fullWidth,
			int fullHeight, Image img, int maxTiles) {
		if (ready) {
			// Loop index for appending to the image array
			nextIndex = 0;

			// Loop through and crop off all sections of the tileset image
			// place them one by one into the images array
			for (int tY = 0; tY < fullHeight; tY = tY + tileHeight) {
				// Tiles are numbered row by row: a 64x32 image with 16x16 tiles gives indices 0 to
				// 3 for the first row and 4 to 7 for the second. A partial tile at the right or
				// bottom edge is still created at full size, and the part beyond the image stays
				// as created.
				for (int tX = 0; tX < fullWidth; tX = tX + tileWidth) {
					// maxTiles must not exceed the size passed to the constructor, because images
					// has only that many slots.
					if (nextIndex < maxTiles) {
						// Crop off the bounding area
						images[nextIndex] = Image.createImage(tileWidth,
								tileHeight);

						// Draw from parent to child
						Graphics g = images[nextIndex].getGraphics();
						g.setClip(0, 0, tileWidth, tileHeight);
						// Drawing the whole image shifted by -tX, -tY under a tile-sized clip
						// copies just that tile into the new image.
						g.drawImage(img, -tX, -tY, Graphics.TOP | Graphics.LEFT);
					}

					// Increment image index
					nextIndex++;
				}
			}
		}
	}

	/**
	 * maxTiles sets the size of the images array, which loadTileset fills later.
	 */
	public Tileset(int maxTiles) {
		// Create image buffer
		images = new Image[maxTiles];

		// Reset pointer
		nextIndex = 0;

		maskBytes = 0;
	}

}
