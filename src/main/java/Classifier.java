//------------------------------------------------------------------
// Interface for computing a value from a count and a frequency.

public interface Classifier {
    /**
     * Returns a value derived from a count and how often it was seen.
     */
    public int compute(int count, int frequency);
}
