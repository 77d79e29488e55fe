/**
 * Holds a shape, its index and a region.
 */
public class Placement {

    /** The shape. */
    public ImageSource shape;
    
    /** The index of the shape. */
    public int index;
    
    /** The region. */
    public Histogram region;
    
    /**
     * The given references are stored as they are, with no null checks.
     */
    public Placement(ImageSource s, int i, Histogram r) {
        shape = s;
        index = i;
        region = r;
    }
}
