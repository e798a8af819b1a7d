package com.welnovan.starFray;

import javax.microedition.lcdui.Graphics;

/**
 * One shot from the ship. Position and step are in ship coordinates (map pixels less 16) with 14
 * fraction bits. A shot flies for life milliseconds; when it enters a tile that is not empty and
 * has a collision mask it stops there and reports the hit, which StarFray handles in its paint and
 * then spends with setHit(false).
 */
public final class Rocket {
    private static long life = 1500;                // Flight time in milliseconds
    private static int size = 2;                    // Side of the drawn square in pixels

    public boolean active;
    private int x;                                  // Position, 14 fraction bits
    private int y;
    private int stepX;                              // Movement per update, 14 fraction bits
    private int stepY;
    private long startTime;
    private boolean hit;
    private int hitTile;
    private int tileX;
    private int tileY;

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean b) {
        active = b;
        hit = false;
    }

    public final void resetTimer() {
        startTime = System.currentTimeMillis();
    }

    // Position in pixels
    public final void setPosition(int px, int py) {
        x = px << 14;
        y = py << 14;
    }

    public final void setAccelX(int a) {
        stepX = a;
    }

    public final void setAccelY(int a) {
        stepY = a;
    }

    public final int getX() {
        return x >> 14;
    }

    public final int getY() {
        return y >> 14;
    }

    public final boolean hasHit() {
        return hit;
    }

    // Clearing the hit spends the shot
    public final void setHit(boolean b) {
        hit = b;
        if (!b) {
            active = false;
        }
    }

    public final int getHitTile() {
        return hitTile;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final void update() {
        if (hit) {
            return;
        }
        if (System.currentTimeMillis() - startTime > life) {
            active = false;
            return;
        }

        x += stepX;
        y += stepY;

        // Ship coordinates are map pixels less 16
        int tx = (getX() + 16) >> 4;
        int ty = (getY() + 16) >> 4;
        int tile = StarFray.levelMap.getTile(tx, ty);
        if (tile > 0 && StarFray.tileset.hasBitmask(tile)) {
            hit = true;
            hitTile = tile;
            tileX = tx;
            tileY = ty;
        }
    }

    public final void paint(Graphics g, int offX, int offY) {
        g.setColor(0xffff00);
        g.fillRect(getX() - offX, getY() - offY, size, size);
    }
}
