/**
 * A closed polygon given by its vertices, with the point-in-polygon test and its bounds.
 */
public class PolygonRegion {
    public int[] xs;
    public int[] ys;
    public int vertexCount;

    public PolygonRegion(int[] xps, int[] yps, int count) {
        xs = xps;
        ys = yps;
        vertexCount = count;
    }

    /**
     * Even-odd rule: a horizontal ray from (x, y) crosses the edges an odd number of times.
     */
    public final boolean contains(int x, int y) {
        boolean inside = false;
        for (int i = 0, j = vertexCount - 1; i < vertexCount; j = i++) {
            if ((ys[i] > y) != (ys[j] > y)
                    && x < xs[j] + (double)(xs[i] - xs[j]) * (y - ys[j]) / (ys[i] - ys[j])) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The smallest box holding every vertex.
     */
    public final Bounds getBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < vertexCount; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }
}
