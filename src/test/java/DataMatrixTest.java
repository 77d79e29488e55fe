import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
            public void writeRow(int y, int[] data) { }
            public void readRow(int y, int[] data) { }
        };
    }

    /** The symbol's outer corners in the drawn image, clockwise from the image's top left. */
    private static DoublePoint[] outline(BufferedImage image, int scale) {
        int w = image.getWidth() - 20 * scale, h = image.getHeight() - 20 * scale, m = 10 * scale;
        return new DoublePoint[] {new DoublePoint(m, m), new DoublePoint(m + w, m),
            new DoublePoint(m + w, m + h), new DoublePoint(m, m + h)};
    }

    /** Decodes the drawn image through RegionDecodeTask, the region being the symbol's outline. */
    private static String decodeRegion(BufferedImage image, int scale) {
        DoublePoint[] c = outline(image, scale);
        int[] xs = new int[4], ys = new int[4];
        for (int k = 0; k < 4; k++) {
            xs[k] = (int) c[k].x;
            ys[k] = (int) c[k].y;
        }
        Roi roi = new Roi(null);
        roi.polygon = new Polygon(xs, ys, 4);
        ImageSource source = source(image);
        PatternDetector detector = new PatternDetector(image.getWidth(), image.getHeight(), null);
        BarCode code = (BarCode) new RegionDecodeTask(detector, detector, roi, null, source, source, 1,
            new ObjectList(), null).getResult();
        return code == null ? null : code.decodedText;
    }

    @Test
    void showsTheTextWithDataMatrixChosen() {
        String text = "Lot 88-A / exp 2027-03";
        assertArrayEquals(new String[] {text},
            Emulator.decode(Emulator.draw(symbol(text, 0), 3), Emulator.hints("dataMatrix")));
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
}
