/**
 * Samples a four-cornered image region as a grid of dark and light cells; corners and edge points
 * are in image coordinates, while sampled points are measured from bounds. Grid nodes come from
 * intersecting lines between evenly spaced points on opposite sides. With edges on, those lines
 * bend to edge points that traceEdge stored in this finder or in the finders to its left and above
 * in lattice.finders, once they exist. refineCorner moves the corners in place to where pixel
 * transitions score best. cellValue reads cells from pixels until setCell or sampleGrid fills
 * cellValues, and sampleGrid fits the grid lines from pixel profiles by least squares.
 */
public final class AlignmentPatternFinder
{
	/**
	 * Gives access to neighbouring finders through lattice.finders[row][col] in gridPoint, and
	 * supplies bounds.
	 */
	private Lattice lattice;
	/**
	 * Rectangle that local coordinates are measured from; points outside its width and height are
	 * skipped or treated as light.
	 */
	private Bounds bounds;
	private ImageSource image;
	/**
	 * Pixel values below this count as dark.
	 */
	private int threshold;

	/**
	 * Columns are spaced along corners 0 to 1 and 3 to 2, rows along 0 to 3 and 1 to 2;
	 * refineCorner edits these points in place.
	 */
	public DoublePoint [] corners;

	/**
	 * refineCorner compares col with gridSize.yCoord and row with gridSize.xCoord to decide
	 * whether corners 1 and 3 may move.
	 */
	private IntPoint gridSize;
	private int row;
	private int col;

	/**
	 * Absolute image points along one traced line, indexed by row and set by traceEdge with upper
	 * false; gridPoint uses this array for the right side, and the right-hand neighbour uses it
	 * for its left side.
	 */
	private Point lowerEdge[] = null;
	/**
	 * Set by traceEdge with upper true and indexed by column; it replaces the bottom side here and
	 * the top side of the finder at row + 1.
	 */
	private Point upperEdge[] = null;

	/**
	 * Indexed [row][column]; once present, cellValue answers from it instead of sampling pixels.
	 */
	private int cellValues[][] = null;

	/**
	 * refineCorner moves corners in place, and copying each one into a new DoublePoint keeps those
	 * moves off the caller's objects.
	 */
	public AlignmentPatternFinder(Lattice lattice, ImageSource image, int threshold,
		DoublePoint [] corners, IntPoint gridSize, int row, int col)
	{
		this.lattice = lattice;
		bounds = lattice.bounds;
		this.image = image;
		this.threshold = threshold;
		this.corners = new DoublePoint[corners.length];

		for(int i = 0; i < corners.length; i++)
		this.corners[i] = new DoublePoint(corners[i].x, corners[i].y);

		this.gridSize = gridSize;
		this.row = row;
		this.col = col;
	}

	/**
	 * After this, any call that reads bounds or corners, such as gridPoint or toString, throws a
	 * NullPointerException.
	 */
	public final void release()
	{
		bounds = null;
		corners = null;
	}

	/**
	 * Column i sits at fraction (i + 1) / (n + 2) along sides 0 to 1 and 3 to 2, row j at (j + 1)
	 * / (m + 2) along 0 to 3 and 1 to 2. The node is where the line joining the two column points
	 * crosses the line joining the two row points. For example, n = 3 and i = 0 give 1/5, while i
	 * = -1 gives 0, which lies on the side itself.
	 */
	private Point gridPoint(int i, int j, int m, int n, boolean useEdges)
	{
		double topX = corners[0].x + ((corners[1].x - corners[0].x) * (i + 1)) / (n + 2);
		double topY = corners[0].y + ((corners[1].y - corners[0].y) * (i + 1)) / (n + 2);
		double bottomX = corners[3].x + ((corners[2].x - corners[3].x) * (i + 1)) / (n + 2);
		double bottomY = corners[3].y + ((corners[2].y - corners[3].y) * (i + 1)) / (n + 2);
		double leftX = corners[0].x + ((corners[3].x - corners[0].x) * (j + 1)) / (m + 2);
		double leftY = corners[0].y + ((corners[3].y - corners[0].y) * (j + 1)) / (m + 2);
		double rightX = corners[1].x + ((corners[2].x - corners[1].x) * (j + 1)) / (m + 2);
		double rightY = corners[1].y + ((corners[2].y - corners[1].y) * (j + 1)) / (m + 2);
		// Traced edge points replace the interpolated side points wherever those arrays exist; i
		// and j must then be within the arrays' lengths.
		if(useEdges)
		{
			if(lowerEdge != null)
			{
				rightX = lowerEdge[j].x;
				rightY = lowerEdge[j].y;
			}
			if(col > 0)
			{
				AlignmentPatternFinder leftFinder = lattice.finders[row][col - 1];
				if(leftFinder.lowerEdge != null)
				{
					leftX = leftFinder.lowerEdge[j].x;
					leftY = leftFinder.lowerEdge[j].y;
				}
			}
			if(upperEdge != null)
			{
				bottomX = upperEdge[i].x;
				bottomY = upperEdge[i].y;
			}
			if(row > 0)
			{
				AlignmentPatternFinder upperFinder = lattice.finders[row - 1][col];
				if(upperFinder.upperEdge != null)
				{
					topX = upperFinder.upperEdge[i].x;
					topY = upperFinder.upperEdge[i].y;
				}
			}
		}
		DoublePoint crossing = intersect(topX, topY, bottomX, bottomY, leftX, leftY, rightX, rightY);
		// Adding 0.5 before the cast rounds half up for non-negative values; unlike the edge
		// arrays, the result is relative to bounds.
		int x = (int)(crossing.x + 0.5D) - bounds.x;
		int y = (int)(crossing.y + 0.5D) - bounds.y;
		return new Point(x, y);
	}

