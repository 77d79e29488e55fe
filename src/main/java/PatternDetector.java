/**
 * Finds and refines four-cornered patterns: the scan and decode methods inherited from
 * BarcodeReader return fixed values, while detectPatterns builds one RegionDecodeTask for each
 * candidate region that a CandidateFinder yields. refineCorners calls trackCorners repeatedly, and
 * each call rebuilds every corner from a small square near it and the offsets from that square's
 * center to the two edges meeting at the corner. Each offset is either projected onto the current
 * polygon's edge or measured in the image by findEdgeOffset, which walks from the center and
 * counts dark pixels across its path. The tracking methods read no instance fields and build a new
 * polygon each pass.
 */
public final class PatternDetector extends BarcodeReader {

	private int width;
	private int height;
	
	public PatternDetector(final int width, final int height, final Bitmap image) {
		super(image, 0);
		this.width = width;
		this.height = height;
	}
	
	public final int getType() {
		return 5;
	}
	
	public final boolean isReady() {
		return true;
	}
	
	public final double getRatio() {
		return 0;
	}
	
	public final double getQuietZone() {
		return 0;
	}

	public final int getWidthAt(int count) {
		return -1;
	}
	
	public final String lookupMode(String encoding) {
		return "";
	}
	
	public final int scan(int x, int y, int count, int[] runs, int angle, int threshold, int pass) {
		return Integer.MAX_VALUE;
	}
	
	public final boolean decode(int count, int runs[], 
			EdgeLine first, EdgeLine second, 
			ObjectList results, ObjectMap state) {
		return false;
	}
	
	public final void detectPatterns(final ImageScanner scanner, 
			final ImageSource intensity, final ImageSource source,
			final int threshold, final boolean adaptive,
			final ObjectList results, final Histogram histogram,
			final String regex, final int threads,
			final Result result) {
		final CandidateFinder finder = new CandidateFinder(5, this.width, 
				this.height, source, adaptive, threshold, histogram, 
				threads, result, this.image);
		final int limit = finder.candidateLimit;
		final ObjectList work = new ObjectList();
		// Every task is built, in the finder's iteration order, before any task's result is read.
		EnumerationIterator e = finder.iterator();
        while (e.hasMore()) {
            Roi roi = (Roi) e.next();
            work.add(new RegionDecodeTask(this, this, roi, scanner, intensity,
            		source, limit, results, this.image));
        }
        // With a nonzero thread count and a non-null result, it returns without querying any task.
        if (threads != 0 && result != null) {
        	return;
        }
        // Stop at the first task that yields a result
        e = work.iterator();
        while (e.hasMore()) {
        	final DecodeTask task = (DecodeTask) e.next();
        	// A task whose getResult throws is skipped in the same way as one that returns null.
        	try {
        		if (task.getResult() == null) {
        			continue;
        		}
        		return;
        	} catch (Exception ex) {
        	}
        }
	}
	
	/**
	 * Static entry point that runs the private refineCorners on the given detector.
	 */
	public static Polygon refineCornersFor(final PatternDetector detector, final ImageSource imgsrc,
			final int threshold, final boolean bwide, 
			final PolygonRegion q, 
			final boolean recurseDescent) {
		return detector.refineCorners(imgsrc, threshold, bwide, q, recurseDescent);
	}
	
