/**
 * Abstract base class for the barcode readers.
 *
 */
public abstract class BarcodeReader {

	/** Bars kept from the left passes */
	public ObjectList primaryBars;

	/** Bars kept from the right passes */
	public ObjectList secondaryBars;

	/** List of barcodes which are candidates to be resolved */
	public ObjectList candidates;

	/** Whether we are processing an inverted barcode */
	private boolean inverted;

	/** Runs that have moved out of reach, per pass, on the left side */
	private ObjectMap leftPasses;

	/** Runs that have moved out of reach, per pass, on the right side */
	private ObjectMap rightPasses;

	/** Runs that we are in the middle of, per pass, on the left side */
	private ObjectMap leftRuns;

	/** Runs that we are in the middle of, per pass, on the right side */
	private ObjectMap rightRuns;

	/** The image being decoded. */
	public Bitmap image;

	public BarcodeReader(Bitmap image, int passes) {
		this(image, passes, false);
	}

	/**
	 * Creates one empty list per pass, keyed 0 to passes-1, in each of the four maps. Later
	 * lookups use those keys, so every passnum must fall in that range.
	 */
	public BarcodeReader(Bitmap image, int passes, boolean inverted) {
		this.image = image;
		this.inverted = inverted;

		primaryBars = new ObjectList();
		secondaryBars = new ObjectList();
		candidates = new ObjectList();

		leftPasses = new ObjectMap();
		rightPasses = new ObjectMap();
		leftRuns = new ObjectMap();
		rightRuns = new ObjectMap();

		// A negative count is left as is, and no pass lists are created for it.
		if (passes == 0)
			passes = 1;   // zero passes don't work!
		for (int i = 0; i < passes; i++) {
			Integer ii = new Integer(i);

			leftPasses.put(ii, new ObjectList());
			rightPasses.put(ii, new ObjectList());
			leftRuns.put(ii, new ObjectList());
			rightRuns.put(ii, new ObjectList());
		}
	}

	/**
	 * Empties every pass list but keeps the pass keys, so the reader can scan again with the same
	 * pass count. The bars and candidates are left untouched.
	 */
	public final void clearPasses() {
		clearMap(leftPasses);
		clearMap(rightPasses);
		clearMap(leftRuns);
		clearMap(rightRuns);
	}

	/**
	 * This relies on the keys being 0 to size-1, as the constructor sets them up. Lists are
	 * emptied, not removed.
	 */
	private static void clearMap(ObjectMap m) {
		int passes = m.size();
		for (int i = 0; i < passes; i++)
			((ObjectList)m.get(new Integer(i))).clear();
	}

	public abstract boolean isReady();

	/**
	 * Scan a vertical or horizontal row of pixels.
	 *
	 * @param x
	 * @param y
	 * @param count the number of runs
	 * @param runs: run widths of a horizontal or vertical line
	 * @param angle: the angle being scanned
	 * @param threshold: black and white threshold
	 * @param pass: the number of the pass that we are performing
	 */
	public abstract int scan(int x, int y, int count, int runs[], int angle, int threshold, int pass);

	public abstract boolean decode(int count, int[] runs, EdgeLine first, EdgeLine second, ObjectList results, ObjectMap state);

	/**
	 * Convert a code to its string representation.
	 *
	 * @param s the code
	 * @return the string representation
	 */
	public abstract String lookupMode(String s);

	/**
	 * Get a code from the internal constants.
	 *
	 * @return the type of barcode
	 */
	public abstract int getType();

	/**
	 * Get the number of symbols a line of runs holds.
	 *
	 * @param count the number of runs
	 * @return the number of symbols, or -1 when no line of this reader has that many runs
	 */
	public abstract int getWidthAt(int count);

	/**
	 * Get the ratio used for runs on the left side.
	 *
	 * @return the ratio threshold
	 */
	public abstract double getRatio();

	/**
	 * Get the quiet zone used for runs on the right side.
	 *
	 * @return the quiet zone
	 */
	public abstract double getQuietZone();

	/**
	 * @return false unless overridden
	 */
	public boolean isBlank() {
		return false;
	}

	public boolean isInverted() {
		return inverted;
	}

	public final void clearCandidates() {
		candidates.clear();
	}

	/**
	 * Add a barcode to a list unless its bounds intersect those of one already in it.
	 *
	 * @param bc the barcode to compare
	 * @param list the list to compare with
	 * @return whether the barcode was added
	 */
	public static boolean addIfUnique(BarCode bc, ObjectList list) {
		// The check and the add happen under one lock on the list. The first intersecting barcode
		// ends the search, and an empty list always accepts.
		Bounds bounds = bc.boundingRect;
		boolean unique = true;
		synchronized (list) {
			for (EnumerationIterator i = list.iterator(); i.hasMore(); ) {
				BarCode other = (BarCode)i.next();
				if (other.boundingRect.intersects(bounds)) {
					unique = false;
					break;
				}
			}
			if (unique) {
				list.add(bc);
			}
		}
		return unique;
	}

