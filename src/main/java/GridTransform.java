/**
 * Maps QR module coordinates to image pixels, using the three finder pattern centres and, for
 * versions above 1, a grid of alignment positions. The constructor fills that grid one cell at a
 * time. estimateCenter extrapolates each cell's image centre from three cells already placed, and
 * findCenter with floodFill then moves it to the centroid of the single dark blob found nearby.
 * For version 1, transform maps a point linearly from the finders. Otherwise it interpolates
 * bilinearly inside the grid cell that holds the point.
 */
public final class GridTransform
{

  private int version;
  private int moduleSize; // AKA squareSize
  private QrFinderPattern topLeft, topRight, bottomLeft;
  /**
   * Indexed [row][column]. Each Detection's point is in the module units that transform receives,
   * and its center is the matching image position in pixels.
   */
  private Detection[][] grid;


  public GridTransform(int version, ImageSource image, QrFinderPattern topLeft, QrFinderPattern topRight, QrFinderPattern bottomLeft)
  {
    int i, j, k = 3;

    this.version = version;
    this.topLeft = topLeft;
    this.topRight = topRight;
    this.bottomLeft = bottomLeft;

    // Minimal version (no center)
    if (version == 1) return;

    // Finder centres lie 10 + 4 * version modules apart, so this is pixels per module, truncated;
    // a span of 179.6 pixels at version 2 gives (int)(180.1 / 18) = 10.
    moduleSize = (int)((topLeft.position.distanceTo(topRight.position) + 0.5) / (10 + version * 4));

    // Construct grid
    i = AlignmentPatterns.getCount(version);
    grid = new Detection[i][i];
    for(i = 0; i < grid.length; i++)
      for(j = 0; j < grid[i].length; j++)
        grid[i][j] = new Detection(AlignmentPatterns.getPosition(version, j, i));

    grid[0][0] = new Detection(AlignmentPatterns.getPosition(version, 0, 0));
    grid[0][grid.length - 1] = new Detection(AlignmentPatterns.getPosition(version, grid.length - 1, 0));
    grid[grid.length - 1][0] = new Detection(AlignmentPatterns.getPosition(version, 0, grid.length - 1));

    // Estimate finder patterns
    grid[0][0].center = topLeft.position;
    grid[0][grid.length - 1].center = topRight.position;
    grid[grid.length - 1][0].center = bottomLeft.position;

    // Map first square and central cross
    if (version < 7)
    {
      // Define center and add
      estimateCenter(grid[1][1], grid[0][0], grid[0][1], grid[1][0], image);
    }
    else
    {
      // Map curved border
      estimateCenter(grid[0][1], grid[0][0], grid[0][grid.length - 1], grid[grid.length - 1][0], image);
      estimateCenter(grid[1][0], grid[0][0], grid[0][grid.length - 1], grid[grid.length - 1][0], image);
      estimateCenter(grid[1][1], grid[0][0], grid[0][1], grid[1][0], image);

      // Map center
      for(i = 2; i < grid.length; i++)
      {
        // The grid grows one shell at a time. At step i the top-row and left-column cells are
        // placed first, then column i and row i inward, then the diagonal cell, so every call's
        // three references are already mapped. Next to a finder (i == length - 2) that finder
        // serves as a reference; at i == length - 1 the border cells are the finders themselves
        // and are skipped.
        if (i == grid.length - 2)
        {
          estimateCenter(grid[0][i], grid[0][i - 1], grid[0][i + 1], grid[1][i - 1], image);
          estimateCenter(grid[i][0], grid[i - 1][0], grid[i + 1][0], grid[i - 1][1], image);
        }
        else if (i < grid.length - 2)
        {
          estimateCenter(grid[0][i], grid[0][i - 1], grid[1][i - 2], grid[1][i - 1], image);
          estimateCenter(grid[i][0], grid[i - 1][0], grid[i - 2][1], grid[i - 1][1], image);
        }

        for(j = 1; j < i; j++)
        {
          estimateCenter(grid[j][i], grid[j - 1][i - 1], grid[j - 1][i], grid[j][i - 1], image);
          estimateCenter(grid[i][j], grid[i - 1][j - 1], grid[i - 1][j], grid[i][j - 1], image);
        }


        estimateCenter(grid[i][i], grid[i - 1][i - 1], grid[i - 1][i], grid[i][i - 1], image);
      }
    }


    // With a null image, estimateCenter only extrapolates. Each replacement sits k = 3 modules
    // from the cell it replaces and is mapped through that cell and two neighbours. Below version
    // 7, grid[1][1] moves along both axes; from version 7 up, the three finder corners each move
    // toward the grid interior.
    if (version < 7)
    {
      Detection center = new Detection(new Point(grid[1][1].point.x + k, grid[1][1].point.y + k));

      estimateCenter(center, grid[1][1], grid[0][1], grid[1][0], null);
      grid[1][1] = center;
    }
    else
    {
      Detection center;

      // Correct top left center
      center = new Detection(new Point(grid[0][0].point.x + k, grid[0][0].point.y + k));

      estimateCenter(center, grid[0][0], grid[0][1], grid[1][0], null);
      grid[0][0] = center;

      // Correct top right center
      center = new Detection(new Point(grid[0][grid.length - 1].point.x - k, grid[0][grid.length - 1].point.y + k));

      estimateCenter(center, grid[0][grid.length - 1], grid[0][grid.length - 2], grid[1][grid.length - 1], null);
      grid[0][grid.length - 1] = center;

      // Correct bottom left center
      center = new Detection(new Point(grid[grid.length - 1][0].point.x + k, grid[grid.length - 1][0].point.y - k));

      estimateCenter(center, grid[grid.length - 1][0], grid[grid.length - 2][0], grid[grid.length - 1][1], null);
      grid[grid.length - 1][0] = center;
    }
  }

