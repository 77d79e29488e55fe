/**
 * Two-dimensional offset. Mutable.
 */
public final class Offset {
	/**
	 * Instances can only be made inside this class. Access goes through the static methods, and
	 * setX returns the value just assigned.
	 */
	private Offset(int x, int y) {
		xPos = x;
		yPos = y;
	}

	/** The bi-dimensional offsets. */
	private int xPos, yPos;

	/** Return the x offset. */
	public static int getX(Offset offs) { return offs.xPos; }
	/** Return the y offset. */
	public static int getY(Offset offs) { return offs.yPos; }
	/** Set the new x offset and return it. */
	public static int setX(Offset offs, int newx) { return offs.xPos = newx; }
}