	/**
	 * Add a strip of the row to a matching run, or start a new run for it.
	 *
	 * @param ximg
	 * @param yimg
	 * @param row
	 * @param start
	 * @param runlen
	 * @param angle
	 * @param sequence
	 * @param left
	 * @param bwBound
	 * @param passnum
	 */
	public final EdgeLine createRun(int ximg, int yimg, int[] row, int start, int runlen, int angle, int sequence, boolean left, int bwBound, int passnum) {
		// len is the total width of runlen elements from start, and offset is the width before
		// start. For row {3,2,4,1}, start=1 and runlen=2 give len=6 and offset=3.
		int i, len;
		for (len = 0, i = 0; i < runlen; i++)
			len += row[start + i];

		// figure out the upper left coordinate of the bar
		int offset = 0;

		// types 11 and 12 do not add the widths before the start
		if (getType() != 11 && getType() != 12) {
			for (int j=0; j<start; j++)
				offset += row[j];
		}

		// For 360 and the default case the box ends at the scan point, and the +1 makes that last
		// pixel inclusive. For yimg=50, offset=3 and len=6, the box is y=42 with height 6,
		// covering 42..47. Any angle other than 360, 90 or 180 is treated as scanning toward
		// smaller x.
		Bounds bounds = null;
		if (angle == 360)
			bounds = new Bounds(ximg, yimg - offset - len + 1, 1, len);
		else if (angle == 90)
			bounds = new Bounds(ximg + offset, yimg, len, 1);
		else if (angle == 180)
			bounds = new Bounds(ximg, yimg + offset, 1, len);
		else
			bounds = new Bounds(ximg - offset - len + 1, yimg, len, 1);

		if (left) {
			leftPasses.get(new Integer(passnum));
		} else {
			rightPasses.get(new Integer(passnum));
		}

		ObjectList active = left ? (ObjectList)leftRuns.get(new Integer(passnum)) : (ObjectList)rightRuns.get(new Integer(passnum));
		boolean added = false;

		EdgeLine line = null;

		// The search runs from the newest run backwards, so the most recent match wins. A match
		// needs the same direction, sequence and bwBound. Its width must lie strictly between
		// 2/3 and 3/2 of len in integer division: len 6 accepts 5..8.
		for (int j = active.size() - 1; j >= 0; j--) {
			line = (EdgeLine)active.get(j);

			if (line.direction == angle && line.sequence == sequence && line.bwBound == bwBound) {

				int w = line.getWidth();
				if ((w > (len * 2) / 3) && (w < (len * 3) / 2)) {
					if ((getType() == 11 || getType() == 12) || line.fitsBlob(bounds, isInverted())) {
						line.addBlob(bounds);
						added = true;
						break;
					}
				}
			}
		}

		// Left runs take their ratio from getRatio and right runs from getQuietZone.
		if (!added) {
			// nothing added? create a new run
			line = new EdgeLine(angle, sequence, bounds, left,
					left ? getRatio() : getQuietZone(), runlen, bwBound, image);
			active.add(line);
		}

		return line;
	}

	/**
	 * Move runs that are out of reach of the current line to the passed list.
	 *
	 * @param linepos
	 * @param left
	 * @param passnum
	 */
	public final void discardRuns(int linepos, boolean left, int passnum) {
		// The j-- after remove keeps the index on the element that shifted into the slot, so no
		// run is skipped.
		ObjectList passed, active;

		passed = left ? (ObjectList)leftPasses.get(new Integer(passnum)) : (ObjectList)rightPasses.get(new Integer(passnum));
		active = left ? (ObjectList)leftRuns.get(new Integer(passnum)) : (ObjectList)rightRuns.get(new Integer(passnum));

		for (int j = 0; j < active.size(); j++) {
			EdgeLine b = (EdgeLine)active.get(j);

			if (!b.withinReach(linepos)) {
				active.remove(j--);
				// It's too far away from the current line, so record it.
				passed.add(b);
			}
		}
	}