	// Repeats the corner tracking until the corners move by at most 8 pixels in total
	private Polygon refineCorners(final ImageSource imgsrc,
			final int threshold, final boolean bwide,
			final PolygonRegion q, final boolean recurseDescent) {
		
		PolygonRegion current = q;
		Polygon tracked;
		// counter counts finished passes; if the sixth pass still moves the corners by more than 8
		// pixels the result is dropped, so trackCorners runs at most six times.
		int counter = 1;
		do {
			tracked = this.trackCorners(imgsrc, threshold, bwide, current, recurseDescent);
			if (tracked == null) {
				break;
			}
			// The total adds the absolute x and y moves of all four corners, e.g. every corner
			// shifting 1 pixel in x and 1 in y sums to 8 and ends the loop.
			if (Math.abs(current.xs[0] - tracked.xs[0]) + Math.abs(current.xs[1] - tracked.xs[1])
					+ Math.abs(current.xs[2] - tracked.xs[2])
					+ Math.abs(current.xs[3] - tracked.xs[3])
					+ Math.abs(current.ys[0] - tracked.ys[0])
					+ Math.abs(current.ys[1] - tracked.ys[1])
					+ Math.abs(current.ys[2] - tracked.ys[2])
					+ Math.abs(current.ys[3] - tracked.ys[3]) <= 8) {
				break;
			}
			current = tracked;
			if (counter++ >= 6) {
				tracked = null;
				break;
			}
		} while (true);
		if (tracked == null) {
			return null;
		}
		// On convergence this returns the polygon from the last pass, not the one it was compared
		// against.
		return tracked;
	}

