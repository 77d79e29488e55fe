/**
 * Classifies each pixel of an image source as black or white by comparing it
 * with a fixed threshold, optionally recording the pixel values in a histogram.
 */
public final class Binarizer extends Placement implements Classifier {

	/**
	 * Create a binarizer for the given image source.
	 * 
	 * @param imageSource
	 *            Where the pixels are coming from.
	 * @param threshold
	 *            Pixels below this gray value are black, the rest white.
	 * @param histogram
	 *            Where pixel values are counted, may be null.
	 */
	public Binarizer(ImageSource imageSource, int threshold, Histogram histogram) {
		// pass it up, pass it up!
		super(imageSource, threshold, histogram);
	}

	/**
	 * Classify the pixel at the given location.
	 * 
	 * @param x
	 *            The x-coordinate of the location within the image.
	 * @param y
	 *            The y-coordinate of the location within the image.
	 * @return 0 for black, 1 for white.
	 */
	public final int compute(int x, int y) {
		// just set it as black or white, depending on the threshold
		int pixel = image.getPixel(x, y);
		// Every call counts the pixel, so classifying a location twice counts it twice. The pixel
		// value must lie within the histogram's bins.
		if (null != histogram) {
			histogram.bins[pixel]++;
		}
		// A pixel equal to threshold counts as white; only values strictly below it are black.
		if (pixel < this.threshold) {
			return 0; // black
		}
		return 1; // white
	}
}
