import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.DataMatrix;

class DataMatrixTest {
    private static DataMatrix symbol(String text, int size) {
        DataMatrix symbol = new DataMatrix();
        symbol.setPreferredSize(size);
        symbol.setContent(text);
        return symbol;
    }

    private static ImageSource source(BufferedImage image) {
        return new ImageSource() {
            public int getWidth() { return image.getWidth(); }
            public int getHeight() { return image.getHeight(); }
            public int getPixel(int x, int y) {
                return x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight() ? 255 : image.getRGB(x, y) & 0xff;
            }
            public void readColumn(int x, int[] data) { }
            public void readRow(int y, int[] data) { }
        };
    }

    /** The symbol's outer corners in the drawn image, clockwise from the image's top left. */
    private static DoublePoint[] outline(BufferedImage image, int scale) {
        int w = image.getWidth() - 20 * scale, h = image.getHeight() - 20 * scale, m = 10 * scale;
        return new DoublePoint[] {new DoublePoint(m, m), new DoublePoint(m + w, m),
            new DoublePoint(m + w, m + h), new DoublePoint(m, m + h)};
    }

    @Test
    void showsTheTextWithDataMatrixChosen() {
        String text = "Lot 88-A / exp 2027-03";
        assertArrayEquals(new String[] {text},
            Emulator.decode(Emulator.draw(symbol(text, 0), 3), Emulator.hints("dataMatrix")));
    }

    /** The image turned clockwise by degrees on a white page large enough to hold it. */
    private static BufferedImage turn(BufferedImage image, int degrees) {
        int side = (int) Math.hypot(image.getWidth(), image.getHeight());
        BufferedImage turned = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = turned.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, side, side);
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.rotate(Math.toRadians(degrees), side / 2.0, side / 2.0);
        g.drawImage(image, (side - image.getWidth()) / 2, (side - image.getHeight()) / 2, null);
        g.dispose();
        return turned;
    }

    @Test
    void readsALargeTurnedDamagedSymbol() {
        String text = "Multi-region symbol: four by four data regions of 14x14 modules, read region by region.";
        BufferedImage image = turn(Emulator.draw(symbol(text, 16), 2), 30);
        // a 5x5 block of modules turned over near the middle
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                image.setRGB(image.getWidth() / 2 + x, image.getHeight() / 2 + y, ~image.getRGB(image.getWidth() / 2 + x, image.getHeight() / 2 + y));
        assertArrayEquals(new String[] {text}, Emulator.decode(image, Emulator.hints("dataMatrix")));
    }

    @Test
    void findsSizeAndOrientation() {
        // 10x10, 32x32 with four regions, 8x18 and 16x48, turned by each quarter
        int[] sizes = {1, 10, 25, 30};
        for (int size : sizes) {
            BufferedImage image = Emulator.draw(symbol("42", size), 2);
            for (int turns = 0; turns < 4; turns++) {
                BufferedImage turned = Emulator.rotate(image, turns);
                assertArrayEquals(new int[] {size - 1, turns},
                    RegionDecodeTask.findSize(source(turned), 128, outline(turned, 2)), size + "/" + turns);
            }
        }
        // a corner two pixels out is moved back onto the symbol
        BufferedImage image = Emulator.draw(symbol("42", 4), 2);
        DoublePoint[] exact = outline(image, 2), quad = outline(image, 2);
        quad[2].x += 2;
        quad[2].y += 2;
        assertArrayEquals(new int[] {3, 0}, RegionDecodeTask.findSize(source(image), 128, quad));
        for (int k = 0; k < 4; k++) assertTrue(quad[k].distanceTo(exact[k]) < 1.5, "corner " + k + ": " + quad[k]);
    }

    @Test
    void readsCodewordsInPlacementOrderForEverySize() throws Exception {
        Method codewords = DataMatrix.class.getDeclaredMethod("getCodewords");
        codewords.setAccessible(true);
        for (int size = 1; size <= 30; size++) {
            DataMatrix symbol = symbol("" + size, size);
            BufferedImage image = Emulator.draw(symbol, 1);
            int rows = RegionDecodeTask.ROWS[size - 1], cols = RegionDecodeTask.COLS[size - 1];
            int h = RegionDecodeTask.REGION_ROWS[size - 1], w = RegionDecodeTask.REGION_COLS[size - 1];
            int down = rows / (h + 2), across = cols / (w + 2);
            int[][] modules = new int[down * h][across * w];
            for (int y = 0; y < down * h; y++)
                for (int x = 0; x < across * w; x++) {
                    int px = 10 + x / w * (w + 2) + x % w + 1, py = 10 + y / h * (h + 2) + y % h + 1;
                    modules[y][x] = (image.getRGB(px, py) & 0xff) < 128 ? 1 : 0;
                }
            int[] read = RegionDecodeTask.placement(modules);
            int[] expected = (int[]) codewords.invoke(symbol);
            // okapibarcode gives one block's codewords for symbols of several blocks
            if (expected.length == read.length) assertArrayEquals(expected, read, "size " + size);
            assertEquals(0, new ReedSolomonDecoder(5).decode(read, size - 1), "size " + size);
        }
    }

    // Appends C40, Text or X12 values three to two codewords.
    private static void triples(java.util.List<Integer> cw, int... v) {
        for (int k = 0; k < v.length; k += 3) {
            int value = 1600 * v[k] + 40 * v[k + 1] + v[k + 2] + 1;
            cw.add(value / 256);
            cw.add(value % 256);
        }
    }

    @Test
    void decodesEachEncodation() {
        java.util.List<Integer> cw = new java.util.ArrayList<>();
        // ASCII: "A", the digit pair 12, an upper shifted 0xE9
        cw.addAll(java.util.Arrays.asList(66, 142, 235, 106));
        // C40: "AB1", shift 2 ".", shift 3 "c", " A", unlatch
        cw.add(230);
        triples(cw, 14, 15, 5, 1, 13, 2, 3, 3, 14);
        cw.add(254);
        // Text: "ab", shift 3 "N", " 0", unlatch
        cw.add(239);
        triples(cw, 14, 15, 2, 14, 3, 4);
        cw.add(254);
        // X12: CR "*> 0Z", unlatch
        cw.add(238);
        triples(cw, 0, 1, 2, 3, 4, 39);
        cw.add(254);
        // EDIFACT: "=AB" and the unlatch 31 in three codewords
        cw.add(240);
        int packed = 61 << 18 | 1 << 12 | 2 << 6 | 31;
        cw.addAll(java.util.Arrays.asList(packed >> 16, packed >> 8 & 255, packed & 255));
        // Base 256: the length 2, then 0 and 200, randomized by position
        cw.add(231);
        for (int b : new int[] {2, 0, 200}) cw.add((b + 149 * (cw.size() + 1) % 255 + 1) % 256);
        // ASCII "z", a pad and what follows it
        cw.addAll(java.util.Arrays.asList(123, 129, 66));
        int[] codewords = cw.stream().mapToInt(Integer::intValue).toArray();
        assertEquals("A12\u00e9AB1.c AabN 0\r*> 0Z=AB\u0000\u00c8z", RegionDecodeTask.decodeData(codewords, codewords.length));
        // EDIFACT ending with fewer than three codewords left: they are ASCII
        int edifact = 1 << 18 | 2 << 12 | 3 << 6 | 4;
        assertEquals("ABCDG", RegionDecodeTask.decodeData(new int[] {240, edifact >> 16, edifact >> 8 & 255, edifact & 255, 72}, 5));
        assertNull(RegionDecodeTask.decodeData(new int[] {66, 0}, 2));
    }
}
