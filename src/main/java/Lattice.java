/**
 * The data regions of a DataMatrix symbol: not written yet.
 */
public final class Lattice {
    public Bounds bounds;
    public AlignmentPatternFinder[][] finders;
}
