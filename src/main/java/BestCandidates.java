/**
 * Keeps the highest scores offered, each with its x and y, in three parallel arrays of fixed
 * capacity sorted from highest at index 0 down; static accessors return the threshold, the
 * capacity and the arrays themselves.
 */
public final class BestCandidates {

    private int capacity;
    private int threshold;
    private int[] scores, xs, ys;

    public BestCandidates(int capacity) {
        this.capacity = capacity;
        this.scores = new int[capacity];
        this.xs = new int[capacity];
        this.ys = new int[capacity];
    }

    public final void offer(final int score,
            final int x, 
            final int y) {
        // threshold starts at 0 and then holds the score in the last slot, so a score of 0 or less
        // is never stored, and once every slot is filled a new score must beat the lowest one
        // kept.
        if (score > threshold) {
            int i = 0;
            while (i < capacity) {
                // The strict comparison places an equal score after the entries already kept.
                if (score > scores[i]) {
                	// Entries from i down are shifted one slot toward the end, and the last entry
                	// falls off.
                	for (int k = capacity - 1; k > i; --k) {
                            scores[k] = scores[k - 1];
                            xs[k] = xs[k - 1];
                            ys[k] = ys[k - 1];
                      }
                      scores[i] = score;
                      xs[i] = x;
                      ys[i] = y;
                  break;
                }
                i++;
            }
            this.threshold = scores[capacity - 1];
        }
    }

    public static int thresholdOf(final BestCandidates candidates) {
        return candidates.threshold;
    }

    public static int capacityOf(final BestCandidates candidates) {
        return candidates.capacity;
    }

    public static int[] scoresOf(final BestCandidates candidates) {
        return candidates.scores;
    }

    public static int[] xsOf(final BestCandidates candidates) {
        return candidates.xs;
    }

    public static int[] ysOf(final BestCandidates candidates) {
        return candidates.ys;
    }
}
