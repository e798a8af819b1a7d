package com.welnovan.starFray;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A burst of square particles from one origin. restart sends every particle out from the origin
 * with a random speed and a random life of between half and all of the full life, so the burst
 * thins out as it ages; status is 10 while any particle lives and 0 once all are gone. Positions
 * and speeds have 14 fraction bits; gravity is added to each vertical speed every update.
 */
public final class ParticleSystem {
    private static int spread = 2 << 14;            // Top speed on each axis: 2 pixels an update

    public int status;                              // 10 running, 0 finished
    public int activeParticles;                     // Particles still alive
    private int count;
    private int size;                               // Side of each particle in pixels
    private int life;                               // Full life in updates
    private int gravity;
    private int color;
    private int originX;
    private int originY;
    private int[] xs;
    private int[] ys;
    private int[] speedXs;
    private int[] speedYs;
    private int[] ages;                             // Updates left for each particle
    private Random random = new Random();

    // The ship's debris
    public ParticleSystem() {
        this(16, 2, 20, 0, 0xffffff);
    }

    public ParticleSystem(int count, int size, int life, int gravity, int color) {
        this.count = count;
        this.size = size;
        this.life = life;
        this.gravity = gravity;
        this.color = color;
        xs = new int[count];
        ys = new int[count];
        speedXs = new int[count];
        speedYs = new int[count];
        ages = new int[count];
    }

    public final void setColor(int c) {
        color = c;
    }

    /**
     * Sets the origin; with moveParticles every particle is moved there too.
     */
    public final void setPosition(int x, int y, boolean moveParticles) {
        originX = x;
        originY = y;
        if (moveParticles) {
            for (int i = 0; i < count; i++) {
                xs[i] = x << 14;
                ys[i] = y << 14;
            }
        }
    }

    // A new burst from the origin
    public final void restart() {
        for (int i = 0; i < count; i++) {
            xs[i] = originX << 14;
            ys[i] = originY << 14;
            speedXs[i] = random.nextInt() % spread;
            speedYs[i] = random.nextInt() % spread;
            ages[i] = life / 2 + random.nextInt(life / 2 + 1);
        }
        activeParticles = count;
        status = 10;
    }

    public final void update() {
        if (status != 10) {
            return;
        }

        activeParticles = 0;
        for (int i = 0; i < count; i++) {
            if (ages[i] > 0) {
                xs[i] += speedXs[i];
                ys[i] += speedYs[i];
                speedYs[i] += gravity;
                ages[i]--;
                if (ages[i] > 0) {
                    activeParticles++;
                }
            }
        }
        if (activeParticles == 0) {
            status = 0;
        }
    }

    public final void paint(Graphics g, int offX, int offY) {
        g.setColor(color);
        for (int i = 0; i < count; i++) {
            if (ages[i] > 0) {
                g.fillRect((xs[i] >> 14) - offX, (ys[i] >> 14) - offY, size, size);
            }
        }
    }
}
