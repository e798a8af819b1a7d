/*
 * Fills triangles one row at a time and can also mark the covered pixels in a StencilBuffer.
 * fillTriangle sorts the vertices by y and calls scanEdge once per edge to record a clipped x for
 * each row in edgeAB, edgeBC and edgeCA. It then draws each row from the long edge CA to AB over
 * the upper rows and to BC over the lower rows. The edge tables are sized to the buffer height and
 * reused from call to call. Outlines are drawn when filling is off or outlining is on.
 */
package com.garvibex.miniengine.graphics2d;

import javax.microedition.lcdui.Graphics;

public final class TriangleRasterizer {

    /**
     * Each table holds one x per row. Only rows 0 to bufferHeight - 1 are ever written.
     */
    int[] edgeAB;
    int[] edgeBC;
    int[] edgeCA;
    private int bufferWidth;
    private int bufferHeight;
    private boolean filled;
    private boolean outlined;

    // loop variables
    int px;
    int qx;
    int row;
    int minX;
    int maxX;
    int cursor;
    int tmp;

    public TriangleRasterizer(int wid, int hi) {

        bufferWidth = wid;
        bufferHeight = hi;

        filled = true;
        outlined = false;
        edgeAB = new int[hi];
        edgeBC = new int[hi];
        edgeCA = new int[hi];
    }