	/**
	 * left selects the left maps and primaryBars, otherwise the right maps and
	 * secondaryBars. Runs only reach the final list through addIfValid. Active runs are merged
	 * only if their direction matches angle and their bwBound is the one given.
	 */
	public final void mergeRuns(boolean left, int angle, int bwBound) {
		ObjectMap passes = null, runs = null;
		ObjectList finalList = null;
		passes = left ? leftPasses : rightPasses;
		runs = left ? leftRuns : rightRuns;
		finalList = left ? primaryBars : secondaryBars;

		if (passes != null) {
			int passCount = passes.size();
			ObjectList batch = new ObjectList();

			// The loop stops one short of the last pass because tryMerge reads pass i+1.
			for (int i = 0; i < passCount - 1; i++) {
				for (EnumerationIterator en = ((ObjectList)passes.get(new Integer(i))).iterator(); en.hasMore(); ) {
					EdgeLine line = (EdgeLine)en.next();

					if (!line.points.isEmpty()) {
						addIfValid(finalList, line);
					}
				}

				// try to find it some place close by...
				for (EnumerationIterator en = ((ObjectList)runs.get(new Integer(i))).iterator(); en.hasMore(); ) {
					EdgeLine line = (EdgeLine)en.next();

					if (line.direction != angle || line.bwBound != bwBound || line.points.isEmpty()) {
						continue;
					}

					int sequence = line.sequence;
					int width = line.getWidth();

					// A run merged from the next pass's out-of-reach list is added to the final
					// list here. One merged only from the next active list is not added.
					boolean added = tryMerge(passes, i, angle, bwBound, sequence, width, line);
					if (added) {
						addIfValid(finalList, line);
					} else {
						added = tryMerge(runs, i, angle, bwBound, sequence, width, line);
					}
					if (!added) {
						// nothing merged? that's fine, let's save it
						addIfValid(finalList, line);
					} else {
						batch.add(line);
					}
				}

				// carry the merged runs over to the next pass
				((ObjectList)runs.get(new Integer(i + 1))).addAll(batch);
				batch.clear();
			}

			// the last pass
			ObjectList lastPassed = (ObjectList)passes.get(new Integer(passCount - 1));
			EdgeLine line = null;
			for (EnumerationIterator en = lastPassed.iterator(); en.hasMore(); ) {
				line = (EdgeLine)en.next();

				if (line.points.isEmpty()) {
					continue;
				}

				addIfValid(finalList, line);
			}

			// check once more for bars that have reached the end safely
			for (EnumerationIterator en = ((ObjectList)runs.get(new Integer(passCount - 1))).iterator(); en.hasMore(); ) {
				line = (EdgeLine)en.next();

				if (line.points.isEmpty()) {
					continue;
				}

				addIfValid(finalList, line);
			}
		}
	}

	/**
	 * Attempt to find a line in the next pass which can be merged into the specified line.
	 *
	 * @param map the map to search in
	 * @param i the current pass
	 * @param angle
	 * @param bwBound
	 * @param sequence the sequence of the line
	 * @param width the width of the line
	 * @param line the line to merge into
	 * @return whether a line was merged
	 */
	private boolean tryMerge(ObjectMap map, int i, int angle, int bwBound, int sequence, int width, EdgeLine line) {
		// Pass i+1 must exist. It uses the same width window as createRun. The donor's blobs are
		// copied into line and the donor is reset, so later isEmpty checks skip it. Only the first
		// match is merged.
		ObjectList nextPass = (ObjectList)map.get(new Integer(i + 1));
		EdgeLine donor = null;

		for (EnumerationIterator en = nextPass.iterator(); en.hasMore(); ) {
			donor = (EdgeLine)en.next();

			if (donor.direction != angle || donor.bwBound != bwBound) {
				continue;
			}

			ObjectList points = donor.points;

			if (points.isEmpty()) {
				continue;
			}

			int donorWidth = donor.getWidth();
			Bounds bounds = (Bounds)points.get(0);

			if (donor.sequence == sequence) {
				if (donorWidth > (width * 2) / 3
						&& (donorWidth < (width * 3) / 2)) {
					if ((getType() == 11 || getType() == 12) || line.fitsBlob(bounds, isInverted())) {
						for (int r = 0; r < points.size(); r++) {
							line.addBlob((Bounds)points.get(r));
						}

						donor.reset();
						return true;
					}
				}
			}
		}
		return false;
	}

	private void addIfValid(ObjectList list, EdgeLine line) {
		// Only lines that fitLine accepts for this type reach the list.
		if (line.fitLine(getType())) {
			list.add(line);
		}
	}

