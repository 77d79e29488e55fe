/**
 * Overwrites with 0xFF the pixels of a row or column that lie inside any barcode polygon found so
 * far.
 */
public final class RegionMask
{

  private ObjectList regions;

  public RegionMask(ObjectList regions)
  {
    this.regions = regions;
  }

  /**
   * The scan runs inward from both sides of the bounding box to the first pixel inside the
   * polygon. The right edge itself is not written. When no pixel is inside, x passes end and
   * nothing changes. For box x 10, width 20 and polygon 12..25, pixels 12..24 are filled.
   */
  public final void fillRow(int y, int[] line)
  {
    int n, x, end;
    Bounds bnds;
    BarCode r;

    for(n = 0; n < regions.size(); n++)
    { // In range
      r = (BarCode)regions.get(n);
      bnds = r.boundingRect;
      if (y >= bnds.y && y < bnds.y + bnds.height)
      {
        Polygon ps = r.resultPoints;

        // left edge
        for(x = bnds.x; x < bnds.x + bnds.width && !ps.contains(x, y); x++);
        // right edge
        for(end = bnds.x + bnds.width - 1; end >= bnds.x && !ps.contains(end, y); end--);

        // Write white
        x = x < 0 ? 0 : x; // Apply limits
        end = end >= line.length ? line.length : end;
        while(x < end)
          line[x++] = 0xFF;
      }
    }
  }
  public final void fillColumn(int x, int[] line)
  {
    int n, y, end;
    Bounds b;
    BarCode r;

    for(n = 0; n < regions.size(); n++)
    { // In range
      r = (BarCode)regions.get(n);
      b = r.boundingRect;
      if (x >= b.x && x < b.x + b.width)
      { // Contained
        Polygon ps = r.resultPoints;

        // Top edge
        for(y = b.y; y < b.y + b.height && !ps.contains(x, y); y++);
        // Bottom edge
        for(end = b.y + b.height - 1; end >= b.y && !ps.contains(x, end); end--);

        // Write white
        y = y < 0 ? 0 : y; // Apply limits
        end = end >= line.length ? line.length : end;
        while(y < end)
          line[y++] = 0xFF;
      }
    }
  }

  /**
   * True when any bounds in edge.points lies inside some region polygon according to Polygon.intersects.
   */
  public final boolean intersects(EdgeLine edge)
  { // In range
    Polygon region;

    for(int i = 0; i < regions.size(); i++)
    {
      region = ((BarCode)regions.get(i)).resultPoints;
      for(EnumerationIterator it = edge.points.iterator(); it.hasMore();)
        if (region.intersects((Bounds)it.next()))
        {
          return true;
        }
    }
    return false;
  }
}
