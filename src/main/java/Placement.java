/**
 * Holds the image a classifier reads, its threshold and the histogram it may count pixels into.
 */
public class Placement {

    /** The image whose pixels are classified. */
    public ImageSource shape;
    
    /** The threshold: pixel values below it are dark. */
    public int index;
    
    /** Where pixel values are counted, may be null. */
    public Histogram region;
    
    /**
     * The given references are stored as they are, with no null checks.
     */
    public Placement(ImageSource image, int threshold, Histogram histogram) {
        shape = image;
        index = threshold;
        region = histogram;
    }
}
