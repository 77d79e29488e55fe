/**
 * Builds one straight edge from a series of scan Bounds. addBlob samples one side coordinate per
 * scan and keeps running least-squares sums. fitsBlob tests a new scan against the last scan or
 * the trend of those sums. fitLine fits the line, drops outliers and sets endpoints at the extreme
 * kept positions. For 90 and 270 the line is x as a function of y; otherwise it is y as a function
 * of x. extend then traces across the line and pushes endpoints outward while the run pattern
 * keeps matching, and canMerge and isCloseTo compare finished lines. extend needs endpoints, which
 * fitLine or a segment constructor sets.
 */
public final class EdgeLine {
    public int sequence;
    public int count;
    /**
     * One of 90, 180, 270 or 360. 90 and 270 fit x against y and take widths from Bounds.width,
     * while 180 and 360 fit y against x and take heights. Any other value leaves the sampled
     * coordinates at zero.
     */
    public int direction;
    /**
     * Picks the side of each scan that is sampled. A start edge is the low-coordinate side for 90
     * and 180 and the high side for 270 and 360.
     */
    private boolean startEdge;       // true = start edge, false = end edge
    /**
     * Set by fitLine. For 90 and 270, x = gradient * y + intercept; otherwise y = gradient * x +
     * intercept.
     */
    public double gradient;
    public double intercept;
    /**
     * Makes fitLine return true at once until reset clears it.
     */
    private boolean fitted;
    /**
     * Expected gap to a merge partner, as a multiple of width. Zero on either line turns off the
     * gap check in canMerge.
     */
    private double spacing;
    /**
     * Expected number of runs after the edge run in validateRuns, within two either way. extend
     * allocates sampleCount - 3 averages, so it needs a value of at least 3.
     */
    private int sampleCount;
    /**
     * -1 means not locked, and getWidth then returns the running average of the scan widths.
     */
    private int lockedWidth;      // width (pixels)
    /**
     * Sum of each scan's extent across the edge. addBlob, fitLine removals and reset keep it in
     * step with points.
     */
    private int totalWidth;
    /**
     * A scan at the same x and y as the last one is not added again, and fitLine removes outliers
     * from this list.
     */
    public ObjectList points;         // accumulated Bounds
    /**
     * Set by fitLine or a segment constructor. extend and addOffset move it in place.
     */
    public Segment endpoints;
    /**
     * Once true, extend returns without scanning.
     */
    public boolean done;
    /**
     * Sums over all points of the sampled pair (idx, idy), so a least-squares fit needs no pass
     * over the points. fitLine subtracts a point's terms when it removes that point.
     */
    private double sumX = 0.0;
    private double sumY = 0.0;
    private double sumXY = 0.0;
    private double sumXX = 0.0;
    private double sumYY = 0.0;
    /**
     * Passed as both thresholds to traceLineDefault. canMerge compares it between lines, and 128
     * never merges under polarity mode 1.
     */
    public int bwBound;
    /**
     * A separate average fed only by addWidth. getWidth and totalWidth do not use it.
     */
    private int widthSum = 0;
    private int widthCount = 0;

    /**
     * Integer division truncates, so widths 7 and 8 average to 7. Returns 0 before any addWidth
     * call.
     */
    public final int getAverageWidth() {
        if (this.widthCount == 0) {
            return 0;
        }
        return this.widthSum / this.widthCount;
    }

    public final void addWidth(int width) {
        this.widthSum += width;
        this.widthCount++;
    }
    /**
     * When set, extend hands the endpoints to it instead of scanning. canMerge requires a match
     * when both lines have one.
     */
    public Refinement refinement;
    /**
     * Created on the first addMergedLine. reset sets it back to null, while clearMergedLines only
     * empties it.
     */
    public ObjectList mergedLines = null;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public EdgeLine(int direction, int sequence, Bounds initialScan,
            boolean startEdge, double spacing, int sampleCount, int bwBound) {
        this.sequence = sequence;
        this.direction = direction;
        this.startEdge = startEdge;
        this.spacing = spacing;
        this.sampleCount = sampleCount;
        this.bwBound = bwBound;
        this.done = false;
        this.fitted = false;

        this.points = new ObjectList();
        this.totalWidth = 0;
        this.lockedWidth = -1;

        // Seeds the sums and totalWidth, so points is never empty afterwards. fitsBlob and
        // withinReach read the last point without checking the size.
        addBlob(initialScan);
    }

    /**
     * Same as the constructor above; the image argument is not used.
     */
    public EdgeLine(int direction, int sequence, Bounds initialScan,
            boolean startEdge, double spacing, int sampleCount,
            int bwBound, Bitmap colourImage) {
        this(direction, sequence, initialScan, startEdge, spacing, sampleCount, bwBound);
    }

