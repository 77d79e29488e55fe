/**
 * Declares no fields or methods; Blob's public constructor takes it as a parameter type.
 */
public final class BlobTag
{

}
