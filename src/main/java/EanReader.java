/**
 * Decodes EAN-13 from run-width arrays. scan() finds guard-plus-digit windows on one row. decode()
 * sums matching runs over rows, then reads all 59 runs as one symbol.
 */
public final class EanReader extends AbstractDigitDecoder {

    /**
     * Each code is a digit's four run widths written as decimal digits: 3211 means widths 3,2,1,1.
     * The Wide and r tables add the three-run guard, 111, before or after the digit.
     */
    private static final int[] lCodes = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
    private static final int[] lCodesWide = {1113211, 1112221, 1112122, 1111411, 1111132, 1111231, 1111114, 1111312, 1111213, 1113112};
    private static final int[] rCodes = {3211111, 2221111, 2122111, 1411111, 1132111, 1231111, 1114111, 1312111, 1213111, 3112111};
    private static final int[] gCodes = {1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};
    private static final int[] gCodesWide = {1111123, 1111222, 1112212, 1111141, 1112311, 1111321, 1114111, 1112131, 1113121, 1112113};
    private static final String[] parityPatterns = {"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"};
    private static ObjectMap codeTable = null;
    private static ObjectMap parityTable = null;
    private int tolerance;

    static {
        codeTable = new ObjectMap();
        parityTable = new ObjectMap();
        // Code ranges: 0-9 L, 10-19 G, 20-39 the same with the leading guard, 40-49 digit plus
        // trailing guard, 50 the five-run centre guard. scan and decodeDigitSequence test these
        // ranges, so the offsets must not move.
        for (int i = 0; i < 10; ++i) {
            codeTable.put(new Integer(lCodes[i]), new Integer(i));
        }
        for (int i = 0; i < 10; ++i) {
            codeTable.put(new Integer(gCodes[i]), new Integer(10 + i));
        }
        for (int i = 0; i < 10; ++i) {
            codeTable.put(new Integer(lCodesWide[i]), new Integer(20 + i));
        }
        for (int i = 0; i < 10; ++i) {
            codeTable.put(new Integer(gCodesWide[i]), new Integer(30 + i));
        }
        for (int i = 0; i < 10; ++i) {
            codeTable.put(new Integer(rCodes[i]), new Integer(40 + i));
        }
        codeTable.put(new Integer(11111), new Integer(50));
        for (int i = 0; i < 10; ++i) {
            // Maps the L/G pattern of the six left digits to the leading digit it encodes.
            parityTable.put(parityPatterns[i], new Integer(i));
        }
    } // end of static blob

    public EanReader(final Bitmap image, final int row, final int tolerance) {
        super(codeTable, image, row);
        this.tolerance = tolerance;
    }

    public final int getType() {
        return 6;
    }

    /**
     * 59 = 3 guard runs + 6×4 + 5 centre runs + 6×4 + 3 guard runs. Any other run count gives -1.
     */
    public final int getWidthAt(final int len) {
        if (len == 59) {
            return 59;
        } else {
            return -1;
        }
    }

    public final boolean isReady() {
        return true;
    }

    public final double getRatio() {
        return 9.5;
    }

    public final double getQuietZone() {
        return 9.5;
    }

