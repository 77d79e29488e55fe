/**
 * Groups Roi objects that touch across adjacent rows. Bottom runs on one row overlapping top runs
 * on the next join their Rois into a region, which is merged and processed once.
 */
public final class Collider {

    /**
     * Length of the row1 and row2 scratch arrays in collide; every run start and end must lie in
     * 0..columns-1.
     */
    private int columns;
    /**
     * Holds one ObjectList of Roi per row index, all created by the constructor, so row in
     * addToCell must be below the height given there.
     */
    private ObjectList cells;

    public Collider(final int height, final int width) {
        columns = width;
        cells = new ObjectList();
        for (int i = 0; i < height; ++i) {
            cells.add(new ObjectList());
        }
    }

    /**
     * Synchronized, so concurrent callers append to the shared row lists one at a time.
     */
    public final synchronized void addToCell(final int row, final Roi roi) {
        ((ObjectList)cells.get(row)).add(roi);
    }

    /**
     * Paints each pair of neighbouring rows into two column arrays and links Rois whose runs share
     * a column into regions. It then processes each leftover Roi alone and each region once as one
     * merged Roi, all with the same type, roiList and isLinear. With fewer than two rows no pair
     * is visited and nothing is processed, and a Roi that never paints a column is never
     * processed.
     */
    public final void collide(final int type, final ObjectList roiList, final boolean isLinear) {
        // collide swept roi spans
        final int max = cells.size();
        // row1[i] holds the Roi whose bottom run covers column i on the current row; where the
        // runs of two Rois overlap, the one iterated later wins.
        final Roi[] row1 = new Roi[columns];
        final Roi[] row2 = new Roi[columns];
        // Each element is a list of joined Rois. A Roi sits in at most one list, since a new list
        // is made only when neither Roi is found, and two lists are fused by moving one into the
        // other.
        final ObjectList roiRegions = new ObjectList();
        final ObjectList unmerged = new ObjectList();
        for (int rowIdx = 0; rowIdx < max - 1; ++rowIdx) {
            if (rowIdx != 0) {
                // Clears the previous pair's painting; on the first pass both arrays are still
                // fresh from new.
                ArrayUtil.fill(row1, null);
                ArrayUtil.fill(row2, null);
            }
            // fill row1 with the bottom runs of the current row
            {
                final ObjectList cellRois = (ObjectList)cells.get(rowIdx);
                final EnumerationIterator iterator = cellRois.iterator();
                while (iterator.hasMore()) {
                    final Roi c = (Roi)iterator.next();
                    final ObjectList runs = c.bottomRuns;
                    if (runs == null) {
                        continue;
                    }
                    final EnumerationIterator iterator2 = runs.iterator();
                    while (iterator2.hasMore()) {
                        // Runs are stored flat as start,end pairs with both ends inclusive; for
                        // example, 4,6 paints columns 4, 5 and 6.
                        final int start = ((Integer)iterator2.next()).intValue();
                        final int end = ((Integer)iterator2.next()).intValue();
                        // fill interval
                        for (int i = start; i <= end; ++i) {
                            row1[i] = c;
                        }
                    }
                }
            }
            // fill row2 with the top runs of the next row
            {
                final ObjectList cellRois = (ObjectList)cells.get(rowIdx + 1);
                final EnumerationIterator iterator = cellRois.iterator();
                while (iterator.hasMore()) {
                    final Roi c = (Roi)iterator.next();
                    final ObjectList runs = c.topRuns;
                    if (runs == null) {
                        continue;
                    }
                    final EnumerationIterator iterator2 = runs.iterator();
                    while (iterator2.hasMore()) {
                        final int start = ((Integer)iterator2.next()).intValue();
                        final int end = ((Integer)iterator2.next()).intValue();
                        // fill interval
                        for (int i = start; i <= end; ++i) {
                            row2[i] = c;
                        }
                    }
                }
            }
            // verify intersections
            Roi c1Last = null;
            Roi c2Last = null;
            for (int i = 0; i < columns; ++i) {
                // only fresh combinations
                if ((row1[i] != null) && (row2[i] != null) && ((row1[i] != c1Last) || (row2[i] != c2Last))) {
                    // Consecutive columns with the same Roi pair are skipped. A pair seen again
                    // after a gap is looked up once more, but it then falls into the region1 ==
                    // region2 case and changes nothing.
                    c1Last = row1[i];
                    c2Last = row2[i];
                    // both now belong to a region, even if an earlier row pair left them unmerged
                    unmerged.remove(c1Last);
                    unmerged.remove(c2Last);
                    // do not store multiples
                    final EnumerationIterator listEnum = roiRegions.iterator();
                    ObjectList region1 = null;
                    ObjectList region2 = null;
                    while (listEnum.hasMore()) {
                        final ObjectList region = (ObjectList)listEnum.next();
                        if (region.contains(c1Last)) {
                            region1 = region;
                        }
                        if (region.contains(c2Last)) {
                            region2 = region;
                        }
                        if ((region1 != null) && (region2 != null)) {
                            break;
                        }

                    }
                    // There are four cases: neither Roi is in a region, so they start one; both
                    // already share one; one is new and joins the other's region; or they bridge
                    // two regions, which are fused into region1 while region2 is dropped. Example:
                    // with regions {A,B} and {C}, the pair B,C makes {A,B,C}.
                    if ((region1 == null) && (region2 == null)) {
                        final ObjectList c1c2 = new ObjectList();
                        c1c2.add(c1Last);
                        c1c2.add(c2Last);
                        roiRegions.add(c1c2);
                    } else if (region1 == region2) {
                        // do nothing
                    } else if (region1 == null) {
                        region2.add(c1Last);
                    } else if (region2 == null) {
                        region1.add(c2Last);
                    } else {
                        // merge multiples
                        region1.addAll(region2);
                        roiRegions.remove(region2);
                    }
                }
            }
            // unmerged roi
            Roi lastRoi1 = null;
            Roi lastRoi2 = null;
            // A Roi on either row that no region built so far holds is kept, once, for processing
            // after the last row pair.
            for (int i = 0; i < columns; ++i) {
                if ((row1[i] != null) && (row1[i] != lastRoi1)) {
                    lastRoi1 = row1[i];
                    final EnumerationIterator listEnum = roiRegions.iterator();
                    boolean inRegion = false;
                    while (listEnum.hasMore()) {
                        final ObjectList list = (ObjectList)listEnum.next();
                        if (list.contains(lastRoi1)) {
                            inRegion = true;
                            break;
                        }
                    }
                    // The check uses every region built so far, including those formed during this
                    // row pair. A Roi recorded here can still be taken out when a later row pair
                    // links it.
                    if (! inRegion && ! unmerged.contains(lastRoi1)) {
                        unmerged.add(lastRoi1);
                    }
                }
                if ((row2[i] != null) && (row2[i] != lastRoi2)) {
                    lastRoi2 = row2[i];
                    final EnumerationIterator listEnum = roiRegions.iterator();
                    boolean inRegion = false;
                    while (listEnum.hasMore()) {
                        final ObjectList list = (ObjectList)listEnum.next();
                        if (list.contains(lastRoi2)) {
                            inRegion = true;
                            break;
                        }
                    }
                    if (! inRegion && ! unmerged.contains(lastRoi2)) {
                        unmerged.add(lastRoi2);
                    }
                }
            }
        }
        // process each unmerged roi once
        final EnumerationIterator single = unmerged.iterator();
        // Leftover Rois are processed before any region, each exactly once, since unmerged never
        // receives a duplicate.
        while (single.hasMore()) {
            ((Roi)single.next()).process(type, roiList, isLinear);
        }
        // apply merges
        {
            final EnumerationIterator iterator = roiRegions.iterator();
            while (iterator.hasMore()) {
                final ObjectList region = (ObjectList)iterator.next();
                // merge
                Roi head = null;
                final EnumerationIterator iterator2 = region.iterator();
                while (iterator2.hasMore()) {
                    final Roi roi = (Roi)iterator2.next();
                    // The first Roi of the region becomes the head and absorbs the rest through
                    // mergeWith; only the head is processed, so the absorbed Rois are not
                    // processed here.
                    if (head == null) {
                        head = roi;
                    } else {
                        head.mergeWith(roi);
                    }
                }
                head.process(type, roiList, isLinear);
            }
        }
    }

    /**
     * Reports only the class label, not the cell contents.
     */
    public final String toString() {
        final StringBuffer buf = new StringBuffer("Collider:");
        return new String(buf);
    }

}
