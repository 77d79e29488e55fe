/**
 * Reads a QR symbol from its three finder patterns: not written yet, so it can't be created.
 */
public final class Evaluation {
    public BarCode result;

    public Evaluation(ImageSource ibin, ImageSource ibii, int step, QrFinderPattern topLeft, QrFinderPattern topRight,
            QrFinderPattern bottomLeft, Bitmap debug) throws ProcessException {
        throw new UnsupportedOperationException("Evaluation");
    }
}