	/**
	 * Returns 1 for dark and 0 for light. A stored table wins and returns -1 for indices past its
	 * size; otherwise nodes outside bounds read as light.
	 */
	public final int cellValue(int i, int j, int m, int n, boolean useEdges)
	{
		if(cellValues != null)
		{
			if(i >= cellValues[0].length || j >= cellValues.length)
			return -1;
			else
			return cellValues[j][i];
		} else
		{
			Point point = gridPoint(i, j, m, n, useEdges);
			int x = point.x;
			int y = point.y;
			if(x < 0 || x >= bounds.width || y < 0 || y >= bounds.height)
			return 0;
			boolean dark = image.getPixel(bounds.x + x, bounds.y + y) < threshold;

			return !dark ? 0 : 1;
		}
	}

	/**
	 * A missing table, or one smaller than rows by columns, is reallocated at that size, which
	 * discards every value set before.
	 */
	public final void setCell(int i, int j, int value, int columns, int rows)
	{
		if(cellValues == null || cellValues.length < rows || cellValues[0].length < columns)
		cellValues = new int[rows][columns];

		cellValues[j][i] = value;
	}

	// intersection of the line through (x1, y1) and (x2, y2) with the line through (x3, y3) and (x4, y4)
	private static DoublePoint intersect(double x1, double y1, double x2, double y2, double x3, double y3,
		double x4, double y4)
	{
		double numeratorX = (x2 - x1) * (x3 * y4 - x4 * y3) - (x4 - x3) * (x1 * y2 - x2 * y1);
		double numeratorY = (y3 - y4) * (x1 * y2 - x2 * y1) - (y1 - y2) * (x3 * y4 - x4 * y3);
		// For parallel lines this is 0, and double division makes the coordinates infinite or NaN.
		double denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		return new DoublePoint(numeratorX / denominator, numeratorY / denominator);
	}

	/**
	 * Samples i + 1 points from a point inset from corners[1] toward corners[3] to one inset from
	 * corners[2] toward corners[0], then j + 1 points on to one inset from corners[3] toward
	 * corners[1]; x is inset by 1/(i + 2) of the gap and y by 1/(j + 2). Each change between
	 * samples is added at even indices and subtracted at odd ones, so the score peaks when even
	 * samples are lighter and odd ones darker.
	 */
	private int transitionScore(int i, int j)
	{
		double x0 = corners[0].x;
		double y0 = corners[0].y;
		double x1 = corners[1].x;
		double y1 = corners[1].y;
		double x2 = corners[2].x;
		double y2 = corners[2].y;
		double x3 = corners[3].x;
		double y3 = corners[3].y;
		double startX = x1 + (x3 - x1) / (i + 2);
		double startY = y1 + (y3 - y1) / (j + 2);
		double endX = x2 - (x2 - x0) / (i + 2);
		double endY = y2 - (y2 - y0) / (j + 2);
		int score = 0;
		int previous = 0;
		for(int n = 0; n <= i; n++)
		{
			double sampleX = startX + ((endX - startX) * n) / i;
			double sampleY = startY + ((endY - startY) * n) / i;
			int x = (int)(sampleX + 0.5D) - bounds.x;
			int y = (int)(sampleY + 0.5D) - bounds.y;
			// Skipped samples leave previous unchanged, so the next change is measured against the
			// last sample inside bounds.
			if(x < 0 || x >= bounds.width || y < 0 || y >= bounds.height)
			continue;
			int value = image.getPixel(bounds.x + x, bounds.y + y);
			// The first sample of each leg only sets previous; in the second leg it replaces the
			// first leg's last value without scoring.
			if(n > 0)
			if(n % 2 == 0)
			score += value - previous;
			else
			score -= value - previous;
			previous = value;
		}

		double secondStartX = endX;
		double secondStartY = endY;
		endX = x3 - (x3 - x1) / (i + 2);
		endY = y3 - (y3 - y1) / (j + 2);
		for(int n = 0; n <= j; n++)
		{
			double sampleX = secondStartX + ((endX - secondStartX) * n) / j;
			double sampleY = secondStartY + ((endY - secondStartY) * n) / j;
			int x = (int)(sampleX + 0.5D) - bounds.x;
			int y = (int)(sampleY + 0.5D) - bounds.y;
			if(x < 0 || x >= bounds.width || y < 0 || y >= bounds.height)
			continue;
			int value = image.getPixel(bounds.x + x, bounds.y + y);
			if(n > 0)
			if(n % 2 == 0)
			score += value - previous;
			else
			score -= value - previous;
			previous = value;
		}

		// Integer division truncates; for example, 250 with i = 3 and j = 4 scores 35.
		return score / (i + j);
	}

