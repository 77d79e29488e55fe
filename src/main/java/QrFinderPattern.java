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
	
	public final int getDimension() {
		return this.module.height();
	}
	
	public final int getStride() {
		return this.module.width();
	}
	
	public static EdgeLine emptyEdgeLine() {
		return null;
	}
	
	public static EdgeLine emptyEdgeLineAlt() {
		return null;
	}

	/**
	 * Returns 0 unless p1 and p2 form a right-angle corner at this pattern: d1 and d2 within 30%
	 * of their mean, and p1–p2 about 1.4 times d1. Example: d1 = d2 = 10 gives a tolerance of 3,
	 * so p1–p2 must lie between 11 and 17.
	 */
	public final int compareAlongEdge(final QrFinderPattern p1, final QrFinderPattern p2) {
		final double d1 = this.position.distanceTo(p1.position);
		final double d2 = this.position.distanceTo(p2.position);
		final double dmean = (d1 + d2) / 2;
		if (Math.abs(d1 - d2) < 0.3 * dmean) {
			if (Math.abs(p2.position.distanceTo(p1.position) - d1 * 1.4) < 0.3 * dmean) {
				final double xcur = p1.position.x - this.position.x;
				final double ycur = p1.position.y - this.position.y;
				final double xcur2 = p2.position.x - this.position.x;
				final double ycur2 = p2.position.y - this.position.y;
				// The sign follows the dominant axis of the vector to p1 and which side of it p2
				// lies on.
				final boolean dirflag = Math.abs(xcur) > Math.abs(ycur);
				if (dirflag) {
					if (xcur * ycur2 > 0)
						return 1;
					else
						return -1;
				} else {
					if (ycur * xcur2 > 0)
						return -1;
					else
						return 1;
				}
			} else
				return 0;
		} else
			return 0;
	}

	/**
	 * Builds two rectangles on either side of the segment from this pattern to p0, each 2/3 of its
	 * length deep. Returns false only when some other pattern lies in each. Sets of three or fewer
	 * are always isolated.
	 */
	public final boolean isIsolated(final QrFinderPattern p0, final ObjectList set) {
		if (set.size() <= 3) return true;
		final double x1 = this.position.x;
		final double y1 = this.position.y;
		final double x2 = p0.position.x;
		final double y2 = p0.position.y;
		final double dx = (x1 - x2) * 2 / 3;
		final double dy = (y1 - y2) * 2 / 3;
		final Polygon p1 = new Polygon(new int[] { (int) x1, (int) x2, (int) (x2 - dy), (int) (x1 - dy) }, new int[] { (int) y1, (int) y2, (int) (y2 + dx), (int) (y1 + dx) }, 4);
		final Polygon p2 = new Polygon(new int[] { (int) x1, (int) x2, (int) (x2 + dy), (int) (x1 + dy) }, new int[] { (int) y1, (int) y2, (int) (y2 - dx), (int) (y1 - dx) }, 4);
		boolean b1 = false;
		boolean b2 = false;
		for (int i = 0; i < set.size(); i++) {
			final QrFinderPattern p3 = (QrFinderPattern) set.get(i);
			if (p3.equals(this) || p3.equals(p0)) continue;
			// b1 and b2 stay true once set, so the two hits may come from different patterns.
			if (b1 || p1.containsPoint(p3.position))
				b1 = true;
			if (b2 || p2.containsPoint(p3.position))
				b2 = true;
			if (b1 && b2)
				return false;
		}
		return true;
	}
	
	public final String toString() {
		return new StringBuffer().append("QrFinderPattern (").append(this.position.x).append(",").append(this.position.y).append(")").toString();
	}

}
