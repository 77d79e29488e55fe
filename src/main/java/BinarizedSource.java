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
        final int[][] rowSums = new int[height][width];
        final int[] row = new int[width];
        int sum, avg, scaled;
        final int side = 2 * rad + 1;
        if (width <= side || height <= side) {
            int total = 0;
            for (int y = 0; y < height; y++) {
                in.readRow(y, row);
                for (int i = 0; i < width; i++) {
                    total += row[i];
                }
            }
            avg = total / (height * width);
            for (int y = 0; y < height; ++y) {
                in.readRow(y, row);
                for (int x = 0; x < width; ++x) {
                    out[y][x] = (row[x] < avg) ? (byte)1 : (byte)0;
                }
            }
            return out;
        }
        // rowSums[y][x] is the sum of the side pixels of row y centred on x, or of the first or
        // last full window near the edges.
        for (int y = 0; y < height; y++) {
            in.readRow(y, row);
            sum = 0;
            for (int i = 0; i < side; i++) {
                sum += row[i];
            }
            for (int i = 0; i < rad; i++) {
                rowSums[y][i] = sum;
            }
            int left = 0;
            int right = side;
            final int xEnd = width - rad - 1;
            for (int x = rad; x < xEnd; ++x) {
                rowSums[y][x] = sum;
                sum -= row[left++];
                sum += row[right++];
            }
            for (int x = xEnd; x < width; ++x) {
                rowSums[y][x] = sum;
            }
        }
        final int[] windowSums = new int[width];
        // Compares value·area with 19/20 of the window sum, avoiding a division. Example: rad 2
        // gives area 25; pixel 100 scores 2500 against a sum of 2750 (mean 110), 2612 after
        // scaling, so it is dark. windowSums[x]·19 must fit an int, which with samples up to 255
        // holds up to rad 332.
        final int area = side * side;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < width; x++) {
                windowSums[x] += rowSums[y][x];
            }
        }
        for (int y = 0; y < rad; y++) {
            in.readRow(y, row);
            for (int x = 0; x < width; x++) {
                avg = windowSums[x] * 19 / 20;
                scaled = row[x] * area;
                if (scaled < avg) {
                    out[y][x] = 1;
                }
            }
        }
        int top = 0;
        int bot = side;
        final int yEnd = height - rad - 1;
        // windowSums slides down one row per step; rows from yEnd on reuse the last full window.
        for (int y = rad; y < yEnd; y++) {
            in.readRow(y, row);
            for (int x = 0; x < width; x++) {
                avg = windowSums[x] * 19 / 20;
                scaled = row[x] * area;
                if (scaled < avg) {
                    out[y][x] = 1;
                }
                windowSums[x] -= rowSums[top][x];
                windowSums[x] += rowSums[bot][x];
            }
            ++top; ++bot;
        }
        for (int y = yEnd; y < height; y++) {
            in.readRow(y, row);
            for (int x = 0; x < width; x++) {
                avg = windowSums[x] * 19 / 20;
                scaled = row[x] * area;
                if (scaled < avg) {
                    out[y][x] = 1;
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
    public final void readColumn(final int x, final int[] data) {
        for (int i = 0; i < height; i++) {
            data[i] = getPixel(x, i);
        }
    }
}
