/**
 * The debug sink: created when the "debug" hint is set and handed to the readers.
 */
public final class Bitmap {
}