	/**
	 * Tries every offset in a square of side 2 * radius + 1 around corners[2], moving corners[1]
	 * too when row is 0 and corners[3] when col is 0, subject to the gridSize checks. It keeps the
	 * offsets with the highest transitionScore. Since points aliases corners, each trial edits the
	 * corners that transitionScore reads.
	 */
	public final void refineCorner(int i, int j, int radius)
	{
		DoublePoint points[] = corners;
		double x2 = points[2].x;
		double y2 = points[2].y;
		double x1 = 0.0D;
		double y1 = 0.0D;
		// These stay 0 unless the matching corner may move, and they are read only under the same
		// row or col test.
		if(row == 0)
		{
			x1 = points[1].x;
			y1 = points[1].y;
		}
		double x3 = 0.0D;
		double y3 = 0.0D;
		if(col == 0)
		{
			x3 = points[3].x;
			y3 = points[3].y;
		}
		// This is Integer.MIN_VALUE + 1, so the first higher score starts the best range.
		int bestScore = 0x80000001;
		int minDx = -1;
		int maxDx = -1;
		int minDy = -1;
		int maxDy = -1;
		for(int dy = -radius; dy <= radius; dy++)
		{
			for(int dx = -radius; dx <= radius; dx++)
			{
				points[2].x = x2 + dx;
				points[2].y = y2 + dy;
				if(row == 0 && col < gridSize.yCoord - 1)
				{
					points[1].x = x1 + dx;
					points[1].y = y1 + dy;
				}
				if(col == 0 && row < gridSize.xCoord - 1)
				{
					points[3].x = x3 + dx;
					points[3].y = y3 + dy;
				}
				int score = transitionScore(i, j);
				if(score > bestScore)
				{
					bestScore = score;
					minDx = dx;
					maxDx = dx;
					minDy = dy;
					maxDy = dy;
					continue;
				}
				// An equal score widens the range of best offsets; because the checks are chained
				// with else, each offset widens each axis in at most one direction.
				if(score == bestScore)
				{
					if(dx < minDx)
					minDx = dx;
					else
					if(dx > maxDx)
					maxDx = dx;
					if(dy < minDy)
					minDy = dy;
					else
					if(dy > maxDy)
					maxDy = dy;
				}
			}

		}

		// settle in the middle of the range of best-scoring offsets
		int offsetX = (minDx + maxDx) / 2;
		// Division truncates toward zero: a best dy spanning -2 to 1 gives 0, and -3 to 0 gives
		// -1.
		int offsetY = (minDy + maxDy) / 2;
		// Resetting from the saved values discards the last trial, so offsets never stack.
		points[2].x = x2 + offsetX;
		points[2].y = y2 + offsetY;
		if(row == 0 && col < gridSize.yCoord - 1)
		{
			points[1].x = x1 + offsetX;
			points[1].y = y1 + offsetY;
		}
		if(col == 0 && row < gridSize.xCoord - 1)
		{
			points[3].x = x3 + offsetX;
			points[3].y = y3 + offsetY;
		}
	}

	/**
	 * Walks one grid line with Bresenham steps and records the middle of each light and dark run.
	 * When upper is true the result goes to upperEdge, otherwise to lowerEdge.
	 */
	public final void traceEdge(boolean upper, int i, int j)
	{
		Point start;
		Point end;
		if(upper)
		{
			// Walks along row i, the last row line for i rows, from column -1 to column j, using
			// corners alone.
			start = gridPoint(-1, i, i, j, false);
			end = gridPoint(j, i, i, j, false);
		} else
		{
			// Walks along column j from row -1 to row i.
			start = gridPoint(j, -1, i, j, false);
			end = gridPoint(j, i, i, j, false);
		}
		int x0 = start.x;
		int y0 = start.y;
		int x1 = end.x;
		int y1 = end.y;
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		boolean xMajor = dx > dy;
		int major;
		int minor;
		if(xMajor)
		{
			major = dx;
			minor = dy;
		} else
		{
			major = dy;
			minor = dx;
		}
		// In this Bresenham walk, error drops by minor each step; a minor-axis step is taken
		// whenever it turns negative, and major is then added back.
		int error = major / 2;
		// There is one slot per pixel on the major axis, ends included; the walk breaks after
		// recording the end, so every slot is filled.
		int length = Math.max(dx, dy) + 1;
		int values[] = new int[length];
		Point points[] = new Point[length];
		int x = x0;
		int y = y0;
		for(int n = 0; n < length; n++)
		{
			points[n] = new Point(x, y);
			// Dark is 0 here, the reverse of cellValue, and points outside bounds count as light.
			if(x >= 0 && x < bounds.width && y >= 0 && y < bounds.height)
			{
				boolean dark = image.getPixel(bounds.x + x, bounds.y + y) < threshold;
				values[n] = dark ? 0 : 1;
			} else
			{
				values[n] = 1;
			}
			error -= minor;
			boolean stepMinor = false;
			if(error < 0)
			{
				stepMinor = true;
				error += major;
			}
			if(xMajor)
			{
				if(x == x1)
				break;
				if(x1 > x0)
				x++;
				else
				x--;
				if(stepMinor)
				if(y1 > y0)
				y++;
				else
				y--;
			} else
			{
				if(y == y1)
				break;
				if(y1 > y0)
				y++;
				else
				y--;
				if(stepMinor)
				if(x1 > x0)
				x++;
				else
				x--;
			}
		}

		// count the runs of equal values and keep the midpoint of each finished run
		int runs = 1;
		int current = values[0];
		int runStart = 0;
		// The k-th run's midpoint goes to index k + 1 when the next run starts, and the last run
		// is never recorded. For example, a run from 4 to 7 ends at n = 8 and records (4 + 8) / 2
		// = 6.
		int midpoints[] = new int[Math.max(j, i) + 3];
		for(int n = 1; n < length; n++)
		if(values[n] != current)
		{
			runs++;
			current = values[n];
			int midpoint = (runStart + n) / 2;
			if(runs < midpoints.length)
			midpoints[runs] = midpoint;
			runStart = n;
		}

		// The line is accepted only if it starts dark and has exactly j + 2 runs, or i + 2 when
		// upper is false. The edge then keeps the middles of the runs between the first and the
		// last run. Otherwise the edge is left as it was.
		if(upper && runs == j + 2 && values[0] == 0)
		{
			// Adding bounds back gives the absolute coordinates that gridPoint expects from edge
			// arrays.
			upperEdge = new Point[j];
			for(int n = 0; n < j; n++)
			upperEdge[n] = new Point(points[midpoints[n + 3]].x + bounds.x, points[midpoints[n + 3]].y + bounds.y);
		} else
		if(!upper && runs == i + 2 && values[0] == 0)
		{
			lowerEdge = new Point[i];
			for(int n = 0; n < i; n++)
			{
				lowerEdge[n] = new Point(points[midpoints[n + 3]].x + bounds.x, points[midpoints[n + 3]].y + bounds.y);
			}

		}
	}

