/**
 * Supplies the default result.
 */
public final class Defaults {
    /** Returns the default result, which is null. */
    public static Result emptyResult()
    {
        // Callers must handle null; no Result is ever created here.
        return null;
    }
}
