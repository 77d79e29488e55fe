/**
 * Decodes one candidate region; getResult gives the code found, or null.
 */
public interface DecodeTask {
    Object getResult();
}