	public final String toString()
	{
		// Entries are appended with no separator.
		StringBuffer stringbuffer = new StringBuffer();
		for(int i = 0; i < corners.length; i++)
		stringbuffer.append((new StringBuffer("[")).append(i).append("] x=").
		append(corners[i].x).append(" y=").append(corners[i].y).toString());

		return new String(stringbuffer);
	}

	/**
	 * Fits both families of grid lines, intersects them into nodes, extrapolates one more column
	 * and row, and samples each cell centre. Returns false, leaving cellValues unchanged, when
	 * either fit fails; i and j must be at least 1.
	 */
	public final boolean sampleGrid(int i, int j)
	{
		GridLine columnLines[] = fitGridLines(true, i, j, false);
		if(columnLines == null)
		return false;
		GridLine rowLines[] = fitGridLines(false, i, j, false);
		if(rowLines == null)
		return false;
		DoublePoint nodes[][] = new DoublePoint[i + 2][j + 2];
		for(int k = 0; k <= j; k++)
		{
			for(int l = 0; l <= i; l++)
			{
				// A vertical line gives x as gradient * y + intercept, any other gives y. For x =
				// a y + b and y = c x + d, x = (b + d a) / (1 - a c).
				double denominator = 1.0D - columnLines[l].gradient * rowLines[k].gradient;
				double x;
				double y;
				if(columnLines[l].vertical && !rowLines[k].vertical)
				{
					x = (columnLines[l].intercept + rowLines[k].intercept * columnLines[l].gradient) / denominator;
					y = (columnLines[l].intercept * rowLines[k].gradient + rowLines[k].intercept) / denominator;
					nodes[l][k] = new DoublePoint(x, y);
				} else
				if(!columnLines[l].vertical && rowLines[k].vertical)
				{
					x = (rowLines[k].intercept + columnLines[l].intercept * rowLines[k].gradient) / denominator;
					y = (rowLines[k].intercept * columnLines[l].gradient + columnLines[l].intercept) / denominator;
					nodes[l][k] = new DoublePoint(x, y);
				} else
				if(!columnLines[l].vertical && !rowLines[k].vertical)
				{
					x = -(columnLines[l].intercept - rowLines[k].intercept) /
					(columnLines[l].gradient - rowLines[k].gradient);
					y = columnLines[l].gradient * x + columnLines[l].intercept;
					nodes[l][k] = new DoublePoint(x, y);
				} else
				{
					// With both lines vertical, it solves with the axes swapped and stores x and y
					// the other way round.
					x = -(columnLines[l].intercept - rowLines[k].intercept) /
					(columnLines[l].gradient - rowLines[k].gradient);
					y = columnLines[l].gradient * x + columnLines[l].intercept;
					nodes[l][k] = new DoublePoint(y, x);
				}
			}

		}

		// extrapolate one more column and one more row of nodes
		for(int k = 0; k <= j; k++)
		{
			// Node i + 1 is 2 * node i minus node i - 1; for example, x values 400 and 500 give
			// 600.
			double x = 2D * nodes[i][k].x - nodes[i - 1][k].x;
			double y = 2D * nodes[i][k].y - nodes[i - 1][k].y;
			nodes[i + 1][k] = new DoublePoint(x, y);
		}

		for(int l = 0; l <= i + 1; l++)
		{
			// This loop reaches i + 1, so the node just added also gets its neighbour.
			double x = 2D * nodes[l][j].x - nodes[l][j - 1].x;
			double y = 2D * nodes[l][j].y - nodes[l][j - 1].y;
			nodes[l][j + 1] = new DoublePoint(x, y);
		}

		int samples[][] = new int[i + 1][j + 1];
		for(int k = 1; k <= j + 1; k++)
		{
			for(int l = 1; l <= i + 1; l++)
			{
				double centreX = (nodes[l][k].x + nodes[l - 1][k - 1].x +
				nodes[l - 1][k].x + nodes[l][k - 1].x) / 4D;
				double centreY = (nodes[l][k].y + nodes[l - 1][k - 1].y +
				nodes[l - 1][k].y + nodes[l][k - 1].y) / 4D;
				// Nodes are in hundredths of a pixel relative to bounds; each cell centre is the
				// mean of its four nodes, and samples is indexed [column][row].
				int value = image.getPixel(bounds.x + (int)(centreX / 100D), bounds.y + (int)(centreY / 100D));
				samples[l - 1][k - 1] = value;
			}

		}

		adaptiveThreshold(samples, i, j);
		return true;
	}

