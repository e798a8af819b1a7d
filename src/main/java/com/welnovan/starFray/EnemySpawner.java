package com.welnovan.starFray;

import javax.microedition.lcdui.Graphics;

import com.garvibex.miniengine.graphics2d.StencilBuffer;

/**
 * A static gun on a tile. While alive it fires one bullet at a time from its zone, the centre of
 * its tile in ship coordinates, whenever the ship is within half a screen of the zone. A bullet
 * flies straight in the gun's direction until it enters a tile with a collision mask other than
 * the gun's own, or has flown a screen's width. paint marks the bullet's pixels 1 in the ship's
 * collider, so the ship's own fill turns an overlap into a hit.
 */
public final class EnemySpawner {
    private static int bulletSpeed = 3;             // Pixels an update
    private static int bulletSize = 3;              // Side of the bullet square in pixels

    public boolean alive;
    private int tileX;
    private int tileY;
    private int zoneX;                              // Where bullets start, ship coordinates
    private int zoneY;
    private int direction;                          // 0 up, 1 right, 2 down, 3 left
    private boolean firing;                         // A bullet is in flight
    private int bulletX;                            // Bullet centre, ship coordinates
    private int bulletY;
    private int travelled;                          // Pixels the bullet has flown

    public final void setEnabled(boolean b) {
        alive = b;
    }

    public final void setPosition(int tx, int ty) {
        tileX = tx;
        tileY = ty;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final void setZone(int x, int y) {
        zoneX = x;
        zoneY = y;
    }

    public final void setFiringDirection(int d) {
        direction = d;
    }

    // Removes the bullet
    public final void reset() {
        firing = false;
    }

    public final void update() {
        if (!alive) {
            return;
        }

        if (!firing) {
            if (Math.abs(StarFray.ship.getX() - zoneX) < StarFray.halfWidth
                    && Math.abs(StarFray.ship.getY() - zoneY) < StarFray.halfHeight) {
                firing = true;
                bulletX = zoneX;
                bulletY = zoneY;
                travelled = 0;
            }
            return;
        }

        switch (direction) {
            case 0:
                bulletY -= bulletSpeed;
                break;
            case 1:
                bulletX += bulletSpeed;
                break;
            case 2:
                bulletY += bulletSpeed;
                break;
            default:
                bulletX -= bulletSpeed;
                break;
        }
        travelled += bulletSpeed;

        // Ship coordinates are map pixels less 16
        int tx = (bulletX + 16) >> 4;
        int ty = (bulletY + 16) >> 4;
        int tile = StarFray.levelMap.getTile(tx, ty);
        boolean ownTile = tx == tileX && ty == tileY;
        if ((!ownTile && tile > 0 && StarFray.tileset.hasBitmask(tile)) || travelled > StarFray.screenWidth) {
            firing = false;
        }
    }

    public final void paint(Graphics g, int offX, int offY) {
        if (!alive || !firing) {
            return;
        }

        int left = bulletX - bulletSize / 2 - offX;
        int top = bulletY - bulletSize / 2 - offY;
        g.setColor(0xff8000);
        g.fillRect(left, top, bulletSize, bulletSize);

        // Mark the bullet in the ship's collider, as the map renderer does for solid tiles
        StencilBuffer collider = StarFray.ship.getCollider();
        if (collider.isEnabled()) {
            for (int y = top - collider.originY; y < top - collider.originY + bulletSize; y++) {
                for (int x = left - collider.originX; x < left - collider.originX + bulletSize; x++) {
                    if (x >= 0 && x < collider.width && y >= 0 && y < collider.height) {
                        collider.data[y * collider.width + x] = 1;
                    }
                }
            }
        }
    }
}
