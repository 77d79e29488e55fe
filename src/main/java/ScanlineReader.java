/**
 * The Micro QR reader. Like Code39Reader its line-scanning members are inert: decodeCandidates
 * takes the QR finder patterns that CandidateFinder confirms, and as a Micro QR symbol has only
 * one, reads a symbol from each of them on its own.
 */
public final class ScanlineReader extends BarcodeReader {

	private int width;
	private int height;

	/**
	 * Per symbol number (0 M1, 1 M2-L, 2 M2-M, 3 M3-L, 4 M3-M, 5 M4-L, 6 M4-M, 7 M4-Q): the
	 * codewords of the symbol and how many of them carry data. In M1 and M3 the last data
	 * codeword has only 4 bits.
	 */
	private static final int[] TOTAL_CODEWORDS = { 5, 10, 10, 17, 17, 24, 24, 24 };
	private static final int[] DATA_CODEWORDS = { 3, 5, 4, 11, 9, 16, 14, 10 };
	private static final int[] VERSIONS = { 1, 2, 2, 3, 3, 4, 4, 4 };

	/**
	 * Micro QR masks 0 to 3 are QR masks 1, 4, 6 and 7.
	 */
	private static final int[] MASKS = { 1, 4, 6, 7 };

	/**
	 * Character count indicator lengths of the numeric, alphanumeric, byte and kanji modes in M1
	 * to M4, whose mode indicators are 0 to 3 bits long.
	 */
	private static final int[][] COUNT_BITS = { { 3, 0, 0, 0 }, { 4, 3, 0, 0 }, { 5, 4, 4, 3 }, { 6, 5, 5, 4 } };

	public ScanlineReader(int width, int height, Bitmap image) {
		super(image, 0);
		this.width = width;
		this.height = height;
	}

	public final int getType() {
		return 24;
	}

	public final boolean isReady() {
		return true;
	}

	public final double getRatio() {
		return 0.0;
	}

	public final double getQuietZone() {
		return 0.0;
	}

	public final int getWidthAt(int count) {
		return -1;
	}

	public final int scan(int x, int y, int count, int[] runs, int angle, int threshold, int pass) {
		return Integer.MAX_VALUE;
	}

	public final boolean decode(int count, int[] runs, EdgeLine first, EdgeLine second, ObjectList results, ObjectMap state) {
		return false;
	}

	public final String lookupMode(String encoding) {
		return "";
	}

	/**
	 * Reads a symbol at every confirmed finder pattern whose centre lies in no code found yet, and
	 * adds each one read to results.
	 */
	public final void decodeCandidates(ImageScanner scanner, ImageSource intensity, ImageSource source, int threshold,
			boolean adaptive, ObjectList results, Histogram histogram, String regex, int threads, Result result) {
		CandidateFinder finder = new CandidateFinder(17, width, height, source, adaptive, threshold, histogram, threads, result, image);
		// With a nonzero thread count and a result given nothing is read, as in Code39Reader.
		if (threads != 0 && result != null) {
			return;
		}
		EnumerationIterator rois = finder.iterator();
		while (rois.hasMore()) {
			Roi roi = (Roi) rois.next();
			DoublePoint c = roi.center();
			boolean used = false;
			EnumerationIterator found = results.iterator();
			while (found.hasMore()) {
				if (((BarCode) found.next()).resultPoints.containsPoint(c)) {
					used = true;
				}
			}
			if (!used && finder.isCandidate((int) c.x, (int) c.y, roi, source)) {
				try {
					addIfUnique(read(source, finder.candidateLimit, roi), results);
				} catch (ProcessException e) {
				}
			}
		}
	}

