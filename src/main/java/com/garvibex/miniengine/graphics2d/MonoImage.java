/*
 * Loads a one-bit-per-pixel image from a classpath resource into packed int words. load reads the
 * resource into a byte buffer of caller-given size, checks fixed header bytes at offsets 0 to 5,
 * takes width and height from bytes 7 and 8, then packs the following bytes four to a word, first
 * byte highest. Failures set failed and errorMessage instead of throwing. getPixels is null until
 * a load gets past the header check, and again after clear.
 */
package com.garvibex.miniengine.graphics2d;

import java.io.InputStream;

public final class MonoImage {

    private int width = 0;
    private int height = 0;
    /**
     * Byte k of the pixel data lands in word k / 4 at shift 24 - 8 * (k % 4).
     */
    private int[] pixels;
    private int dataLength;
    private int wordCount;
    private String errorMessage = "";
    private boolean failed = false;

    public MonoImage() {
    }

    public final void clear() {
        pixels = null;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int[] getPixels() {
        return pixels;
    }

    /**
     * The whole file is expected to fit in the length given. Reads go on until the file ends or
     * the buffer is full.
     */
    public final void load(String uri, int length) {

        // These are reset first so that a failed load leaves no image from an earlier call.
        // errorMessage keeps its old text until the next failure.
        failed = false;
        pixels = null;
        byte[] bb;
        int bytePos = 0;
        InputStream myInputStream = this.getClass().getResourceAsStream(uri);
        try {
            // The buffer is always length bytes long. If the file is shorter, its tail stays zero
            // and is parsed as image data.
            bb = new byte[length];
            int got = 0;
            int n;
            // read may return fewer bytes than asked, so the loop keeps filling from offset got
            // until the buffer is full or read returns -1 at end of stream.
            while (got < length && (n = myInputStream.read(bb, got, length - got)) > 0) {
                got += n;
            }
            myInputStream.close();
        } catch (Exception ex) {
            failed = true;
            errorMessage = "Error reading ibm file";
            return;
        }

        if (bb.length > 0) {

            // check header
            if ((bb[0] != '*') || (bb[1] != 0) || (bb[2] != 0) || (bb[3] != 3)) {
                failed = true;
                errorMessage = "Not an ibm file";
                return;
            }

            bytePos += 4;

            // A header of the wrong type fails like a wrong header.
            if ((bb[4] != 1) || (bb[5] != 0)) {
                failed = true;
                errorMessage = "Not an ibm file";
                return;
            }

            bytePos += 2;
            // byte 6 is skipped
            bytePos++;

            // Width and height are unsigned bytes, 0 to 255.
            width = bb[bytePos] & 0xFF;
            bytePos++;
            height = bb[bytePos] & 0xFF;
            bytePos++;

            // The sizes follow these formulas as written. For 16 by 10 pixels, 160 bits give 20
            // bytes and 5 words. For 9 by 9, 81 bits give 10 + 1 = 11 bytes and 2 + 3 = 5 words.
            dataLength = ((width * height) / 8) + ((width * height) % 8);
            wordCount = (dataLength / 4) + (dataLength % 4);

            pixels = new int[wordCount];

            if (bytePos < bb.length) {

                for (int t = 0; t < wordCount; t++) {
                    pixels[t] = 0;
                }

                // shiftAmount steps through 24, 16, 8 and 0, so each group of four bytes fills one
                // word from the top byte down.
                int shiftAmount = 24, pixelWord = 0, currentWord = 0;

                for (int t = 0; t < dataLength; t++) {
                    // Past the end of the buffer nothing is read, and the remaining words keep the
                    // zeros set above.
                    if (bytePos < bb.length) {

                        int b = bb[bytePos] & 0x000000FF; //get byte
                        bytePos++; //next byte

                        pixelWord += b << shiftAmount;

                        shiftAmount -= 8;

                        if (shiftAmount < 0) {
                            pixels[currentWord] = pixelWord;
                            currentWord++;
                            shiftAmount = 24;
                            pixelWord = 0;
                        }
                    }
                }

                // A partly filled last word is stored here. After 5 bytes, for example,
                // shiftAmount is 16 and word 1 holds only its top byte.
                if (shiftAmount != 24) {
                    pixels[currentWord] = pixelWord;
                }
            }
        }
    }
}