    /**
     * Slides a 7-run window (guard plus one digit) over the first y runs and records every start
     * or end pattern found. Returns the smallest window width that decoded, or Integer.MAX_VALUE
     * if none did. tolerance must not be 0, since it divides minWidth.
     */
    public final int scan(final int x1, final int x2, final int y, final int[] edges, final int crossPos, final int leftDir, final int rightDir) {
        int index;
        // Windows always start on an odd run; a zero-width first run moves the start two runs on.
        if (edges[0] == 0) {
            index = 3;
        } else {
            index = 1;
        }
        int bCnt = edges[index];
        for (int i = 1; i < 7; i++) {
            bCnt += edges[index + i];
        }
        final int[] tab1 = new int[10];
        final int[] tab2 = new int[10];
        final int[] tab3 = new int[10];
        int next = Integer.MAX_VALUE;
        // slide a window of 7 edges over the first y edges
        while (index + 7 <= y) {
            // The threshold is 70% of the window width, e.g. bCnt 40 gives 28.
            final int minWidth = 7 * bCnt / 10;
            final boolean lWiderL = (index != 1) && (edges[index - 1] <= minWidth / tolerance);
            // If the run before is narrow or the run after reaches minWidth, the window is tried
            // as digit plus end guard (40-49). Otherwise it is tried as start guard plus digit
            // (20-39).
            if (lWiderL || edges[index + 7] >= minWidth) {
                final boolean rWiderL = edges[index - 1] < minWidth &&
                        ((index + 7 == y - 1) || (edges[index + 7] > minWidth / tolerance));
                if (rWiderL) {
                    final int pref = decodeWithErrorCorrection(edges, index, 7, 10, 40, 49, tab1, tab2, tab3);
                    if (pref >= 0) {
                        createRun(x1, x2, edges, index, 7, crossPos, pref, false, leftDir, rightDir);
                        if (bCnt < next) {
                            next = bCnt;
                        }
                    }
                }
            } else {
                final int pref = decodeWithErrorCorrection(edges, index, 7, 10, 20, 39, tab1, tab2, tab3);
                if (pref >= 0) {
                    createRun(x1, x2, edges, index, 7, crossPos, pref, true, leftDir, rightDir);
                    if (bCnt < next) {
                        next = bCnt;
                    }
                }
            }
            // Steps two runs, dropping the two leftmost widths and adding the two new ones, so
            // bCnt stays the sum of edges[index..index+6].
            bCnt -= edges[index] + edges[index + 1];
            index += 2;
            bCnt += edges[index + 5] + edges[index + 6];
        }
        return next;
    }

    /**
     * With edges, adds them into the stored run of length id and counts the pass. With null edges,
     * decodes every stored run and empties rawRuns. Returns true only in the first mode.
     */
    public final boolean decode(final int id, final int[] edges, final EdgeLine p1, final EdgeLine p2, final ObjectList rawRuns, final ObjectMap runStats) {
        if (edges != null) {
            // accumulate edges into the run of matching length
            int[] run = null;
            final EnumerationIterator iterator = rawRuns.iterator();
            while (iterator.hasMore()) {
                run = (int[])iterator.next();
                if (run.length == id) {
                    break;
                }
            }
            // When nothing matched, run is left on the last element or null, so its length is
            // checked again.
            if ((run == null) || (run.length != id)) {
                run = new int[id];
                rawRuns.add(run);
                runStats.put(run, new Integer(0));
            }
            // update
            for (int i = 0; i < id; ++i) {
                final int z = edges[i];
                run[i] += z;
            }
            // Widths are summed, not averaged, across passes; this count becomes the candidate's readCount.
            runStats.put(run, new Integer(1 + ((Integer)runStats.get(run)).intValue()));
            return true;
        }
        // iterate runs
        {
            final EnumerationIterator iterator = rawRuns.iterator();
            int[] run = null;
            while (iterator.hasMore()) {
                run = (int[])iterator.next();
                final int idx = ((Integer)runStats.get(run)).intValue();
                final boolean lr1 = decodeDigitSequence(run, p1, p2, idx, false);
                // retry with midpoint correction if no luck
                if (! lr1) {
                    // The second try shifts widths in place, so it runs only after the plain try
                    // fails.
                    decodeDigitSequence(run, p1, p2, idx, true);
                }
            }
            rawRuns.clear();
        }
        return false;
    }


