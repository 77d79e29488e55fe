/**
 * The QR alignment-pattern table: not written yet.
 */
public final class AlignmentPatterns {
    public static int getCount(int version) { throw new UnsupportedOperationException(); }
    public static Point getPosition(int version, int col, int row) { throw new UnsupportedOperationException(); }
    public static int[] getCoordinates(int version) { throw new UnsupportedOperationException(); }
}
