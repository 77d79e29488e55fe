/**
 * Decodes one DataMatrix (ECC200) candidate region: its quadrilateral is tightened, the finder
 * pattern gives orientation and size, the data regions are sampled, and the codewords are read in
 * placement order, corrected and decoded. The work is done when getResult is first asked.
 */
public final class RegionDecodeTask implements DecodeTask {

	// The 24 square and 6 rectangular sizes in the order of ReedSolomonDecoder's table: symbol
	// rows and columns, rows and columns of one data region, and the data codewords.
	static final int[] ROWS = { 10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64, 72,
			80, 88, 96, 104, 120, 132, 144, 8, 8, 12, 12, 16, 16 };
	static final int[] COLS = { 10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64, 72,
			80, 88, 96, 104, 120, 132, 144, 18, 32, 26, 36, 36, 48 };
	static final int[] REGION_ROWS = { 8, 10, 12, 14, 16, 18, 20, 22, 24, 14, 16, 18, 20, 22,
			24, 14, 16, 18, 20, 22, 24, 18, 20, 22, 6, 6, 10, 10, 14, 14 };
	static final int[] REGION_COLS = { 8, 10, 12, 14, 16, 18, 20, 22, 24, 14, 16, 18, 20, 22,
			24, 14, 16, 18, 20, 22, 24, 18, 20, 22, 16, 14, 24, 16, 16, 22 };
	private static final int[] DATA_CODEWORDS = { 3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144,
			174, 204, 280, 368, 456, 576, 696, 816, 1050, 1304, 1558, 5, 10, 16, 22, 32, 49 };

	// The eight modules of a codeword, bit 1 (most significant) first, as row and column pairs:
	// the regular shape relative to its last module, and the four corner shapes, where a negative
	// value counts back from the number of rows or columns.
	private static final int[] UTAH = { -2, -2, -2, -1, -1, -2, -1, -1, -1, 0, 0, -2, 0, -1, 0, 0 };
	private static final int[] CORNER1 = { -1, 0, -1, 1, -1, 2, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1 };
	private static final int[] CORNER2 = { -3, 0, -2, 0, -1, 0, 0, -4, 0, -3, 0, -2, 0, -1, 1, -1 };
	private static final int[] CORNER3 = { -3, 0, -2, 0, -1, 0, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1 };
	private static final int[] CORNER4 = { -1, 0, -1, -1, 0, -3, 0, -2, 0, -1, 1, -3, 1, -2, 1, -1 };

	private final PatternDetector detector;
	private final Roi roi;
	private final ImageSource source;
	private final ObjectList results;

	public RegionDecodeTask(final PatternDetector detector, final PatternDetector owner, final Roi roi,
			final ImageScanner scanner, final ImageSource gray, final ImageSource source,
			final int limit, final ObjectList results, final Bitmap debug) {
		this.detector = detector;
		this.roi = roi;
		this.source = source;
		this.results = results;
	}

