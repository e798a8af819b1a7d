package com.welnovan.starFray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.garvibex.miniengine.graphics2d.MonoImage;
import com.garvibex.miniengine.graphics2d.StarField;
import com.garvibex.miniengine.graphics2d.StencilBuffer;
import com.garvibex.miniengine.graphics2d.TextPager;
import com.garvibex.miniengine.graphics2d.TriangleRasterizer;
import com.garvibex.miniengine.license.LicenseChecker;
import com.garvibex.miniengine.license.OdfFile;
import com.garvibex.miniengine.map2d.MapRenderer;
import com.garvibex.miniengine.map2d.TileMap;
import com.garvibex.miniengine.map2d.Tileset;

/**
 * The engine's rules that the jobs rest on: loaders, masks, the pager, the rasterizer's stencil,
 * the star field's mask, the map renderer's sprite marks and the licence check. The phone is
 * started once for its images and fonts.
 */
public class EngineTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void mapLoaderReadsRawAndRunLengthLayersAndEntries() {
        TileMap raw = new TileMap(128, 128);
        raw.load("/2.map", 2500);
        assertEquals(11, raw.getWidth());
        assertEquals(40, raw.getHeight());
        assertEquals(3, raw.getTile(4, 5));
        assertEquals(38, raw.getTile(0, 18));
        assertEquals(-1, raw.getTile(11, 0));
        assertEquals(125, raw.getEntryValue(5, 2));
        assertEquals(1, raw.getEntryValue(5, 5));
        assertEquals(0, raw.getEntryValue(6, 6));

        // Runs of 5 x 1, 3 x 2, 4 x 0 over 4 x 3 cells, wrapping rows
        TileMap rle = new TileMap(8, 8);
        rle.load("/rle.map", 100);
        assertEquals(1, rle.getTile(3, 0));
        assertEquals(1, rle.getTile(0, 1));
        assertEquals(2, rle.getTile(1, 1));
        assertEquals(2, rle.getTile(3, 1));
        assertEquals(0, rle.getTile(0, 2));
        assertEquals(7, rle.getEntryValue(1, 1));
        assertEquals(127, rle.getEntryValue(3, 2));

