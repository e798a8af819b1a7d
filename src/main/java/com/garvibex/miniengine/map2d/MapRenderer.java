/*
 * Draws the visible part of a TileMap with images from a Tileset, where offsetX and offsetY give
 * the map pixel at the centre of the viewport, with optional wrapping on each axis. While drawing,
 * each non-empty tile that has a collision bitmask is compared with the registered StencilBuffer
 * sprites. Every sprite pixel the tile covers is set to 1 where the tile's mask bit is set and to
 * 0 where it is clear. setTileset and setTileMap must both be called before draw, and sprites can
 * be added up to the maxSprites given to the constructor.
 */
package com.garvibex.miniengine.map2d;

import com.garvibex.miniengine.graphics2d.StencilBuffer;
import com.garvibex.miniengine.maths.ByteConverter;

import javax.microedition.lcdui.Graphics;

// Custom map renderer class
public final class MapRenderer
{
	// Active tileset
	private Tileset tileset;

	// Viewport information
	private int viewWidth, viewHeight;

	// Tile width / height
	private int tileWidth, tileHeight;

	// Viewport position
	private int offsetX;
	private int offsetY;

	// Viewport center
	private int halfWidth, halfHeight;

	// Wrapping (horizontal and vertical)
	private boolean wrapHorizontal, wrapVertical;

	// Active tilemap
	private TileMap tiles;

	// Optional sprite layer
	private StencilBuffer[] sprites;
	private int spriteCount;

	// Selected tile
	private int selectedX;
	private int selectedY;

	/**
	 * offX and offY are the map pixel shown at the viewport centre; maxSprites fixes the size of
	 * the sprite array that addSprite fills.
	 */
	public MapRenderer(int w, int h, int tileW, int tileH, int offX, int offY,
			int maxSprites) {
		// Store viewport information
		viewWidth = w;
		viewHeight = h;

		// Store tile size information
		tileWidth = tileW;
		tileHeight = tileH;

		// Calculate halves of width / height
		halfWidth = viewWidth / 2;
		halfHeight = viewHeight / 2;

		// Set wrapping to off
		wrapHorizontal = false;
		wrapVertical = false;

		// Store coordinates of the viewport
		offsetX = offX;
		offsetY = offY;

		// Start sprite count at 0
		spriteCount = 0;

		// Create sprite buffer
		sprites = new StencilBuffer[maxSprites];

		// Negative selection
		selectedX = -1;
		selectedY = -1;
	}

	// Add a stencil buffer, limit it to maxSprites defined in constructor if
	// this is causing problems
	public final void addSprite(StencilBuffer sb) {
		// Store pointer to the sprite
		sprites[spriteCount] = sb;

		// Increment shape count
		spriteCount++;
	}

	// Set horizontal viewport wrapping
	public final void setWrapHorizontal(boolean wrap) {
		wrapHorizontal = wrap;
	}

	// Set vertical viewport wrapping
	public final void setWrapVertical(boolean wrap) {
		wrapVertical = wrap;
	}

	// Set the active tileset
	public final void setTileset(Tileset tiles) {
		tileset = tiles;
	}

	// Set the active tilemap
	public final void setTileMap(TileMap tm) {
		tiles = tm;
	}