  /**
   * Maps cell from the mapped positions of three neighbours and,
   * given an image, refines it to the centre of a dark blob found there.
   */
  private void estimateCenter(Detection cell, Detection p1, Detection p2, Detection p3, ImageSource image)
  {
    // This solves the affine map taking p2 - p1 and p3 - p1 onto their mapped offsets, then
    // applies it to cell. The three positions must not be collinear, or d1 is 0 and the result
    // becomes infinite or NaN. Example: p1 (0,0)->(10,10), p2 (10,0)->(60,15), p3 (0,10)->(5,60)
    // maps (10,10) to (55,65).
    double
    px2 = p2.point.x - p1.point.x,
          py2 = p2.point.y - p1.point.y,
              px3 = p3.point.x - p1.point.x,
                  py3 = p3.point.y - p1.point.y,
                      d1 = px3 * py2 - py3 * px2;
    double
    mx1 = p1.center.x,
          my1 = p1.center.y,
              mx2 = p2.center.x - mx1,
                  my2 = p2.center.y - my1,
                      mx3 = p3.center.x - mx1,
                          my3 = p3.center.y - my1,
                              ix = (mx3 * py2 - mx2 * py3) / d1,
                                 iy = (mx2 * px3 - mx3 * px2) / d1,
                                     jx = (my3 * py2 - my2 * py3) / d1,
                                        jy = (my2 * px3 - my3 * px2) / d1,
                                            kx = cell.point.x - p1.point.x,
                                               ky = cell.point.y - p1.point.y;
    double
    x = mx1 + ix * kx + iy * ky,
            y = my1 + jx * kx + jy * ky;

    cell.center = new DoublePoint(x, y);
    if (image == null)
    {
      return; // Exit on null image
    }
    // The window is a square 4 modules wide, centred on the estimate: moduleSize 10 and an
    // estimate of (200, 150) give x 180..219 and y 130..169.
    int radius = moduleSize * 2;
    DoublePoint pt = findCenter(image, new Bounds((int)x - radius, (int)y - radius, radius * 2, radius * 2));

    // findCenter returns null unless exactly one blob qualified; in that case the extrapolated
    // centre stays.
    if (pt != null)
    { // Correct center
      cell.center = pt;
    }
  }