	/**
	 * Reads the symbol whose finder pattern is roi. Each of the four ways the symbol can lie is
	 * tried until both timing patterns are found along it.
	 */
	private static BarCode read(ImageSource source, int threshold, Roi roi) throws ProcessException {
		PolygonRegion p = roi.polygon;
		double ax = p.xs[1] - p.xs[0];
		double ay = p.ys[1] - p.ys[0];
		double bx = p.xs[3] - p.xs[0];
		double by = p.ys[3] - p.ys[0];
		double la = Math.sqrt(ax * ax + ay * ay);
		double lb = Math.sqrt(bx * bx + by * by);
		// the finder pattern is 7 modules wide
		double module = (la + lb) / 14;
		DoublePoint c = roi.center();
		for (int turn = 0; turn < 4; turn++) {
			// x runs along one side, turned a half turn for the last two tries; y runs along the
			// other side, clockwise from x
			double sign = (turn < 2) ? 1 : -1;
			double xx = sign * ((turn % 2 == 0) ? ax / la : bx / lb);
			double xy = sign * ((turn % 2 == 0) ? ay / la : by / lb);
			double yx = (turn % 2 == 0) ? bx / lb : ax / la;
			double yy = (turn % 2 == 0) ? by / lb : ay / la;
			if (xx * yy - xy * yx < 0) {
				yx = -yx;
				yy = -yy;
			}
			// the finder's centre is at (3.5, 3.5); row 0 is scanned along x at y = 0.5, column 0
			// along y at x = 0.5, both from the finder's outer edge at 0
			double[] row = timing(source, threshold, c.x - module * (3.5 * xx + 3 * yx), c.y - module * (3.5 * xy + 3 * yy), xx, xy, module);
			double[] column = timing(source, threshold, c.x - module * (3 * xx + 3.5 * yx), c.y - module * (3 * xy + 3.5 * yy), yx, yy, module);
			if (row == null || column == null || row[0] != column[0]) {
				continue;
			}
			int size = (int) row[0];
			// module steps along x and y, and the symbol's corner where the left edge (through the
			// point of row at x = 0) meets the top edge (through the point of column at y = 0)
			double ux = row[1] * xx;
			double uy = row[1] * xy;
			double vx = column[1] * yx;
			double vy = column[1] * yy;
			double dx = column[2] - row[2];
			double dy = column[3] - row[3];
			double s = (ux * dy - uy * dx) / (ux * vy - uy * vx);
			double ox = row[2] + s * vx;
			double oy = row[3] + s * vy;
			boolean[][] modules = new boolean[size][size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					modules[y][x] = source.getPixel((int) Math.floor(ox + (x + 0.5) * ux + (y + 0.5) * vx),
							(int) Math.floor(oy + (x + 0.5) * uy + (y + 0.5) * vy)) < threshold;
				}
			}
			String text = decode(modules);
			int[] xs = new int[4];
			int[] ys = new int[4];
			for (int k = 0; k < 4; k++) {
				int i = (k == 1 || k == 2) ? size : 0;
				int j = (k >= 2) ? size : 0;
				xs[k] = (int) (ox + i * ux + j * vx);
				ys[k] = (int) (oy + i * uy + j * vy);
			}
			return new BarCode(text, 24, new Polygon(xs, ys, 4), 0, 24, threshold, null);
		}
		throw new ProcessException("no timing patterns");
	}

	/**
	 * Scans the line from (x, y) along the unit step (dx, dy), where the finder's outer edge is
	 * expected, for the finder's dark side of 7 modules, the light separator and a timing pattern
	 * of single modules that ends dark before the quiet zone. Returns the module size and the
	 * point at 0 fitted to the edges, with the symbol size as { size, module, x, y }, or null.
	 */
	private static double[] timing(ImageSource source, int threshold, double x, double y, double dx, double dy, double module) {
		// edges at 1/4 pixel steps, from 2 modules before the finder to 4 modules past the
		// largest symbol
		double[] edges = new double[20];
		int count = 0;
		boolean last = false;
		for (double t = -2 * module; t < 21 * module && count < edges.length; t += 0.25) {
			boolean dark = source.getPixel((int) Math.floor(x + t * dx), (int) Math.floor(y + t * dy)) < threshold;
			if (dark != last) {
				edges[count++] = t - 0.125;
				last = dark;
			}
		}
		// the scan must start in the quiet zone, light
		if (count < 2 || edges[0] < -2 * module) {
			return null;
		}
		// edge 0 is the finder's outer edge and edge k >= 1 the one at module k + 6; the timing
		// pattern ends at the last edge that is a single module from the one before
		double finder = (edges[1] - edges[0]) / 7;
		int n = 2;
		while (n < count && edges[n] - edges[n - 1] > finder / 2 && edges[n] - edges[n - 1] < finder * 3 / 2) {
			n++;
		}
		int size = n + 5;
		if (size != 11 && size != 13 && size != 15 && size != 17) {
			return null;
		}
		// a line through (module number, position) of the edges
		LeastSquaresFit fit = new LeastSquaresFit();
		for (int k = 0; k < n; k++) {
			fit.addPointDouble((k == 0) ? 0 : k + 6, edges[k]);
		}
		double zero = fit.intercept();
		return new double[] { size, fit.slope(), x + zero * dx, y + zero * dy };
	}

	/**
	 * Reads the text of a symbol from its modules, indexed [row][column] and true for dark.
	 */
	static String decode(boolean[][] modules) throws ProcessException {
		int size = modules.length;
		int format = format(modules);
		if (format < 0) {
			throw new ProcessException("format information");
		}
		int symbol = format >> 2;
		int version = VERSIONS[symbol];
		if (size != 2 * version + 9) {
			throw new ProcessException("symbol size");
		}
		int[] words = codewords(modules, symbol, MASKS[format & 3]);
		int data = DATA_CODEWORDS[symbol];
		if (new ReedSolomonDecoder(17).decode(words, data, words.length - data) < 0) {
			throw new ProcessException("codewords");
		}
		int bits = 8 * data;
		if (version % 2 == 1) {
			// the 4-bit codeword's bits end the data bit stream
			words[data - 1] <<= 4;
			bits -= 4;
		}
		return Evaluation.decodeSegments(words, bits, version - 1, COUNT_BITS[version - 1], new int[3]);
	}

	/**
	 * The symbol number and mask (symbol number * 4 + mask) from the format information around
	 * the finder pattern: bits 14 to 7 along row 8 from column 1, bits 6 to 0 up column 8 from
	 * row 7. Returns -1 when it can't be read.
	 */
	static int format(boolean[][] modules) {
		int bits = 0;
		for (int x = 1; x <= 8; x++) {
			bits = (bits << 1) | (modules[8][x] ? 1 : 0);
		}
		for (int y = 7; y >= 1; y--) {
			bits = (bits << 1) | (modules[y][8] ? 1 : 0);
		}
		return Evaluation.decodeFormat(bits, 0x4445);
	}

	/**
	 * The codewords in placement order, unmasked with the given QR mask: two columns at a time
	 * from the right, up then down, skipping the finder, separator, format information and the
	 * timing patterns in row 0 and column 0. The 4-bit codeword of M1 and M3 is taken as a value of
	 * 0 to 15, as the error correction counts it.
	 */
	static int[] codewords(boolean[][] modules, int symbol, int mask) {
		int size = modules.length;
		int data = DATA_CODEWORDS[symbol];
		int[] words = new int[TOTAL_CODEWORDS[symbol]];
		int word = 0;
		int bit = 0;
		for (int right = size - 1; right > 0; right -= 2) {
			boolean up = ((size - 1 - right) / 2) % 2 == 0;
			for (int r = 0; r < size; r++) {
				int y = up ? size - 1 - r : r;
				for (int x = right; x > right - 2; x--) {
					if (y == 0 || x == 0 || (y <= 8 && x <= 8) || word == words.length) {
						continue;
					}
					words[word] = (words[word] << 1) | ((modules[y][x] != Evaluation.isMasked(mask, y, x)) ? 1 : 0);
					bit++;
					if (bit == 4 && word == data - 1 && VERSIONS[symbol] % 2 == 1) {
						bit = 8;
					}
					if (bit == 8) {
						word++;
						bit = 0;
					}
				}
			}
		}
		return words;
	}
}