	/**
	 * Writes 1 where a sample is below the integer mean of its 5 by 5 block, clipped to x below i
	 * and y below j, and 0 otherwise; entries outside those limits stay 0. The centre always
	 * counts, so count is never 0, and a corner cell averages 9 samples when i and j are 3 or
	 * more.
	 */
	private void adaptiveThreshold(int samples[][], int i, int j)
	{
		cellValues = new int[j + 1][i + 1];
		for(int y = 0; y < j; y++)
		for(int x = 0; x < i; x++)
		{
			int sum = 0;
			int count = 0;
			for(int dy = -2; dy <= 2; dy++)
			{
				for(int dx = -2; dx <= 2; dx++)
				{
					if(x + dx < 0 || y + dy < 0 || x + dx >= i || y + dy >= j)
					continue;
					sum += samples[x + dx][y + dy];
					count++;
				}

			}

			int mean = sum / count;
			if(samples[x][y] < mean)
			cellValues[y][x] = 1;
			else
			cellValues[y][x] = 0;
		}

	}

	/**
	 * Walks many parallel scan lines, finds edge peaks on each profile, and assigns each peak a
	 * line index through the first scan line's spacing fits. It then least-squares fits each
	 * index's points and replaces the fitted values with linear trends over the index, separately
	 * for each half of the bins. Returns null when the first scan line or any fit fails.
	 */
	private GridLine[] fitGridLines(boolean columns, int i, int j, boolean useEdges)
	{
		Point from0;
		Point to0;
		Point from1;
		Point to1;
		if(columns)
		{
			// Scan lines run from row -1 to row i and move from column j to column -1.
			from0 = gridPoint(j, -1, i, j, useEdges);
			to0 = gridPoint(j, i, i, j, useEdges);
			from1 = gridPoint(-1, -1, i, j, useEdges);
			to1 = gridPoint(-1, i, i, j, useEdges);
		} else
		{
			// Scan lines run from column -1 to column j and move from row i to row -1.
			from0 = gridPoint(-1, i, i, j, useEdges);
			to0 = gridPoint(j, i, i, j, useEdges);
			from1 = gridPoint(-1, -1, i, j, useEdges);
			to1 = gridPoint(j, -1, i, j, useEdges);
		}
		// The orientation is judged on the first scan line; positions then step along the other
		// axis, with from1 excluded.
		boolean xMajor = Math.abs(to0.x - from0.x) > Math.abs(to0.y - from0.y);
		int referenceLength = -1;
		int scanStart;
		int scanEnd;
		double fromSlope;
		double toSlope;
		if(xMajor)
		{
			scanStart = from0.y;
			scanEnd = from1.y;
			fromSlope = (double)(from1.x - from0.x) / (from1.y - from0.y);
			toSlope = (double)(to1.x - to0.x) / (to1.y - to0.y);
		} else
		{
			scanStart = from0.x;
			scanEnd = from1.x;
			fromSlope = (double)(from1.y - from0.y) / (from1.x - from0.x);
			toSlope = (double)(to1.y - to0.y) / (to1.x - to0.x);
		}
		int scanStep = scanEnd > scanStart ? 1 : -1;
		ObjectList bins = new ObjectList();
		int binCount = columns ? i + 1 : j + 1;
		for(int n = 0; n < binCount; n++)
		bins.add(new ObjectList());

		// This array is reused for every scan line and holds peak positions in hundredths of a
		// pixel.
		int peaks[] = new int[binCount * 2];
		LeastSquaresFit spacingFits[] = null;
		for(int pos = scanStart; pos != scanEnd; pos += scanStep)
		{
			double t = (double)(pos - scanStart) / (scanEnd - scanStart);
			int x0;
			int y0;
			int x1;
			int y1;
			if(xMajor)
			{
				y0 = pos;
				x0 = (int)(from0.x + fromSlope * (y0 - from0.y) + 0.5D);
				y1 = (int)(to0.y + (to1.y - to0.y) * t + 0.5D);
				x1 = (int)(to0.x + toSlope * (y1 - to0.y) + 0.5D);
			} else
			{
				x0 = pos;
				y0 = (int)(from0.y + fromSlope * (x0 - from0.x) + 0.5D);
				x1 = (int)(to0.x + (to1.x - to0.x) * t + 0.5D);
				y1 = (int)(to0.y + toSlope * (x1 - to0.x) + 0.5D);
			}
			int dx = Math.abs(x1 - x0);
			int dy = Math.abs(y1 - y0);
			int major;
			int minor;
			if(xMajor)
			{
				major = dx;
				minor = dy;
			} else
			{
				major = dy;
				minor = dx;
			}
			int error = major / 2;
			// Holds raw pixel values, not thresholded, indexed by distance along the major axis.
			int profile[] = new int[xMajor ? dx + 1 : dy + 1];
			int x = x0;
			int y = y0;
			for(;;)
			{
				int value = image.getPixel(x + bounds.x, y + bounds.y);
				profile[Math.abs(xMajor ? x - x0 : y - y0)] = value;
				error -= minor;
				boolean stepMinor = false;
				if(error < 0)
				{
					stepMinor = true;
					error += major;
				}
				if(xMajor)
				{
					if(x == x1)
					break;
					if(x1 > x0)
					x++;
					else
					x--;
					if(stepMinor)
					if(y1 > y0)
					y++;
					else
					y--;
				} else
				{
					if(y == y1)
					break;
					if(y1 > y0)
					y++;
					else
					y--;
					if(stepMinor)
					if(x1 > x0)
					x++;
					else
					x--;
				}
			}

			int lineCount = columns ? i : j;
			int peakCount = estimateSpacing(lineCount, profile, pos - scanStart, peaks);
			// The first scan line supplies the spacing fits, so its failure aborts; later failures
			// only skip a line.
			if(peakCount == -1)
			{
				if(pos == scanStart)
				return null;
				continue;
			}
			// positions of the peaks in hundredths of a pixel
			Point peakPoints[] = new Point[peakCount];
			// The major coordinate is the start plus the peak; the minor one is interpolated by
			// the peak's fraction. For example, x0 = 10, x1 = 50 and a peak at 1250 give x = 2250
			// and a fraction of 0.3125.
			for(int n = 0; n < peakCount; n++)
			if(peaks[n] != -1)
			if(xMajor)
			{
				double fraction = Math.abs((double)peaks[n] / (x1 * 100 - x0 * 100));
				int along;
				if(x1 > x0)
				along = x0 * 100 + peaks[n];
				else
				along = x0 * 100 - (peaks[n] - 100);
				peakPoints[n] = new Point(along, (int)((y0 + (y1 - y0) * fraction) * 100D));
			} else
			{
				double fraction = Math.abs((double)peaks[n] / (y1 * 100 - y0 * 100));
				int along;
				if(y1 > y0)
				along = y0 * 100 + peaks[n];
				else
				along = y0 * 100 - (peaks[n] - 100);
				peakPoints[n] = new Point((int)((x0 + (x1 - x0) * fraction) * 100D), along);
			}

			if(pos == scanStart)
			{
				referenceLength = profile.length;
				spacingFits = fitTwoLines(lineCount, profile.length * 100, peaks, peakCount);
				if(spacingFits == null)
				return null;
			}
			// Peaks are scaled to the first line's length and the fit is inverted: slope 800,
			// intercept 400 and a peak at 2000 give index 2. Indices outside 0 to lineCount are
			// dropped.
			double scale = (double)referenceLength / profile.length;
			for(int n = 0; n < peakCount; n++)
			{
				LeastSquaresFit fit;
				if(peaks[n] < profile.length * 100 / 2)
				fit = spacingFits[0];
				else
				fit = spacingFits[1];
				double slope = fit.slope();
				double intercept = fit.intercept();
				if(Double.isNaN(slope) || Double.isNaN(intercept))
				return null;
				int bin = (int)((peaks[n] * scale - intercept) / slope + 0.5D);
				if(bin >= 0 && bin <= lineCount)
				((ObjectList)bins.get(bin)).add(peakPoints[n]);
			}

		}

		int total = bins.size();
		double gradients[] = new double[total];
		double intercepts[] = new double[total];
		LeastSquaresFit gradientFit = new LeastSquaresFit();
		LeastSquaresFit interceptFit = new LeastSquaresFit();
		// Bins are split at total / 2, so 5 bins give 0 to 1 and 2 to 4; bins with 3 or fewer
		// points get values only from the trend.
		for(int n = 0; n < total / 2; n++)
		{
			ObjectList bin = (ObjectList)bins.get(n);
			if(bin.size() > 3)
			{
				LeastSquaresFit lineFit = new LeastSquaresFit();
				for(int m = 0; m < bin.size(); m++)
				{
					Point point = (Point)bin.get(m);
					// For x-major scans, x is fitted over y, and each GridLine records this as
					// vertical.
					if(xMajor)
					lineFit.addPoint(point.y, point.x);
					else
					lineFit.addPoint(point.x, point.y);
				}

				gradients[n] = lineFit.slope();
				intercepts[n] = lineFit.intercept();
				if(Double.isNaN(gradients[n]) || Double.isNaN(intercepts[n]))
				return null;
				gradientFit.addPointDouble(n, gradients[n]);
				interceptFit.addPointDouble(n, intercepts[n]);
			}
		}

		double gradientSlope = gradientFit.slope();
		double gradientIntercept = gradientFit.intercept();
		if(Double.isNaN(gradientSlope) || Double.isNaN(gradientIntercept))
		return null;
		for(int n = 0; n < total / 2; n++)
		gradients[n] = gradientSlope * n + gradientIntercept;

		double interceptSlope = interceptFit.slope();
		double interceptIntercept = interceptFit.intercept();
		if(Double.isNaN(interceptSlope) || Double.isNaN(interceptIntercept))
		return null;
		for(int n = 0; n < total / 2; n++)
		intercepts[n] = interceptSlope * n + interceptIntercept;

		LeastSquaresFit secondGradientFit = new LeastSquaresFit();
		LeastSquaresFit secondInterceptFit = new LeastSquaresFit();
		for(int n = total / 2; n < total; n++)
		{
			ObjectList bin = (ObjectList)bins.get(n);
			if(bin.size() > 3)
			{
				LeastSquaresFit lineFit = new LeastSquaresFit();
				for(int m = 0; m < bin.size(); m++)
				{
					Point point = (Point)bin.get(m);
					if(xMajor)
					lineFit.addPoint(point.y, point.x);
					else
					lineFit.addPoint(point.x, point.y);
				}

				gradients[n] = lineFit.slope();
				intercepts[n] = lineFit.intercept();
				if(Double.isNaN(gradients[n]) || Double.isNaN(intercepts[n]))
				return null;
				secondGradientFit.addPointDouble(n, gradients[n]);
				secondInterceptFit.addPointDouble(n, intercepts[n]);
			}
		}

		double secondGradientSlope = secondGradientFit.slope();
		double secondGradientIntercept = secondGradientFit.intercept();
		if(Double.isNaN(secondGradientSlope) || Double.isNaN(secondGradientIntercept))
		return null;
		for(int n = total / 2; n < total; n++)
		gradients[n] = secondGradientSlope * n + secondGradientIntercept;

		double secondInterceptSlope = secondInterceptFit.slope();
		double secondInterceptIntercept = secondInterceptFit.intercept();
		if(Double.isNaN(secondInterceptSlope) || Double.isNaN(secondInterceptIntercept))
		return null;
		for(int n = total / 2; n < total; n++)
		intercepts[n] = secondInterceptSlope * n + secondInterceptIntercept;

		GridLine lines[] = new GridLine[total];
		for(int n = 0; n < gradients.length; n++)
		lines[n] = new GridLine(xMajor, gradients[n], intercepts[n]);

		return lines;
	}

