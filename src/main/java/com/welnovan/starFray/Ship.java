package com.welnovan.starFray;

import javax.microedition.lcdui.Graphics;

import com.garvibex.miniengine.graphics2d.StencilBuffer;
import com.garvibex.miniengine.maths.TrigTable;

/**
 * The player's ship. Its position is in ship coordinates (map pixels less 16) with 14 fraction
 * bits, and so is its speed per update. It is always drawn at the screen point given to the
 * constructor while the map scrolls under it. The collider is a StencilBuffer over the ship's
 * square on screen: the map renderer and the gun bullets write 1 into it where something solid
 * lies, and paint fills the ship's triangle through it, which sets dirty where the two overlap.
 */
public final class Ship {
    private static int size = 20;                   // Side of the collider square in pixels
    private static int nose = 8;                    // Centre to nose tip in pixels
    private static int tail = 7;                    // Centre to each rear corner in pixels
    private static int tailAngle = 140;             // Rear corners, degrees either side of the nose
    private static int turnStep = 18;               // Degrees turned each update: 20 a full turn
    private static int thrustPower = 4;             // TrigTable's sin and cos times this: 1/4 pixel
    private static int gravityScale = 48;           // Level gravity times this: 32 gives 3/32 pixel
    private static int maxSpeed = 4 << 14;          // Top speed on each axis: 4 pixels an update

    public int fixedX;                              // Position, 14 fraction bits
    public int fixedY;
    private int speedX;                             // Speed per update, 14 fraction bits
    private int speedY;
    private int accelX;                             // Extra acceleration per update
    private int accelY;
    private int heading;                            // Degrees: 0 nose up, 90 right
    private int rotation;                           // 0 none, 1 left, 2 right
    private boolean thrust;
    private boolean shield;                         // Plasma brakes
    private int boundWidth;                         // Level size in pixels
    private int boundHeight;
    private int screenX;                            // Where the ship is drawn
    private int screenY;
    private StencilBuffer collider;
    private int[] xs = new int[3];                  // Triangle corners on screen
    private int[] ys = new int[3];

    public Ship(int x, int y) {
        screenX = x;
        screenY = y;
        collider = new StencilBuffer(x - size / 2, y - size / 2, size, size);
    }

    public final StencilBuffer getCollider() {
        return collider;
    }

    public final int getX() {
        return fixedX >> 14;
    }

    public final int getY() {
        return fixedY >> 14;
    }

    public final void setPosition(int x, int y) {
        fixedX = x << 14;
        fixedY = y << 14;
    }

    public final int getHeading() {
        return heading;
    }

    public final void setHeading(int h) {
        heading = h;
    }

    public final void setRotation(int r) {
        rotation = r;
    }

    public final void setThrust(boolean on) {
        thrust = on;
    }

    public final void setShield(boolean on) {
        shield = on;
    }

    public final void setAcceleration(int ax, int ay) {
        accelX = ax;
        accelY = ay;
    }

    public final void resetMotion() {
        speedX = 0;
        speedY = 0;
    }

    // The level's size in pixels; the top stays open
    public final void setBounds(int w, int h) {
        boundWidth = w;
        boundHeight = h;
    }

    // Tip of the nose, in ship coordinates
    public final int getNoseX() {
        TrigTable.setAngle(heading);
        return getX() + (TrigTable.sin * nose >> 10);
    }

    public final int getNoseY() {
        TrigTable.setAngle(heading);
        return getY() - (TrigTable.cos * nose >> 10);
    }

    /**
     * Turns, then applies thrust, brakes, acceleration and gravity (+ pulls down) to the speed,
     * then moves and keeps the ship inside the level's sides and above its bottom.
     */
    public final void update(int gravity) {
        if (rotation == 1) {
            heading -= turnStep;
        } else if (rotation == 2) {
            heading += turnStep;
        }
        heading = (heading + 360) % 360;

        if (thrust) {
            TrigTable.setAngle(heading);
            speedX += TrigTable.sin * thrustPower;
            speedY -= TrigTable.cos * thrustPower;
        }
        if (shield) {
            speedX -= speedX >> 2;
            speedY -= speedY >> 2;
        }
        speedX = clamp(speedX + accelX);
        speedY = clamp(speedY + accelY + gravity * gravityScale);

        fixedX += speedX;
        fixedY += speedY;

        if (getX() < -16) {
            fixedX = -16 << 14;
            speedX = 0;
        } else if (getX() > boundWidth - 16) {
            fixedX = boundWidth - 16 << 14;
            speedX = 0;
        }
        if (getY() > boundHeight) {
            fixedY = boundHeight << 14;
            speedY = 0;
        }
    }

    private static int clamp(int speed) {
        return Math.max(-maxSpeed, Math.min(maxSpeed, speed));
    }

    // Fills the ship's triangle at its screen point through the collider
    public final void paint(Graphics g) {
        corner(0, heading, nose);
        corner(1, heading + tailAngle, tail);
        corner(2, heading - tailAngle, tail);

        g.setColor(0xffffff);
        StarFray.rasterizer.fillTriangle(g, xs, ys, collider);
    }

    private void corner(int i, int angle, int distance) {
        TrigTable.setAngle(angle);
        xs[i] = screenX + (TrigTable.sin * distance >> 10);
        ys[i] = screenY - (TrigTable.cos * distance >> 10);
    }
}