	/**
	 * The BarCode read from the region, also added to the results unless one there overlaps it,
	 * or null when the region gives none.
	 */
	public final Object getResult() {
		final Polygon q = roi.polygon;
		// The threshold lies midway between the darkest and the lightest pixel of the region's box.
		final Bounds box = q.getBounds();
		int min = 255;
		int max = 0;
		for (int y = box.y; y <= box.y + box.height; y++) {
			for (int x = box.x; x <= box.x + box.width; x++) {
				final int value = source.getPixel(x, y);
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		final int threshold = (min + max + 1) / 2;
		Polygon p = PatternDetector.refineCornersFor(detector, source, threshold, false, q, false);
		if (p == null) {
			p = q;
		}
		DoublePoint[] quad = new DoublePoint[4];
		for (int k = 0; k < 4; k++) {
			quad[k] = new DoublePoint(p.xs[k], p.ys[k]);
		}
		// Corners run clockwise on screen (y down) from here on.
		if ((quad[1].x - quad[0].x) * (quad[2].y - quad[0].y) - (quad[1].y - quad[0].y) * (quad[2].x - quad[0].x) < 0) {
			final DoublePoint swap = quad[1];
			quad[1] = quad[3];
			quad[3] = swap;
		}
		final int[] found = findSize(source, threshold, quad);
		if (found == null) {
			return null;
		}
		final int size = found[0];
		quad = turn(quad, found[1]);
		final Lattice lattice = new Lattice(source, threshold, quad, ROWS[size], COLS[size],
				REGION_ROWS[size], REGION_COLS[size]);
		final int[] codewords = placement(lattice.sample(REGION_ROWS[size], REGION_COLS[size]));
		if (new ReedSolomonDecoder(5).decode(codewords, size) < 0) {
			return null;
		}
		final String text = decodeData(codewords, DATA_CODEWORDS[size]);
		if (text == null) {
			return null;
		}
		final int[] xs = new int[4];
		final int[] ys = new int[4];
		for (int k = 0; k < 4; k++) {
			xs[k] = (int) (quad[k].x + 0.5);
			ys[k] = (int) (quad[k].y + 0.5);
		}
		final BarCode code = new BarCode(text, 5, new Polygon(xs, ys, 4), 0, 5, 0, null);
		BarcodeReader.addIfUnique(code, results);
		return code;
	}

	// The corners starting from corner first
	private static DoublePoint[] turn(final DoublePoint[] quad, final int first) {
		final DoublePoint[] turned = new DoublePoint[4];
		for (int k = 0; k < 4; k++) {
			turned[k] = quad[(k + first) % 4];
		}
		return turned;
	}

	/**
	 * Tries every size with every corner of the clockwise quad as the top left and keeps the one
	 * whose border best matches the finder pattern: the solid "L" on the left and bottom, the
	 * timing modules alternating along the top and right from a dark top left and bottom right.
	 * The corners of each likely one are moved a pixel or two where that matches better, and the
	 * best one's moved corners are written back into quad. Returns {size index, corner that is top
	 * left}, or null when even the best has an eighth of its "L" or timing modules wrong.
	 */
	static int[] findSize(final ImageSource image, final int threshold, final DoublePoint[] quad) {
		int[] best = null;
		DoublePoint[] bestCorners = null;
		double bestScore = 0.125;
		for (int first = 0; first < 4; first++) {
			final DoublePoint[] c = turn(quad, first);
			// Widths against heights, e.g. 2.2 for an 8x18 seen square on: sizes more than a
			// third off it are not tried
			final double aspect = (c[0].distanceTo(c[1]) + c[3].distanceTo(c[2]))
					/ (c[0].distanceTo(c[3]) + c[1].distanceTo(c[2]));
			for (int size = 0; size < ROWS.length; size++) {
				final double ratio = aspect * ROWS[size] / COLS[size];
				if (ratio > 1.33 || ratio < 0.75) {
					continue;
				}
				// A wrong size gets about half the timing modules wrong, so it is not worth moving;
				// a wrong orientation stays a quarter or more wrong however moved.
				if (borderScore(image, threshold, c, ROWS[size], COLS[size]) >= 0.4) {
					continue;
				}
				final DoublePoint[] moved = new DoublePoint[4];
				for (int k = 0; k < 4; k++) {
					moved[k] = new DoublePoint(c[k].x, c[k].y);
				}
				double score = borderScore(image, threshold, moved, ROWS[size], COLS[size]);
				for (int round = 0; round < 2; round++) {
					for (int k = 0; k < 4; k++) {
						// Each corner goes to the middle of the offsets that match best.
						final double x = moved[k].x;
						final double y = moved[k].y;
						int minX = 0;
						int maxX = 0;
						int minY = 0;
						int maxY = 0;
						for (int dy = -2; dy <= 2; dy++) {
							for (int dx = -2; dx <= 2; dx++) {
								moved[k].x = x + dx;
								moved[k].y = y + dy;
								final double tried = borderScore(image, threshold, moved, ROWS[size], COLS[size]);
								if (tried < score) {
									score = tried;
									minX = maxX = dx;
									minY = maxY = dy;
								} else if (tried == score) {
									minX = Math.min(minX, dx);
									maxX = Math.max(maxX, dx);
									minY = Math.min(minY, dy);
									maxY = Math.max(maxY, dy);
								}
							}
						}
						moved[k].x = x + (minX + maxX) / 2.0;
						moved[k].y = y + (minY + maxY) / 2.0;
						score = borderScore(image, threshold, moved, ROWS[size], COLS[size]);
					}
				}
				if (score < bestScore) {
					best = new int[] { size, first };
					bestCorners = moved;
					bestScore = score;
				}
			}
		}
		if (best == null) {
			return null;
		}
		for (int k = 0; k < 4; k++) {
			quad[(k + best[1]) % 4] = bestCorners[k];
		}
		return best;
	}

	// The larger of the shares of wrong modules in the "L" and in the timing edges
	private static double borderScore(final ImageSource image, final int threshold,
			final DoublePoint[] c, final int rows, final int cols) {
		int wrongL = 0;
		int wrongTiming = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (row != 0 && col != 0 && row != rows - 1 && col != cols - 1) {
					continue;
				}
				final boolean solid = col == 0 || row == rows - 1;
				final boolean dark = solid || (row == 0 ? col % 2 == 0 : row % 2 == 1);
				final DoublePoint at = Lattice.moduleCentre(c, rows, cols, row, col);
				if ((image.getPixel((int) (at.x + 0.5), (int) (at.y + 0.5)) < threshold) != dark) {
					if (solid) {
						wrongL++;
					} else {
						wrongTiming++;
					}
				}
			}
		}
		return Math.max((double) wrongL / (rows + cols - 1), (double) wrongTiming / (rows + cols - 3));
	}

