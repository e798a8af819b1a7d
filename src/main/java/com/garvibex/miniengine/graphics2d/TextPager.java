/*
 * Lays out and draws one page of word-wrapped text between a header bar and a footer bar.
 * renderText walks the text from pageStart. It wraps lines on width or at '*', applies '%' colour
 * codes, and notes in nextPageStart where the second line begins. When at least 100 ms have
 * passed, update either pushes pageStart onto a history stack and moves to nextPageStart (mode 1)
 * or pops back (mode 2), so each tick scrolls by one line. A forward move uses the nextPageStart
 * left by the latest draw, so draw must run between moves.
 */
package com.garvibex.miniengine.graphics2d;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    private String text;

    private String header;
    private String footer;

    private int width;
    private int cursorY;
    private int charIndex;
    private int spaceWidth;
    private int lineHeight;
    private static int widthMargin = 1;
    private static int padding = 1;
    private int bottomLimit;
    String line;
    private int lineCount;
    private int height;
    private int pageStart;
    private int firstLineY;
    private int nextPageStart;
    private Font font;
    private boolean finished;
    private int currentColor;
    private int lineStartIndex;
    private boolean breakFlag;
    private long lastTickTime;
    private int breakCandidate;
    private int[] stack;
    private int stackTop;
    private int stackSize;
    private int mode;
    int lastBreakIndex;

    public TextPager(Font f, String pagetext, String head, String foot, int wid, int hi) {

        width = wid;
        height = hi;
        text = pagetext;
        header = head;
        footer = foot;

        // The width of "W" is the right-hand slack in the wrap test.
        spaceWidth = f.stringWidth("W");
        lineHeight = f.getHeight();

        pageStart = 0;

        // The first line starts just below the header bar.
        firstLineY = (f.getHeight() + padding);

        nextPageStart = 0;
        font = f;
        finished = false;
        // The page-history stack holds 100 entries at first, and pushState doubles it when full.
        stack = new int[100];
        stackTop = 0;
        stackSize = 0;
        mode = 0;
    }

    /**
     * Once the latest render has reached the end of the text, finished is set and the page no
     * longer moves forward. stackSize counts the same entries as stackTop.
     */
    private void pushState() {
        if (!finished) {
            if (stackTop == stack.length) {
                int[] grown = new int[stackTop * 2];
                System.arraycopy(stack, 0, grown, 0, stackTop);
                stack = grown;
            }
            stackTop++;
            stack[stackTop - 1] = pageStart;
            pageStart = nextPageStart;
            stackSize++;
        }
    }

    /**
     * On the first page the stack is empty and nothing changes.
     */
    private void popState() {
        if (stackSize > 0) {
            stackTop--;
            pageStart = stack[stackTop];
            stackSize--;
        }
    }

    public final void setMode(int m) {
        mode = m;

        // Setting the clock back 2 seconds makes the next update act at once instead of waiting
        // 100 ms.
        lastTickTime = System.currentTimeMillis() - 2000;
    }

    public final void reset() {
        pageStart = 0;
        stackTop = 0;
        stackSize = 0;
        mode = 0;

        // After a reset, the next move waits a full 100 ms.
        lastTickTime = System.currentTimeMillis();
    }

    public final void update() {

        if (System.currentTimeMillis() - lastTickTime > 100) {

            lastTickTime = System.currentTimeMillis();

            if (mode == 1) {
                pushState();
            }
            if (mode == 2) {
                popState();
            }
        }
    }

    public final void draw(Graphics g, int x, int y, Font f) {
        // Rendering with drawing on also refreshes nextPageStart and finished for the next update.
        renderText(g, true);
    }

    private void renderText(Graphics g, boolean draw) {
        
        finished = false;
        
        if (draw) {

            // header
            g.setColor(0x505050);
            g.fillRect(0, 0, width, font.getHeight() + padding);
            g.setColor(0xd0d0d0);
            g.drawString(header, width / 2, 0, Graphics.HCENTER | Graphics.TOP);

            // footer
            g.setColor(0x505050);
            g.fillRect(0, height - (font.getHeight() + padding), width, height);
            g.setColor(0xd0d0d0);
            g.drawString(footer, width / 2, height, Graphics.HCENTER | Graphics.BOTTOM);
        }

        bottomLimit = (height - font.getHeight() + padding);

        if (draw) {
            g.setColor(0xFFFFFF);
        }

        cursorY = firstLineY;
        charIndex = pageStart;
        line = "";
        lineCount = 0;
        lineStartIndex = pageStart;

        // Lines are laid out while one more line fits above bottomLimit. With height 208, font
        // height 16 and padding 1, bottomLimit is 193 and lines are placed at y = 17, 34 and so on
        // up to 170, ten lines in all.
        while ((cursorY < (bottomLimit - (lineHeight + padding))) && charIndex < text.length()) {
            
            // A colour code takes two characters. The code character is skipped only when drawing,
            // so in layout-only passes the code character is treated as text.
            // A '%' as the last character is not a code and is treated as text.
            if(text.charAt(charIndex) == '%' && charIndex < text.length() - 1) {
                
                charIndex++;
                
                // The digits 0 to 6 pick a colour, and any other character after '%' selects
                // white.
                switch(text.charAt(charIndex)) {
                    
                    case '0':
                        currentColor = 0x000000;
                        break;
                    case '1':
                        currentColor = 0xFF0000;
                        break;
                    case '2':
                        currentColor = 0x00FF00;
                        break;
                    case '3':
                        currentColor = 0xFFFF00;
                        break;
                    case '4':
                        currentColor = 0x0000FF;
                        break;
                    case '5':
                        currentColor = 0xFF00FF;
                        break;
                    case '6':
                        currentColor = 0x00FFFF;
                        break;
                    default:
                        currentColor = 0xFFFFFF;
                        break;
                }
                
                if(draw) {
                    g.setColor(currentColor);

                    charIndex++;
                }
            }

            // A code at the very end of the text leaves nothing more to lay out.
            if (charIndex >= text.length()) {
                finished = true;
                break;
            }
            
            // '*' ends the line early. It is used up and never drawn.
            if (text.charAt(charIndex) == '*') {

                if (draw) {
                    g.drawString(line, width / 2, cursorY, Graphics.HCENTER | Graphics.TOP);
                }

                cursorY += (lineHeight + padding);
                line = "";
                lineStartIndex = charIndex;
                lineCount++;

                if (lineCount == 1) {
                    nextPageStart = (charIndex + 1);
                }

            } else {

                // Spaces at the start of a line are dropped.
                if ((text.charAt(charIndex) != ' ') || (line.length() != 0)) {
                    line = line + text.charAt(charIndex);
                }


                // A line wraps once it reaches width minus the width of "W" plus widthMargin. For
                // example, width 176 with a 10-pixel "W" wraps at 167 pixels.
                if (font.stringWidth(line) >= ((width - spaceWidth) + widthMargin)) {

                    if (charIndex < (text.length() - 1)) {
                        breakFlag = false;
                        // Backtracking is only needed when the break falls inside a word. If the
                        // next character is a space, '*' or '%', the line is cut here.
                        if ((text.charAt(charIndex + 1) != '%') && (text.charAt(charIndex + 1) != ' ') && (text.charAt(charIndex + 1) != '*')) {
                            breakCandidate = line.length();
                            lastBreakIndex = charIndex;

                            // Scans back to the previous space, no further than the line's start.
                            // breakCandidate shrinks in step, so it becomes the length of the line
                            // up to and including that space.
                            while ((charIndex > lineStartIndex) && (charIndex > pageStart) && (!breakFlag)) {
                                charIndex--;
                                if (line.length() > 0) {
                                    breakCandidate--;
                                }
                                if (text.charAt(charIndex) == ' ') {
                                    breakFlag = true;
                                }
                            }

                            // If no space is found within the line, the word is split where it
                            // overflowed.
                            if (charIndex == lineStartIndex) {
                                charIndex = lastBreakIndex;

                            } else {

                                // Otherwise the line is cut so it ends with that space. Because
                                // charIndex now points at the space, layout resumes just after it.
                                if ((breakCandidate < line.length()) && (breakCandidate > 0)) {
                                    line = line.substring(0, breakCandidate);
                                }
                            }
                        }
                    }

                    if (draw) {

                        g.drawString(line, width / 2, cursorY, Graphics.HCENTER | Graphics.TOP);
                    }

                    cursorY += (lineHeight + padding);
                    line = "";
                    lineStartIndex = charIndex;
                    lineCount++;
                    // Only the first line sets nextPageStart, and the + 1 skips the character the
                    // line broke on.
                    if (lineCount == 1) {
                        nextPageStart = (charIndex + 1);
                    }
                }
            }

            charIndex++;

            // pushState reads finished to stop paging past the end of the text.
            if (charIndex >= text.length()) {
                finished = true;
            }
        }
    }
}
