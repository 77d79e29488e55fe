import java.io.UnsupportedEncodingException;

/**
 * Reads a QR symbol from its three finder patterns: the version from the finder spacing (and the
 * version information from version 7 up), the modules through a GridTransform, the format
 * information, the unmasked codewords, their blocks through Reed-Solomon, and the data segments.
 * The format BCH decoding, the mask condition and the segment decoding are shared with Micro QR.
 */
public final class Evaluation {
    public BarCode result;

    /**
     * Check codewords per block and number of blocks, by error correction level in the order of
     * its format bits (M, L, H, Q) and by version.
     */
    private static final int[][] checkCodewords = {
        { 0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28,
            28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28 },
        { 0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28,
            30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 },
        { 0, 17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30,
            30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 },
        { 0, 13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28,
            30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30 }
    };
    private static final int[][] blockCounts = {
        { 0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29,
            31, 33, 35, 37, 38, 40, 43, 45, 47, 49 },
        { 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17,
            18, 19, 19, 20, 21, 22, 24, 25 },
        { 0, 1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45,
            48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81 },
        { 0, 1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38,
            40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68 }
    };
    private static final String alphanumeric = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    private ImageSource image;
    private int threshold;
    // module steps along the top (top left to top right) and the left side (top left to bottom left)
    private double ux, uy, vx, vy;