	/**
	 * Reads the codewords from the modules of the data regions joined (1 dark) in the ECC200
	 * placement order.
	 */
	static int[] placement(final int[][] modules) {
		final int nrow = modules.length;
		final int ncol = modules[0].length;
		final boolean[][] used = new boolean[nrow][ncol];
		final int[] codewords = new int[nrow * ncol / 8];
		int n = 0;
		int row = 4;
		int col = 0;
		do {
			if (row == nrow && col == 0) {
				codewords[n++] = readCodeword(modules, used, 0, 0, CORNER1);
			}
			if (row == nrow - 2 && col == 0 && ncol % 4 != 0) {
				codewords[n++] = readCodeword(modules, used, 0, 0, CORNER2);
			}
			if (row == nrow - 2 && col == 0 && ncol % 8 == 4) {
				codewords[n++] = readCodeword(modules, used, 0, 0, CORNER3);
			}
			if (row == nrow + 4 && col == 2 && ncol % 8 == 0) {
				codewords[n++] = readCodeword(modules, used, 0, 0, CORNER4);
			}
			// up and to the right, then down and to the left
			do {
				if (row < nrow && col >= 0 && !used[row][col]) {
					codewords[n++] = readCodeword(modules, used, row, col, UTAH);
				}
				row -= 2;
				col += 2;
			} while (row >= 0 && col < ncol);
			row += 1;
			col += 3;
			do {
				if (row >= 0 && col < ncol && !used[row][col]) {
					codewords[n++] = readCodeword(modules, used, row, col, UTAH);
				}
				row += 2;
				col -= 2;
			} while (row < nrow && col >= 0);
			row += 3;
			col += 1;
		} while (row < nrow || col < ncol);
		return codewords;
	}

	// One codeword from its shape placed at (row, col), or at the corners for a corner shape
	private static int readCodeword(final int[][] modules, final boolean[][] used, final int row,
			final int col, final int[] shape) {
		final int nrow = modules.length;
		final int ncol = modules[0].length;
		int value = 0;
		for (int k = 0; k < 16; k += 2) {
			int r = shape[k];
			int c = shape[k + 1];
			if (shape == UTAH) {
				r += row;
				c += col;
				// Modules off the top or left wrap round to the other side.
				if (r < 0) {
					r += nrow;
					c += 4 - (nrow + 4) % 8;
				}
				if (c < 0) {
					c += ncol;
					r += 4 - (ncol + 4) % 8;
				}
			} else {
				if (r < 0) {
					r += nrow;
				}
				if (c < 0) {
					c += ncol;
				}
			}
			used[r][c] = true;
			value = value << 1 | modules[r][c];
		}
		return value;
	}

