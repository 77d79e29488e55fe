/**
 * Decodes EAN-13 barcodes from run widths. scan slides a 7-run window over a row of runs to find
 * start and end patterns. decode sums the 59 runs of matching candidates across passes, and when
 * called with null edges reads each summed run in order: start guard with the first digit, five
 * left digits, the middle guard, five right digits, and the last digit with the end guard. The
 * inherited decodeWithErrorCorrection matches widths against codeTable, whose values encode both
 * the digit and the pattern kind. The parity of the left half gives the leading digit, and
 * lookupMode checks the check digit and turns digit values into text.
 */
public final class EanReader extends AbstractDigitDecoder {

    /**
     * Run widths of the L digit patterns, written as four decimal digits with one digit per run;
     * for example, digit 0 is 3,2,1,1 modules.
     */
    private static final int[] lCodes = {3211, 2221, 2122, 1411, 1132, 1231, 1114, 1312, 1213, 3112};
    /**
     * L patterns prefixed with the 1,1,1 start guard, so that one 7-run window holds the guard and
     * the first digit; codeTable values 20-29.
     */
    private static final int[] lCodesWide = {1113211, 1112221, 1112122, 1111411, 1111132, 1111231, 1111114, 1111312, 1111213, 1113112};
    /**
     * Digits followed by the 1,1,1 end guard, codeTable values 40-49; plain right-hand digits
     * share the L widths and so use values 0-9.
     */
    private static final int[] rCodes = {3211111, 2221111, 2122111, 1411111, 1132111, 1231111, 1114111, 1312111, 1213111, 3112111};
    /**
     * G patterns, which are the L widths in reverse order; codeTable values 10-19, so any value of
     * 10 or more marks a G-coded left digit.
     */
    private static final int[] gCodes = {1123, 1222, 2212, 1141, 2311, 1321, 4111, 2131, 3121, 2113};
    private static final int[] gCodesWide = {1111123, 1111222, 1112212, 1111141, 1112311, 1111321, 1114111, 1112131, 1113121, 1112113};
    /**
     * Left-half parity for each leading digit 0-9, with A for L and B for G, as in the EAN-13
     * standard; the index is the implied first digit.
     */
    private static final String[] parityPatterns = {"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB", "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"};
    private static ObjectMap codeTable = null;
    private static ObjectMap parityTable = null;
    private int quietZoneMode;

    static {
        codeTable = new ObjectMap();
        parityTable = new ObjectMap();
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
        // The five 1-width runs of the middle guard map to 50.
        codeTable.put(new Integer(11111), new Integer(50));
        for (int i = 0; i < 10; ++i) {
            parityTable.put(parityPatterns[i], new Integer(i));
        }
    } // end of static blob

    public EanReader(final Bitmap image, final int threads, final int quietZoneMode) {
        super(codeTable, image, threads);
        this.quietZoneMode = quietZoneMode;
    }

    public final int getType() {
        return 6;
    }

