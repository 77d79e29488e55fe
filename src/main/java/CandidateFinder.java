/**
 * Finds candidate regions for the matrix readers. The source is classified at a threshold in
 * bands of rows, one band per thread; the dark runs of each row are joined to the runs they touch
 * on the row above into Roi regions. Regions touching a band border are joined across it by a
 * Collider; Roi.process keeps the regions that fit the type (5 DataMatrix, 17 QR).
 */
public final class CandidateFinder {
    /**
     * The threshold the regions were classified at: a pixel below it is dark.
     */
    public int candidateLimit;
    private ObjectList regions;

    public CandidateFinder(int type, int width, int height, ImageSource source, boolean adaptive, int threshold,
            Histogram histogram, int threads, Result result, Bitmap debug) {
        candidateLimit = threshold;
        regions = new ObjectList();
        // rows are split evenly across bands and the last takes the remainder, as scanAtAngle does
        int bands = (threads == 0) ? 1 : threads;
        int bandHeight = height / bands;
        if (bandHeight == 0) {
            bands = 1;
            bandHeight = height;
        }
        Collider collider = new Collider(bands, width);
        for (int band = 0; band < bands; band++) {
            int top = band * bandHeight;
            int bottom = (band == bands - 1) ? height : top + bandHeight;
            // each band counts into its own histogram while the shared one is not computed yet
            Histogram counts = histogram.computed ? null : new Histogram();
            Classifier classifier = (type == 5) ? (Classifier) new ThresholdClassifier(source, threshold, counts)
                    : (Classifier) new Binarizer(source, threshold, counts);
            ObjectList found = findBand(classifier, width, top, bottom, band != 0, band != bands - 1, debug);
            for (int i = 0; i < found.size(); i++) {
                Roi roi = (Roi) found.get(i);
                if (roi.bottomRuns != null || roi.topRuns != null) {
                    collider.addToCell(band, roi);
                } else {
                    roi.process(type, regions, false);
                }
            }
            if (counts != null) {
                histogram.merge(counts);
            }
        }
        collider.collide(type, regions, false);
    }

    /**
     * Joins the dark runs of rows top to bottom - 1 into regions. Runs on the band's first row go
     * to topRuns when upper is set, runs on its last row to bottomRuns when lower is set.
     */
    private static ObjectList findBand(Classifier classifier, int width, int top, int bottom, boolean upper,
            boolean lower, Bitmap debug) {
        ObjectList found = new ObjectList();
        // runs of the row above and of this row: start, end and region of each
        int[] lastStarts = new int[width / 2 + 1];
        int[] lastEnds = new int[width / 2 + 1];
        Roi[] lastRois = new Roi[width / 2 + 1];
        int[] starts = new int[width / 2 + 1];
        int[] ends = new int[width / 2 + 1];
        Roi[] rois = new Roi[width / 2 + 1];
        int lastCount = 0;
        for (int y = top; y < bottom; y++) {
            int count = 0;
            int x = 0;
            while (x < width) {
                if (classifier.compute(x, y) != 0) {
                    x++;
                    continue;
                }
                int start = x;
                while (x + 1 < width && classifier.compute(x + 1, y) == 0) {
                    x++;
                }
                int end = x;
                x += 2;
                // the first region this run touches takes it, and any other it touches is merged in
                Roi roi = null;
                for (int k = 0; k < lastCount; k++) {
                    if (lastStarts[k] > end || lastEnds[k] < start || lastRois[k] == roi) {
                        continue;
                    }
                    if (roi == null) {
                        roi = lastRois[k];
                        continue;
                    }
                    Roi other = lastRois[k];
                    roi.mergeWith(other);
                    roi.topRuns = joinRuns(roi.topRuns, other.topRuns);
                    roi.bottomRuns = joinRuns(roi.bottomRuns, other.bottomRuns);
                    found.remove(other);
                    for (int j = 0; j < lastCount; j++) {
                        if (lastRois[j] == other) lastRois[j] = roi;
                    }
                    for (int j = 0; j < count; j++) {
                        if (rois[j] == other) rois[j] = roi;
                    }
                }
                if (roi == null) {
                    roi = new Roi(debug);
                    found.add(roi);
                }
                roi.addRow(start, end, y);
                if ((upper && y == top) || (lower && y == bottom - 1)) {
                    ObjectList run = new ObjectList();
                    run.add(new Integer(start));
                    run.add(new Integer(end));
                    if (upper && y == top) roi.topRuns = joinRuns(roi.topRuns, run);
                    if (lower && y == bottom - 1) roi.bottomRuns = joinRuns(roi.bottomRuns, run);
                }
                starts[count] = start;
                ends[count] = end;
                rois[count] = roi;
                count++;
            }
            int[] swap = lastStarts;
            lastStarts = starts;
            starts = swap;
            swap = lastEnds;
            lastEnds = ends;
            ends = swap;
            Roi[] swapRois = lastRois;
            lastRois = rois;
            rois = swapRois;
            lastCount = count;
        }
        return found;
    }

    /**
     * Returns runs with more appended; either may be null.
     */
    private static ObjectList joinRuns(ObjectList runs, ObjectList more) {
        if (runs == null) {
            return more;
        }
        if (more != null) {
            runs.addAll(more);
        }
        return runs;
    }

    /**
     * The regions kept, in the order they were processed.
     */
    public final EnumerationIterator iterator() {
        return regions.iterator();
    }

    /**
     * Confirms a finder pattern around (x, y): both the row and the column through it must cross
     * dark, light, dark, light, dark runs in about 1:1:3:1:1, the centre run holding (x, y).
     */
    public final boolean isCandidate(int x, int y, Roi roi, ImageSource source) {
        int reach = Math.max(roi.width(), roi.height());
        return crosses(source, x, y, 1, 0, reach) && crosses(source, x, y, 0, 1, reach);
    }

    private boolean crosses(ImageSource source, int x, int y, int dx, int dy, int reach) {
        int[] data = new int[5];
        // walk out each way from the centre; run 2 is the centre, 0 and 4 the outer dark runs
        for (int side = -1; side <= 1; side += 2) {
            int run = 2;
            for (int k = (side < 0) ? 0 : 1; k <= reach; k++) {
                boolean dark = source.getPixel(x + side * k * dx, y + side * k * dy) < candidateLimit;
                if (dark != (run % 2 == 0)) {
                    if (k == 0) return false;
                    run += side;
                    if (run < 0 || run > 4) break;
                }
                data[run]++;
            }
            if (run >= 0 && run <= 4) return false;
        }
        return Code39Reader.matchBarPattern(data, 0) == 1;
    }
}
