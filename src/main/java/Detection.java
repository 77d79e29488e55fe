/**
 * Holds a single detection.
 */
public final class Detection {
	/**
	 * (x, y) coordinate of the detection.
	 */
	public Point point;
	/**
	 * (x, y) center coordinate of the detection.
	 */
	public DoublePoint center;

	/**
	 * Create a new wrapper.
	 * 
	 * @param point
	 *            The pointed location.
	 */
	public Detection(Point point) {
		// center is not set here and stays null until assigned.
		this.point = point;
	}
}
