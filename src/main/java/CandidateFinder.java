/**
 * Finds candidate regions for the matrix readers: not written yet, so it can't be created.
 */
public final class CandidateFinder {
    public int candidateCount;
    public int candidateLimit;

    public CandidateFinder(int type, int width, int height, ImageSource source, boolean adaptive, int threshold,
            Histogram histogram, int threads, Result result, Bitmap debug) {
        throw new UnsupportedOperationException("CandidateFinder");
    }

    public final EnumerationIterator regions() { throw new UnsupportedOperationException(); }
    public final EnumerationIterator iterator() { throw new UnsupportedOperationException(); }
    public final boolean isCandidate(int x, int y, Roi roi, ImageSource source) { throw new UnsupportedOperationException(); }
}
