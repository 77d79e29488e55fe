/**
 * A region of interest is a region of pixels grouped together by some rule in an image,
 * holding information about the coordinates of its most distant pixels and
 * the crossing scan counts of the region when it was scanned.
 */
public final class Roi {
    /**
     * The <code>Bitmap</code> that contains this ROI.
     */
    private Bitmap bitmap;
    /**
     * The marquee polygon around this ROI which is suitable
     * for <code>DisplayMap</code> highlighting.
     */
    public Polygon polygon;
    /**
     * Is this ROI near square in shape?
     */
    public boolean nearSquare;
    /**
     * Most distant point to the left.
     */
    public int left;
    /**
     * The y-coordinate of the "left" point.
     */
    private int leftY;
    /**
     * The x-coordinate of the "top" point.
     */
    private int topX;
    /**
     * Most distant point to the top.
     */
    public int top;
    /**
     * Most distant point to the right.
     */
    public int right;
    /**
     * The x-coordinate of the "bottom" point.
     */
    private int bottomX;
    /**
     * The y-coordinate of the "right" point.
     */
    private int rightY;
    /**
     * Most distant point to the bottom.
     */
    public int bottom;
    /**
     * The x-coordinate of the top right point.
     */
    private int trX;
    /**
     * The y-coordinate of the top right point.
     */
    private int trY;
    /**
     * The x-coordinate of the bottom right point.
     */
    private int brX;
    /**
     * The y-coordinate of the bottom right point.
     */
    private int brY;
    /**
     * The x-coordinate of the bottom left point.
     */
    private int blX;
    /**
     * The y-coordinate of the bottom left point.
     */
    private int blY;
    /**
     * The x-coordinate of the top left point.
     */
    private int tlX;
    /**
     * The y-coordinate of the top left point.
     */
    private int tlY;
    /**
     * If we discovered that this ROI corresponds to another ROI...
     */
    private ObjectList merged = null;
    /**
     * The crossing points of a cross section scan of the ROI,
     * stored as consecutive x and y values.
     */
    public ObjectList points = null;
    /**
     * The crossing points of a cross section scan of the alternate
     * orientation of the ROI, stored as consecutive x and y values.
     */
    public ObjectList altPoints = null;
    /**
     * This data member allows users of ROIs to know how many pixels comprise
     * the region of interest they may be denoting.
     */
    public int pixelCount;
    /**
     * The start and end x of the region's runs on the last (bottomRuns) and first (topRuns) row
     * of its cell row, as consecutive Integer pairs; Collider joins regions through them.
     */
    public ObjectList bottomRuns;
    public ObjectList topRuns;
    /**
     * Whether or not the user should check this ROI for a bar code.
     */
    public boolean checked;

    /**
     * Create a fresh instance of a <code>Roi</code>.
     *
     * @param bmp The <code>Bitmap</code> that contains this ROI.
     */
    public Roi(Bitmap bmp) {
        // hold onto the bitmap for future ROI polygon construction
        bitmap = bmp;

        // start with no pixels and unchecked
        pixelCount = 0;
        checked = false;
    }

    /**
     * Returns the aspect ratio with a range of 0.0 to 1.0.
     * Will return Double.MAX_VALUE if points are coincident.
     *
     * @param x1 The first point x-coordinate.
     * @param y1 The first point y-coordinate.
     * @param x2 The second point x-coordinate.
     * @param y2 The second point y-coordinate.
     * @return A double value between 0 and 1, or Double.MAX_VALUE.
     */
    private static double aspectRatio(int x1, int y1, int x2, int y2) {
        // compute distances between edges
        int colRun = Math.abs(x1 - x2);
        int rowRun = Math.abs(y1 - y2);

        // now find aspect ratio
        int min = Math.min(colRun, rowRun);
        int max = Math.max(colRun, rowRun);

        // look for coincident points
        if (max == 0) {
            // Coincident points give Double.MAX_VALUE, which is above any ratio threshold used
            // here, so a collapsed edge counts as square and never as a rhombus edge.
            return Double.MAX_VALUE;
        }

        // the aspect ratio is at most 1.0
        return (double) min / max;
    }

    /**
     * Calculates the center of the ROI.
     *
     * @return The center point of the ROI.
     */
    public final DoublePoint center() {
        // Pixel i is treated as spanning i to i+1, so a run from 10 to 19 has its center at 15.0
        // rather than 14.5.
        return new DoublePoint((left + right + 1) / 2.0, (top + bottom + 1) / 2.0);
    }

    /**
     * Calculates the height of the ROI.
     * Fence post problem fix is intended behavior.
     *
     * @return The height of the ROI.
     */
    public final int height() {
        // Both rows are inclusive, so a single-row region with top = bottom = 5 has height 1.
        return bottom - top + 1;
    }