    /** Finished line on the given segment, taking its width from another line. */
    public EdgeLine(EdgeLine source, Segment mergedSegment, int bwBound) {
        // points stays null, so getWidth returns the copied width. direction, gradient, intercept
        // and spacing keep their default of zero.
        this.startEdge = false;
        this.endpoints = mergedSegment;
        this.lockedWidth = source.getWidth();
        this.done = true;
        this.fitted = false;
        this.bwBound = bwBound;
    }

    /** EdgeLine of a complete Segment */
    public EdgeLine(Segment segment, int bwBound) {
        // The remaining fields keep Java defaults: points is null and lockedWidth is 0, so
        // getWidth returns 0, and direction is 0.
        this.endpoints = segment;
        this.bwBound = bwBound;
    }

    // -----------------------------------------------------------------------
    // Simple accessors
    // -----------------------------------------------------------------------

    public final void lockWidth() {
        // Freezes the current average width, so later scans and rejections in fitLine no longer
        // change getWidth while points is non-empty.
        lockedWidth = getWidth();
    }

    /**
     * Leaves lockedWidth, endpoints, gradient, intercept and done unchanged, so a locked width
     * survives a reset.
     */
    public final void reset() {
        // The sums, width and fit go with the scans, so a later scan or fit starts afresh.
        points.clear();
        sumX = sumY = sumXY = sumXX = sumYY = 0.0;
        totalWidth = 0;
        fitted = false;
        if (mergedLines != null) {
            mergedLines.clear();
            mergedLines = null;
        }
    }

    /**
     * Requires endpoints to have been set by fitLine or a segment constructor.
     */
    public final DoublePoint getStartPoint() {
        return endpoints.start;
    }

    public final DoublePoint getEndPoint() {
        return endpoints.end;
    }

    public final Bounds getLineSegment() {
        return endpoints.getBounds();
    }

    /**
     * The gradient is printed times 100 and truncated, so 0.257 shows as 25. A refinement follows
     * on its own line.
     */
    public final String toString() {
        String s = (startEdge ? "startEdge" : "endEdge")
                + " >> " + "  direction="
                + direction + "  gradient=" + (int) (gradient * 100.0)
                + "  intercept=" + (int) intercept;
        if (endpoints != null) {
            s = s + "  line=(" + (int) endpoints.getStartX() + " , "
                    + (int) endpoints.getStartY() + " )" + "  ("
                    + (int) endpoints.getEndX() + " , "
                    + (int) endpoints.getEndY() + " )";
        }
        s = s + "  bwBound = " + bwBound
                + (points == null ? "" : "  scans=" + points.size());
        if (refinement != null) {
            s = s + "\r\n" + refinement;
        }
        return s;
    }

    // -----------------------------------------------------------------------
    // Accumulation
    // -----------------------------------------------------------------------

    public final void addBlob(Bounds bounds) {
        // Only the immediately preceding scan is compared. The same position seen earlier still
        // counts again.
        if (points.size() > 0) {
            Bounds last = (Bounds) points.get(points.size() - 1);
            if (last.x == bounds.x && last.y == bounds.y) {
                return;
            }
        }
        // Width across the edge: Bounds.width for 90 and 270 and Bounds.height otherwise.
        totalWidth += (direction == 90 || direction == 270)
                ? bounds.width
                : bounds.height;
        int idx = 0;
        int idy = 0;
        // Chooses the pixel on the sampled side. For direction 90 with an end edge, x 10 and width
        // 5 give idx 14. The default branch keeps idx and idy at 0, but the scan is still stored.
        switch (direction) {
        default:
            break;
        case 90:
            idx = bounds.x;
            if (!startEdge) {
                idx += bounds.width - 1;
            }
            idy = bounds.y;
            break;
        case 180:
            idx = bounds.x;
            idy = bounds.y;
            if (!startEdge) {
                idy += bounds.height - 1;
            }
            break;
        case 270:
            idx = bounds.x;
            if (startEdge) {
                idx += bounds.width - 1;
            }
            idy = bounds.y;
            break;
        case 360:
            idx = bounds.x;
            idy = bounds.y;
            if (startEdge) {
                idy += bounds.height - 1;
            }
            break;
        }
        sumX += idx;
        sumY += idy;
        // Products are computed in int before being added to the double sums.
        sumXY += idx * idy;
        sumXX += idx * idx;
        sumYY += idy * idy;
        points.add(bounds);
    }

    // -----------------------------------------------------------------------
    // Queries
    // -----------------------------------------------------------------------

    public final int getWidth() {
        // A line made from a segment has no scans and returns its locked width. Otherwise returns
        // 0 when there are no points, even when locked, then the locked value, or total width
        // divided by scan count: 50 over 4 scans gives 12.
        if (points == null) {
            return lockedWidth;
        }
        int n = points.size();
        if (n == 0) {
            return 0;
        }
        if (lockedWidth == -1) {
            return totalWidth / n;
        }
        return lockedWidth;
    }