	/**
	 * Averages each entry over the window from n - half to n + half, clipped to the profile, and
	 * returns -1 when the period is under 2. For example, 40 pixels and 4 lines give half 5, so
	 * smoothed[0] averages profile[0..5].
	 */
	private int estimateSpacing(int lineCount, int profile[], int offset, int peaks[])
	{
		int period = profile.length / lineCount;
		if(period < 2)
		return -1;
		// moving average over a window of about one period
		int sum = 0;
		int half = period / 2;
		int smoothed[] = new int[profile.length];
		for(int n = 0; n <= half; n++)
		sum += profile[n];

		int count = half + 1;
		int tail = 0;
		int head = half + 1;
		// Until n reaches half nothing leaves the window, so count grows; in the last half + 1
		// steps nothing enters, so count shrinks.
		for(int n = 0; n < profile.length; n++)
		{
			smoothed[n] = sum / count;
			if(n >= half)
			{
				sum -= profile[tail++];
			} else
			{
				count++;
			}
			if(n < profile.length - half - 1)
			{
				sum += profile[head++];
			} else
			{
				count--;
			}
		}

		return collectPeaks(lineCount, smoothed, offset, peaks);
	}

	/**
	 * Zeros at index 0 and at the extra last slot make every run of nonzero changes begin and end
	 * at a zero. Rising peaks are written first, and a failure on either side returns -1.
	 */
	private static int collectPeaks(int lineCount, int profile[], int offset, int peaks[])
	{
		int rising[] = new int[profile.length + 1];
		int falling[] = new int[profile.length + 1];
		for(int n = 1; n < profile.length; n++)
		{
			int delta = profile[n] - profile[n - 1];
			if(delta > 0)
			{
				rising[n] = delta;
			} else
			if(delta < 0)
			falling[n] = -delta;
		}

		int risingPeaks[] = new int[lineCount * 2];
		int risingCount = extractPeaks(lineCount, rising, offset, risingPeaks);
		if(risingCount == -1)
		return -1;
		for(int n = 0; n < risingCount; n++)
		{
			peaks[n] = risingPeaks[n];
		}

		int fallingPeaks[] = new int[lineCount * 2];
		int fallingCount = extractPeaks(lineCount, falling, offset, fallingPeaks);
		if(fallingCount == -1)
		return -1;
		for(int n = 0; n < fallingCount; n++)
		peaks[risingCount + n] = fallingPeaks[n];
		// on the first scan line rising and falling edges are interleaved
		if(offset == 0)
		{
			// For example, r0, r1, r2 and f0, f1 become r0, f0, r1, f1, r2.
			int r = 0;
			int f = 0;
			for(;;)
			{
				if(r < risingCount)
				{
					peaks[r + f] = risingPeaks[r];
					r++;
				}
				if(f < fallingCount)
				{
					peaks[r + f] = fallingPeaks[f];
					f++;
				}
				if(r >= risingCount && f >= fallingCount)
				break;
			}
		}
		return risingCount + fallingCount;
	}

