/*
 * Tallies int values in a Hashtable keyed by boxed value: increment adds one to a value's count,
 * and mostFrequent scans every count for the largest.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Counts how often each value was seen.
 */
public final class FrequencyCounter {
    private Hashtable counts = new Hashtable();

    public final void increment(int value) {
        Integer key = new Integer(value);
        Integer count = (Integer)counts.get(key);
        counts.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
    }

    /**
     * The value seen most often; throws when nothing was counted.
     */
    public final int mostFrequent() {
        if (counts.isEmpty()) throw new IllegalStateException("nothing counted");
        int best = 0, bestCount = 0;
        for (Enumeration e = counts.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer)e.nextElement();
            int count = ((Integer)counts.get(key)).intValue();
            // Strict greater-than keeps the first key met among ties, and Hashtable enumeration
            // order is unspecified, so a tie may return either value.
            if (count > bestCount) {
                best = key.intValue();
                bestCount = count;
            }
        }
        return best;
    }
}
