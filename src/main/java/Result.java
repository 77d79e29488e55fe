/**
 * Only a type: its value is always null (Defaults.emptyResult).
 */
public final class Result {
}