    /**
     * Calculates the width of the ROI.
     * Fence post problem fix is intended behavior.
     *
     * @return The width of the ROI.
     */
    public final int width() {
        // Both columns are inclusive, so left = 10 and right = 19 give width 10.
        return right - left + 1;
    }

    /**
     * Is a given point near another point within a certain tolerance?
     *
     * @return True if the points are near.
     */
    private static boolean isNear(int x1, int y1, int x2, int y2, int tolerance) {
        // The test is a square box and inclusive: points exactly tolerance apart in both x and y
        // still count as near.
        if (Math.abs(x1 - x2) <= tolerance && Math.abs(y1 - y2) <= tolerance) {
            return true;
        }
        return false;
    }

    /**
     * Detect the rectangle that forms an ROI by examining the pixel corners in detail.
     */
    private Polygon[] findCorners(int type) {

        // we may have one set of points, if so we'll return it here
        Polygon[] polys = new Polygon[1];

        // we will need these
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];

        // what set of points do we believe is most likely correct?
        refineCorners(xPoints, yPoints);

        // now let's check all possible permutations of the points to ensure we are right
        int startCorner = 0;
        int oppCorner = 0;
        int currCorner = 0;
        boolean found = false;
        // Each pass checks corner i as the shared vertex between neighbours (i + 3) % 4 and (i +
        // 2) % 4. For i = 0 that is corner 3 between 0 and 2. This needs the four points in order
        // around the shape. Only three points are tested, but the polygon uses all four. If no
        // rotation passes, the returned array holds a single null.
        for (int i = 0; i < 4; i++) {
            // incrementally move around, but don't let corners be off the end
            currCorner = i;
            oppCorner = i + 2;
            if (oppCorner >= 4) {
                oppCorner = oppCorner - 4;
            }
            startCorner = i + 3;
            if (startCorner >= 4) {
                startCorner = startCorner - 4;
            }

            // check if the three points could represent our rectangle
            found = isPlausibleQuad(xPoints[startCorner], yPoints[startCorner], xPoints[currCorner],
                    yPoints[currCorner], xPoints[oppCorner], yPoints[oppCorner], type);

            // does it?
            if (found) {
                break;
            }
        }

        // did we find anything?
        if (found) {
            // build polygon so we can draw our lovely square to the display
            polys[0] = new Polygon(xPoints, yPoints, 4);

            // hold onto this for later
            nearSquare = cornerRatio(xPoints[startCorner], yPoints[startCorner], xPoints[currCorner],
                    yPoints[currCorner], xPoints[oppCorner], yPoints[oppCorner]) < 1.5;
        }