    public Evaluation(ImageSource intensity, ImageSource source, int threshold, QrFinderPattern topLeft, QrFinderPattern topRight,
            QrFinderPattern bottomLeft, Bitmap debug) throws ProcessException {
        image = source;
        this.threshold = threshold;
        // a finder ring covers 24 modules, so its pixel count gives the module size
        double module = (Math.sqrt(topLeft.module.pixelCount / 24.0) + Math.sqrt(topRight.module.pixelCount / 24.0)
                + Math.sqrt(bottomLeft.module.pixelCount / 24.0)) / 3;
        double span = (topLeft.position.distanceTo(topRight.position)
                + topLeft.position.distanceTo(bottomLeft.position)) / 2;
        // the finder centres are size - 7 = 10 + 4 * version modules apart
        int version = (int) ((span / module - 10) / 4 + 0.5);
        if (version < 1 || version > 40) throw new ProcessException("version");
        ux = (topRight.position.x - topLeft.position.x) / (10 + 4 * version);
        uy = (topRight.position.y - topLeft.position.y) / (10 + 4 * version);
        vx = (bottomLeft.position.x - topLeft.position.x) / (10 + 4 * version);
        vy = (bottomLeft.position.y - topLeft.position.y) / (10 + 4 * version);
        if (version >= 7) {
            // bit i lies 7 - i % 3 modules left of the top right finder centre and i / 3 - 3 below
            // it, and mirrored about the diagonal by the bottom left one
            int near = 0, far = 0;
            for (int i = 17; i >= 0; i--) {
                near = (near << 1) | (isDark(topRight.position, -7 + i % 3, i / 3 - 3) ? 1 : 0);
                far = (far << 1) | (isDark(bottomLeft.position, i / 3 - 3, -7 + i % 3) ? 1 : 0);
            }
            version = decodeBch(near, 7, 40, 0x1F25, 12, 0);
            if (version < 0) version = decodeBch(far, 7, 40, 0x1F25, 12, 0);
            if (version < 0) throw new ProcessException("version information");
        }
        int size = 17 + 4 * version;

        GridTransform grid = new GridTransform(version, source, topLeft, topRight, bottomLeft);
        boolean[][] dark = new boolean[size][size];
        Point p = new Point();
        Point t = new Point();
        for (p.y = 0; p.y < size; p.y++) {
            for (p.x = 0; p.x < size; p.x++) {
                grid.transform(p, t, null);
                dark[p.y][p.x] = source.getPixel(t.x, t.y) < threshold;
            }
        }

        // format information: bit i of the first copy runs down column 8 and then left along row 8
        // around the top left finder, skipping the timing patterns; the second copy runs left along
        // row 8 under the top right finder and then down column 8 beside the bottom left one
        int first = 0, second = 0;
        for (int i = 14; i >= 0; i--) {
            int x = (i <= 7) ? 8 : (i == 8) ? 7 : 14 - i;
            int y = (i <= 5) ? i : (i <= 7) ? i + 1 : 8;
            first = (first << 1) | (dark[y][x] ? 1 : 0);
            second = (second << 1) | ((i <= 7) ? (dark[8][size - 1 - i] ? 1 : 0) : (dark[size - 15 + i][8] ? 1 : 0));
        }
        int format = decodeFormat(first, 0x5412);
        if (format < 0) format = decodeFormat(second, 0x5412);
        if (format < 0) throw new ProcessException("format information");
        int level = format >> 3;
        int mask = format & 7;

        // the modules of the function patterns hold no data
        boolean[][] function = new boolean[size][size];
        mark(function, 0, 0, 9, 9);
        mark(function, size - 8, 0, 8, 9);
        mark(function, 0, size - 8, 9, 8);
        mark(function, 6, 0, 1, size);
        mark(function, 0, 6, size, 1);
        int[] c = AlignmentPatterns.getCoordinates(version);
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < c.length; j++) {
                int end = c.length - 1;
                if (!((i == 0 && j == 0) || (i == 0 && j == end) || (i == end && j == 0))) {
                    mark(function, c[i] - 2, c[j] - 2, 5, 5);
                }
            }
        }
        if (version >= 7) {
            mark(function, size - 11, 0, 3, 6);
            mark(function, 0, size - 11, 6, 3);
        }

        // codewords run in two-module columns from the right, up and down in turn, column 6 skipped
        int modules = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (!function[y][x]) modules++;
            }
        }
        int total = modules / 8;
        int[] codewords = new int[total];
        int bit = 0;
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    int y = (((right + 1) & 2) == 0) ? size - 1 - vert : vert;
                    if (function[y][x] || bit >= total * 8) continue;
                    if (dark[y][x] != isMasked(mask, y, x)) codewords[bit >> 3] |= 0x80 >> (bit & 7);
                    bit++;
                }
            }
        }

        // blocks: the first hold one data codeword less than the rest; data then check codewords
        // are interleaved across them
        int check = checkCodewords[level][version];
        int blocks = blockCounts[level][version];
        int shortBlocks = blocks - total % blocks;
        int shortData = total / blocks - check;
        int[][] block = new int[blocks][];
        for (int b = 0; b < blocks; b++) {
            block[b] = new int[total / blocks + (b < shortBlocks ? 0 : 1)];
        }
        int k = 0;
        for (int i = 0; i <= shortData; i++) {
            for (int b = 0; b < blocks; b++) {
                if (i < shortData || b >= shortBlocks) block[b][i] = codewords[k++];
            }
        }
        for (int i = 0; i < check; i++) {
            for (int b = 0; b < blocks; b++) {
                block[b][block[b].length - check + i] = codewords[k++];
            }
        }
        ReedSolomonDecoder decoder = new ReedSolomonDecoder(17);
        int[] data = new int[total - check * blocks];
        k = 0;
        for (int b = 0; b < blocks; b++) {
            int length = block[b].length - check;
            if (decoder.decode(block[b], length, check) < 0) throw new ProcessException("Reed-Solomon");
            for (int i = 0; i < length; i++) {
                data[k++] = block[b][i];
            }
        }

        // character count lengths of numeric, alphanumeric, byte and kanji for versions 1 to 9, 10
        // to 26 and 27 to 40
        int range = (version <= 9) ? 0 : (version <= 26) ? 1 : 2;
        int[] counts = { 10 + 2 * range, 9 + 2 * range, (range == 0) ? 8 : 16, 8 + 2 * range };
        int[] info = null;
        int[] append = new int[3];
        String text = decodeSegments(data, data.length * 8, 4, counts, append);
        if (append[1] != 0) info = append;

        Point[] corners = { new Point(0, 0), new Point(size - 1, 0), new Point(size - 1, size - 1),
            new Point(0, size - 1) };
        int[] xs = new int[4];
        int[] ys = new int[4];
        for (int i = 0; i < 4; i++) {
            grid.transform(corners[i], t, null);
            xs[i] = t.x;
            ys[i] = t.y;
        }
        result = new BarCode(text, 17, new Polygon(xs, ys, 4), 0, 17, 0, info);
    }

    /**
     * Whether the module dx, dy modules from a finder centre is dark.
     */
    private boolean isDark(DoublePoint centre, int dx, int dy) {
        return image.getPixel((int) (centre.x + dx * ux + dy * vx), (int) (centre.y + dx * uy + dy * vy)) < threshold;
    }

    private static void mark(boolean[][] function, int x, int y, int width, int height) {
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                function[j][i] = true;
            }
        }
    }

    /**
     * The closest codeword of a BCH code to bits, within 3 bit errors: data values from low to
     * high followed by the remainder of data * x^checkBits divided by generator, XORed with mask.
     * Returns the data value, or -1.
     */
    static int decodeBch(int bits, int low, int high, int generator, int checkBits, int mask) {
        int best = -1;
        int bestDistance = 4;
        for (int value = low; value <= high; value++) {
            int remainder = value << checkBits;
            for (int i = 31; i >= checkBits; i--) {
                if ((remainder & (1 << i)) != 0) remainder ^= generator << (i - checkBits);
            }
            int distance = 0;
            for (int diff = ((value << checkBits) | remainder) ^ mask ^ bits; diff != 0; diff &= diff - 1) {
                distance++;
            }
            if (distance < bestDistance) {
                best = value;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The 5 data bits of 15 format information bits, XORed with mask (0x5412 for QR, 0x4445 for
     * Micro QR), or -1.
     */
    static int decodeFormat(int bits, int mask) {
        return decodeBch(bits, 0, 31, 0x537, 10, mask);
    }

    /**
     * Whether the mask pattern numbered mask (QR numbering) inverts the module at row, col.
     */
    static boolean isMasked(int mask, int row, int col) {
        switch (mask) {
        case 0: return (row + col) % 2 == 0;
        case 1: return row % 2 == 0;
        case 2: return col % 3 == 0;
        case 3: return (row + col) % 3 == 0;
        case 4: return (row / 2 + col / 3) % 2 == 0;
        case 5: return (row * col) % 2 + (row * col) % 3 == 0;
        case 6: return ((row * col) % 2 + (row * col) % 3) % 2 == 0;
        default: return ((row + col) % 2 + (row * col) % 3) % 2 == 0;
        }
    }

    /**
     * Decodes the segments in the first bitLength bits of data into text. A mode indicator of
     * modeBits bits starts each segment: 4 for QR, whose numeric, alphanumeric, byte and kanji
     * modes are 1, 2, 4 and 8, fewer for Micro QR, whose modes are numbered 0 to 3. counts holds the
     * character count lengths of those four modes. QR also has ECI (7) and structured append (3),
     * whose position, total and parity go into info. Mode 0 in QR, or a numeric segment of no
     * characters, ends the data.
     */
    static String decodeSegments(int[] data, int bitLength, int modeBits, int[] counts, int[] info)
            throws ProcessException {
        StringBuffer text = new StringBuffer();
        // bytes are ISO-8859-1 unless an ECI of 26 makes them UTF-8
        String charset = null;
        int[] at = { 0, bitLength };
        while (bitLength - at[0] >= modeBits + counts[0]) {
            int mode = readBits(data, at, modeBits);
            int kind = mode;
            if (modeBits == 4) {
                if (mode == 0) break;
                kind = (mode == 1) ? 0 : (mode == 2) ? 1 : (mode == 4) ? 2 : (mode == 8) ? 3 : -1;
            }
            if (kind < 0 && mode == 7) {
                int eci = readBits(data, at, 8);
                if ((eci & 0xC0) == 0x80) eci = ((eci & 0x3F) << 8) | readBits(data, at, 8);
                else if ((eci & 0xE0) == 0xC0) eci = ((eci & 0x1F) << 16) | readBits(data, at, 16);
                charset = (eci == 26) ? "UTF-8" : null;
                continue;
            }
            if (kind < 0 && mode == 3) {
                info[0] = readBits(data, at, 4) + 1;
                info[1] = readBits(data, at, 4) + 1;
                info[2] = readBits(data, at, 8);
                continue;
            }
            if (kind < 0 || kind > 3) throw new ProcessException("mode " + mode);
            int count = readBits(data, at, counts[kind]);
            if (kind == 0 && count == 0) break;
            if (kind == 0) {
                for (; count > 0; count -= 3) {
                    int digits = (count >= 3) ? 3 : count;
                    int value = readBits(data, at, 3 * digits + 1);
                    int limit = (digits == 3) ? 1000 : (digits == 2) ? 100 : 10;
                    if (value >= limit) throw new ProcessException("numeric");
                    text.append(Integer.toString(value + limit).substring(1));
                }
            } else if (kind == 1) {
                for (; count > 1; count -= 2) {
                    int value = readBits(data, at, 11);
                    if (value >= 45 * 45) throw new ProcessException("alphanumeric");
                    text.append(alphanumeric.charAt(value / 45)).append(alphanumeric.charAt(value % 45));
                }
                if (count == 1) {
                    int value = readBits(data, at, 6);
                    if (value >= 45) throw new ProcessException("alphanumeric");
                    text.append(alphanumeric.charAt(value));
                }
            } else {
                byte[] bytes = new byte[(kind == 2) ? count : 2 * count];
                for (int i = 0; i < count; i++) {
                    if (kind == 2) {
                        bytes[i] = (byte) readBits(data, at, 8);
                    } else {
                        // 13 bits give a Shift JIS code less 0x8140 or 0xC140, in base 0xC0
                        int value = readBits(data, at, 13);
                        value = ((value / 0xC0) << 8) + value % 0xC0;
                        value += (value < 0x1F00) ? 0x8140 : 0xC140;
                        bytes[2 * i] = (byte) (value >> 8);
                        bytes[2 * i + 1] = (byte) value;
                    }
                }
                String encoding = (kind == 3) ? "SJIS" : charset;
                if (encoding == null) {
                    for (int i = 0; i < bytes.length; i++) {
                        text.append((char) (bytes[i] & 0xFF));
                    }
                } else {
                    try {
                        text.append(new String(bytes, encoding));
                    } catch (UnsupportedEncodingException e) {
                        throw new ProcessException(encoding);
                    }
                }
            }
        }
        return text.toString();
    }

    /**
     * Reads count bits, most significant first, at bit at[0] of data, which ends at bit at[1].
     */
    private static int readBits(int[] data, int[] at, int count) throws ProcessException {
        if (at[0] + count > at[1]) throw new ProcessException("data ends");
        int value = 0;
        for (int i = 0; i < count; i++, at[0]++) {
            value = (value << 1) | ((data[at[0] >> 3] >> (7 - (at[0] & 7))) & 1);
        }
        return value;
    }
}
