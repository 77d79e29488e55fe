/**
 * Holds the image a classifier reads, its threshold and the histogram it may count pixels into.
 */
public class Placement {

    /** The image whose pixels are classified. */
    public ImageSource image;
    
    /** The threshold: pixel values below it are dark. */
    public int threshold;
    
    /** Where pixel values are counted, may be null. */
    public Histogram histogram;
    
    /**
     * The given references are stored as they are, with no null checks.
     */
    public Placement(ImageSource image, int threshold, Histogram histogram) {
        this.image = image;
        this.threshold = threshold;
        this.histogram = histogram;
    }
}