	// Set the viewport position
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * draw wraps the stored offset itself, so a call to draw can change offsetX and offsetY.
	 */
	public final void draw(Graphics g) {

		// Sort out wrapping

		// Horizontal wrap
		if (wrapHorizontal) {
			// Wrap checks
			if (offsetX >= (tiles.getWidth() * tileWidth)) {
				// A 20-tile map of 16-pixel tiles is 320 pixels wide, so offsetX 330 becomes 10;
				// only one map width is removed per call.
				offsetX = offsetX - (tiles.getWidth() * tileWidth);
			}

			// Once the offset is a full viewport width left of zero, one map width is added: with
			// viewWidth 176 and a 320-pixel map, offsetX -180 becomes 140.
			if (offsetX <= (0 - viewWidth)) {
				offsetX = (tiles.getWidth() * tileWidth) + offsetX;
			}
		}

		// Vertical wrap
		if (wrapVertical) {
			// Wrap checks
			if (offsetY >= (tiles.getHeight() * tileHeight)) {
				offsetY = offsetY - (tiles.getHeight() * tileHeight);
			}

			if (offsetY <= (0 - viewHeight)) {
				offsetY = (tiles.getHeight() * tileHeight) + offsetY;
			}
		}

		// Viewport dimensions (offset pan positions are in the center of the
		// viewport)
		int left = offsetX - halfWidth;
		int top = offsetY - halfHeight;
		int right = offsetX + halfWidth;
		int bottom = offsetY + halfHeight;

		// Used in tile offsets
		int plotX = 0;
		int plotY = 0;

		// Calculate starting position
		if (left > 0) {
			// For left 40 and 16-pixel tiles, plotX is -(40 % 16) - 16 = -24, and column 40 / 16 =
			// 2 is the first one drawn there.
			plotX = 0 - (left % tileWidth);
			if (plotX > 0) {
				plotX = 0 - plotX;
			}
			plotX = plotX - tileWidth;
		}

		if (top > 0) {
			plotY = 0 - (top % tileHeight);
			if (plotY > 0) {
				plotY = 0 - plotY;
			}
			plotY = plotY - tileHeight;
		}

		// Java's % keeps the sign of the dividend, so the remainder is negated: left -40 with
		// 16-pixel tiles gives 8 - 16 = -8, and the first column is -40 / 16 = -2 because division
		// truncates toward zero.
		if (left <= 0) {
			plotX = (left % tileWidth);
			if (plotX < 0) {
				plotX = 0 - plotX;
			}
			plotX = plotX - tileWidth;
		}

		if (top <= 0) {
			plotY = (top % tileHeight);
			if (plotY < 0) {
				plotY = 0 - plotY;
			}
			plotY = plotY - tileHeight;
		}

		int tileX = plotX;
		int tileY = plotY;

		// Calculate starting tile
		int tilePositionX = (left / tileWidth);
		int tilePositionY = (top / tileHeight);

		// Calculate ending tile.
		int tilePositionX2 = (right / tileWidth) + 1;
		int tilePositionY2 = (bottom / tileHeight) + 1;

		// Current tile value
		int cTile = 0;

		// Set drawing colour to black
		g.setColor(0);

		// Draw the actual viewport only if it's within the width and height of
		// the map
		for (int y = tilePositionY; y <= tilePositionY2; y++) {
			for (int x = tilePositionX; x <= tilePositionX2; x++) {
				// Remap tile X and Y, used for wrapping checks
				int sTilePositionX = x;
				int sTilePositionY = y;

				// Handle wrapping
				if (wrapHorizontal) {
					// Wrapping adds or subtracts a single map width, which is enough for columns
					// at most one width off the map. Without wrapping, out-of-range cells get -1
					// from getTile and are treated as the empty tile 0.
					if (sTilePositionX < 0) {
						sTilePositionX = tiles.getWidth() + sTilePositionX;
					}

					if (sTilePositionX >= tiles.getWidth()) {
						sTilePositionX -= tiles.getWidth();
					}
				}

				if (wrapVertical) {
					if (sTilePositionY < 0) {
						sTilePositionY = tiles.getHeight() + sTilePositionY;
					}

					if (sTilePositionY >= tiles.getHeight()) {
						sTilePositionY -= tiles.getHeight();
					}
				}

				// Get tile value
				cTile = tiles.getTile(sTilePositionX, sTilePositionY);

				// Handle errors
				if (cTile == -1) {
					// Value was error, just set to 0
					cTile = 0;
				}

				// If the tile value is 0, don't draw anything
				if (cTile != 0) {
					// Draw the tile
					g.drawImage(tileset.getImage(cTile), tileX, tileY,
							Graphics.TOP | Graphics.LEFT);

					// Check sprite collisions
					if (spriteCount > 0) {
						// Only if the current has a bitmask associated
						if (tileset.hasBitmask(cTile)) {
							// Loop through all sprites
							for (int q = 0; q < spriteCount; q++) {
								// Disabled sprites are neither cleared nor written.
								if (sprites[q].isEnabled() == true) {
									// If the tile's rows overlap any sprite's rows,
									// even one wholly inside the tile, look in more
									// detail
									int topA = (tileY - sprites[q].originY);
									int bottomA = (tileY - sprites[q].originY)
											+ tileHeight;

									if (topA < sprites[q].height && bottomA > 0) {
										// Write into sprite buffer

										// Tile bitmap variables
										int leftA = (tileX - sprites[q].originX);
										int rightA = (tileX - sprites[q].originX)
												+ tileWidth;

										// See if at least part of the
										// tile rectangle is within the
										// region of the second sprite

										// X within range
										if (leftA < sprites[q].width && rightA > 0) {

											// Loop index
											int maskNumber = 0; // Number of the
																// bitmask data
																// element to
																// read next

											int maskBit = 31; // Bit of the
																// bitmask
																// element
																// currently
																// being read

											// Loop through all canvas pixels
											// in
											// the
											// region
											for (int ty = topA; ty < bottomA; ty++) {
												// The mask holds one bit per tile pixel, row by row,
												// starting at bit 31 of each int, 32 pixels per int.
												// The bit pointer moves for every tile pixel, even
												// one outside the sprite, so it stays aligned with
												// tx and ty.
												for (int tx = leftA; tx < rightA; tx++) {
													// Only write pixels that
													// lie within the sprite
													// region
													if (tx >= 0
															&& tx < sprites[q].width && ty >= 0 && ty < sprites[q].height) {
														// See if the current bit in
														// the bitmask is set, if
														// it is, mask it out
														if ((tileset
																.getBitmask(cTile)[maskNumber] & 0xffffffffL & ByteConverter.POWERS_OF_TWO_32[maskBit]) == ByteConverter.POWERS_OF_TWO_32[maskBit]) {
															// Mask set, set the
															// sprite pixel to 1 to
															// say it's clipped
															sprites[q].data[(ty * sprites[q].width)
																	+ tx] = 1;
														} else {
															// Gone clear, clear
															// mask
															sprites[q].data[(ty * sprites[q].width)
																	+ tx] = 0;
														}
													}

													// Advance bitfield
													maskBit--;
													// After bit 0 the pointer moves to bit 31 of the
													// next int; a 16x16 tile uses 256 bits, which is 8
													// ints.
													if (maskBit < 0) {
														maskBit = 31;
														maskNumber++;
													}
												}
											} // If overlapping cases are true
										} // End tile comparison
									} // End sprite comparison
								} // End sprite enabled check
							} // End sprite index loop
						} // End if bitmask is set for this tile
					} // End if there are sprites to check against
				} // End if current tile is non-zero

				// Debug selection box, only once a tile is selected
				if (selectedX != -1 && selectedX == sTilePositionX && selectedY == sTilePositionY) {
					g.setColor(0xFF0000);
					g.drawRect(tileX, tileY, tileWidth, tileHeight);
				}

				// Next tile on X axis
				tileX += tileWidth;
			}

			// Reset tile x position
			tileX = plotX;

			// Next tile row on Y axis
			tileY += tileHeight;
		}
	}
}