	// Locates each corner again from the two edges that meet at it
	private Polygon trackCorners(final ImageSource imgsrc, final int threshold,
			final boolean bwide, final PolygonRegion q, 
			final boolean recurseDescent) {
		
		final DoublePoint c0 = new DoublePoint(q.xs[0], q.ys[0]);
		final DoublePoint c1 = new DoublePoint(q.xs[1], q.ys[1]);
		final DoublePoint c2 = new DoublePoint(q.xs[2], q.ys[2]);
		final double a0 = c0.distanceTo(c1);
		final double a1 = c1.distanceTo(c2);
		// a0 is edge 0–1 and a1 is edge 1–2. The step divisor grows with the longer edge, e.g. 150
		// pixels gives stepCount 3 and steps of about 50 pixels.
		final int size = Math.max((int) a0, (int) a1);
		// When secondLonger, the base step below follows edge 0–3, the edge opposite 1–2, instead
		// of edge 0–1.
		final boolean secondLonger = a1 > a0;
		final int[] x = new int[4];
		final int[] y = new int[4];
		final int[] squareX = new int[4];
		final int[] squareY = new int[4];
		final int[] newX = new int[4];
		final int[] newY = new int[4];
		final int[] newX2 = new int[4];
		final int[] newY2 = new int[4];
		int stepCount;
		if (size < 100) {
			stepCount = 2;
		} else if (size < 200) {
			stepCount = 3;
		} else {
			stepCount = 4;
		}
		
		for (int i = 0; i < 4; i++) {
			// The indices walk the corners cyclically, e.g. i = 3 gives next 0, opposite 1 and
			// prev 2; next and prev are the corners that share an edge with i.
			final int next = i == 3 ? 0 : i + 1;
			final int opposite = next == 3 ? 0 : next + 1;
			final int prev = opposite == 3 ? 0 : opposite + 1;
			
			squareX[0] = q.xs[i];
			squareY[0] = q.ys[i];
			
			// The base step is always taken from corner 0 and divided with truncation toward zero;
			// it is then reversed for corners 2 and 3, turned a quarter turn for corners 1 and 3,
			// and turned once more when secondLonger.
			int stepX = (q.xs[secondLonger ? 3 : 1] - q.xs[0]) / stepCount;
			int stepY = (q.ys[secondLonger ? 3 : 1] - q.ys[0]) / stepCount;
			
			if (i == 2 || i == 3) {
				stepX = -stepX;
				stepY = -stepY;
			}
			
			if (i == 1 || i == 3) {
				final int swap = stepX;
				stepX = -stepY;
				stepY = swap;
			}
			
			if (secondLonger) {
				final int swap = stepX;
				stepX = stepY;
				stepY = -swap;
			}
			
			squareX[1] = q.xs[i] + stepX;
			squareY[1] = q.ys[i] + stepY;
			
			// squareX and squareY hold a square with one corner on corner i, its sides being step and
			// step turned a quarter turn.
			squareX[2] = q.xs[i] + stepX - stepY;
			squareY[2] = q.ys[i] + stepX + stepY;
			
			squareX[3] = q.xs[i] - stepY;
			squareY[3] = q.ys[i] + stepX;
			
			// The square is pulled back along its diagonal by a quarter of it when bwide, else by
			// a fifth, e.g. a diagonal of (40, 40) moves every square corner by (-10, -10) or (-8,
			// -8).
			final int divisor = bwide ? 4 : 5;
			final int shiftX = (squareX[2] - squareX[0]) / divisor;
			final int shiftY = (squareY[2] - squareY[0]) / divisor;
			
			for (int k = 0; k < 4; k++) {
				squareX[k] -= shiftX;
				squareY[k] -= shiftY;
			}
			
			// poly keeps the half of the square along side 0–3 and poly2 the half along side 0–1;
			// findEdgeOffset reads their corners 0, 1 and 3 to size its walk.
			newX[0] = squareX[0];
			newY[0] = squareY[0];
			
			newX[3] = (squareX[0] + squareX[1]) / 2;
			newY[3] = (squareY[0] + squareY[1]) / 2;
			
			newX[2] = (squareX[3] + squareX[2]) / 2;
			newY[2] = (squareY[3] + squareY[2]) / 2;
			
			newX[1] = squareX[3];
			newY[1] = squareY[3];
			
			newX2[0] = squareX[0];
			newY2[0] = squareY[0];
			
			newX2[1] = squareX[1];
			newY2[1] = squareY[1];
			
			newX2[2] = (squareX[1] + squareX[2]) / 2;
			newY2[2] = (squareY[1] + squareY[2]) / 2;
			
			newX2[3] = (squareX[0] + squareX[3]) / 2;
			newY2[3] = (squareY[0] + squareY[3]) / 2;
			
			final Polygon poly = new Polygon(newX, newY, 4);
			
			// The midpoint of poly's corners 2 and 3 is the center of the shifted square, and both
			// edge searches start from it.
			final int cx = (poly.xs[2] + poly.xs[3]) / 2;
			final int cy = (poly.ys[2] + poly.ys[3]) / 2;
			
			final Segment seg = new Segment(q.xs[i], q.ys[i], q.xs[prev], q.ys[prev]);
            final DoublePoint dpoint = new DoublePoint(cx, cy);
            // dist, the center's distance to the current edge, is the walk length findEdgeOffset
            // prefers when several edges qualify; the walk runs in the direction from corner next
            // toward corner i.
            final int dist = (int) seg.distanceTo(dpoint);
            final int dx = q.xs[i] - q.xs[next];
            final int dy = q.ys[i] - q.ys[next];
            
            DoublePoint dp;
            // Without recurseDescent, an edge of the shorter side pair is reached by projecting
            // the center onto the current edge, while edges of the longer pair are searched in the
            // image; with equal lengths or with recurseDescent both are searched. E.g. a0 < a1 and
            // i = 1 projects onto edge 1–0.
            if (!recurseDescent && (a0 < a1 && (i == 1 || i == 3) || a0 > a1 && (i == 0 || i == 2))) {
				dp = seg.projectPoint(dpoint);
				dp.x -= dpoint.x;
				dp.y -= dpoint.y;
			} else {
				dp = findEdgeOffset(imgsrc, threshold, bwide, poly, cx, cy, dx, dy, dist);
			}
			// A missing edge at any corner drops the whole polygon.
			if (dp == null) {
				return null;
			}
			
			final Polygon poly2 = new Polygon(newX2, newY2, 4);
			final Segment seg2 = new Segment(q.xs[i], q.ys[i], q.xs[next], q.ys[next]);
            final DoublePoint dpoint2 = new DoublePoint(cx, cy);
            final int dist2 = (int) seg2.distanceTo(dpoint2);
            final int dx2 = q.xs[i] - q.xs[prev];
            final int dy2 = q.ys[i] - q.ys[prev];
			
            DoublePoint dp2;
			if (!recurseDescent && (a0 > a1 && (i == 1 || i == 3) || a0 < a1 && (i == 0 || i == 2))) {
				dp2 = seg2.projectPoint(dpoint2);
				dp2.x -= dpoint2.x;
				dp2.y -= dpoint2.y;
			} else {
				dp2 = findEdgeOffset(imgsrc, threshold, bwide, poly2, cx, cy, dx2, dy2, dist2);
			}
			if (dp2 == null) {
				return null;
			}
			
			// Adding the two offsets from the center to its adjacent edges lands on their crossing
			// when the edges meet at a right angle; the fractional part is truncated.
			x[i] = cx + (int) (dp.x + dp2.x);
			y[i] = cy + (int) (dp.y + dp2.y);
		}
		return new Polygon(x, y, 4);
	}

