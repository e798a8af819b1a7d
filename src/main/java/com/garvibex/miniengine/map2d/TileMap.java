/*
 * Holds a grid of byte tile values plus a list of extra entries, each an x, a y and a value, and
 * fills both from a map resource whose layers are raw or run-length encoded. Every layer is
 * written into the same cells, so a later layer overwrites an earlier one. getTile and setTile
 * check against the width and height read from the file, not the sizes passed to the constructor,
 * so the map reports size 0 until load runs. Entries let getEntryValue look up a value for a cell
 * and let replaceTile rewrite every cell whose entry has a given value.
 */
package com.garvibex.miniengine.map2d;

import java.io.InputStream;

// 2D map class
public final class TileMap
{
	// Dimensions
	byte width, height;
	
	// Cell tile data
	byte[][] cells;
	
	// Encoding type (0 = raw, 1 = run length encoded)
	byte encoding;
	
	// Number of layers
	byte layerCount;
	
	// Layer pointer
	byte layerIndex;
	
	// Processing variables
	int readPos;
	
	// RLE variables
	int runLength;
	byte runValue;
	
	// Current plot position in the cell array
	byte cursorX, cursorY;
	
	// Generic loop value
	byte index;
	
	// Misc entries
	byte entryCount;
	byte entryIndex;
	byte[] entryX, entryY, entryValue;
	
