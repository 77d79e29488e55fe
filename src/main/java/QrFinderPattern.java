/**
 * Holds a candidate finder pattern as its module region and that region's center, and compares
 * candidates by geometry: compareAlongEdge tests whether two others form a right-angled pair with
 * this one and in which turn, and isIsolated tests whether other candidates lie on both sides of a
 * line to a partner.
 */
public final class QrFinderPattern {

	public DoublePoint position;
	public Roi module;
	public boolean found;
	
	public QrFinderPattern(final Roi module) {
		this.position = module.center();
		this.module = module;
	}
	
	public final synchronized void markFound() {
		this.found = true;
	}
	
	public final int getHeight() {
		return this.module.height();
	}
	
	public final int getWidth() {
		return this.module.width();
	}
	
	public static EdgeLine emptyEdgeLine() {
		return null;
	}
	
	public static EdgeLine emptyEdgeLineAlt() {
		return null;
	}

	/**
	 * Gives 0 unless p1 and p2 lie at distances within 30% of their mean and p1–p2 is about 1.4
	 * times d1, as at the right angle of an isosceles triangle. E.g. this (0, 0), p1 (10, 0), p2
	 * (0, 10): p1–p2 is about 14.14, and dx1 * dy2 = 100 > 0 gives 1.
	 */
	public final int compareAlongEdge(final QrFinderPattern p1, final QrFinderPattern p2) {
		final double d1 = this.position.distanceTo(p1.position);
		final double d2 = this.position.distanceTo(p2.position);
		final double dmean = (d1 + d2) / 2;
		if (Math.abs(d1 - d2) < 0.3 * dmean) {
			if (Math.abs(p2.position.distanceTo(p1.position) - d1 * 1.4) < 0.3 * dmean) {
				final double dx1 = p1.position.x - this.position.x;
				final double dy1 = p1.position.y - this.position.y;
				final double dx2 = p2.position.x - this.position.x;
				final double dy2 = p2.position.y - this.position.y;
				final boolean alongX = Math.abs(dx1) > Math.abs(dy1);
				if (alongX) {
					if (dx1 * dy2 > 0)
						return 1;
					else
						return -1;
				} else {
					if (dy1 * dx2 > 0)
						return -1;
					else
						return 1;
				}
			} else
				return 0;
		} else
			return 0;
	}

	public final boolean isIsolated(final QrFinderPattern p0, final ObjectList set) {
		if (set.size() <= 3) return true;
		final double x1 = this.position.x;
		final double y1 = this.position.y;
		final double x2 = p0.position.x;
		final double y2 = p0.position.y;
		// side1 and side2 are rectangles on either side of the segment to p0, reaching out two
		// thirds of its length; e.g. this (30, 0) and p0 (0, 0) give dx 20, so side1 spans y 0 to
		// 20 and side2 spans y 0 to -20.
		final double dx = (x1 - x2) * 2 / 3;
		final double dy = (y1 - y2) * 2 / 3;
		final Polygon side1 = new Polygon(new int[] { (int) x1, (int) x2, (int) (x2 - dy), (int) (x1 - dy) }, new int[] { (int) y1, (int) y2, (int) (y2 + dx), (int) (y1 + dx) }, 4);
		final Polygon side2 = new Polygon(new int[] { (int) x1, (int) x2, (int) (x2 + dy), (int) (x1 + dy) }, new int[] { (int) y1, (int) y2, (int) (y2 - dx), (int) (y1 - dx) }, 4);
		boolean hit1 = false;
		boolean hit2 = false;
		for (int i = 0; i < set.size(); i++) {
			final QrFinderPattern other = (QrFinderPattern) set.get(i);
			// equals is not overridden here, so it skips the two patterns themselves by identity.
			if (other.equals(this) || other.equals(p0)) continue;
			// hit1 and hit2 stay true once set, so the two hits may come from different patterns.
			if (hit1 || side1.containsPoint(other.position))
				hit1 = true;
			if (hit2 || side2.containsPoint(other.position))
				hit2 = true;
			if (hit1 && hit2)
				return false;
		}
		return true;
	}
	
	public final String toString() {
		return new StringBuffer().append("QrFinderPattern (").append(this.position.x).append(",").append(this.position.y).append(")").toString();
	}

}
