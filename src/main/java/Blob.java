/**
 * Accumulates one connected dark region: a pixel count, the sums of its x and y coordinates, and
 * whether it reached a border. Every accessor and updater is static and takes the instance. A new
 * Blob starts at zero, and sumX / count and sumY / count give the region's centroid.
 */
public final class Blob
{

  private int count, sumX, sumY;
  private boolean edgeContact;

  private Blob()
  {
    count = 0;
    sumX = 0;
    sumY = 0;
    edgeContact = false;
  }

  public final static boolean hasEdgeContact(Blob b)
  {
    return b.edgeContact;
  }

  public final static int getCount(Blob b)
  {
    return b.count;
  }

  public final static int getSumX(Blob b)
  {
    return b.sumX;
  }

  public final static int getSumY(Blob b)
  {
    return b.sumY;
  }

  public Blob(GridTransform outer, BlobTag blobTag)
  {
    this();
  }

  public final static int incrementCount(Blob b)
  {
    return ++ b.count;
  }

  public final static int addX(Blob b, int x)
  {
    return b.sumX += x;
  }

  public final static int addY(Blob b, int y)
  {
    return b.sumY += y;
  }

  public final static boolean setEdgeContact(Blob b, boolean contact)
  {
    b.edgeContact = contact;
    return contact;
  }
}