	// Walks from (x, y) along the given direction and returns the offset to the edge closest to fit
    private DoublePoint findEdgeOffset(final ImageSource imgsrc,
            final int threshold, final boolean bwide, 
            final Polygon q, final int x, final int y, 
            int dirX, int dirY, final int fit) {
    	
        // At most 15 crossings are kept, and any later ones are ignored.
        final int[] edges = new int[15];
        int edgeCount = 0;
           
        // dx and dy form the unit scan direction; ldx and ldy below are that direction turned a
        // quarter turn, the line along which each step samples.
        final double length = Math.sqrt(dirX * dirX + dirY * dirY);
        final double dy = dirY / length;
        final double dx = dirX / length;

        final Point point = new Point(q.xs[0], q.ys[0]);
        final Point point2 = new Point(q.xs[1], q.ys[1]);
        // The walk is as long as q's side 0–3 and the sampled band as wide as its side 0–1, e.g. a
        // side 0–1 of 20 gives halfWidth 10 and 21 samples per step.
        final int steps = (int) point.distanceTo(new Point(q.xs[3], q.ys[3])) + 1;
        int halfWidth = (int) point.distanceTo(point2) / 2;
        
        final int[] darkCounts = new int[steps];

        final double lx = dx;
        final double ly = dy;
        final double ldx = dy;
        final double ldy = -dx;

        int peak = -1;
        double px;
        double py;
        int dark;

        // Count the dark pixels across the scan direction at each step
        for (int i = 1; i < steps; i++) {
            dark = 0;

            px = x + (i * lx);
            py = y + (i * ly);

            for (int z = -halfWidth; z <= halfWidth; z++) {
                // Adding 0.5 before the cast rounds non-negative coordinates to the nearest pixel.
                final int ax = (int) (px + z * ldx + 0.5);
                final int ay = (int) (py + z * ldy + 0.5);
                if (imgsrc.getPixel(ax, ay) < threshold) {
                    dark++;
                }
            }

            darkCounts[i] = dark;
            if (dark > peak) {
                peak = dark;
            }
        }

        // Collect the steps where the dark count falls below the cut
        int cutDivisor = bwide ? 6 : 3;
        // An edge is a step where the dark count falls from above peak / cutDivisor to at most that.
        // Example: a peak of 30 and cutDivisor 3 gives a cut of 10, so 12 followed by 9 counts.
        // darkCounts[0] stays 0, so step 1 never counts.
        for (int i = 1; i < steps; i++) {
            if (darkCounts[i - 1] > peak / cutDivisor && darkCounts[i] <= peak / cutDivisor) {
                edges[edgeCount] = i;
                edgeCount++;
                if (edgeCount >= edges.length) {
                    break;
                }
            }
        }
        
        if (edgeCount == 0) {
            return null;
        }
        
        int best = edges[0];
        for (int z = 1; z < edgeCount; z++) {
            // The strict comparison keeps the earlier edge on a tie.
            if (Math.abs(fit - edges[z]) < Math.abs(fit - best)) {
                best = edges[z];
            }
        }
        
        // The offset is best steps along the unit direction, e.g. best 7 along (0, 1) gives (0,
        // 7).
        return new DoublePoint(best * lx, best * ly);
    }
}
