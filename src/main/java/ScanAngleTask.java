/**
 * Scans one chunk of lines [chunkStart, chunkEnd) for one angle and threshold, feeding each line's
 * runs to every reader. Lines come from scanner.fillRuns, which may also fill the given histogram.
 * At threshold 128, a compacted copy of the runs is also offered whenever it differs. The step
 * between lines shrinks when readers report narrow values and returns to scanInterval eight lines
 * after they stop.
 */
public final class ScanAngleTask implements Producer {
    private ImageScanner scanner;
    private ObjectList readers;
    private int taskIndex;
    private int angle;
    private boolean xIsStart;
    private int threshold;
    private int scanInterval;
    private int start;
    private int chunkStart;
    private int chunkEnd;
    private int runsLength;
    private int lineLength;
    private Histogram histogram;

    public ScanAngleTask(ImageScanner scanner, ObjectList readers, int taskIndex, int angle, boolean xIsStart, int threshold, int scanInterval, int start, int chunkStart, int chunkEnd, int runsLength, int lineLength, Histogram histogram) {
        this.scanner = scanner;
        this.readers = readers;
        this.taskIndex = taskIndex;
        this.angle = angle;
        this.xIsStart = xIsStart;
        this.threshold = threshold;
        this.scanInterval = scanInterval;
        this.start = start;
        this.chunkStart = chunkStart;
        this.chunkEnd = chunkEnd;
        this.runsLength = runsLength;
        this.lineLength = lineLength;
        this.histogram = histogram;
    }

    public final Object produce() {
        // Each task allocates its own buffers, so chunks never share scratch arrays.
        int[] runs = new int[this.runsLength];
        int[] compacted = new int[this.runsLength];
        int[] line = new int[this.lineLength];
        int step = this.scanInterval;
        int boost = 0;

        for (int position = this.chunkStart; position < this.chunkEnd; position += step) {
            int count;
            // The fixed start coordinate and the loop position map to x and y according to
            // xIsStart.
            int compactedCount = count = this.scanner.fillRuns(this.xIsStart ? this.start : position, this.xIsStart ? position : this.start, runs, this.threshold, this.angle, line, this.histogram);
            if (this.threshold == 128) {
                compactedCount = ImageScanner.compactRunArray(runs, count, compacted);
            }

            int minWidth = Integer.MAX_VALUE;

            for (int k = 0; k < this.readers.size(); ++k) {
                BarcodeReader reader = (BarcodeReader) this.readers.get(k);
                int width = reader.scan(this.xIsStart ? this.start : position, this.xIsStart ? position : this.start, count, runs, this.angle, this.threshold, this.taskIndex);
                if (width < minWidth) {
                    minWidth = width;
                }

                // The compacted runs are scanned only when compaction actually merged something.
                if (compactedCount != count && (width = reader.scan(this.xIsStart ? this.start : position, this.xIsStart ? position : this.start, compactedCount, compacted, this.angle, this.threshold, this.taskIndex)) < minWidth) {
                    minWidth = width;
                }

                // Runs are discarded for both sets after each line.
                reader.discardRuns(position, true, this.taskIndex);
                reader.discardRuns(position, false, this.taskIndex);
            }

            // Example: scanInterval 4 and a minimum of 16 give nextStep 2, so the next lines are 2
            // apart. With no readers, minWidth stays at Integer.MAX_VALUE and the step is
            // unchanged.
            int nextStep = minWidth / 8;
            if (nextStep == 0) {
                nextStep = 1;
            }

            // scan denser for a while after narrow elements were seen
            if (nextStep < this.scanInterval) {
                // Each narrow line resets the countdown to 8 and can only lower the step further.
                boost = 8;
                if (nextStep < step) {
                    step = nextStep;
                }
            } else if (boost > 0 && --boost == 0) {
                // Restored after 8 lines in a row whose nextStep was at least scanInterval.
                step = this.scanInterval;
            }
        }

        return null;
    }
}
