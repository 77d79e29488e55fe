/**
 * Position in 2D space.
 */
public final class Point {
	/**
	 * Convenience constructor for initialization.
	 */
	public Point(int xpos, int ypos) {
		x = xpos;
		y = ypos;
	}

	public Point() {}
	/**
	 * Pixel coordinates.
	 */
	public int x, y;

    /**
     * Compute how far we are from another {@link Point}.
     *
     * @param that the other {@link Point}.
     * @return the distance that this {@link Point} is from the other.
     */
    public final double distanceTo(final Point that) {
        // Both points are converted to DoublePoint, so the distance is not rounded. A null
        // argument throws NullPointerException.
        final DoublePoint self = new DoublePoint(x, y);
        final DoublePoint other = new DoublePoint(that.x, that.y);

        return self.distanceTo(other);
    }

	/**
	 * The format is (x,y) with no spaces, for example (3,4).
	 */
	public final String toString() {
		return new StringBuffer().append("(").append(x).append(",").append(y).append(")").toString();
	}
}