    /**
     * A state machine on len: start guard plus digit, five left digits, centre guard, five right
     * digits, then digit plus end guard. Any failing step returns false; success adds a candidate
     * and returns true.
     */
    private boolean decodeDigitSequence(final int[] edges, final EdgeLine p1, final EdgeLine p2, final int stats, final boolean reverse) {

        int pos = 0;
        int len = 0;

        final int[] tab1 = new int[10];
        final int[] tab2 = new int[10];
        final int[] tab3 = new int[10];

        final ObjectList digits = new ObjectList();

        while (true) {
            if (len == 0) {
                int left = pos;
                final int ret = decodeWithErrorCorrection(edges, left, 7, 10, 20, 39, tab1, tab2, tab3);
                if ((ret >= 20) && (ret < 40)) {
                    pos = left + 7;
                    ++len;
                    digits.clear();
                    digits.add(new Integer(ret - 20));

                    if (p1.bwBound == p2.bwBound) {
                        // correct digit center deviation
                        final int ofs = reverse ? computeMidpointError(edges) : 0;
                        // Example: guard runs 6,2,6 give (6+6)/2 - 2 = 4, halved to 2. Runs pos,
                        // pos+2, … then gain 2 and the runs after them lose 2, up to index 58, so
                        // edges must hold 59 widths.
                        if (ofs != 0) {
                            for (int i = pos; i < pos + 52; i += 2) {
                                edges[i    ] += ofs;
                                edges[i + 1] -= ofs;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else if ((len > 0) && (len < 6)) {
                int left = pos;
                // Left digits may be L (0-9) or G (10-19). The raw code is kept so parity can be
                // read later.
                final int ret = decodeWithErrorCorrection(edges, left, 4, 7, 0, 19, tab1, tab2, tab3);
                if ((ret >= 0) && (ret < 20)) {
                    pos = left + 4;
                    ++len;
                    digits.add(new Integer(ret));
                } else {
                    return false;
                }
            } else if (len == 6) {
                int left = pos;
                final boolean skip = (decodeWithErrorCorrection(edges, left, 5, 5, 50, 50, tab1, tab2, tab3) == 50);
                if (skip) {
                    pos = left + 5;
                    // len jumps to 7 though only six digits are stored.
                    len = 7;
                } else {
                    return false;
                }
            } else if ((len > 6) && (len < 12)) {
                int left = pos;
                // Right digits share the L widths, so only 0-9 are accepted.
                final int ret = decodeWithErrorCorrection(edges, left, 4, 7, 0, 9, tab1, tab2, tab3);
                if ((ret >= 0) && (ret < 10)) {
                    pos = left + 4;
                    ++len;
                    digits.add(new Integer(ret));
                } else {
                    return false;
                }
            } else if (len == 12) {
                int left = pos;
                final int ret = decodeWithErrorCorrection(edges, left, 7, 10, 40, 49, tab1, tab2, tab3);
                if (ret >= 40) {
                    digits.add(new Integer(ret - 40));

                    final StringBuffer buf = new StringBuffer();
                    // G-coded digits (>= 10) count as B. A pattern not in parityTable yields no
                    // candidate.
                    for (int i = 0; i < 6; ++i) {
                        buf.append((((Integer)digits.get(i)).intValue() >= 10) ? "B" : "A");
                    }
                    final String parity = new String(buf);
                    if (parityTable.containsKey(parity)) {
                        digits.insert(0, parityTable.get(parity));
                        final BarCode bar = findOrAddCandidate(digits, 0x0c, -1, p1, p2);
                        bar.readCount = stats;

                        return true;
                    }
                }
                return false;
            }
        }
    }

    public final boolean isBlank() {
        return true;
    }

    /**
     * Half the gap between the mean of the two outer guard runs and the run between them; integer
     * division truncates toward zero.
     */
    private static int computeMidpointError(final int[] buf) {
        final int bCount = (buf[0] + buf[2]) / 2;
        final int bErr = bCount - buf[1];
        return bErr / 2;
    }

    /**
     * data holds digit codes, not ASCII: 10-19 are G digits counted as code minus 10. data must be
     * non-empty. Its last char is the check digit; the one before weighs 3, then 1, alternating.
     * Example: 4006381333931 gives 20 + 3×23 = 89, so chk = 10 - 9 = 1, a match.
     */
    private static boolean isValidChecksum(final String data) {
        final int len = data.length() - 1;
        final char cs = data.charAt(len);
        int odds = 0;
        for (int i = len - 1; i >= 0; --i) {
            final int c = data.charAt(i);
            odds += (c < 10) ? c : (c - 10);
            --i;
        }
        int evens = 0;
        for (int i = len - 2; i >= 0; --i) {
            final int c = data.charAt(i);
            evens += (c < 10) ? c : (c - 10);
            --i;
        }
        // chk is 1..10. A sum divisible by 10 gives 10, so that case is matched against a check
        // value of 0 instead.
        final int chk = 10 - (evens + 3 * odds) % 10;
        return (chk == cs) || ((cs == '\0') && ((evens + 3 * odds) % 10 == 0));
    }

    /**
     * Returns null on a bad check digit, else ASCII digits with the G offset of 10 removed.
     */
    public final String lookupMode(final String input) {
        if (! isValidChecksum(input)) {
            return null;
        }

        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < input.length(); ++i) {
            final int c = input.charAt(i);
            final int d = (c < 10) ? c : (c - 10);
            buf.append((char)('0' + d));
        }
        return new String(buf);
    }

}
