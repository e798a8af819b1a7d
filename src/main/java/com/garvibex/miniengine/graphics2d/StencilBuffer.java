/*
 * Holds a width-by-height byte mask placed at originX, originY on screen. TriangleRasterizer reads
 * and writes its public fields directly: it writes 3 into each covered cell and sets dirty when it
 * covers a cell that holds 1. clear zeroes every cell and resets dirty.
 */
package com.garvibex.miniengine.graphics2d;

public final class StencilBuffer {

    public byte[] data;
    public int originX;
    public int originY;
    public int height;
    public int width;
    public boolean dirty;
    private boolean enabled;

    // loop counters....
    private int x;
    private int y;
    int remaining;
    int step;
    int offset;

    public StencilBuffer(int originx, int originy, int wid, int hi) {

        data = new byte[wid * hi];
        // Here width and height are still zero, so clear's row loop does nothing and the doubling
        // copy alone zeroes the array.
        clear();

        originX = originx;
        originY = originy;
        width = wid;
        height = hi;
        enabled = true;
        x = 0;
        y = 0;
    }

    public final void setEnabled(boolean setting) {
        enabled = setting;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void clear() {

        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                data[(width * y) + x] = 0;
            }
        }

        // doubling copy clear
        remaining = data.length - 1;
        step = 1;
        offset = 1;

        data[0] = 0;
        while (step < remaining) {
            System.arraycopy(data, 0, data, offset, step);
            remaining -= step;
            offset += step;
            step <<= 1;
        }

        System.arraycopy(data, 0, data, offset, remaining);
        dirty = false;
    }
}
