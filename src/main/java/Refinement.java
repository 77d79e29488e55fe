/**
 * The row indicator data read across a PDF417 start or stop bar: the symbol's rows, data columns
 * and error-correction level, the span along the bar in which indicators were read (first to last,
 * on the bar's stepping axis) and the inner edge of the indicator codewords at both ends of that
 * span.
 */
public final class Refinement {
    public int rows;
    public int columns;
    public int ecLevel;
    public int first;
    public int last;
    public Segment indicator;

    public Refinement(int rows, int columns, int ecLevel, int first, int last, Segment indicator) {
        this.rows = rows;
        this.columns = columns;
        this.ecLevel = ecLevel;
        this.first = first;
        this.last = last;
        this.indicator = indicator;
    }

    /**
     * A start and a stop bar belong to the same symbol only when their indicators tell the same
     * rows, columns and error-correction level.
     */
    public final boolean matches(Refinement other) {
        return rows == other.rows && columns == other.columns && ecLevel == other.ecLevel;
    }

    /**
     * Moves the segment onto the indicator edge shifted by the bar's outward offsets, so that it
     * covers the rows that were read: a start bar's edge lies one bar width (17 modules) out from
     * its indicator, a stop bar's about two (35 modules).
     */
    public final void moveOntoIndicator(Segment segment, int dx, int dy) {
        segment.setStartX(indicator.getStartX() + dx);
        segment.setStartY(indicator.getStartY() + dy);
        segment.setEndX(indicator.getEndX() + dx);
        segment.setEndY(indicator.getEndY() + dy);
    }

    public final String toString() {
        return "rows=" + rows + "  columns=" + columns + "  ecLevel=" + ecLevel + "  span=" + first + ".." + last;
    }
}