	public void resolve(int layout) {
		// Layouts 1 and 2 start from cleared links. Other layouts keep earlier links and add to
		// them.
		if (layout == 1 || layout == 2) {
			for (EnumerationIterator i0 = primaryBars.iterator(); i0.hasMore(); ) {
				((EdgeLine)i0.next()).clearMergedLines();
			}

			for (EnumerationIterator i0 = secondaryBars.iterator(); i0.hasMore(); ) {
				((EdgeLine)i0.next()).clearMergedLines();
			}
		}

		for (EnumerationIterator it = primaryBars.iterator(); it.hasMore(); ) {
			EdgeLine primary = (EdgeLine)it.next();

			for (EnumerationIterator it2 = secondaryBars.iterator(); it2.hasMore(); ) {
				EdgeLine secondary = (EdgeLine)it2.next();

				// Each link is recorded on both lines.
				if (primary.canMerge(secondary, getType(), layout)) {
					primary.addMergedLine(secondary);
					secondary.addMergedLine(primary);
				}
			}
		}

		// Only primary bars get a self link; secondary bars stay unpaired.
		if (getType() == 10) {
			// bars without merged lines are merged with themselves
			for (EnumerationIterator it = primaryBars.iterator(); it.hasMore(); ) {
				EdgeLine el = (EdgeLine)it.next();
				if (el.mergedLines == null) el.addMergedLine(el);
			}
		}
	}

	/**
	 * The resolution step has produced barcode candidates. This
	 * function picks out those which are most fully decoded.
	 */
	public void removeDominated() {
		// A readCount of 0 marks a loser, and a failed decode also sets it. The candidates field
		// is then replaced with a new list.
		EdgeLine startBar, endBar;

		// For every candidate, try to verify it by finding its complete data.
		for (EnumerationIterator i = candidates.iterator(); i.hasMore(); ) {
			BarCode bc = (BarCode)i.next();

			if (!bc.decode(this)) {
				bc.readCount = 0;
			}
		}

		// Compare each barcode against every other to see if it is the
		// best barcode matching a given span of two edge lines.
		// A losing barcode gets its read count set to zero.
		for (EnumerationIterator i = candidates.iterator(); i.hasMore(); ) {
			BarCode bc = (BarCode)i.next();

			if (bc.readCount == 0) {
				continue;
			}

			startBar = bc.startBar;
			endBar = bc.endBar;
			int rc = bc.readCount;

			for (EnumerationIterator j = candidates.iterator(); j.hasMore(); ) {
				BarCode comp = (BarCode)j.next();

				if (comp.readCount == 0) {
					continue;
				}
				if (bc == comp)
					continue;

				EdgeLine sb2 = comp.startBar, eb2 = comp.endBar;
				int rc2 = comp.readCount;
				// Only candidates with the identical start and end EdgeLine objects compete. On
				// equal counts the outer candidate bc survives.
				if (sb2 == startBar && eb2 == endBar) {
					if (rc < rc2) {
						bc.readCount = 0;
						continue;
					} else {
						comp.readCount = 0;
					}
				}
			}
		}

		// Keep only the candidates that still have reads.
		ObjectList build = new ObjectList();

		for (EnumerationIterator i = candidates.iterator(); i.hasMore(); ) {
			BarCode bc = (BarCode)i.next();

			if (bc.readCount != 0) {
				build.add(bc);
			}
		}
		candidates = build;
	}

	/**
	 * Each int in fullChars becomes one char, and an empty list gives an empty string. The newest
	 * candidates are checked first, by start and end identity and similar text. Returns the
	 * existing match or the new candidate.
	 */
	public final BarCode findOrAddCandidate(ObjectList fullChars, int fullLen, int numSquares, EdgeLine start, EdgeLine end) {
		boolean createNewBarCode = true;

		StringBuffer sb = new StringBuffer(fullChars.size());

		for (int j = 0; j < fullChars.size(); j++) {
			int c = ((Integer)fullChars.get(j)).intValue();
			sb.append((char)c);
		}

		String charRead = new String(sb);
		BarCode target = null;

		synchronized (candidates) {
			// Is this barcode already represented in the candidate list?
			for (int k = candidates.size() - 1; k >= 0; k--) {
				target = (BarCode)candidates.get(k);
				if (target.startBar == start &&
						target.endBar == end &&
						target.isSimilarTo(charRead)) {
					// Just add to this one
					target.recordCharacter(charRead);
					createNewBarCode = false;
					break;
				}
			}

			// It's NOT in a candidate list.
			if (createNewBarCode) {
				// add a candidate barcode.
				target = new BarCode(charRead, fullLen, numSquares, start, end, getType());
				candidates.add(target);
			}
			return target;
		}
	}

	public final void removeOverlaps() {
		// Losers are set to null rather than removed, so indices stay valid; callers must skip
		// nulls. On equal read counts the earlier candidate is dropped.
		for (int i = 0; i < candidates.size(); i++) {
			BarCode bc = (BarCode)candidates.get(i);
			if (bc == null)
				continue;
			for (int j = i + 1; j < candidates.size(); j++) {
				BarCode other = (BarCode)candidates.get(j);
				if (other == null)
					continue;
				if (bc.boundingRect.intersects(other.boundingRect) &&
						bc.overlaps(other)) {
					if (bc.readCount > other.readCount) {
						candidates.set(j, null);
					} else {
						candidates.set(i, null);
						break;
					}
				}
			}
		}
	}
}