	/**
	 * The text of the first count codewords, or null when they break the encodation rules.
	 */
	static String decodeData(final int[] codewords, final int count) {
		final StringBuffer text = new StringBuffer();
		boolean upper = false;
		int i = 0;
		while (i < count) {
			final int cw = codewords[i++];
			if (cw >= 1 && cw <= 128) {
				text.append((char) (cw - 1 + (upper ? 128 : 0)));
				upper = false;
			} else if (cw == 129) {
				// padding
				break;
			} else if (cw >= 130 && cw <= 229) {
				text.append((char) ('0' + (cw - 130) / 10));
				text.append((char) ('0' + (cw - 130) % 10));
			} else if (cw == 230 || cw == 239 || cw == 238) {
				// C40, Text, X12
				i = decodeTriples(codewords, i, count, cw == 230 ? 0 : cw == 239 ? 1 : 2, text);
			} else if (cw == 240) {
				i = decodeEdifact(codewords, i, count, text);
			} else if (cw == 231) {
				i = decodeBase256(codewords, i, count, text);
			} else if (cw == 235) {
				upper = true;
			} else if (cw == 232) {
				// FNC1
				text.append((char) 29);
			} else {
				return null;
			}
			if (i < 0) {
				return null;
			}
		}
		return text.toString();
	}

	// C40 (set 0), Text (1) or X12 (2) values, three to two codewords, up to the unlatch 254 or the
	// data's end; returns the index after them, or -1 for a value outside the set
	private static int decodeTriples(final int[] codewords, int i, final int count, final int set,
			final StringBuffer text) {
		int shift = 0;
		boolean upper = false;
		while (i + 1 < count && codewords[i] != 254) {
			final int v = codewords[i] * 256 + codewords[i + 1] - 1;
			i += 2;
			final int[] values = { v / 1600, v / 40 % 40, v % 40 };
			if (values[0] >= 40) {
				return -1;
			}
			for (int k = 0; k < 3; k++) {
				final int c = values[k];
				int ch;
				if (set == 2) {
					ch = c == 0 ? 13 : c == 1 ? '*' : c == 2 ? '>' : c == 3 ? ' ' : c < 14 ? '0' + c - 4 : 'A' + c - 14;
				} else if (shift == 0) {
					if (c < 3) {
						shift = c + 1;
						continue;
					}
					ch = c == 3 ? ' ' : c < 14 ? '0' + c - 4 : (set == 1 ? 'a' : 'A') + c - 14;
				} else if (shift == 1) {
					ch = c;
				} else if (shift == 2) {
					if (c == 30) {
						upper = true;
						shift = 0;
						continue;
					}
					if (c > 27) {
						return -1;
					}
					ch = c < 15 ? '!' + c : c < 22 ? ':' + c - 15 : c < 27 ? '[' + c - 22 : 29;
				} else {
					if (c > 31) {
						return -1;
					}
					ch = c == 0 ? '`' : c < 27 ? (set == 1 ? 'A' : 'a') + c - 1 : '{' + c - 27;
				}
				shift = 0;
				text.append((char) (ch + (upper ? 128 : 0)));
				upper = false;
			}
		}
		if (i < count && codewords[i] == 254) {
			i++;
		}
		return i;
	}

	// EDIFACT: four 6-bit values to three codewords up to the unlatch value 31, whose codeword's
	// remaining bits are dropped; fewer than three codewords left are ASCII
	private static int decodeEdifact(final int[] codewords, int i, final int count, final StringBuffer text) {
		while (i + 3 <= count) {
			final int triple = codewords[i] << 16 | codewords[i + 1] << 8 | codewords[i + 2];
			for (int shift = 18; shift >= 0; shift -= 6) {
				final int c = triple >> shift & 63;
				if (c == 31) {
					return i + (31 - shift) / 8;
				}
				text.append((char) (c < 32 ? c + 64 : c));
			}
			i += 3;
		}
		return i;
	}

	// Base 256: a length of one or two codewords, 0 meaning up to the data's end, then the bytes,
	// all under the 255-state randomizing of their 1-based positions
	private static int decodeBase256(final int[] codewords, int i, final int count, final StringBuffer text) {
		if (i >= count) {
			return -1;
		}
		int length = unrandomize(codewords[i], ++i);
		if (length == 0) {
			length = count - i;
		} else if (length >= 250) {
			if (i >= count) {
				return -1;
			}
			length = 250 * (length - 249) + unrandomize(codewords[i], ++i);
		}
		if (i + length > count) {
			return -1;
		}
		for (int k = 0; k < length; k++) {
			text.append((char) unrandomize(codewords[i], ++i));
		}
		return i;
	}

	private static int unrandomize(final int codeword, final int position) {
		return (codeword - 149 * position % 255 - 1) & 0xff;
	}
}