    public final void fillTriangle(Graphics g, int[] xPoints, int[] yPoints, StencilBuffer stencil) {

        int x1 = xPoints[0];
        int x2 = xPoints[1];
        int x3 = xPoints[2];
        int y1 = yPoints[0];
        int y2 = yPoints[1];
        int y3 = yPoints[2];

        if (filled) {

            // sort vertices
            int ty, tx;
            // Three compare-and-swap steps leave y1 <= y2 <= y3, and each x moves with its y.
            if (y1 > y2) {
                ty = y1;
                tx = x1;
                y1 = y2;
                x1 = x2;
                y2 = ty;
                x2 = tx;
            }
            if (y1 > y3) {

                ty = y1;
                tx = x1;
                y1 = y3;
                x1 = x3;
                y3 = ty;
                x3 = tx;
            }
            if (y2 > y3) {

                ty = y2;
                tx = x2;
                y2 = y3;
                x2 = x3;
                y3 = ty;
                x3 = tx;
            }

            // scan edges
            scanEdge(x1, y1, x2, y2, edgeAB);
            scanEdge(x2, y2, x3, y3, edgeBC);
            scanEdge(x3, y3, x1, y1, edgeCA);

            // Each half runs only over its own rows inside the buffer, so the edge tables are read
            // only where scanEdge has just written them.
            int startY = (y1 < 0) ? 0 : y1;
            int midY = (y2 < 0) ? 0 : y2;
            // The row ranges are clamped to the buffer, so the tables are indexed in range.
            int endY = (y3 >= bufferHeight) ? bufferHeight - 1 : y3;
            int upperEndY = (y2 >= bufferHeight) ? bufferHeight - 1 : y2;

            int y = startY;

            while (y <= upperEndY) {

                // The span is drawn in whatever colour the caller has set.
                g.drawLine(edgeAB[y], y, edgeCA[y], y);

                if (stencil != null) {
                    //stencil
                    // draw pixels of stencil buffer

                    px = edgeAB[y];
                    qx = edgeCA[y];
                    // Stencil rows and columns are relative to the stencil origin. The span ends
                    // are ordered below because CA may lie on either side.
                    row = y - stencil.originY;

                    if (row >= 0 && row < stencil.height) {

                        minX = px - stencil.originX;
                        maxX = qx - stencil.originX;

                        if (minX > maxX) {
                            tmp = minX;
                            minX = maxX;
                            maxX = tmp;
                        }

                        // A span is skipped when it lies wholly left or right of the stencil.
                        if ((maxX >= 0) && (minX < stencil.width)) {
                            for (cursor = minX; cursor <= maxX; cursor++) {
                                if (cursor >= 0 && cursor < stencil.width && row >= 0 && row < stencil.height) {
                                    // check previous stencil shaded polygon for dirty

                                    if (stencil.data[cursor + (row * stencil.width)] == 1) {
                                        stencil.dirty = true;
                                    }

                                    stencil.data[cursor + (row * stencil.width)] = 3;

                                }
                            }
                        }
                    }
                }

                y++;
            }

            // the middle row is scanned again for the lower half
            y = midY;

            while (y <= endY) {

                g.drawLine(edgeCA[y], y, edgeBC[y], y);

                if (stencil != null) {
                    //stencil
                    // draw pixels of stencil buffer

                    px = edgeCA[y];
                    qx = edgeBC[y];
                    row = y - stencil.originY;

                    if (row >= 0 && row < stencil.height) {

                        minX = px - stencil.originX;
                        maxX = qx - stencil.originX;

                        if (minX > maxX) {
                            tmp = minX;
                            minX = maxX;
                            maxX = tmp;
                        }

                        if ((maxX >= 0) && (minX < stencil.width)) {
                            for (cursor = minX; cursor <= maxX;) {
                                if (cursor >= 0 && cursor < stencil.width && row >= 0 && row < stencil.height) {

                                    if (stencil.data[cursor + (row * stencil.width)] == 1) {
                                        stencil.dirty = true;

                                    }
                                    stencil.data[cursor + (row * stencil.width)] = 3;

                                }
                                cursor++;
                            }
                        }
                    }
                }

                y++;
            }
            // The fill leaves the colour black, and the outline below draws in it.
            g.setColor(0x000000);
        }
        if (!filled || outlined) {

            // The sorted vertices trace the same triangle, so the outline matches the fill.
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x2, y2, x3, y3);
            g.drawLine(x3, y3, x1, y1);
        }

    }

    /**
     * Walks the edge from (x0, y0) to (x1, y1) with integer error steps and writes the clipped x
     * for each row it visits. On a shallow edge one row is visited several times and the last x
     * written wins. For example, (0, 0) to (6, 2) leaves 1, 4 and 6 in rows 0, 1 and 2.
     */
    private final void scanEdge(int x0, int y0, int x1, int y1, int edge[]) {

        int acc;
        int term;
        int majorStepY;
        int majorStepX;
        int x = x0;
        int y = y0;
        int minorStepX;
        int minorStepY;
        int high;

        int xLength = Math.abs(x1 - x0);
        int yLength = Math.abs(y1 - y0);

        if (x1 >= x0) {
            minorStepX = 1;
            majorStepX = 1;
        } else {
            minorStepX = -1;
            majorStepX = -1;
        }

        if (y1 >= y0) {
            minorStepY = 1;
            majorStepY = 1;
        } else {
            minorStepY = -1;
            majorStepY = -1;
        }

        // The longer axis takes a step on every pass. The shorter one steps only when acc reaches
        // high, and acc starts at half of high so those steps are centred.
        if (xLength >= yLength) {
            minorStepX = 0;
            majorStepY = 0;
            high = xLength;
            acc = high / 2;
            term = yLength;
        } else {
            majorStepX = 0;
            minorStepY = 0;
            high = yLength;
            acc = high / 2;
            term = xLength;
            // xLength becomes the step count, so the loop runs one more time than the longer axis
            // length.
            xLength = yLength;
        }

        for (int i = 0; i <= xLength; i++) {

            acc += term;

            // Rows outside the buffer are skipped and x is clamped to 0 to bufferWidth - 1, so the
            // drawn spans stay on screen.
            if (y >= 0 && y < bufferHeight) {

                if (x < 0) {
                    edge[y] = 0;
                } else if (x > bufferWidth - 1) {
                    edge[y] = bufferWidth - 1;
                } else {
                    edge[y] = x;
                }
            }

            if (acc >= high) {
                acc -= high;
                x += minorStepX;
                y += minorStepY;
            }

            x += majorStepX;
            y += majorStepY;
        }
    }
}