	/**
	 * cells is sized by w and h, while width and height stay 0 until load. The file's dimensions
	 * must not exceed w and h, or load throws while writing, and that exception is caught.
	 */
	public TileMap(int w, int h)
	{
		cells = new byte[w][h];
		// With entryCount 0, getEntryValue and replaceTile never touch the entry arrays, which are
		// still null.
		entryCount = 0;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	/**
	 * Coordinates outside the loaded size return -1, which MapRenderer treats as the empty tile 0.
	 */
	public final int getTile(int x, int y) {
		// Handle bounds checking
		if(x >= width || y >= height || x < 0 || y < 0) {
			// Error
			return -1;
		} else {
			// Return field information
			return cells[x][y];
		}
	}
	
	/**
	 * Writes outside the loaded size are ignored; values are stored as bytes, so 200 reads back as
	 * -56.
	 */
	public final void setTile(int x, int y, int value) {
		// Check bounds
		if(x >= width || y >= height || x < 0 || y < 0) {
			// Do nothing
		} else {
			// Set the value
			cells[x][y] = (byte)value;
		}
	}
	
	/**
	 * If several entries share a cell the last one wins; a cell with no entry gives 0.
	 */
	public final int getEntryValue(int x, int y) {
		// Return value
		byte value = 0;
		
		// Handle bounds checking
		if(x >= width || y >= height || x < 0 || y < 0) {
			// Error
			return -1;
		} else {
			// Check misc entries for matching tile value
			for(index = 0; index < entryCount; index++) {
				if(entryX[index] == x) {
					if(entryY[index] == y) {
						value = entryValue[index];
					}
				}
			}
			
			return value;
		}
	}
	
	// Replace a set of tiles
	public final void replaceTile(int targetValue, int replaceValue) {
		// Loop through all entries
		for(index = 0; index < entryCount; index++) {
			// If a match was found
			if(entryValue[index] == targetValue) {
				// Replace value at coordinates
				cells[entryX[index]][entryY[index]] = (byte)replaceValue;
			}
		}
	}
	
	// Load map file
	public final void load(String path, int fileSize) {
		// Title length
		int len = 0;
		
		// Get file contents
		InputStream in = this.getClass().getResourceAsStream(path);
			
		// After the 4-byte header come two version bytes that must be 1 and 0, the encoding, two
		// skipped bytes and the layer count. Each layer then has a skipped byte, a title length
		// and the title, width, height, the cell data, an entry count and three bytes per entry.
		try {
				// Buffer data
				byte[] f = new byte[fileSize];
				
				// Read file contents; one read may return only part of them
				int got = 0;
				int n;
				while (got < fileSize && (n = in.read(f, got, fileSize - got)) > 0) {
					got += n;
				}
					
				// Close stream
				in.close();
					
				// Reset position
				readPos = 0;
					
				// Scan for header
				if(f[0] == '*' && f[1] == 0 && f[2] == 0 && f[3] == 1) {
					// Update position
					readPos = readPos + 4;
						
					// Check file version
					if(f[readPos] == 1 && f[readPos + 1] == 0) {
						// Update position
						readPos = readPos + 2;
							
						// Read encoding type
						encoding = f[readPos];
							
						// Update position
						readPos++;
							
						// Skip two unused bytes
						readPos = readPos + 2;
							
						// Read layer count
						layerCount = f[readPos];
							
						// Update position
						readPos++;
							
						// For each layer, read determine length of title, skip
						// it,
						// then read off the width and height and data
						// Loop through all layers
						for(layerIndex = 0; layerIndex < layerCount; layerIndex++) {
							// Skip one byte
							readPos++;
							
							// Read title specific data
							len = f[readPos];
							
							// Update position
							readPos++;
							
							// Update position based on title length
							readPos = readPos + len;
							
							// Read layer dimensions
							width = f[readPos];
							
							// Update position
							readPos++;
								
							// Width and height are signed bytes, so only sizes up to 127 are
							// positive.
							height = f[readPos];
								
							// Update position
							readPos++;
								
							// Switch on encoding type
							switch(encoding) {
								// Raw data is stored row by row: x advances first and wraps at
								// width, so with width 3 the fourth byte goes to (0, 1).
								case 0: // Non-encoded
								// Reset plot position
								cursorX = 0;
								cursorY = 0;
								runLength = 0;
								runValue = 0;
									
								// Loop through x * y
								while(cursorY < height &&
										readPos < f.length) {
									// Store value and advance offset
									cells[cursorX][cursorY] = f[readPos];
									// Update position
									readPos++;
										
									// Update plot coordinates
									cursorX++;
									if(cursorX == width) {
										cursorX = 0;
										cursorY++;
									}
								}
									
								break;
								
								// Each run is a count byte followed by a value byte; the pair 4, 7
								// writes 7 into four consecutive cells, wrapping rows as in the
								// raw case. Counts are signed, so a count byte of 128 or more
								// writes nothing.
								case 1: // Run Length Encoded
								// Reset plot position
								cursorX = 0;
								cursorY = 0;
								runLength = 0;
								runValue = 0;
									
								// Loop through
								while(cursorY < height &&
									readPos < f.length) {
									// First byte in any run length is the
									// length of that run
									runLength = f[readPos];
									// Update position
									readPos++;
										
									// Second byte is the tile index
									if(readPos < f.length) {
										// Read current data index
										runValue = f[readPos];
											
										// Update position
										readPos++;
											
										// Advance in the data array by the
										// correct run length
										for(index = 0;
											index < runLength; index++) {
											// Set value
											cells[cursorX][cursorY] = runValue;
												
											// Update position
											cursorX++;
											if(cursorX == width) {
												cursorX = 0;
												cursorY++;
											}
										}
									}
								}
										
								break;
							}
								
							// Figure out how much misc data to read
							entryCount = f[readPos];
							
							// Update position
							readPos++;
								
							// If there is any data
							if(entryCount > 0) {
								// Create entity arrays
								entryX = new byte[entryCount];
								// A layer that has entries replaces the arrays from any earlier
								// layer; an entry count byte of 128 or more reads as negative and
								// keeps the old arrays, but lookups then see no entries.
								entryY = new byte[entryCount];
								
								entryValue = new byte[entryCount];
									
								// Process entries
								for(entryIndex = 0; entryIndex < entryCount; entryIndex++) {
									// Read value for the X
									entryX[entryIndex] = f[readPos];
										
									// Update position
									readPos++;
										
									// Read value for the Y
									entryY[entryIndex] = f[readPos];
										
									// Update position
									readPos++;
									
									// Process entities
									entryValue[entryIndex] = f[readPos];
									
									// Update position
									readPos++;
								}
							}
						}
					}
				} else {
					// Not a level map file, handle error here
					System.out.println("Not a map file");
				}
			} catch(Exception e) {
				// Any read or parse error, including a missing resource or a short buffer, is
				// printed, and the map is left empty (size 0), so no half-loaded level is played.
				System.out.println("Could not open/parse " + path);
				width = 0;
				height = 0;
			}
	}
}