  private DoublePoint findCenter(ImageSource image, Bounds window)
  {
    int i, x, y, c, s, sum, average, width, height;

    width = window.width;
    height = window.height;
    for(sum = 0, y = window.y, i = 0; i < height; i++, y++)
    {
      for(x = window.x, c = 0; c < width; c++, x++)
      {
        sum += image.getPixel(x, y);
      }
    }

    // Pixels strictly below this mean count as dark. A moduleSize of 0 leaves the window empty,
    // and this division then throws ArithmeticException.
    average = sum / (height * width); // Average
    Blob b = null;
    ObjectList blobs = new ObjectList();
    // Indexed [x][y] in window-local coordinates, this marks pixels already taken, so each dark
    // pixel joins just one blob and later starts return null.
    int[][] map = new int[width][height];

    for(y = 0; y < height; y++)
    {
      for(x = 0; x < width; x++)
      {
        if ((b = floodFill(image, average, window, x, y, map, null)) != null)
        {
          if (!Blob.hasEdgeContact(b))
          {
            // A blob touching the window border is dropped. A blob must also cover more than a
            // sixteenth of a module's area; with moduleSize 8 that means at least 5 pixels.
            if (Blob.getCount(b) * 16 > moduleSize * moduleSize)
              blobs.add(b);
          }
        }
      }
    }
    // Search for center square
    if (blobs.size() == 1)
    {
      b = (Blob)blobs.get(0);
      // Blob sums are window-local, so the window origin is added back; 4 pixels with sumX 42 give
      // window.x + 10.5.
      return new DoublePoint(window.x + (double)Blob.getSumX(b) / Blob.getCount(b), window.y + (double)Blob.getSumY(b) / Blob.getCount(b));
    }

    return null;
  }
  /**
   * Recursive 4-connected fill. The outermost call creates the Blob, and every nested call adds
   * into that same instance, so only the outermost result is used. A dark pixel on any window side
   * sets edge contact.
   */
  private Blob floodFill(ImageSource image, int threshold, Bounds window, int x, int y, int[][] map, Blob b)
  {
    if (map[x][y] == 0 && image.getPixel(window.x + x, window.y + y) < threshold)
    { // Append
      if (b == null)
      {
        b = new Blob(this, null);
      }

      map[x][y] = 1;
      Blob.incrementCount(b);
      Blob.addX(b, x);
      Blob.addY(b, y);

      // Search neighbors
      if (x > 0)
      {
        floodFill(image, threshold, window, x - 1, y, map, b);
      }
      else Blob.setEdgeContact(b, true);
      if (x < window.width - 1)
      {
        floodFill(image, threshold, window, x + 1, y, map, b);
      }
      else Blob.setEdgeContact(b, true);
      if (y > 0)
      {
        floodFill(image, threshold, window, x, y - 1, map, b);
      }
      else Blob.setEdgeContact(b, true);
      if (y < window.height - 1)
      {
        floodFill(image, threshold, window, x, y + 1, map, b);
      }
      else Blob.setEdgeContact(b, true);

      return b;
    }

    return null;
  }


  /**
   * t receives the result when given, otherwise a new Point is made; only the version 1 path reads
   * offset, since that version has no grid.
   */
  public final Point transform(Point p, Point t, Point offset)
  {
    if (t == null) t = new Point();

    return version == 1 ? transformLinear(p, t, offset) : mapPoint(p, t);
  }