        // we're all done here
        return polys;
    }

    /**
     * Should three points be considered to be a possible quadrilateral?
     *
     * @return True if the points represent a candidate for a quadrilateral.
     */
    public static boolean isPlausibleQuad(int x1, int y1, int x2, int y2, int x3, int y3, int type) {
        // are we the correct aspect ratio?
        double ratio = cornerRatio(x1, y1, x2, y2, x3, y3);
        // Type 5 accepts sides up to 6 times longer than the other, every other type only 1.5
        // times. A zero-length side makes the ratio infinite and fails here. If both sides are
        // zero the ratio is NaN, which passes here but fails the length test below.
        if (ratio > ((type == 5) ? 6.0 : 1.5)) {
            return false;
        }

        // both sides must be long enough
        final int requiredLength = 20;
        // x1, y1 is the shared vertex: len1 runs to the second point and len2 to the third.
        int dx = x1 - x2;
        int dy = y1 - y2;
        double len1 = Math.sqrt(dx * dx + dy * dy);
        dx = x1 - x3;
        dy = y1 - y3;
        double len2 = Math.sqrt(dx * dx + dy * dy);
        if (len1 < requiredLength || len2 < requiredLength) {
            return false;
        }

        // check diagonal corner to corner lengths
        double len3 = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
        // A right angle makes the diagonal equal the hypotenuse of the two sides. With sides 30
        // and 40 the hypotenuse is 50, so the diagonal must lie between about 38.5 and 65.
        double bigger = Math.max(len3, Math.sqrt(len1 * len1 + len2 * len2));
        double smaller = Math.min(len3, Math.sqrt(len1 * len1 + len2 * len2));
        if (bigger / smaller > 1.3) {
            return false;
        }

        // we met all conditions, return success
        return true;
    }

    /**
     * Calculate the corner aspect ratio. Sort us, then determine our aspect:
     * longest/shortest.
     * Aspect ratio will have a range from 1.0 upwards.
     *
     * @return The aspect ratio of the corners.
     */
    private static double cornerRatio(int x1, int y1, int x2, int y2, int x3, int y3) {
        // Both distances start from the first point, so it is the shared vertex of the two sides.
        double d1 = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        double d2 = Math.sqrt((x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
        // The result is at least 1.0. A zero-length side gives Infinity, and two zero-length sides
        // give NaN.
        return Math.max(d1, d2) / Math.min(d1, d2);
    }

    /**
     * Try to disambiguate that we are working with a rectangle's corners. At times
     * we trust the <code>Roi</code>'s <code>left</code>, <code>top</code>, <code>right</code>, and
     * <code>bottom</code> data members. At other times we trust the data members <code>tlX</code>,
     * <code>tlY</code>, <code>trX</code>, <code>trY</code>, <code>brX</code>, <code>brY</code>,
     * <code>blX</code>, and <code>blY</code>. We need to analyze the rectangle of
     * interest to determine which of these is the most likely.
     *
     * @return True if the interior points were used. False if the other were.
     */
    private boolean refineCorners(int[] xPoints, int[] yPoints) {

        // move towards corners by this distance to disambiguate the rectangle proper
        int tolerance = 1 + Math.max(right - left, bottom - top) / 8;

        // roughly how many corners do the two sets of points lie near one another?
        int nearCounter = 0;

        // compute how far these two points can be
        if (isNear(left, top, tlX, tlY, tolerance)) {
            // The tolerance is 1 + span / 8 of the larger bounding box side, so a region 80 pixels
            // across allows 11 pixels in x and in y.
            ++nearCounter;
        }
        if (isNear(right, top, trX, trY, tolerance)) {
            ++nearCounter;
        }
        if (isNear(right, bottom, brX, brY, tolerance)) {
            ++nearCounter;
        }
        if (isNear(left, bottom, blX, blY, tolerance)) {
            ++nearCounter;
        }

        // are three corners roughly near our retreat points?
        boolean useCorners = false;
        // When three or more bounding box corners sit near their diagonal extremes, the region
        // fills its box and the diagonal extremes are used.
        if (nearCounter >= 3) {
            useCorners = true;
        } else {
            // compute the corner aspect ratios for left-top edge, etc.
            double tltr = aspectRatio(topX, top, right, rightY);
            double trbr = aspectRatio(right, rightY, bottomX, bottom);
            double brbl = aspectRatio(bottomX, bottom, left, leftY);
            double bltl = aspectRatio(left, leftY, topX, top);

            // compute the corner aspect ratios for top left, etc.
            double tltrI = aspectRatio(tlX, tlY, trX, trY);
            double trbrI = aspectRatio(trX, trY, brX, brY);
            double brblI = aspectRatio(brX, brY, blX, blY);
            double bltlI = aspectRatio(blX, blY, tlX, tlY);

            // how many corners look decent?
            final double ratioThreshold = 0.5; // closer to 1.0 is squarer
            int square = 0;
            if (tltr > ratioThreshold) {
                ++square;
            }
            if (trbr > ratioThreshold) {
                ++square;
            }
            if (brbl > ratioThreshold) {
                ++square;
            }
            if (bltl > ratioThreshold) {
                ++square;
            }

            // given the extremities if the corners aren't square, we may be a rhombus
            int rhombus = 0;
            if (tltrI < ratioThreshold) {
                ++rhombus;
            }
            if (trbrI < ratioThreshold) {
                ++rhombus;
            }
            if (brblI < ratioThreshold) {
                ++rhombus;
            }
            if (bltlI < ratioThreshold) {
                ++rhombus;
            }
            // Three square edges of the extreme-point quadrilateral win over three thin edges of
            // the corner quadrilateral.
            if (square >= 3) {
                useCorners = false;
            } else if (rhombus >= 3) {
                useCorners = true;
            } else {
                // do the diagonal distances indicate we should use the points?
                int max1 = (left - right) * (left - right) + (leftY - rightY) * (leftY - rightY);
                // The comparison uses squared lengths. The corner points are chosen only when
                // their tr to bl diagonal is strictly longer than both extreme-point diagonals;
                // ties keep the extreme points.
                int max2 = (topX - bottomX) * (topX - bottomX) + (top - bottom) * (top - bottom);
                int max = Math.max(max1, max2);
                int max3 = (topX - bottomX) * (topX - bottomX) + (top - bottom) * (top - bottom);
                int max4 = (trX - blX) * (trX - blX) + (trY - blY) * (trY - blY);
                int max5 = Math.max(max3, max4);
                if (max5 > max) {
                    useCorners = true;
                }
            }
        }

        // now which set of corners should be used to render the polygon?
        // Both orders go around the shape, tl, tr, br, bl or left, top, right, bottom, so
        // neighbouring entries are neighbouring corners as findCorners expects.
        if (useCorners) {
            // corners are <top, left>, <top, right>, <bottom, right>, <bottom, left>
            xPoints[0] = tlX;
            yPoints[0] = tlY;
            xPoints[1] = trX;
            yPoints[1] = trY;
            xPoints[2] = brX;
            yPoints[2] = brY;
            xPoints[3] = blX;
            yPoints[3] = blY;
        } else {
            xPoints[0] = left;
            yPoints[0] = leftY;
            xPoints[1] = topX;
            yPoints[1] = top;
            xPoints[2] = right;
            yPoints[2] = rightY;
            xPoints[3] = bottomX;
            yPoints[3] = bottom;
        }

        // return whether we used the interior points or not
        return useCorners;
    }

    /**
     * We approximate the corners of a ROI based on the closest point to
     * the intersections of the bounding rectangle.
     *
     * @param type The bar code type being searched for.
     * @return Up to two ROI rectangles; unused entries are null.
     */
    private Polygon[] detectQuads(int type) {
        // compute the corner aspect ratios for left-top edge, etc.
        double tltr = aspectRatio(topX, top, right, rightY);
        // Same edge ratios as in refineCorners, recomputed here.
        double trbr = aspectRatio(right, rightY, bottomX, bottom);
        double brbl = aspectRatio(bottomX, bottom, left, leftY);
        double bltl = aspectRatio(left, leftY, topX, top);

        // compute the corner aspect ratios for top left, etc.
        double tltrI = aspectRatio(tlX, tlY, trX, trY);
        double trbrI = aspectRatio(trX, trY, brX, brY);
        double brblI = aspectRatio(brX, brY, blX, blY);
        double bltlI = aspectRatio(blX, blY, tlX, tlY);

        // let's analyze some corners!
        int diagonal;
        int acrossDist;

        // roughly how many corners do the two sets of points lie near one another?
        int nearCounter = 0;

        // just how near are we?
        int tolerance = 1 + Math.max(right - left, bottom - top) / 8;
        // compute how far these two points can be
        if (isNear(left, top, tlX, tlY, tolerance)) {
            // The tolerance is 1 + span / 8, the same as in refineCorners.
            ++nearCounter;
        }
        if (isNear(right, top, trX, trY, tolerance)) {
            ++nearCounter;
        }
        if (isNear(right, bottom, brX, brY, tolerance)) {
            ++nearCounter;
        }
        if (isNear(left, bottom, blX, blY, tolerance)) {
            ++nearCounter;
        }

        // if three corners roughly lie near one another then assume our two other corners
        // must be the ends of the diagonal
        if (nearCounter >= 3) {
            // these are our corners now
            // figure out our cross lengths, to choose which ends of the diagonal we can trust them
            int aLen = (trX - blX) * (trX - blX) + (trY - blY) * (trY - blY);
            // diagonal picks one: 0 is left to right, 1 is top to bottom, 2 is tr to bl, 3
            // is tl to br. acrossDist is its squared length.
            int bLen = (tlX - brX) * (tlX - brX) + (tlY - brY) * (tlY - brY);
            if (bLen > aLen) {
                diagonal = 3;
                acrossDist = bLen;
            } else {
                diagonal = 2;
                acrossDist = aLen;
            }
        } else {
            // test the four bounding box diagonals along with the corner aspect ratios
            final double aspectThreshold = 0.5; // closer to 1.0 is nearer to a square
            // All four extreme-point edges must pass here, unlike the three-of-four count in
            // refineCorners.
            if (tltr > aspectThreshold && trbr > aspectThreshold && brbl > aspectThreshold && bltl > aspectThreshold) {
                // now figure out our cross lengths, which will have high values
                // if our rectangle is sufficiently skewed
                int dist1 = (left - right) * (left - right) + (leftY - rightY) * (leftY - rightY);
                int dist2 = (topX - bottomX) * (topX - bottomX) + (top - bottom) * (top - bottom);

                // use the distances the right way around
                if (dist2 > dist1) {
                    diagonal = 1;
                    acrossDist = dist2;
                } else {
                    diagonal = 0;
                    acrossDist = dist1;
                }
            } else if (tltrI < aspectThreshold && trbrI < aspectThreshold && brblI < aspectThreshold
                && bltlI < aspectThreshold) {
                // could be a rhombus shape
                int aLen = (trX - blX) * (trX - blX) + (trY - blY) * (trY - blY);
                int bLen = (tlX - brX) * (tlX - brX) + (tlY - brY) * (tlY - brY);
                if (bLen > aLen) {
                    diagonal = 3;
                    acrossDist = bLen;
                } else {
                    diagonal = 2;
                    acrossDist = aLen;
                }
            } else {
                // find longest cross piece of rectangle
                int deltaX = left - right;
                // Without a clear shape, the longest of the four candidate diagonals wins. Ties
                // keep the earlier candidate.
                int deltaY = leftY - rightY;
                acrossDist = deltaX * deltaX + deltaY * deltaY;
                diagonal = 0;
                deltaX = topX - bottomX;
                deltaY = top - bottom;
                int longest = deltaX * deltaX + deltaY * deltaY;
                if (longest > acrossDist) {
                    acrossDist = longest;
                    diagonal = 1;
                }
                deltaX = trX - blX;
                deltaY = trY - blY;
                longest = deltaX * deltaX + deltaY * deltaY;
                if (longest > acrossDist) {
                    acrossDist = longest;
                    diagonal = 2;
                }
                deltaX = tlX - brX;
                deltaY = tlY - brY;
                longest = deltaX * deltaX + deltaY * deltaY;
                if (longest > acrossDist) {
                    acrossDist = longest;
                    diagonal = 3;
                }
            }
        }

        // neighbors of our two best guesses should be square ratios with our other two points
        int cx = 0;
        int cy = 0;
        int nx = 0;
        int ny = 0;
        int ox = 0;
        int oy = 0;
        int fx = 0;
        int fy = 0;
        // c and n are the two ends of the chosen diagonal, and o and f are the remaining two
        // points.
        if (diagonal == 0) {
            cx = left; // <x, y> is cross corner, <nx, ny> is near corner, <ox, oy> is other corner
            cy = leftY;
            nx = right;
            ny = rightY;
            ox = topX;
            oy = top;
            fx = bottomX;
            fy = bottom;
        } else if (diagonal == 1) {
            cx = topX; // <x, y> is cross corner, <nx, ny> is near corner, <ox, oy> is other corner
            cy = top;
            nx = bottomX;
            ny = bottom;
            ox = right;
            oy = rightY;
            fx = left;
            fy = leftY;
        } else if (diagonal == 2) {
            cx = trX; // <x, y> is cross corner, <nx, ny> is near corner, <ox, oy> is other corner
            cy = trY;
            nx = blX;
            ny = blY;
            ox = brX;
            oy = brY;
            fx = tlX;
            fy = tlY;
        } else {
            cx = tlX; // <x, y> is cross corner, <nx, ny> is near corner, <ox, oy> is other corner
            cy = tlY;
            nx = brX;
            ny = brY;
            ox = trX;
            oy = trY;
            fx = blX;
            fy = blY;
        }

        // if our two stubs form a right angle then use them for a corner
        int vecNAX = (fx - cx);
        // These are the two edges meeting at f. A small dot product means the angle at f is near a
        // right angle.
        int vecOAX = (fx - nx);
        int vecNAY = (fy - cy);
        int vecOAY = (fy - ny);
        // The dot product is compared with the squared diagonal, so the units match. A 90-pixel
        // diagonal gives 8100 / 9 = 900 for most types, and 8100 / 25 = 324 for type 5, which is
        // stricter.
        int dotProduct = Math.abs(vecNAX * vecOAX + vecNAY * vecOAY);

        // the tolerance for a right angle depends on the bar code type
        int perpDivisor = (type == 5) ? 25 : 9;

        // how many polygons we found so far
        int numMatches = 0;

        // for quick access
        Polygon[] polys = new Polygon[2];

        // perhaps our first corner is properly found?
        if (dotProduct < acrossDist / perpDivisor) {
            // A zero-length edge makes the ratio infinite, and two zero-length edges make it NaN.
            // Neither classifies.
            double cornerLen1 = Math.sqrt(vecNAX * vecNAX + vecNAY * vecNAY);
            double cornerLen2 = Math.sqrt(vecOAX * vecOAX + vecOAY * vecOAY);
            double cornerRatio = Math.max(cornerLen1, cornerLen2) / Math.min(cornerLen1, cornerLen2);

            // what sizes is this ROI?
            boolean classify = (type == 5 && (cornerRatio <= 1.3 || cornerRatio >= 1.7 && cornerRatio <= 4.8))
                || (type == 17 && cornerRatio <= 1.5);

            // if the corner ratios match then do the math
            if (classify) {
                // Only types 5 and 17 can classify. For type 5 the ratio must be up to 1.3 or from
                // 1.7 to 4.8; for type 17 it must be up to 1.5. Any other type gets no polygon
                // from this method.
                int[] xPoints = new int[4];
                int[] yPoints = new int[4];

                // cross corner, near corner and far corner are known
                xPoints[0] = cx;
                yPoints[0] = cy;
                xPoints[2] = nx;
                yPoints[2] = ny;
                xPoints[3] = fx;
                yPoints[3] = fy;

                // use the known points to figure out the last one
                xPoints[1] = xPoints[0] + xPoints[2] - xPoints[3];
                // The fourth corner completes a parallelogram. With c = (0, 0), n = (40, 30) and f
                // = (40, 0) it gives (0, 30).
                yPoints[1] = yPoints[0] + yPoints[2] - yPoints[3];

                // remember if our corners are near square
                if (cornerRatio < 1.5) {
                    // nearSquare is only ever raised here, never cleared.
                    nearSquare = true;
                }

                // allocate us to the user
                polys[0] = new Polygon(xPoints, yPoints, 4);
                // A match here fills slot 0, so a second match goes into slot 1.
                numMatches++;
            }
        }

        // if our two stubs form a right angle then use them for a corner
        int vecPAX = (ox - cx);
        // This repeats the right-angle test, now at the other off-diagonal point o.
        int vecRAX = (ox - nx);
        int vecPAY = (oy - cy);
        int vecRAY = (oy - ny);
        dotProduct = Math.abs(vecPAX * vecRAX + vecPAY * vecRAY);

        // perhaps our second corner is properly found?
        if (dotProduct < acrossDist / perpDivisor) {
            double cornerLen1 = Math.sqrt(vecPAX * vecPAX + vecPAY * vecPAY);
            double cornerLen2 = Math.sqrt(vecRAX * vecRAX + vecRAY * vecRAY);
            double cornerRatio = Math.max(cornerLen1, cornerLen2) / Math.min(cornerLen1, cornerLen2);

            // what sizes is this ROI?
            boolean classify = (type == 5 && (cornerRatio <= 1.3 || cornerRatio >= 1.7 && cornerRatio <= 4.8))
                || (type == 17 && cornerRatio <= 1.5);

            // if the corner ratios match then do the math
            if (classify) {
                int[] xPoints = new int[4];
                int[] yPoints = new int[4];

                // cross corner, near corner and other corner are known
                xPoints[0] = cx;
                yPoints[0] = cy;
                xPoints[2] = nx;
                yPoints[2] = ny;
                xPoints[1] = ox;
                yPoints[1] = oy;

                // use the known points to figure out the last one
                xPoints[3] = xPoints[0] + xPoints[2] - xPoints[1];
                // Opposite corners are c and n, so the missing corner is c + n - o.
                yPoints[3] = yPoints[0] + yPoints[2] - yPoints[1];

                // remember if our corners are near square
                if (cornerRatio < 1.5) {
                    nearSquare = true;
                }
                // allocate us to the user
                polys[numMatches] = new Polygon(xPoints, yPoints, 4);

                // we must be mistaken
                if (polys[0].equals(polys[1])) {
                    // Two polygons that compare equal are kept once.
                    polys[1] = null;
                }
            }
        }

        // Slot 0 is null only when neither test matched, and slot 1 is non-null only when both
        // matched with different polygons.
        return polys;
    }

    /**
     * We analyze a horizontal row of ROI beginning at a start point (inclusive),
     * and expand this intially 1-dimensional with a width of 1 region by gradually
     * working our way down the rows of the <code>image</code>, attempting to
     * see if we can find any bar code candidates. This implies ROI form a spanning tree.
     *
     * @param start The location of the foreground color inclusive.
     * @param end   The location of the last foreground color.
     * @param y     The y-coordinate of the row to examine.
     */
    public final void addRow(int start, int end, int y) {
        // set our initial ROI parameters
        if (pixelCount == 0) {
            // we're the entire boundary
            top = y;
            // The first row seeds every extreme and corner at the run's midpoint, e.g. (10 + 15) /
            // 2 = 12. The checks below then widen left and right to the run's ends. Runs assume
            // start <= end, and the pixel count grows by end - start + 1, so a run from 10 to 14
            // adds 5.
            left = (start + end) / 2;
            leftY = y;
            right = (start + end) / 2;
            rightY = y;
            bottom = y;
            topX = (start + end) / 2;
            bottomX = (start + end) / 2;

            // the corners are all the same point
            tlX = (start + end) / 2;
            tlY = y;
            trX = (start + end) / 2;
            trY = y;
            brX = (start + end) / 2;
            brY = y;
            blX = (start + end) / 2;
            blY = y;
        }

        // we'll use this point as above when we go down a row, if it is top-est
        if (y < top) {
            // counter intuitively y is actually decreasing as it moves up!
            top = y;
            // Top and bottom record the midpoint of the run, not its ends.
            topX = (start + end) / 2;
        }

        // we'll use this point as below when we go down a row, if it is bottom-est
        if (y > bottom) {
            // counter intuitively y is actually increasing as it moves down!
            bottom = y;
            bottomX = (start + end) / 2;
        }

        // a point has just been found to the left of my current ROI extremity
        if (start < left) {
            left = start;
            leftY = y;
        }

        // a point has just been found to the right of my current ROI extremity
        if (end > right) {
            right = end;
            rightY = y;
        }

        // do we have a new corner coordinates?
        if (start + y <= tlX + tlY) {
            // Top left minimizes x + y. Ties go to the newer run because of the <=.
            tlX = start;
            tlY = y;
        }
        // Bottom right maximizes x + y, with ties going to the newer run.
        if (end + y >= brX + brY) {
            brX = end;
            brY = y;
        }
        // Bottom left minimizes x - y, so it is the leftmost point weighted toward larger y.
        if (start - y <= blX - blY) {
            blX = start;
            blY = y;
        }
        // Top right maximizes x - y, with ties going to the newer run.
        if (end - y >= trX - trY) {
            trX = end;
            trY = y;
        }

        // we just found as many pixels as there are columns in row y
        pixelCount += end - start + 1;
    }

    /**
     * Merge another region into this one, extending the extremities and corners,
     * joining the scan points and adding the pixel counts.
     *
     * @param roi The <code>Roi</code> to merge into our own.
     */
    public final void mergeWith(Roi roi) {
        // take the boundary points that lie further out
        if (roi.top < top) {
            // Strict comparisons here mean ties keep this region's own points.
            top = roi.top;
            topX = roi.topX;
        }
        if (roi.bottom > bottom) {
            bottom = roi.bottom;
            bottomX = roi.bottomX;
        }
        if (roi.left < left) {
            left = roi.left;
            leftY = roi.leftY;
        }
        if (roi.right > right) {
            right = roi.right;
            rightY = roi.rightY;
        }

        // take the corner points that lie further out
        if (roi.tlX + roi.tlY < tlX + tlY) {
            // These use the same x + y and x - y keys as addRow, so merged corners stay
            // comparable.
            tlX = roi.tlX;
            tlY = roi.tlY;
        }
        if (roi.brX + roi.brY > brX + brY) {
            brX = roi.brX;
            brY = roi.brY;
        }
        if (roi.blX - roi.blY < blX - blY) {
            blX = roi.blX;
            blY = roi.blY;
        }
        if (roi.trX - roi.trY > trX - trY) {
            trX = roi.trX;
            trY = roi.trY;
        }

        // merge the scan points
        if (roi.points != null) {
            // This adopts the other region's list itself, so later additions through either region
            // land in one shared list.
            if (points == null) {
                points = roi.points;
            } else {
                points.addAll(roi.points);
            }
        }
        if (roi.altPoints != null) {
            // Alternate points are merged the same way as points, sharing the list when this
            // region has none.
            if (altPoints == null) {
                altPoints = roi.altPoints;
            } else {
                altPoints.addAll(roi.altPoints);
            }
        }

        // now add these pixel counts together
        pixelCount += roi.pixelCount;
    }

    /**
     * We add a point at x, y to the <code>points</code> data member.
     *
     * @param x The x-coordinate of the point.
     * @param y The y-coordinate of the point.
     */
    public final void addPoint(int x, int y) {
        // Each point takes two entries, x then y, so point i lives at indices 2i and 2i + 1 and
        // the length stays even.
        if (points == null) {
            points = new ObjectList();
        }
        points.add(new Integer(x));
        points.add(new Integer(y));
    }

    /**
     * We add a point at <code>x</code>, <code>y</code> to the
     * <code>altPoints</code> data member.
     *
     * @param x The x-coordinate of the point.
     * @param y The y-coordinate of the point.
     */
    public final void addAltPoint(int x, int y) {
        if (altPoints == null) {
            altPoints = new ObjectList();
        }
        altPoints.add(new Integer(x));
        altPoints.add(new Integer(y));
    }

    /**
     * Another <code>Roi</code> has appeared and it has been roughly affirmed that
     * it's very close to this one, enough so that they should be treated
     * as the same single region.
     *
     * @param neighbor The <code>Roi</code> to treat as the same region as this one.
     */
    public final void addMerged(Roi neighbor) {
        // The list is created lazily, so hasMerged turns true on the first neighbor.
        if (merged == null) {
            merged = new ObjectList();
        }
        merged.add(neighbor);
    }

    /**
     * Is this <code>Roi</code> part of a larger ROI region?
     *
     * @return True if this <code>Roi</code> has any associated regions.
     */
    public final boolean hasMerged() {
        // The result is true once any neighbor has been added.
        if (merged != null) {
            return true;
        }

        return false;
    }

    /**
     * What are all the <code>Roi</code> that are part of this (region manager) region?
     *
     * @return The region under this manager's control.
     */
    public final EnumerationIterator getRegion() {
        // Call only when hasMerged() is true; otherwise merged is null and this throws a
        // NullPointerException.
        return merged.iterator();
    }

    /**
     * Ascertain whether a rectangle could be in fact a region of interest.
     */
    private boolean isValidSize(int type) {

        // do we like the ROI's dimensions?
        int absoluteMinPixels = 0;
        // Type 5 uses looser fill and aspect limits; every other type uses the tighter set.
        int absoluteMinDim;
        int fillMinPercent;
        int fillMaxPercent;
        double maxAspect;
        if (type == 5) {
            absoluteMinPixels = 80;
            absoluteMinDim = 20; // absolute minimum X and Y size
            fillMinPercent = 10;
            fillMaxPercent = 85;
            maxAspect = 5.0;
        } else {
            absoluteMinPixels = 36;
            absoluteMinDim = 10; // absolute minimum X and Y size
            fillMinPercent = 20;
            fillMaxPercent = 70;
            maxAspect = 1.3;
        }

        // now check to create a ROI if the dimensions are right?
        int height = bottom - top + 1;
        int width = right - left + 1;
        // Width and height are inclusive, the same as width() and height().
        if (pixelCount < absoluteMinPixels || width < absoluteMinDim || height < absoluteMinDim) {
            return false;
        }

        // if dimensions are awfully large forget it
        if (type == 17 && (pixelCount > 60000 || width > 350 || height > 350)) {
            // The upper size cap applies to type 17 only.
            return false;
        }

        // now does dimensions look reasonable?
        final double aspectRatio = (double) Math.max(width, height) / Math.min(width, height);
        // The aspect ratio is long side over short side, so 100 by 60 gives 1.67, which passes for
        // type 5 and fails elsewhere.
        if (aspectRatio > maxAspect) {
            return false;
        }

        // get the fill-ratio and make sure it's within reasonable values
        int fillRatio = 100 * pixelCount / (width * height);
        // The fill ratio is integer percent with truncation, so 600 pixels in a 40 by 50 box gives
        // 30.
        if (fillRatio < fillMinPercent) {
            return false;
        }

        if (fillRatio > fillMaxPercent) {
            return false;
        }

        // everything looks fine
        return true;
    }

    /**
     * We now can do most of the serious processing to build and examine ROIs. This routine
     * will build a <code>Polygon</code> to describe the boundary of the ROI.
     *
     * @param type     The bar code type being searched for.
     * @param roiList  The list to which ROI will be added if classified as one.
     * @param isLinear If true then we are in linear mode. If false then 2-D.
     * @return True if the ROI has a valid size and a primary boundary was found.
     */
    public final boolean process(int type, ObjectList roiList, boolean isLinear) {

        // what we be returned here
        Polygon[] boundaryPolygon = null;

        // if the size is correct, continue
        boolean valid = isValidSize(type);
        // Regions failing the size test return false without touching the list or the polygon.
        if (valid) {
            // now let's differentiate between linear and 2-D
            if (isLinear) {
                // detect rectangle for a linear Bar code
                boundaryPolygon = findCorners(type);
            } else {
                // detect rectangle for a 2-D Bar code
                boundaryPolygon = detectQuads(type);
            }

            // did we really find some (primary) corners?
            if (boundaryPolygon[0] == null) {
                // we aren't actually a valid ROI
                valid = false;
            }
            // Without a primary polygon nothing is added, and the method returns false.
            if (boundaryPolygon[0] != null) {
                // we are legit, so attach polygon
                polygon = boundaryPolygon[0];

                // make sure nobody reads the list while we are mucking with it
                synchronized (roiList) {
                    // Readers of roiList must lock the same object to see consistent contents.
                    roiList.add(this);
                }
            }

            // are we two boundaries?!?
            if (boundaryPolygon.length > 1 && boundaryPolygon[1] != null) {
                // make the ROI
                Roi roi = createChild(bitmap);
                // The second polygon goes to a separate child region so that each list entry
                // carries exactly one polygon.
                roi.polygon = boundaryPolygon[1];

                // make sure nobody reads the list while we are mucking with it
                synchronized (roiList) {
                    roiList.add(roi);
                }
            }
        }

        // The result is true only when the size passed and a primary polygon was attached.
        return valid;
    }

    /**
     * Create a new <code>Roi</code> of the same basic type as its parent.
     *
     * @return The new <code>Roi</code>.
     */
    private Roi createChild(Bitmap bmp) {
        // create the region
        Roi roi = new Roi(bmp);

        // copy over the shape information
        roi.nearSquare = nearSquare;
        // Only nearSquare and pixelCount are copied. The child's extremes and corners stay at 0,
        // so its shape is given by its polygon alone.
        roi.pixelCount = pixelCount;

        return roi;
    }

    /**
     * Provide a somewhat useful name for the <code>Roi</code>.
     */
    public final String toString() {
        return "ROI: pixelCount = " + pixelCount + " " + "\t(" + left + ", " + top + ")\t(" + right + ", " + bottom
            + ")";
    }
}
