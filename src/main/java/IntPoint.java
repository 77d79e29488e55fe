/**
 * Mutable pair of int coordinates set by the constructor.
 */
public final class IntPoint {
    public int xCoord;
    public int yCoord;
    public IntPoint(final int x, final int y) {
        xCoord = x;
        yCoord = y;
    }
}
