/**
 * Decodes a DataMatrix region: not written yet, so it can't be created.
 */
public final class RegionDecodeTask implements DecodeTask {
    public RegionDecodeTask(PatternDetector detector, PatternDetector owner, Roi roi, ImageScanner scanner,
            ImageSource gray, ImageSource source, int limit, ObjectList results, Bitmap debug) {
        throw new UnsupportedOperationException("RegionDecodeTask");
    }

    public final Object getResult() { return null; }
}
