/**
 * The data regions of a DataMatrix symbol, one AlignmentPatternFinder each, laid out as in the
 * symbol: finders[row][col]. bounds is the image area the finders may sample.
 */
public final class Lattice
{
	public Bounds bounds;
	public AlignmentPatternFinder[][] finders;

	/**
	 * corners are the symbol's outer corners clockwise from the top left, the solid "L" meeting at
	 * corner 3. Each data region is regionRows x regionCols modules inside a finder pattern of one
	 * module on each side.
	 */
	public Lattice(ImageSource image, int threshold, DoublePoint[] corners, int rows, int cols,
		int regionRows, int regionCols)
	{
		bounds = new Bounds(0, 0, image.getWidth(), image.getHeight());
		int down = rows / (regionRows + 2);
		int across = cols / (regionCols + 2);
		finders = new AlignmentPatternFinder[down][across];
		IntPoint gridSize = new IntPoint(down, across);
		for(int r = 0; r < down; r++)
		for(int c = 0; c < across; c++)
		{
			// A finder's corners are the centres of the corner modules of its region's finder
			// pattern, so that cellValue() lands on the module centres of the region.
			int top = r * (regionRows + 2);
			int left = c * (regionCols + 2);
			int bottom = top + regionRows + 1;
			int right = left + regionCols + 1;
			DoublePoint[] quad = {moduleCentre(corners, rows, cols, top, left),
				moduleCentre(corners, rows, cols, top, right),
				moduleCentre(corners, rows, cols, bottom, right),
				moduleCentre(corners, rows, cols, bottom, left)};
			finders[r][c] = new AlignmentPatternFinder(this, image, threshold, quad, gridSize, r, c);
		}
	}

	/**
	 * The centre of module (row, col) of a rows x cols symbol with the given outer corners.
	 */
	public static DoublePoint moduleCentre(DoublePoint[] corners, int rows, int cols, int row, int col)
	{
		double u = (col + 0.5D) / cols;
		double v = (row + 0.5D) / rows;
		double x = (1 - v) * ((1 - u) * corners[0].x + u * corners[1].x) + v * ((1 - u) * corners[3].x + u * corners[2].x);
		double y = (1 - v) * ((1 - u) * corners[0].y + u * corners[1].y) + v * ((1 - u) * corners[3].y + u * corners[2].y);
		return new DoublePoint(x, y);
	}

	/**
	 * The modules of all data regions side by side without their finder patterns, 1 for dark,
	 * sampled region by region.
	 */
	public final int[][] sample(int regionRows, int regionCols)
	{
		int[][] modules = new int[finders.length * regionRows][finders[0].length * regionCols];
		for(int r = 0; r < finders.length; r++)
		for(int c = 0; c < finders[r].length; c++)
		for(int y = 0; y < regionRows; y++)
		for(int x = 0; x < regionCols; x++)
		modules[r * regionRows + y][c * regionCols + x] = finders[r][c].cellValue(x, y, regionRows - 1, regionCols - 1, false);

		return modules;
	}
}