        rle.replaceTile(7, 0);
        assertEquals(0, rle.getTile(0, 0));
        assertEquals(0, rle.getTile(1, 1));
        assertEquals(1, rle.getTile(1, 0));
    }

    @Test
    public void tilesetMasksPackBitsTopFirst() {
        Tileset tiles = new Tileset(3);
        tiles.loadBitmasks("/test.tbm", 64);
        assertFalse(tiles.hasBitmask(0));
        assertTrue(tiles.hasBitmask(1));
        assertEquals(0x8001ff00, tiles.getBitmask(1)[0]);

        // An image of 896 tiles of 4 x 4 fills the 3 slots there are and passes over the rest
        Tileset many = new Tileset(3);
        many.loadTileset("/tileset.png", 4, 4, 3);
        assertNotNull(many.getImage(2));
    }

    @Test
    public void monoImageLoadsBitsAndReportsBadFiles() {
        MonoImage image = new MonoImage();
        image.load("/test.ibm", 64);
        assertFalse(image.isFailed());
        assertEquals(8, image.getWidth());
        assertEquals(4, image.getHeight());
        assertEquals(0x8001ff00, image.getPixels()[0]);

        // 136 x 1: the size bytes are unsigned; 17 bytes fill 4 words and the top byte of a fifth
        image.load("/wide.ibm", 64);
        assertEquals(136, image.getWidth());
        assertEquals(0x01000000, image.getPixels()[4]);

        image.load("/test.tbm", 64);
        assertTrue(image.isFailed());
        assertEquals("Not an ibm file", image.getErrorMessage());
        image.load("/missing.ibm", 64);
        assertEquals("Error reading ibm file", image.getErrorMessage());
    }

    @Test
    public void textPagerColoursAndPagesOnlyWhileTextRemains() {
        String text = "%1RRRR*%2GGGG*";
        for (int i = 0; i < 20; i++) {
            text += "line " + i + "*";
        }
        TextPager pager = new TextPager(Font.getDefaultFont(), text, "head", "foot", 176, 176);
        int[] first = draw(pager);
        assertTrue(Arrays.stream(first).anyMatch(c -> (c & 0xffffff) == 0xff0000));
        assertTrue(Arrays.stream(first).anyMatch(c -> (c & 0xffffff) == 0x00ff00));

        // A page that holds the whole text does not move on
        TextPager single = new TextPager(Font.getDefaultFont(), "one*two*", "head", "foot", 176, 176);
        int[] page = draw(single);
        single.setMode(1);
        single.update();
        assertArrayEquals(page, draw(single));

        // A line at a time through 150 lines, past the 100 first kept, and back to the start
        String lines = "";
        for (int i = 0; i < 150; i++) {
            lines += i + "*";
        }
        TextPager longText = new TextPager(Font.getDefaultFont(), lines, "head", "foot", 176, 176);
        turn(longText, 1, 120);
        assertTrue((Integer) Phone.get(TextPager.class, longText, "pageStart") > 300);
        turn(longText, 2, 120);
        assertEquals(0, Phone.get(TextPager.class, longText, "pageStart"));

        // A code or a lone '%' at the very end, and a first word wider than the screen
        draw(new TextPager(Font.getDefaultFont(), "one*%1", "head", "foot", 176, 176));
        draw(new TextPager(Font.getDefaultFont(), "one*%", "head", "foot", 176, 176));
        draw(new TextPager(Font.getDefaultFont(), "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW*", "head", "foot", 176, 176));
    }

    private static void turn(TextPager pager, int mode, int times) {
        for (int i = 0; i < times; i++) {
            pager.setMode(mode);
            pager.update();
            draw(pager);
        }
    }

    private static int[] draw(TextPager pager) {
        Image image = Image.createImage(176, 176);
        pager.draw(image.getGraphics(), 0, 0, null);
        return pixels(image);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void rasterizerMarksStencilAndDirtiesOnlyOverOnes() {
        TriangleRasterizer rasterizer = new TriangleRasterizer(40, 40);
        Graphics g = Image.createImage(40, 40).getGraphics();
        StencilBuffer stencil = new StencilBuffer(10, 10, 10, 10);
        stencil.data[5 * 10 + 5] = 1;

        // Right of the 1 at screen (15, 15): marked, not dirty
        rasterizer.fillTriangle(g, new int[] {16, 19, 19}, new int[] {10, 10, 19}, stencil);
        assertFalse(stencil.dirty);
        assertEquals(3, stencil.data[9 * 10 + 19 - 10]);
        assertEquals(1, stencil.data[5 * 10 + 5]);

        rasterizer.fillTriangle(g, new int[] {12, 39, 12}, new int[] {0, 0, 39}, stencil);
        assertTrue(stencil.dirty);
        assertEquals(3, stencil.data[5 * 10 + 5]);

        stencil.clear();
        assertFalse(stencil.dirty);
        assertEquals(0, stencil.data[5 * 10 + 5]);

        // Rows that run across the whole stencil from outside both of its sides, in a triangle's
        // upper half and in its lower half
        stencil.data[5 * 10 + 5] = 1;
        rasterizer.fillTriangle(g, new int[] {20, 0, 39}, new int[] {10, 19, 19}, stencil);
        assertTrue(stencil.dirty);
        stencil.clear();
        stencil.data[5 * 10 + 5] = 1;
        rasterizer.fillTriangle(g, new int[] {0, 39, 20}, new int[] {0, 0, 39}, stencil);
        assertTrue(stencil.dirty);

        // A triangle whose lower corners lie below the buffer draws no row from an earlier
        // triangle's edge (x 0 at row 39)
        rasterizer.fillTriangle(g, new int[] {0, 0, 0}, new int[] {0, 20, 39}, null);
        StencilBuffer bottom = new StencilBuffer(0, 30, 40, 10);
        rasterizer.fillTriangle(g, new int[] {30, 30, 30}, new int[] {35, 50, 60}, bottom);
        assertEquals(3, bottom.data[9 * 40 + 30]);
        assertEquals(0, bottom.data[9 * 40 + 5]);
    }

    @Test
    public void starFieldHidesStarsUnderMask() {
        StarField stars = new StarField(176, 176);
        MonoImage mask = new MonoImage();
        mask.load("/test.ibm", 64);
        stars.setMask(mask, 84, 86);

        // A star on each of the mask's 8 x 4 pixels: at depth 500, x and y project to -x/10 and -y/10
        // from the centre (88, 88)
        int[] xs = (int[]) Phone.get(StarField.class, stars, "xs");
        int[] ys = (int[]) Phone.get(StarField.class, stars, "ys");
        int[] zs = (int[]) Phone.get(StarField.class, stars, "zs");
        for (int i = 0; i < xs.length; i++) {
            int pixel = i % 32;
            xs[i] = -10 * (pixel % 8 - 4) << 14;
            ys[i] = -10 * (pixel / 8 - 2) << 14;
            zs[i] = 500 << 14;
        }
        Image image = Image.createImage(176, 176);
        image.getGraphics().fillRect(0, 0, 176, 176);
        stars.render(image.getGraphics());
        int[] rgb = pixels(image);

        // Mask rows 10000000, 00000001, 11111111, 00000000: a set bit hides its star
        for (int pixel = 0; pixel < 32; pixel++) {
            boolean hidden = 0x8001ff00 << pixel < 0;
            boolean lit = (rgb[(86 + pixel / 8) * 176 + 84 + pixel % 8] & 0xffffff) != 0;
            assertEquals("pixel " + pixel, !hidden, lit);
        }
    }

    @Test
    public void mapRendererWritesTileMasksIntoSpriteAndWraps() {
        Tileset tiles = new Tileset(3);
        tiles.loadTileset("/tiles.png", 8, 4, 3);
        tiles.loadBitmasks("/test.tbm", 64);
        TileMap map = new TileMap(8, 8);
        map.load("/rle.map", 100);
        MapRenderer renderer = new MapRenderer(32, 12, 8, 4, 8, 2, 1);
        renderer.setTileset(tiles);
        renderer.setTileMap(map);
        StencilBuffer sprite = new StencilBuffer(0, 0, 32, 12);
        renderer.addSprite(sprite);
        Graphics g = Image.createImage(32, 12).getGraphics();

        // Tile (0, 0) at the sprite's corner: mask rows 10000000, 00000001, 11111111, 00000000
        Arrays.fill(sprite.data, (byte) 5);
        renderer.draw(g);
        byte[] marked = sprite.data.clone();
        assertEquals(1, marked[0]);
        assertEquals(0, marked[1]);
        assertEquals(1, marked[32 + 7]);
        assertEquals(1, marked[2 * 32 + 3]);
        assertEquals(0, marked[3 * 32 + 3]);
        assertEquals(1, marked[4 * 32]);
        // Tile value 2 has no mask and row 2 is empty: untouched
        assertEquals(5, marked[5 * 32 + 9]);
        assertEquals(5, marked[9 * 32]);

        // One map width (32 pixels) further right: off the map, unless the view wraps
        Arrays.fill(sprite.data, (byte) 5);
        renderer.setOffset(40, 2);
        renderer.draw(g);
        byte[] untouched = new byte[32 * 12];
        Arrays.fill(untouched, (byte) 5);
        assertArrayEquals(untouched, sprite.data);

        Arrays.fill(sprite.data, (byte) 5);
        renderer.setWrapHorizontal(true);
        renderer.setOffset(40, 2);
        renderer.draw(g);
        assertArrayEquals(marked, sprite.data);

        // A sprite wholly inside tile (0, 0), over its mask rows 00000001 and 11111111
        MapRenderer inner = new MapRenderer(32, 12, 8, 4, 8, 2, 1);
        inner.setTileset(tiles);
        inner.setTileMap(map);
        StencilBuffer small = new StencilBuffer(2, 1, 3, 2);
        inner.addSprite(small);
        inner.draw(g);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 1}, small.data);
    }

    @Test
    public void licenceKeyFromPropertiesAndFileChecks() {
        String[] names = {"microedition.platform", "device.model", "com.sonyericsson.imei", "phone.imei", "com.siemens.IMEI"};
        String[] old = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            old[i] = System.setProperty(names[i], "a");
        }
        try {
            // (97 + 4) * 8 = 808 a property, 4040 in all: padded with 9, 8
            assertEquals("404098", new LicenseChecker(0).getLicenseKey());
            assertEquals("123860", new LicenseChecker(1234567).getLicenseKey());
            assertEquals("596098", new LicenseChecker(-10000).getLicenseKey());
        } finally {
            for (int i = 0; i < names.length; i++) {
                if (old[i] == null) {
                    System.clearProperty(names[i]);
                } else {
                    System.setProperty(names[i], old[i]);
                }
            }
        }

        // A licence file's title is what the check compares with the key; a corrupt file has none
        OdfFile file = new OdfFile();
        assertTrue(file.load("/nomatch.odf"));
        assertEquals("abc", file.getTitle());
        OdfFile corrupt = new OdfFile();
        assertFalse(corrupt.load("/corrupt.odf"));
        assertEquals("", corrupt.getTitle());
    }
}
