/**
 * The QR alignment-pattern table: the row and column coordinates of the alignment pattern
 * centres for each version (none for version 1). The grid nodes of GridTransform are these
 * coordinates crossed, except that the three finder nodes sit on the finder centres.
 */
public final class AlignmentPatterns {

    private static final int[][] coordinates = {
        {}, {},
        { 6, 18 }, { 6, 22 }, { 6, 26 }, { 6, 30 }, { 6, 34 },
        { 6, 22, 38 }, { 6, 24, 42 }, { 6, 26, 46 }, { 6, 28, 50 }, { 6, 30, 54 }, { 6, 32, 58 }, { 6, 34, 62 },
        { 6, 26, 46, 66 }, { 6, 26, 48, 70 }, { 6, 26, 50, 74 }, { 6, 30, 54, 78 }, { 6, 30, 56, 82 },
        { 6, 30, 58, 86 }, { 6, 34, 62, 90 },
        { 6, 28, 50, 72, 94 }, { 6, 26, 50, 74, 98 }, { 6, 30, 54, 78, 102 }, { 6, 28, 54, 80, 106 },
        { 6, 32, 58, 84, 110 }, { 6, 30, 58, 86, 114 }, { 6, 34, 62, 90, 118 },
        { 6, 26, 50, 74, 98, 122 }, { 6, 30, 54, 78, 102, 126 }, { 6, 26, 52, 78, 104, 130 },
        { 6, 30, 56, 82, 108, 134 }, { 6, 34, 60, 86, 112, 138 }, { 6, 30, 58, 86, 114, 142 },
        { 6, 34, 62, 90, 118, 146 },
        { 6, 30, 54, 78, 102, 126, 150 }, { 6, 24, 50, 76, 102, 128, 154 }, { 6, 28, 54, 80, 106, 132, 158 },
        { 6, 32, 58, 84, 110, 136, 162 }, { 6, 26, 54, 82, 110, 138, 166 }, { 6, 30, 58, 86, 114, 142, 170 }
    };

    /**
     * The number of grid nodes along each side.
     */
    public static int getCount(int version) {
        return coordinates[version].length;
    }

    /**
     * The module position of grid node (col, row): a finder centre, 3 or size - 4 modules, for
     * the three finder nodes, else the alignment pattern centre.
     */
    public static Point getPosition(int version, int col, int row) {
        int[] c = coordinates[version];
        int last = c.length - 1;
        if ((col == 0 || row == 0) && (col == 0 || col == last) && (row == 0 || row == last)) {
            int far = 17 + 4 * version - 4;
            return new Point((col == 0) ? 3 : far, (row == 0) ? 3 : far);
        }
        return new Point(c[col], c[row]);
    }

    public static int[] getCoordinates(int version) {
        return coordinates[version];
    }
}
