/*
 * Animates a field of stars flying toward the viewer, with positions held in fixed point with 14
 * fraction bits. update moves every star nearer by speed depth units per second of time since the
 * previous update or resetTimer, and respawns any star that reaches the viewer. render projects
 * each star onto the screen and hides stars whose mask bit is set when a MonoImage mask is active.
 * It shades visible stars by depth and respawns any star projected off screen. setMask turns the
 * mask on and stop turns it off.
 */
package com.garvibex.miniengine.graphics2d;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import com.garvibex.miniengine.maths.ByteConverter;

public final class StarField {

    private static int starCount = 50;
    private static int baseSpeed = 250;
    private int[] xs;
    private int[] ys;
    private int[] zs;
    private Random random;
    private int speed;
    private int count;
    private int width;
    private int height;
    private int index;
    private long elapsed;
    private long lastTime;
    private int px;
    private int py;
    private MonoImage mask;
    private boolean active;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private boolean visible;
    private int maskWord;
    private int maskBit;
    private int alpha;

    public StarField(int wid, int hi) {

        random = new Random();

        width = wid;
        height = hi;

        speed = baseSpeed;
        count = starCount;

        xs = new int[count];
        ys = new int[count];
        zs = new int[count];

        for (index = 0; index < count; index++) {
            // x and y are drawn from -499 to 500 and z from 100 to 999, then shifted into fixed
            // point. Math.abs of a remainder by 1000 is never negative.
            xs[index] = (500 - (Math.abs(random.nextInt() % 1000))) << 14;
            ys[index] = (500 - (Math.abs(random.nextInt() % 1000))) << 14;
            zs[index] = (100 + (Math.abs(random.nextInt() % 900))) << 14;
        }

        active = false;
        elapsed = 0;
        this.resetTimer();
    }

    public final void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    
    /**
     * The mask rectangle takes its size from the image, so the image should already be loaded when
     * this is called.
     */
    public final void setMask(MonoImage image, int x, int y) {
        mask = image;
        clipX = x;
        clipY = y;
        clipW = mask.getWidth();
        clipH = mask.getHeight();
        active = true;
    }

    public final void stop() {
        active = false;
    }

    public final void render(Graphics g) {

        g.setColor(0xe0e0e0);

        for (index = 0; index < count; index++) {

            if (zs[index] != 0) {
                // This is a perspective divide scaled by 8192 (half of 1<<14): halving the
                // quotient is the same as multiplying by 8192 and shifting down by 14, and it
                // cannot overflow for near stars. Dividing by a negative depth mirrors the star
                // through the screen centre.
                px = ((xs[index] * 100) / -zs[index]) >> 1;
                py = ((ys[index] * 100) / -zs[index]) >> 1;

                // Continuing the example, a star at x 100 and z 200 gives (100 * 100 / -200) >> 1
                // = -25. On a screen 176 wide it then lands at 88 - 25 = 63.
                py += height / 2;
                px += width / 2;
            }

            // Both edges count as on screen. A star that falls outside, or has zero depth, goes to
            // the else branch and is respawned instead of drawn.
            if (px >= 0 && px <= width && py >= 0 && py <= height && zs[index] != 0) {

                visible = true;

                // stencil
                if (active) {
                    // inside mask rectangle
                    if (px >= clipX && px < (clipX + clipW) && py >= clipY && py < (clipY + clipH)) {
                        // This is the bit index inside the mask, counted row-major. maskWord is
                        // the word and maskBit is the bit within it, where 31 is the most
                        // significant bit.
                        maskWord = (((py - clipY) * clipW) + (px - clipX)) / 32;
                        maskBit = (31 - ((((py - clipY) * clipW) + (px - clipX)) % 32));
                        // The mask word is widened to long, so the test is not upset by the sign
                        // of bit 31. The star is hidden when the masked value equals the table
                        // entry for maskBit.
                        if ((mask.getPixels()[maskWord] & 0xFFFFFFFFL & ByteConverter.POWERS_OF_TWO_32[maskBit]) == ByteConverter.POWERS_OF_TWO_32[maskBit]) {
                            visible = false;
                        }
                    }
                }

                if ((visible == true) && (zs[index] != 0)) {

                    //SHADE
                    alpha = 255 - (zs[index] / 4 >> 14);
                    g.setColor(blendColor(0xFFFFFF, alpha));

                    g.drawLine(px, py, px, py);

                }
            } else {
                xs[index] = (500 - (Math.abs(random.nextInt() % 1000))) << 14;
                ys[index] = (500 - (Math.abs(random.nextInt() % 1000))) << 14;
                zs[index] = (100 + (Math.abs(random.nextInt() % 900))) << 14;
            }
        }
    }

    /**
     * Scales each 8-bit channel of color by factor / 256. The 127 shortcut masks off each
     * channel's low bit before one shift, so no bit spills into the channel below. For example,
     * factor 128 on white gives channels of 127.
     */
    private final int blendColor(int color, int factor) {

        if (factor == 0) {
            return 0;
        }
        if (factor == 255) {
            return color;
        }

        if (factor == 127) {
            return (color & 0xfefefe) >> 1;
        }

        return 0xff000000
                | ((((color >> 16) & 0xff) * factor) >> 8) << 16
                | ((((color >> 8) & 0xff) * factor) >> 8) << 8
                | (((color & 0xff) * factor) >> 8);
    }

    public final void update() {

        // A long pause without resetTimer produces one large jump in depth.
        elapsed = System.currentTimeMillis() - lastTime;
        lastTime = System.currentTimeMillis();

        for (int i = 0; i < count; i++) {

            try {
                // At speed 250 the step is (250 << 14) / 1000 = 4096 per millisecond, a quarter of
                // a depth unit, which adds up to 250 units per second.
                zs[i] -= ((speed << 14) / 1000) * (int) elapsed;

                // A star at or past the viewer is given a new random position, like in the
                // constructor.
                if (zs[i] <= 0) {
                    xs[i] = (500 - (Math.abs(random.nextInt() % 1000))) << 14;
                    ys[i] = (500 - (Math.abs(random.nextInt() % 1000))) << 14;
                    zs[i] = (100 + (Math.abs(random.nextInt() % 900))) << 14;
                }
            } catch (Exception ex) {
            }
        }
    }
}
