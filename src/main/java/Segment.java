/**
 * A line segment between two points.
 */
public final class Segment {

	/**
	 * One side/endpoint of the line.
	 */
	public DoublePoint start;
	/**
	 * Another side/endpoint of the line.
	 */
	public DoublePoint end;

	/**
	 * We need a start and end to draw a <code>Segment</code>, we oblige...
	 * 
	 * @param x1
	 *            The start X point.
	 * @param y1
	 *            The start Y point.
	 * @param x2
	 *            The end X point.
	 * @param y2
	 *            The end Y point.
	 */
	public Segment(double x1, double y1, double x2, double y2) {
		// Each endpoint is its own object; the setters and translate change these objects in
		// place.
		start = new DoublePoint(x1, y1);
		end = new DoublePoint(x2, y2);
	}

	/**
	 * This line's starting x.
	 * 
	 * @return This line's starting x.
	 */
	public final double getStartX() {
		return start.x;
	}

	/**
	 * Set this line's starting x.
	 * 
	 * @param x
	 *            This line's starting x.
	 */
	public final void setStartX(double x) {
		start.x = x;
	}

	/**
	 * This line's starting y.
	 * 
	 * @return The line's starting y.
	 */
	public final double getStartY() {
		return start.y;
	}

	/**
	 * Set this line's starting y.
	 * 
	 * @param y
	 *            This line's starting y.
	 */
	public final void setStartY(double y) {
		start.y = y;
	}

	/**
	 * This line's ending x.
	 * 
	 * @return This line's ending x.
	 */
	public final double getEndX() {
		return end.x;
	}

	/**
	 * Set this line's ending x.
	 * 
	 * @param x
	 *            This line's ending x.
	 */
	public final void setEndX(double x) {
		end.x = x;
	}

	/**
	 * This line's ending y.
	 * 
	 * @return This line's ending y.
	 */
	public final double getEndY() {
		return end.y;
	}

	/**
	 * Set this line's ending y.
	 * 
	 * @param y
	 *            This line's ending y.
	 */
	public final void setEndY(double y) {
		end.y = y;
	}

	/**
	 * What is my rectangle within which I fit?
	 */
	public final Bounds getBounds() {
		int width;
		int height;
		int left;
		int top;
		// The casts truncate toward zero, so start (2.7, 5) and end (10.2, 5) give left 2 and
		// width 8.
		left = Math.min((int) getStartX(), (int) getEndX());
		top = Math.min((int) getStartY(), (int) getEndY());
		// Width and height are plain differences, so a horizontal segment has height 0.
		width = Math.abs((int) getStartX() - (int) getEndX());
		height = Math.abs((int) getStartY() - (int) getEndY());

		// return the newly minted rectangle
		return new Bounds(left, top, width, height);
	}

	/**
	 * Return the location on my line that is the perpendicular projection of
	 * the given point.
	 */
	public final DoublePoint projectPoint(DoublePoint dp) {
		double x;
		double y;

		// differences between my end points
		double m = start.x - end.x;
		// When start equals end, m2 + w2 is zero and the projection becomes NaN.
		double w = start.y - end.y;
		double m2 = m * m;
		double w2 = w * w;

		// foot of the perpendicular from the given point onto my line
		x = ((w2 * start.x) + (m2 * dp.x) + (m * w * (dp.y - start.y))) / (m2 + w2);
		// For segment (0, 0) to (10, 0) and point (3, 4): m = -10, w = 0, so x = 300 / 100 = 3 and
		// y = 0, giving (3, 0).
		y = ((m2 * start.y) + (w2 * dp.y) + (m * w * (dp.x - start.x))) / (m2 + w2);

		// The projection is onto the infinite line and is not clamped to the segment.
		return new DoublePoint(x, y);
	}

	/**
	 * The distance that point is off of my line. This is actually just the
	 * distance between the <code>projectPoint</code> to the given point.
	 * 
	 * @return The distance above or below my line.
	 */
	public final double distanceTo(DoublePoint dp) {
		// just the distance between me and my projection
		return projectPoint(dp).distanceTo(dp);
	}

	/**
	 * The segment just moved, displace me please...
	 * 
	 * @param deltaX
	 *            How much the pen moved left or right.
	 * @param deltaY
	 *            How much the pen moved up or down.
	 */
	public final void translate(int deltaX, int deltaY) {
		// The endpoints stay doubles, and the integer deltas are added to them.
		start.x += deltaX;
		start.y += deltaY;
		end.x += deltaX;
		end.y += deltaY;
	}

	/**
	 * Another segment who lies neighboring to my segment has been clustered
	 * with me. Extend my end points to cover its end points.
	 * 
	 * @param extension
	 *            The segment with which to be associated.
	 */
	public final void extendWith(Segment extension) {
		// make whoever is a neighbor become part of this segment
		updateEndpoints(extension.start);
		// Each endpoint can only lengthen this segment, never shorten it.
		updateEndpoints(extension.end);
	}

	/**
	 * Given the point, check its projection on my line so as to expand our end
	 * points to include it.
	 * 
	 * @param dp
	 *            The point who might not lie on a line segment and we don't
	 *            care.
	 */
	private void updateEndpoints(DoublePoint dp) {
		// now find the distance that you are away from me
		DoublePoint projection = projectPoint(dp);
		// With segment (0, 0) to (10, 0) and a projection at (15, 0), startDist is 15 and endDist
		// is 5, so end moves to (15, 0). A projection inside the segment changes nothing.
		double startDist = projection.distanceTo(start);
		double endDist = projection.distanceTo(end);
		double length = start.distanceTo(end);

		// now expand my end points
		if ((startDist > length) && (startDist > endDist)) {
			// The existing point is overwritten, so holders of this end see the change.
			end.x = projection.x;
			end.y = projection.y;
		} else if ((endDist > length) && (endDist > startDist)) {
			start.x = projection.x;
			start.y = projection.y;
		}
	}
}
