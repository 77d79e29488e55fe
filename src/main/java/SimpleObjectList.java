/**
 * Adds nothing to ObjectList and behaves just as the Vector-backed list it extends.
 */
public final class SimpleObjectList extends ObjectList {

}
