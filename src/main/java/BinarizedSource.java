/**
 * Holds a 1-bit image: a pixel is dark when it is below 95% of the mean of its (2·rad+1)²
 * neighbourhood.
 */
public final class BinarizedSource implements ImageSource {
    private byte[][] pixels;
    private int width;
    private int height;

    public BinarizedSource(final ImageSource src, final int rad) {
        height = src.getHeight();
        width = src.getWidth();
        pixels = binarize(src, rad);
    }

    /**
     * Images no larger than the window in either direction use one global mean; an empty image
     * divides by zero there. Border pixels reuse the nearest full window instead of a shrunken
     * one.
     */
    private byte[][] binarize(final ImageSource in, final int rad) {
        final byte[][] out = new byte[height][width];
        final int[][] ints = new int[height][width];
        final int[] bfa = new int[width];
        int sum, avg, tmp;
        final int area = 2 * rad + 1;
        if (width <= area || height <= area) {
            int sum2 = 0;
            for (int y = 0; y < height; y++) {
                in.readRow(y, bfa);
                for (int i = 0; i < width; i++) {
                    sum2 += bfa[i];
                }
            }
            avg = sum2 / (height * width);
            for (int y = 0; y < height; ++y) {
                in.readRow(y, bfa);
                for (int x = 0; x < width; ++x) {
                    out[y][x] = (bfa[x] < avg) ? (byte)1 : (byte)0;
                }
            }
            return out;
        }
        // ints[y][x] is the sum of the area pixels centred on x, or of the first or last full
        // window near the edges.
        for (int y = 0; y < height; y++) {
            in.readRow(y, bfa);
            sum = 0;
            for (int i = 0; i < area; i++) {
                sum += bfa[i];
            }
            for (int i = 0; i < rad; i++) {
                ints[y][i] = sum;
            }
            int c = 0;
            int b = area;
            final int k = width - rad - 1;
            for (int x = rad; x < k; ++x) {
                ints[y][x] = sum;
                sum -= bfa[c++];
                sum += bfa[b++];
            }
            for (int x = k; x < width; ++x) {
                ints[y][x] = sum;
            }
        }
        final int[] pro = new int[width];
        // Compares value·area² with 19/20 of the window sum, avoiding a division. Example: rad 2
        // gives fla 25; pixel 100 scores 2500 against a sum of 2750 (mean 110), 2612 after
        // scaling, so it is dark. pro[x]·19 must fit an int, which with samples up to 255 holds up
        // to rad 332.
        final int fla = area * area;
        for (int y = 0; y < area; y++) {
            for (int x = 0; x < width; x++) {
                pro[x] += ints[y][x];
            }
        }
        for (int y = 0; y < rad; y++) {
            in.readRow(y, bfa);
            for (int x = 0; x < width; x++) {
                final int constant = 19;
                avg = pro[x] * constant / 20;
                tmp = bfa[x] * fla;
                if (tmp < avg) {
                    out[y][x] = (byte)1;
                }
            }
        }
        int top = 0;
        int bot = area;
        final int ha = height - rad - 1;
        // pro slides down one row per step; rows from ha on reuse the last full window.
        for (int y = rad; y < ha; y++) {
            in.readRow(y, bfa);
            for (int x = 0; x < width; x++) {
                final int constant = 19;
                avg = pro[x] * constant / 20;
                tmp = bfa[x] * fla;
                if (tmp < avg) {
                    out[y][x] = (byte)1;
                }
                pro[x] -= ints[top][x];
                pro[x] += ints[bot][x];
            }
            ++top; ++bot;
        }
        for (int y = ha; y < height; y++) {
            in.readRow(y, bfa);
            for (int x = 0; x < width; x++) {
                final int constant = 19;
                avg = pro[x] * constant / 20;
                tmp = bfa[x] * fla;
                if (tmp < avg) {
                    out[y][x] = (byte)1;
                }
            }
        }
        return out;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Outside the image reads as white (255); dark pixels read as 0.
     */
    public final int getPixel(final int x, final int y) {
        return ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            ? 255
            : (pixels[y][x] != 0 ? 0 : 255);
    }

    public final void readRow(final int y, final int[] row) {
        for (int i = 0; i < width; i++) {
            row[i] = getPixel(i, y);
        }
    }

    /**
     * Fills data with column x, so data needs at least height entries.
     */
    public final void writeRow(final int x, final int[] data) {
        for (int i = 0; i < height; i++) {
            data[i] = getPixel(x, i);
        }
    }
}
