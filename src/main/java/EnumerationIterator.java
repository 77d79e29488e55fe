/*
 * Wraps a java.util.Enumeration so callers use hasMore and next, which call hasMoreElements and
 * nextElement.
 */
import java.util.Enumeration;

public final class EnumerationIterator {
    private Enumeration enumeration;

    public EnumerationIterator(Enumeration source) {
        this.enumeration = source;
    }

    public final boolean hasMore() {
        return enumeration.hasMoreElements();
    }

    public final Object next() {
        return enumeration.nextElement();
    }
}
