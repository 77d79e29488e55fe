/**
 * Thrown when a symbol can't be evaluated.
 */
public final class ProcessException extends Exception {
    public ProcessException(String message) {
        super(message);
    }
}
