/**
 * The Micro QR reader: not written yet, so it can't be created.
 */
public final class ScanlineReader extends BarcodeReader {
    public ScanlineReader(int width, int height, Bitmap image) {
        super(null, 0);
        throw new UnsupportedOperationException("Micro QR reader");
    }

    public final void decodeCandidates(ImageScanner scanner, ImageSource intensity, ImageSource source, int threshold,
            boolean adaptive, ObjectList results, Histogram histogram, String regex, int threads, Result result) {
        throw new UnsupportedOperationException();
    }

    public final boolean isReady() { return false; }
    public final int scan(int x, int y, int count, int[] runs, int angle, int threshold, int pass) { return Integer.MAX_VALUE; }
    public final boolean decode(int count, int[] runs, EdgeLine first, EdgeLine second, ObjectList results, ObjectMap state) { return false; }
    public final String lookupMode(String s) { return null; }
    public final int getType() { return 0; }
    public final int getWidthAt(int count) { return -1; }
    public final double getRatio() { return 0; }
    public final double getQuietZone() { return 0; }
}