    /**
     * Returns true if the given Bounds fit this line, judged against the last
     * scan and, once there are several scans, a least-squares fit of them.
     *
     * @param bounds the candidate scan
     * @param inverted selects the tighter tolerance
     */
    public final boolean fitsBlob(Bounds bounds, boolean inverted) {
        boolean isHorizontal = (direction == 90) || (direction == 270);
        // Relies on points being non-empty, which the scan constructor guarantees.
        Bounds lastPointBounds = (Bounds) points.get(points.size() - 1);
        // The allowed offset is getWidth divided by 2, or by 6 when inverted, in integer division.
        // Width 24 allows 12 or 4.
        int tolerance = inverted ? 6 : 2;
        // First, the step along the line from the last scan must stay within tolerance. That step
        // is measured in y for 90 and 270 and in x otherwise.
        if (isHorizontal) {
            if (Math.abs(bounds.y - lastPointBounds.y) > getWidth() / tolerance) {
                return false;
            }
        } else if (Math.abs(bounds.x - lastPointBounds.x) > getWidth() / tolerance) {
            return false;
        }
        int n = points.size();
        // With one point there is no fit. Inverted mode requires the start and the extent across
        // the edge to be strictly within tolerance; otherwise the two scans must overlap across
        // the edge. Columns 10 to 14 and a scan at x 14 with width 3 overlap at 14.
        if (n == 1) {
            if (inverted) {
                if (isHorizontal) {
                    if (Math.abs(bounds.x - lastPointBounds.x) < getWidth() / tolerance
                            && Math
                                    .abs(bounds.width - lastPointBounds.width) < getWidth() / tolerance) {
                        return true;
                    }
                    return false;
                }
                if (Math.abs(bounds.y - lastPointBounds.y) < getWidth() / tolerance
                        && Math
                                .abs(bounds.height - lastPointBounds.height) < getWidth() / tolerance) {
                    return true;
                }
                return false;
            }
            if (isHorizontal) {
                if ((bounds.x + bounds.width) - 1 >= lastPointBounds.x
                        && bounds.x <= (lastPointBounds.x + lastPointBounds.width) - 1) {
                    return true;
                }
                return false;
            }
            if ((bounds.y + bounds.height) - 1 >= lastPointBounds.y
                    && bounds.y <= (lastPointBounds.y + lastPointBounds.height) - 1) {
                return true;
            }
            return false;
        }
        // From two points on, this computes the same least-squares line as fitLine from the sums,
        // without rejecting any point, and predicts the sampled coordinate d at the new scan's
        // position. If every scan shares one position, denom is 0, d becomes infinite or NaN, and
        // the comparisons below fail.
        double denom, a, b;
        double numer = n * sumXY - sumX * sumY;
        if (isHorizontal) {
            denom = n * sumYY - sumY * sumY;
            b = sumYY * sumX - sumXY * sumY;
        } else {
            denom = n * sumXX - sumX * sumX;
            b = sumXX * sumY - sumXY * sumX;
        }
        a = numer / denom;
        b = b / denom;
        double d;
        if (isHorizontal) {
            d = a * bounds.y + b;
            // Compares the same side that addBlob sampled. That is the scan's low x for start
            // edges at 90 and end edges at 270, and its high x otherwise.
            if ((direction == 90 && startEdge)
                    || (direction == 270 && !startEdge)) {
                if (Math.abs(bounds.x - d) < getWidth() / tolerance) {
                    return true;
                }
                return false;
            }
            if (Math
                    .abs((bounds.x + bounds.width) - 1 - d) < getWidth() / tolerance) {
                return true;
            }
            return false;
        }
        d = a * bounds.x + b;
        if ((direction == 180 && startEdge)
                || (direction == 360 && !startEdge)) {
            if (Math.abs(bounds.y - d) < getWidth() / tolerance) {
                return true;
            }
            return false;
        }
        if (Math
                .abs((bounds.y + bounds.height) - 1 - d) < getWidth() / tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Requires pos to be strictly less than one width from the last scan's position, in y for 90
     * and 270 and in x otherwise. Width 12 and last y 40 accept 29 to 51.
     */
    public final boolean withinReach(int pos) {
        boolean horizontal = (direction == 90) || (direction == 270);
        Bounds last = (Bounds) points.get(points.size() - 1);
        int lastPos = horizontal ? last.y : last.x;
        if (Math.abs(lastPos - pos) < getWidth()) {
            return true;
        }
        return false;
    }

    /**
     * Moves both endpoints by the offset and adds dx to the intercept for 90 and 270, or dy
     * otherwise. The gradient is left unchanged.
     */
    public final void addOffset(int dx, int dy) {
        endpoints.translate(dx, dy);
        if (direction == 90 || direction == 270) {
            intercept += dx;
        } else {
            intercept += dy;
        }
    }

    /**
     * Fits the sampled coordinate against the position along the line from the running sums. It
     * then removes the worst-deviating scan and refits until every deviation is within a quarter
     * width, and finally places endpoints on the line at the smallest and largest kept positions.
     */
    public final boolean fitLine(int type) {
        if (fitted) {
            return true;
        }
        // Needs 3 scans, or 8 when type is 9, and returns false as soon as rejections
        // leave fewer.
        int nMin = 3;
        if (type == 9) {
            nMin = 8;
        }
        int minX;
        int minY;
        int maxX;
        int maxY;
        while (true) {
            int n = points.size();
            if (n < nMin) {
                return false;
            }
            // For 90 and 270, gradient = (nΣxy − ΣxΣy)/(nΣyy − (Σy)²) and intercept = (ΣyyΣx −
            // ΣxyΣy) over the same denominator; other directions swap x and y. Points (10,0),
            // (11,1) and (12,2) give 6/6 = 1 and 60/6 = 10, so x = y + 10.
            double numer = n * sumXY - sumX * sumY;
            double denom;
            double numB;
            if (direction == 90 || direction == 270) {
                numB = sumYY * sumX - sumXY * sumY;
                denom = n * sumYY - sumY * sumY;
            } else {
                numB = sumXX * sumY - sumXY * sumX;
                denom = n * sumXX - sumX * sumX;
            }
            gradient = numer / denom;
            intercept = numB / denom;
            double worstDev = 0.0;
            double deviation = 0.0;
            int worstPointIndex = -1;
            int worstBx, worstBy, worstBw;
            worstBx = worstBy = worstBw = -1;
            // Reset on every pass, because a removal can change the extremes. Only minY and maxY
            // are used for 90 and 270, and only minX and maxX otherwise.
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = -2147483647;
            maxY = -2147483647;
            for (int i = 0; i < n; i++) {
                int bx = 0;
                int by = 0;
                int bw = 0;
                Bounds blob = (Bounds) points.get(i);
                // Recomputes each coordinate exactly as addBlob did, so the values subtracted on
                // removal match the values that were added.
                switch (direction) {
                default:
                    break;
                case 90:
                    bx = blob.x;
                    bw = blob.width;
                    if (!startEdge) {
                        bx += bw - 1;
                    }
                    by = blob.y;
                    deviation = bx - gradient * by - intercept;
                    if (by < minY) {
                        minY = by;
                    }
                    if (by > maxY) {
                        maxY = by;
                    }
                    break;
                case 180:
                    bx = blob.x;
                    by = blob.y;
                    bw = blob.height;
                    if (!startEdge) {
                        by += bw - 1;
                    }
                    deviation = by - gradient * bx - intercept;
                    if (bx < minX) {
                        minX = bx;
                    }
                    if (bx > maxX) {
                        maxX = bx;
                    }
                    break;
                case 270:
                    bx = blob.x;
                    bw = blob.width;
                    if (startEdge) {
                        bx += bw - 1;
                    }
                    by = blob.y;
                    deviation = bx - gradient * by - intercept;
                    if (by < minY) {
                        minY = by;
                    }
                    if (by > maxY) {
                        maxY = by;
                    }
                    break;
                case 360:
                    bx = blob.x;
                    by = blob.y;
                    bw = blob.height;
                    if (startEdge) {
                        by += bw - 1;
                    }
                    deviation = by - gradient * bx - intercept;
                    if (bx < minX) {
                        minX = bx;
                    }
                    if (bx > maxX) {
                        maxX = bx;
                    }
                    break;
                }
                // The comparison is strict, so the earliest of equally bad scans is removed. If
                // all deviations are 0, worstPointIndex stays -1, but the loop then exits before
                // using it.
                if (Math.abs(deviation) > worstDev) {
                    worstDev = Math.abs(deviation);
                    worstPointIndex = i;
                    worstBx = bx;
                    worstBy = by;
                    worstBw = bw;
                }
            }
            // Every point lies close enough to the fitted line
            if (!(worstDev > getWidth() / 4)) {
                break;
            }
            // Drop the farthest point and fit again
            points.remove(worstPointIndex);
            // Subtracts the same terms addBlob added, keeping the sums, totalWidth and points in
            // step. The next pass returns false once fewer than nMin scans remain.
            sumX -= worstBx;
            sumY -= worstBy;
            sumXY -= worstBx * worstBy;
            sumXX -= worstBx * worstBx;
            sumYY -= worstBy * worstBy;
            totalWidth -= worstBw;
        }
        // With gradient 1, intercept 10 and y from 0 to 2 for direction 90, the endpoints become
        // (10,0) and (12,2).
        if (direction == 90 || direction == 270) {
            endpoints = new Segment(gradient * minY + intercept, minY,
                    gradient * maxY + intercept, maxY);
        } else {
            endpoints = new Segment(minX, gradient * minX + intercept, maxX,
                    gradient * maxX + intercept);
        }
        // Later calls return true at once until reset, even if more scans were added since.
        fitted = true;
        return true;
    }

    /**
     *
     * @param otherLine
     * @param barcodeFormat
     * @param polarityMode
     * @return true if this line can be merged with other.
     */
    public final boolean canMerge(EdgeLine otherLine, int barcodeFormat,
            int polarityMode) {
        if (direction != otherLine.direction) {
            return false;
        }
        int otherBwBound = otherLine.bwBound;
        // Any polarity mode other than 1 or 2 skips the bwBound check.
        if (polarityMode == 1) {
            // require the same bwBound, other than 128
            if (bwBound != otherBwBound) {
                return false;
            }
            if (bwBound == 128) {
                return false;
            }
        } else if (polarityMode == 2) {
            // require a different bwBound
            if (bwBound == otherBwBound) {
                return false;
            }
        }

        // Uses segment midpoints, so both lines need endpoints.
        double thisMidX = (getStartPoint().x + getEndPoint().x) / 2.0;
        double thisMidY = (getStartPoint().y + getEndPoint().y) / 2.0;
        double otherMidX = (otherLine.getStartPoint().x + otherLine
                .getEndPoint().x) / 2.0;
        double otherMidY = (otherLine.getStartPoint().y + otherLine
                .getEndPoint().y) / 2.0;

        // Lines must be in proper spatial relationship based on direction
        if (direction == 90) {
            // For 90, this midpoint must lie at a smaller x than the other's, and for 270 at a
            // larger x. For 180 it needs a smaller y, and for any other direction a larger y.
            if (thisMidX >= otherMidX) {
                return false;
            }
        } else if (direction == 270) {
            if (thisMidX <= otherMidX) {
                return false;
            }
        } else if (direction == 180) {
            if (thisMidY >= otherMidY) {
                return false;
            }
        } else if (thisMidY <= otherMidY) {
            return false;
        }
        // Formats 20, 21, 22, 25 and 26 use tighter width limits and a separation test in place of
        // the gradient and perpendicular tests.
        boolean isStacked = (barcodeFormat == 21 || barcodeFormat == 20
                || barcodeFormat == 22
                || barcodeFormat == 25) || barcodeFormat == 26;

        // This line's width must lie in a band around the other's, computed with integer division:
        // 80% to 110% when stacked, otherwise two thirds to double. An other width of 30 allows 24
        // to 33, or 20 to 60.
        int minWidth = otherLine.getWidth();
        int maxWidth = minWidth;
        if (isStacked) {
            minWidth = (minWidth * 8) / 10;
            maxWidth = (maxWidth * 11) / 10;
        } else {
            minWidth = (minWidth * 2) / 3;
            maxWidth *= 2;
        }
        if (getWidth() < minWidth
                || getWidth() > maxWidth) {
            return false;
        }

        if (!isStacked) {
            // Compares raw slopes, so 0.3 is a difference in slope, not in angle.
            if (Math.abs(gradient - otherLine.gradient) > 0.3) {
                return false;
            }
        }

        // gap between the lines must agree with each line's expected spacing
        if (spacing != 0.0 && otherLine.spacing != 0.0) {
            // Runs only when both spacings are non-zero. The gap is measured along the fitted
            // axis at this line's start coordinate. It must lie within 4 widths of width times
            // spacing for each line: width 10 with spacing 5 allows a gap of 10 to 90.
            double d = 0.0;
            if (direction == 90 || direction == 270) {
                d = gradient
                        * getStartPoint().y
                        + intercept
                        - otherLine.gradient
                        * getStartPoint().y
                        - otherLine.intercept;
            } else {
                d = gradient
                        * getStartPoint().x
                        + intercept
                        - otherLine.gradient
                        * getStartPoint().x
                        - otherLine.intercept;
            }
            d = Math.abs(d);
            double maxGap = 4 * getWidth();
            double diff = Math.abs(d - getWidth() * spacing);
            if (diff > maxGap) {
                return false;
            }
            maxGap = 4 * otherLine.getWidth();
            diff = Math
                    .abs(d - otherLine.getWidth() * otherLine.spacing);
            if (diff > maxGap) {
                return false;
            }
        }

        // refinements, where both lines have one, must match
        if (refinement == null || otherLine.refinement == null) {
        } else if (!refinement.matches(otherLine.refinement)) {
            return false;
        }

        // The midpoints must be at least 65 pixels apart across the lines. The sideways offset
        // divided by that gap must stay within 0.175, so the midpoints sit nearly square to the
        // lines.
        if (isStacked) {
            int axisGap;
            double residual;
            if (direction == 90 || direction == 270) {
                axisGap = (int) Math.abs(otherMidX - thisMidX);
                if (Math.abs(otherMidX - thisMidX) < 65.0)
                // too little separation
                {
                    return false;
                }
                residual = (otherMidY - thisMidY)
                        / (otherMidX - thisMidX);
            } else {
                axisGap = (int) Math.abs(otherMidY - thisMidY);
                if (Math.abs(otherMidY - thisMidY) < 65.0) {
                    return false;
                }
                residual = (otherMidX - thisMidX)
                        / (otherMidY - thisMidY);
            }
            if (Math.abs(residual) > 0.175) {
                return false;
            }
            // Integer average. Formats 21 and 25 divide by it, so it must be non-zero for them.
            int avgWidth = (getWidth() + otherLine.getWidth()) / 2;
            int minStep = 0, maxStep = 1000;
            switch (barcodeFormat) {
            case 21:
                // Turns the gap into a scaled step count and accepts only values near fixed steps.
                // Gap 150 with avgWidth 20 gives 17 × 150 / 20 = 127, halved to 63, minus 1 = 62,
                // which is within 6 of 63 for format 21.
                int scaled = (17 * axisGap / avgWidth) / 2 - 1;
                if (Math.abs(scaled - 63) < 6
                        || Math.abs(scaled - 103) < 10
                        || Math.abs(scaled - 123) < 12) {
                    return true;
                }
                return false;
            case 20:
                minStep = 55;
                maxStep = 80;
                break;
            case 22:
                minStep = 30;
                maxStep = 47;
                break;
            case 25:
                scaled = (17 * axisGap / avgWidth) / 2 - 1;
                if (Math.abs(scaled - 73) < 3
                        || Math.abs(scaled - 103) < 5
                        || Math.abs(scaled - 133) < 6) {
                    return true;
                }
                return false;
            case 26:
                minStep = 58;
                maxStep = 72;
                break;
            }
            // Accepts a gap between minStep × avgWidth / 5 and maxStep × avgWidth / 4. Format 20
            // with avgWidth 4 allows 44 to 80.
            minStep = (minStep * avgWidth) / 5;
            maxStep = (maxStep * avgWidth) / 4;
            if (axisGap < minStep || axisGap > maxStep) {
                return false;
            }
        } else {
            // Non-stacked - the perpendicular from this line's midpoint must
            // meet the other line within or close to its extent
            double hitX;
            double hitY;
            // Foot of the perpendicular from this line's midpoint, with slope −1/gradient of this
            // line, onto the other line. For 180 and 360 it solves for x and evaluates y on the
            // other line; 90 and 270 swap the roles of x and y.
            if (direction != 90 && direction != 270) {
                double midX = (getStartPoint().x + getEndPoint().x)
                        / 2.0;
                hitX = midX + gradient
                        * (getStartPoint().y + getEndPoint().y)
                        / 2.0 - gradient * otherLine.intercept;
                hitX /= 1.0 + gradient * otherLine.gradient;
                hitY = otherLine.gradient * hitX + otherLine.intercept;
            } else {
                hitY = ((getStartPoint().y + getEndPoint().y) / 2.0
                        + gradient * (getStartPoint().x + getEndPoint().x)
                        / 2.0 - gradient * otherLine.intercept)
                        / (1.0 + gradient * otherLine.gradient);
                hitX = otherLine.gradient * hitY + otherLine.intercept;
            }
            // Accepts at once when the foot lies within the other segment's length of both its
            // ends. Otherwise it accepts only if one of those distances is within one width of
            // that length.
            double otherLength = otherLine.getStartPoint().distanceTo(
                    otherLine.getEndPoint());
            double startDist = otherLine.getStartPoint().distanceTo(hitX,
                    hitY);
            double endDist = otherLine.getEndPoint().distanceTo(hitX, hitY);
            if (startDist < otherLength && endDist < otherLength) {
                return true;
            }
            if (!(Math.abs(startDist - otherLength) < getWidth())
                    && !(Math.abs(endDist - otherLength) < getWidth())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does not check for duplicates.
     */
    public final void addMergedLine(EdgeLine otherLine) {
        if (mergedLines == null) {
            mergedLines = new ObjectList();
        }
        mergedLines.add(otherLine);
    }

    /**
     * Keeps the emptied list, unlike reset, which also drops it.
     */
    public final void clearMergedLines() {
        if (mergedLines != null) {
            mergedLines.clear();
        }
        return;
    }

    public final boolean isCloseTo(EdgeLine other) {
        if (this == other) {
            return true;
        }
        // Uses lockedWidth directly: width 20 gives 5. While lockedWidth is still -1 the threshold
        // is negative, so only the identity check can succeed.
        double thresholdVal = lockedWidth / 4.0;
        if (Math.abs(endpoints.start.x - other.endpoints.start.x) < thresholdVal
                && Math.abs(endpoints.start.y - other.endpoints.start.y) < thresholdVal
                && Math.abs(endpoints.end.x - other.endpoints.end.x) < thresholdVal
                && Math.abs(endpoints.end.y - other.endpoints.end.y) < thresholdVal) {
            return true;
        }
        // Takes the Segment distances from this segment to each of the other's endpoints, and from
        // the other's segment to each of this one's. The lines are close if the smallest is under
        // the threshold.
        double distStartToOtherStart = endpoints
                .distanceTo(other.endpoints.start);
        double distStartToOtherEnd = endpoints
                .distanceTo(other.endpoints.end);
        double distEndToOtherStart = other.endpoints
                .distanceTo(endpoints.start);
        double distEndToOtherEnd = other.endpoints
                .distanceTo(endpoints.end);
        if (Math
                .min(Math.min(distStartToOtherStart, distStartToOtherEnd),
                        Math.min(distEndToOtherStart,
                                distEndToOtherEnd)) < thresholdVal) {
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Extension / scanning
    // -----------------------------------------------------------------------

    public final void extend(ImageScanner scanner, int[] runBuffer,
            boolean inverted) {
        // done is set on both completing paths, so a line is extended at most once.
        if (done) {
            return;
        }
        // Sets how long a gap past the last matching run ends the outward scan: projectedWidth/2,
        // or /6 when inverted.
        int divisor = inverted ? 6 : 2;

        // The probe is perpendicular to the fitted line, with length lockedWidth / sqrt(1 +
        // gradient²), and projectedWidth is its component across. lockedWidth 20 with gradient 1
        // gives projectedWidth 10 and offsets of 10 and 10. lockedWidth is read directly, so it
        // must be locked first.
        double gradMag = Math.sqrt(gradient * gradient + 1.0);
        double dx_norm = gradient / gradMag;
        double dy_norm = 1.0 / gradMag;
        int projectedWidth = (int) (lockedWidth * dy_norm * dy_norm);
        int probeDx = projectedWidth;
        int probeDy = (int) (lockedWidth * dy_norm * dx_norm);
        boolean primaryAxisIsY = true;

        // Orients the probe across the line. 90 and 270 flip one component's sign. 180 and 360
        // rotate the pair for a line of y against x, and positions then step along x.
        switch (direction) {
        case 90:
            probeDy = -probeDy;
            break;
        case 180: {
            primaryAxisIsY = false;
            int swap = probeDx;
            probeDx = -probeDy;
            probeDy = swap;
            break;
        }
        case 270:
            probeDx = -probeDx;
            break;
        case 360: {
            primaryAxisIsY = false;
            int swap = probeDx;
            probeDx = probeDy;
            probeDy = -swap;
            break;
        }
        default:
            break;
        }

        // End edges reverse the probe, so each trace starts on the other side of the edge.
        if (!startEdge) {
            probeDx = -probeDx;
            probeDy = -probeDy;
        }

        // The refinement moves the endpoints using the reversed probe, doubled for end edges,
        // without any tracing.
        if (refinement != null) {
            if (!startEdge) {
                probeDx *= 2;
                probeDy *= 2;
            }
            refinement.moveOntoIndicator(endpoints, -probeDx, -probeDy);
            done = true;
            return;
        }

        int iStart;
        int iEnd;
        if (primaryAxisIsY) {
            iStart = (int) endpoints.start.y;
            iEnd = (int) endpoints.end.y;
        } else {
            iStart = (int) endpoints.start.x;
            iEnd = (int) endpoints.end.x;
        }
        // Holds one average per run checked after the edge run, so sampleCount must be at least 3.
        double[] avgRuns = new double[sampleCount - 3];
        int i = 0;
        int nGood = 0;
        for (i = 0; i < sampleCount - 3; i++) {
            avgRuns[i] = 0.0;
        }
        // First pass: traces across the line at every position between the endpoints. With flag
        // -1, each valid trace adds its runs into avgRuns and is counted in nGood.
        for (i = iStart; i <= iEnd; i++) {
            int bx = 0;
            int by = 0;

            if (primaryAxisIsY) {
                by = i;
                bx = (int) (gradient * by + intercept);
            } else {
                bx = i;
                by = (int) (gradient * bx + intercept);
            }
            int nRuns = scanner.traceLineDefault(bx - probeDx,
                    by - probeDy, bx + probeDx, by + probeDy,
                    runBuffer,
                    bwBound, bwBound);
            if (validateRuns(-1, avgRuns, nRuns,
                    runBuffer,
                    projectedWidth)) {
                nGood++;
            }
        }

        // Turns the sums into averages over the valid traces. If none were valid, avgEnd is 0, and
        // the later validateRuns calls accept on run count alone.
        int avgEnd = nGood;
        // averaging runs
        if (avgEnd > 0) {
            for (i = 0; i < sampleCount - 3; i++) {
                avgRuns[i] /= avgEnd;
            }
        }
        // Walks down from iStart while traces match. It stops once the position falls more than
        // projectedWidth/divisor below the tracked run, and moves the start only if that run
        // reaches below iStart.
        RunTracker start = new RunTracker(iStart, false);
        int pos = iStart;
        int px = 0;
        int py = 0;

        while (true) {
            if (primaryAxisIsY) {
                py = pos;
                px = (int) (gradient * py + intercept);
            } else {
                px = pos;
                py = (int) (gradient * px + intercept);
            }
            int nRuns = scanner.traceLineDefault(px - probeDx,
                    py - probeDy, px + probeDx, py + probeDy,
                    runBuffer,
                    bwBound, bwBound);
            if (validateRuns(avgEnd, avgRuns, nRuns,
                    runBuffer,
                    projectedWidth)) {
                start.record(pos);
            } else if (start.current() - pos > projectedWidth / divisor) {
                if (start.current() < iStart) {
                    if (primaryAxisIsY) {
                        endpoints.setStartX(gradient * start.current()
                                + intercept);
                        endpoints.setStartY(start.current());
                    } else {
                        endpoints.setStartY(gradient * start.current()
                                + intercept);
                        endpoints.setStartX(start.current());
                    }
                }
                break;
            }
            pos--;
        }

        // Mirrors the downward walk upward from iEnd. The end moves only if matching runs continue
        // past iEnd.
        RunTracker end = new RunTracker(iEnd, true);
        pos = iEnd;
        px = 0;
        py = 0;
        do {
            if (primaryAxisIsY) {
                py = pos;
                px = (int) (gradient * py + intercept);
            } else {
                px = pos;
                py = (int) (gradient * px + intercept);
            }
            int nRuns = scanner.traceLineDefault(px - probeDx,
                    py - probeDy, px + probeDx, py + probeDy,
                    runBuffer, bwBound, bwBound);
            if (validateRuns(avgEnd, avgRuns, nRuns,
                    runBuffer,
                    projectedWidth)) {
                end.record(pos);
            } else if (pos - end.current() > projectedWidth / divisor) {
                if (end.current() > iEnd) {
                    if (primaryAxisIsY) {
                        endpoints.setEndX(gradient * end.current()
                                + intercept);
                        endpoints.setEndY(end.current());
                    } else {
                        endpoints.setEndY(gradient * end.current()
                                + intercept);
                        endpoints.setEndX(end.current());
                    }
                }
                break;
            }
            pos++;
        } while (true);
        done = true;
        return;
    }

    private final boolean validateRuns(int flag, double[] avgRuns,
            int nRuns, int[] runLengths, int width) {
        // Find the run where the running total first reaches three quarters of width. That
        // run needs an odd index and must be at least half of width, and sampleCount ± 2
        // runs must follow it. With width 20, the total must reach 15 and that run must be
        // at least 10; sampleCount 9 allows 7 to 11 following runs. flag 0 accepts, a positive
        // flag compares with the averages, and a negative flag accumulates into them.
        int i, runSum = 0;
        for (i = 0; i < nRuns; i++) {
            if ((runSum += runLengths[i]) >= (width * 3) / 4) {
                break;
            }
        }
        if (i == nRuns) {
            return false;
        }
        // Together with the following check, the run containing three quarters of the width must
        // sit at an odd index and be at least half the width long.
        if ((i % 2) == 0) {
            return false;
        }
        if (runLengths[i] < width / 2) {
            return false;
        }
        int n = nRuns - i - 1;
        // At least sampleCount - 2 runs follow i, which keeps the indices used below inside
        // nRuns.
        if (n < sampleCount - 2 || n > sampleCount + 2) {
            return false;
        }
        // No averages to compare against: the run count decides
        if (flag == 0) {
            return true;
        }
        // Compare the runs against the averaged runs
        if (flag > 0) {
            boolean ok = true;
            for (int k = 0; k < sampleCount - 3; k++) {
                // A run fails only when it is more than 2 from half its average and also below
                // that half or above twice the average. Average 10 accepts 3 to 20. Every run is
                // checked.
                if (Math.abs(runLengths[k + i + 1] - (avgRuns[k] / 2.0)) > 2.0) {
                    if (runLengths[k + i + 1] < avgRuns[k] / 2.0) {
                        ok = false;
                    } else if (runLengths[k + i + 1] > avgRuns[k] * 2.0) {
                        ok = false;
                    }
                }
            }
            return ok;
        }
        // Negative flag: accumulate the runs into the averages
        for (int k = i + 1; k < (i + sampleCount) - 2; k++) {
            avgRuns[k - i - 1] += runLengths[k];
        }
        return true;
    }

    /** Follows a run of consecutive matching positions while scanning in one direction. */
    private static final class RunTracker {
        /**
         * Initialised two and one steps behind startPos in the scan direction, so current() first
         * returns the position just before startPos. The walks in extend measure their stopping
         * gap from that position.
         */
        private int first;
        private int last;
        private boolean increasing;

        RunTracker(int startPos, boolean increasing) {
            if (increasing) {
                first = startPos - 2;
                last = startPos - 1;
            } else {
                first = startPos + 2;
                last = startPos + 1;
            }
            this.increasing = increasing;
        }

        /**
         * Adopts a new position once it directly follows the previous one. Recording 100, 99 and
         * 97 while decreasing from 100 leaves current at 99, and recording 96 next moves it to 96.
         */
        public final void record(int p) {
            int x = p;
            if (increasing) {
                if (x == last + 1 || last == first + 1) {
                    first = last;
                }
                last = x;
            } else {
                if (x == last - 1 || last == first - 1) {
                    first = last;
                }
                last = x;
            }
        }

        /**
         * Returns the newest position only when it directly follows the one before. Otherwise it
         * returns the earlier one, so a lone match after a gap does not move the edge.
         */
        public final int current() {
            if (increasing) {
                if (last == first + 1) {
                    return last;
                }
                return first;
            }
            if (last == first - 1) {
                return last;
            }
            return first;
        }
    }
}