	/**
	 * Keeps each run of positive values shorter than two periods as its centroid in hundredths.
	 * For example, values 2, 4, 2 at indices 10 to 12 give weight 8, moment 88 and a peak of 1100.
	 */
	private static int extractPeaks(int lineCount, int profile[], int offset, int peaks[])
	{
		int runStart = -1;
		int period = profile.length / lineCount;
		int weights[] = new int[peaks.length];
		int maxWeight = -1;
		int count = 0;
		for(int n = 1; n < profile.length; n++)
		{
			if(profile[n - 1] == 0 && profile[n] > 0)
			runStart = n;
			if(profile[n - 1] > 0 && profile[n] == 0)
			{
				int weight = 0;
				int moment = 0;
				for(int m = runStart; m < n; m++)
				{
					weight += profile[m];
					moment += profile[m] * m;
				}

				// maxWeight covers every run, whether kept or not.
				if(weight > maxWeight)
				maxWeight = weight;
				if(n - runStart < period * 2)
				{
					peaks[count] = moment * 100 / weight;
					weights[count] = weight;
					count++;
					if(count == peaks.length)
					return -1;
				}
			}
		}

		if(offset == 0)
		{
			// remove peaks that are too close and fill gaps that are too wide
			int iterations = 0;
			boolean settled;
			do
			{
				settled = true;
				// The gap is fitted against position; a gap under half the expected value removes
				// the later peak, and one over 1.5 times it inserts a midpoint, so expected 800
				// with peaks 1000 and 2600 inserts 1800. The fit fails below 4 peaks or after
				// lineCount rounds.
				LeastSquaresFit fit = new LeastSquaresFit();
				for(int n = 1; n < count; n++)
				fit.addPoint(peaks[n], peaks[n] - peaks[n - 1]);

				double slope = fit.slope();
				if(Double.isNaN(slope))
				return -1;
				double intercept = fit.intercept();
				if(Double.isNaN(intercept))
				return -1;
				for(int n = 1; n < count; n++)
				{
					int expected = (int)(slope * peaks[n] + intercept);
					if(peaks[n] - peaks[n - 1] < expected / 2)
					{
						for(int m = n; m < count - 1; m++)
						peaks[m] = peaks[m + 1];

						if(--count < 4)
						{
							return -1;
						}
						settled = false;
						break;
					}
					if(peaks[n] - peaks[n - 1] > expected * 3 / 2)
					{
						count++;
						if(count >= peaks.length)
						return -1;
						for(int m = count - 1; m > n; m--)
						peaks[m] = peaks[m - 1];

						peaks[n] = (peaks[n - 1] + peaks[n + 1]) / 2;
						settled = false;
						break;
					}
				}

				if(++iterations > lineCount)
				{
					return -1;
				}
			} while(!settled);
		} else
		{
			// Drops peaks weighing under a third of the heaviest; n-- rechecks the shifted entry.
			for(int n = 0; n < count; n++)
			if(weights[n] < maxWeight / 3)
			{
				for(int m = n; m < count - 1; m++)
				{
					peaks[m] = peaks[m + 1];
					weights[m] = weights[m + 1];
				}

				count--;
				n--;
			}
		}
		// More than three quarters of lineCount gives 0; with 8 lines, 7 peaks fail and 6 pass.
		if(count > lineCount * 3 / 4)
		{
			count = 0;
		}
		return count;
	}

