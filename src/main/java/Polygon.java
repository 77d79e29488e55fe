/**
 * Adds point, rectangle and polygon overlap tests and value equality on top of the vertex arrays
 * xs and ys, vertexCount and contains from PolygonRegion. Each overlap test first rejects by
 * bounding boxes.
 */
public final class Polygon extends PolygonRegion {
	public Polygon(int[] xps, int[] yps, int count) {
		super(xps,yps,count);
	}

	/**
	 * The int cast truncates toward zero, so (2.9,-0.5) is tested as (2,0).
	 */
	public final boolean containsPoint(DoublePoint p) {
		return contains((int)p.x,(int)p.y);
	}

	public final boolean intersects(Bounds area) {
		Bounds extent = getBounds();
		if(!extent.intersects(area)) {
			return false;
		}
		// Apart from an area covering the whole extent, only a corner of area inside the polygon
		// counts, so an area with all four corners outside gives false.
		if(extent.intersection(area).isSameAs(extent)) {
			return true;
		}
		if(extent.containsXY(area.x,area.y) && contains(area.x,area.y)) {
			return true;
		}
		if(extent.containsXY(area.x+area.width,area.y) && contains(area.x+area.width,area.y)) {
			return true;
		}
		if(extent.containsXY(area.x,area.y+area.height) && contains(area.x,area.y+area.height)) {
			return true;
		}
		if(extent.containsXY(area.x+area.width,area.y+area.height) && contains(area.x+area.width,area.y+area.height)) {
			return true;
		}
		return false;
	}

	public final boolean overlaps(Polygon poly) {
		if(!getBounds().intersects(poly.getBounds())) {
			return false;
		}
		for(int i=0;i < vertexCount;i++) {
			if(poly.contains(xs[i],ys[i])) {
				return true;
			}
		}
		for(int i=0;i < poly.vertexCount;i++) {
			if(contains(poly.xs[i],poly.ys[i])) {
				return true;
			}
		}
		// Both vertex lists are read at index 2, so each polygon needs at least three vertices.
		// The midpoint of vertices 0 and 2 is tested as an extra point.
		if(poly.contains((xs[0]+xs[2])/2,(ys[0]+ys[2])/2)) {
			return true;
		}
		if(contains((poly.xs[0]+poly.xs[2])/2,(poly.ys[0]+poly.ys[2])/2)) {
			return true;
		}
		return false;
	}

	public final boolean equals(Object o) {
		if(!(o instanceof Polygon)) {
			return false;
		}
		Polygon poly = (Polygon)o;
		if(!poly.getBounds().isSameAs(getBounds())) {
			return false;
		}
		if(poly.vertexCount != vertexCount) {
			return false;
		}
		int k;
		// Matching starts at the first vertex of poly equal to this vertex 0 and follows the same
		// cyclic order: (0,0),(4,0),(4,3) equals (4,0),(4,3),(0,0) with k of 2.
		for(k=0;k < vertexCount;k++) {
			if(poly.xs[k] == xs[0] && poly.ys[k] == ys[0]) {
				break;
			}
		}
		if(k == vertexCount) {
			return false;
		}
		int t;
		for(t=1;t < vertexCount;t++) {
			int index = k+t;
			if(index >= vertexCount) {
				index -= vertexCount;
			}
			if(poly.xs[index] != xs[t] || poly.ys[index] != ys[t]) {
				break;
			}
		}
		if(t == vertexCount) {
			return true;
		}
		for(t=vertexCount-1;t >= 0;t--) {
			int index = k+t;
			if(index >= vertexCount) {
				index -= vertexCount;
			}
			if(poly.xs[index] != xs[t] || poly.ys[index] != ys[t]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sums over every vertex, so polygons that equals() matches at any starting vertex hash alike.
	 */
	public final int hashCode() {
		int hash = 0;
		for(int k=0;k < vertexCount;k++) {
			hash += xs[k]*ys[k];
		}
		return hash;
	}

	public final String toString() {
		StringBuffer poly = new StringBuffer();
		// Each vertex adds two spaces and "(x,y)"; no vertices give an empty string.
		for(int k=0;k < vertexCount;k++) {
			poly.append("  ("+xs[k]+","+ys[k]+")");
	 	}
		return new String(poly);
	}
}
