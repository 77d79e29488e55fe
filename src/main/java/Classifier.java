//------------------------------------------------------------------
// Interface for classifying the pixels of an image.

public interface Classifier {
    /**
     * Classifies the pixel at x, y: 0 for black, 1 for white.
     */
    public int compute(int x, int y);
}