	private static LeastSquaresFit[] fitTwoLines(int lineCount, int length, int peaks[], int peakCount)
	{
		// Accepts both fits only when each slope lies between half and twice this spacing; for
		// example, length 4000 and 4 lines accept 400 to 1600.
		int spacing = length / (lineCount + 1);
		// Global indices keep the far fit on the same index scale that fitGridLines inverts.
		int indices[] = new int[peakCount];
		for(int n = 0; n < peakCount; n++)
		indices[n] = n;

		LeastSquaresFit nearFit = new LeastSquaresFit();
		LeastSquaresFit farFit = new LeastSquaresFit();
		for(int n = 0; n < peakCount; n++)
		if(indices[n] != -1)
		if(peaks[n] < length / 2)
		nearFit.addPoint(indices[n], peaks[n]);
		else
		farFit.addPoint(indices[n], peaks[n]);

		double nearSlope = nearFit.slope();
		if(Double.isNaN(nearSlope))
		return null;
		if(nearSlope > spacing * 2 || nearSlope < spacing / 2)
		return null;
		double farSlope = farFit.slope();
		if(Double.isNaN(farSlope))
		return null;
		if(farSlope > spacing * 2 || farSlope < spacing / 2)
		return null;
		LeastSquaresFit fits[] = new LeastSquaresFit[2];
		fits[0] = nearFit;
		fits[1] = farFit;
		return fits;
	}
}
