/**
 * The row indicator data of a PDF417 start or stop bar: not written yet.
 */
public final class Refinement {
    public final boolean matchesRow(Refinement other) { throw new UnsupportedOperationException(); }
    public final void drawIndicator(Segment segment, int radius, int step) { throw new UnsupportedOperationException(); }
}
