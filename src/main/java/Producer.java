/** A producer is something that produces data. */

public interface Producer
{
  /**
   * Callers must handle null; ResultTask returns it when it has nothing new.
   */
  Object produce();
}