    /**
     * Only 59 runs are accepted: 7 for the start guard and first digit, 5·4 for the next five left
     * digits, 5 for the middle guard, 5·4 for five right digits, and 7 for the last digit with the
     * end guard.
     */
    public final int getWidthAt(final int count) {
        if (count == 59) {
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
     * Slides a 7-run window (guard plus one digit) over the first count runs and records every
     * start or end pattern found. Returns the smallest window width that decoded, or Integer.MAX_VALUE
     * if none did. quietZoneMode must not be 0, since it divides minWidth.
     */
    public final int scan(final int x, final int y, final int count, final int[] edges, final int angle, final int threshold, final int pass) {
        int start;
        // The window starts on an odd index, at 3 when the first width is 0 and at 1 otherwise,
        // and it keeps that parity as it steps by two.
        if (edges[0] == 0) {
            start = 3;
        } else {
            start = 1;
        }
        int windowWidth = edges[start];
        for (int i = 1; i < 7; i++) {
            windowWidth += edges[start + i];
        }
        final int[] tab1 = new int[10];
        final int[] tab2 = new int[10];
        final int[] tab3 = new int[10];
        int smallestWidth = Integer.MAX_VALUE;
        // slide a window of 7 edges over the first count edges
        while (start + 7 <= count) {
            // The threshold is 70% of the window width, e.g. windowWidth 40 gives 28.
            final int minWidth = 7 * windowWidth / 10;
            // The left gap counts as narrow when this is not the first window and the gap is at
            // most minWidth / quietZoneMode; for example, windowWidth 40 and mode 2 give a limit
            // of 14.
            final boolean lWiderL = (start != 1) && (edges[start - 1] <= minWidth / quietZoneMode);
            // A wide gap on the right or a narrow gap on the left sends the window to the
            // end-pattern test (values 40-49). Otherwise the window is tried as a start pattern
            // (values 20-39), and createRun gets true for a start and false for an end.
            if (lWiderL || edges[start + 7] >= minWidth) {
                // An end pattern also needs the left gap below minWidth, and either the window
                // must end just before the last counted run or the right gap must be above the
                // narrow limit.
                final boolean rWiderL = edges[start - 1] < minWidth &&
                        ((start + 7 == count - 1) || (edges[start + 7] > minWidth / quietZoneMode));
                if (rWiderL) {
                    final int code = decodeWithErrorCorrection(edges, start, 7, 10, 40, 49, tab1, tab2, tab3);
                    if (code >= 0) {
                        createRun(x, y, edges, start, 7, angle, code, false, threshold, pass);
                        if (windowWidth < smallestWidth) {
                            smallestWidth = windowWidth;
                        }
                    }
                }
            } else {
                final int code = decodeWithErrorCorrection(edges, start, 7, 10, 20, 39, tab1, tab2, tab3);
                if (code >= 0) {
                    createRun(x, y, edges, start, 7, angle, code, true, threshold, pass);
                    if (windowWidth < smallestWidth) {
                        smallestWidth = windowWidth;
                    }
                }
            }
            // Steps two runs, dropping the two leftmost widths and adding the two new ones, so
            // windowWidth stays the sum of edges[start..start+6].
            windowWidth -= edges[start] + edges[start + 1];
            start += 2;
            windowWidth += edges[start + 5] + edges[start + 6];
        }
        return smallestWidth;
    }

    /**
     * With edges, adds them into the stored run of length count and counts the pass. With null
     * edges, decodes every stored run and empties rawRuns. Returns true only in the first mode.
     */
    public final boolean decode(final int count, final int[] edges, final EdgeLine first, final EdgeLine second, final ObjectList rawRuns, final ObjectMap runStats) {
        if (edges != null) {
            // accumulate edges into the run of matching length
            int[] run = null;
            final EnumerationIterator iterator = rawRuns.iterator();
            while (iterator.hasMore()) {
                run = (int[])iterator.next();
                if (run.length == count) {
                    break;
                }
            }
            if ((run == null) || (run.length != count)) {
                run = new int[count];
                rawRuns.add(run);
                runStats.put(run, new Integer(0));
            }
            // update
            for (int i = 0; i < count; ++i) {
                run[i] += edges[i];
            }
            // Widths are summed, not averaged, across passes; this count becomes the candidate's readCount.
            runStats.put(run, new Integer(1 + ((Integer)runStats.get(run)).intValue()));
            return true;
        }
        // iterate runs
        {
            // Each summed run is tried first as read and then again with the guard-based
            // correction. rawRuns is emptied afterwards, while runStats keeps its entries.
            final EnumerationIterator iterator = rawRuns.iterator();
            int[] run = null;
            while (iterator.hasMore()) {
                run = (int[])iterator.next();
                final int readCount = ((Integer)runStats.get(run)).intValue();
                // retry with midpoint correction if no luck
                if (! decodeDigitSequence(run, first, second, readCount, false)) {
                    decodeDigitSequence(run, first, second, readCount, true);
                }
            }
            rawRuns.clear();
        }
        return false;
    }


    /**
     * Reads the runs in stages tracked by len: 0 is the start guard with the first digit, 1-5 are
     * left digits, 6 is the middle guard, 7-11 are right digits, and 12 is the last digit with the
     * end guard. Any failed stage returns false. On success, the parity of the six left values
     * gives the leading digit, which is inserted at index 0 before the 13 values go to
     * findOrAddCandidate.
     */
    private boolean decodeDigitSequence(final int[] edges, final EdgeLine first, final EdgeLine second, final int readCount, final boolean reverse) {

        int pos = 0;
        int len = 0;

        final int[] tab1 = new int[10];
        final int[] tab2 = new int[10];
        final int[] tab3 = new int[10];

        final ObjectList digits = new ObjectList();

        while (true) {
            if (len == 0) {
                final int ret = decodeWithErrorCorrection(edges, pos, 7, 10, 20, 39, tab1, tab2, tab3);
                if ((ret >= 20) && (ret < 40)) {
                    pos += 7;
                    ++len;
                    digits.clear();
                    digits.add(new Integer(ret - 20));

                    // This applies only when reverse is set and both EdgeLines share the same
                    // bwBound. The offset is then added to every even run and taken from every odd
                    // run from 7 to 58, the 52 runs after the first window, changing the stored
                    // run in place.
                    if (first.bwBound == second.bwBound) {
                        // correct digit center deviation
                        final int ofs = reverse ? computeMidpointError(edges) : 0;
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
                final int ret = decodeWithErrorCorrection(edges, pos, 4, 7, 0, 19, tab1, tab2, tab3);
                if ((ret >= 0) && (ret < 20)) {
                    pos += 4;
                    ++len;
                    digits.add(new Integer(ret));
                } else {
                    return false;
                }
            } else if (len == 6) {
                // The middle guard must decode as 50; it takes 5 runs and moves len from 6 to 7
                // without adding a digit.
                final boolean skip = (decodeWithErrorCorrection(edges, pos, 5, 5, 50, 50, tab1, tab2, tab3) == 50);
                if (skip) {
                    pos += 5;
                    len = 7;
                } else {
                    return false;
                }
            } else if ((len > 6) && (len < 12)) {
                final int ret = decodeWithErrorCorrection(edges, pos, 4, 7, 0, 9, tab1, tab2, tab3);
                if ((ret >= 0) && (ret < 10)) {
                    pos += 4;
                    ++len;
                    digits.add(new Integer(ret));
                } else {
                    return false;
                }
            } else if (len == 12) {
                final int ret = decodeWithErrorCorrection(edges, pos, 7, 10, 40, 49, tab1, tab2, tab3);
                if (ret >= 40) {
                    digits.add(new Integer(ret - 40));

                    final StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < 6; ++i) {
                        // Example: left values 1,2,13,4,15,16 give AABABB, which maps to leading
                        // digit 1.
                        buf.append((((Integer)digits.get(i)).intValue() >= 10) ? "B" : "A");
                    }
                    final String parity = new String(buf);
                    if (parityTable.containsKey(parity)) {
                        digits.insert(0, parityTable.get(parity));
                        final BarCode bar = findOrAddCandidate(digits, 0x0c, -1, first, second);
                        bar.readCount = readCount;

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

    private static int computeMidpointError(final int[] buf) {
        // Averages runs 0 and 2 and halves their difference from run 1; for example, 4,2,4 gives
        // average 4, error 2 and offset 1, while 3,3,3 gives 0.
        final int bCount = (buf[0] + buf[2]) / 2;
        final int bErr = bCount - buf[1];
        return bErr / 2;
    }

    /**
     * Each character holds a digit value, plus 10 for G-coded digits, and the last character is
     * the check digit. Counting leftwards from the check digit, digits at odd distance get weight
     * 3 and the rest get weight 1. Example: 4006381333931 sums to 20 + 3·23 = 89, so chk is 1 and
     * matches. A check digit of 0 needs the second clause, since chk is then 10.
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
        final int chk = 10 - (evens + 3 * odds) % 10;
        return (chk == cs) || ((cs == '\0') && ((evens + 3 * odds) % 10 == 0));
    }

    /**
     * Returns null on a bad check digit; otherwise returns the digits as text with G values folded
     * down by 10, so values 4,0,10,6 become "4006".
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