   private Point mapPoint(Point p, Point t)
  {
    int x, y;

    x = y = 0;

    // Find square
    if (version >= 7) {
      int i, coord[] = AlignmentPatterns.getCoordinates(version);

      // Scanning from length - 2 down picks the last coordinate strictly below p.x; with {6, 22,
      // 38} and p.x 30, x is 1. Below version 7, or at or before the first coordinate, the cell
      // index stays 0.
      for(i = coord.length - 2; i >= 0; i--) {
        if (p.x > coord[i])
        {
          x = i;
          break;
        }
      }
      for(i = coord.length - 2; i >= 0; i--) {
        if (p.y > coord[i])
        {
          y = i;
          break;
        }
      }
    }

    // Read points
    Detection
    gs00 = grid[y][x],
         gs01 = grid[y][x + 1],
             gs10 = grid[y + 1][x],
                 gs11 = grid[y + 1][x + 1];

    // Bilinear interpolation between the square's corners
    double
    xx0 = gs00.point.x,
        xx1 = gs01.point.x,
        xy0 = gs00.point.y,
        xy1 = gs10.point.y,
        fx = (p.x - xx0) / (xx1 - xx0),
        ix = 1 - fx,
        fy = (p.y - xy0) / (xy1 - xy0),
        iy = 1 - fy,
        tx = ((gs00.center.x * ix + gs01.center.x * fx) * iy + (gs10.center.x * ix + gs11.center.x * fx) * fy),
        ty = ((gs00.center.y * iy + gs10.center.y * fy) * ix + (gs01.center.y * iy + gs11.center.y * fy) * fx);

    // Return
    t.x = (int)tx;  t.y = (int)ty;
    // fx and fy are fractions across the cell and extrapolate outside 0..1. With fx 0.25, fy 0.5
    // and corner centres x of 100, 140, 104 and 144, tx is 112; the casts then truncate toward
    // zero.
    return t;
  }

  /**
   * Both layouts yield topLeft plus (p.x - 3) / (10 + 4 * version) of the topRight vector plus
   * (p.y - 3) / (10 + 4 * version) of the bottomLeft vector. The branch only changes which vectors
   * mxi and myj hold for the nudge.
   */
  private Point transformLinear(Point p, Point t, Point offset)
  {
    double
    mxi, myi, mxj, myj, mx, my,

    dx = topRight.position.x - topLeft.position.x,
         dy = topRight.position.y - topLeft.position.y;
    boolean xAxis = Math.abs(dx) > Math.abs(dy);
    int qrSize = 10 + version * 4;

    if (xAxis)
    { // X-axis layout
      mxi = topRight.position.x - topLeft.position.x;
      myi = topRight.position.y - topLeft.position.y;

      mxj = bottomLeft.position.x - topLeft.position.x;
      myj = bottomLeft.position.y - topLeft.position.y;

      // With topLeft (100,100), topRight (240,100) and bottomLeft (100,240), p (10, 3) at version
      // 1 maps to (100 + 7 * 140 / 14, 100) = (170, 100).
      mx = topLeft.position.x + ((p.x - 3) * mxi) / qrSize + ((p.y - 3) * mxj) / qrSize;
      my = topLeft.position.y + ((p.y - 3) * myj) / qrSize + ((p.x - 3) * myi) / qrSize;
    }
    else
    { // Y-axis layout
      mxi = bottomLeft.position.x - topLeft.position.x;
      myi = bottomLeft.position.y - topLeft.position.y;

      mxj = topRight.position.x - topLeft.position.x;
      myj = topRight.position.y - topLeft.position.y;

      mx = topLeft.position.x + ((p.y - 3) * mxi) / qrSize + ((p.x - 3) * mxj) / qrSize;
      my = topLeft.position.y + ((p.x - 3) * myj) / qrSize + ((p.y - 3) * myi) / qrSize;
    }

    if (offset != null)
    { // Add nudge vector
      // The nudge is zero at p.x or p.y of 3; at version 1 with offset.x 1, mxi 140 and p.x 10 it
      // adds 140 * 7 / 588, about 1.67 pixels.
      mx += (offset.x * mxi * (p.x - 3)) / (2 * (10 + 4 * version) * (17 + 4 * version));

      my += (offset.y * myj * (p.y - 3)) / (2 * (10 + 4 * version) * (17 + 4 * version));
    }

    t.x = (int)mx;  t.y = (int)my;
    return t;
  }
} // End of GridTransform
