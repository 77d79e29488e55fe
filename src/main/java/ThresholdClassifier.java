/** A threshold classifier binarizes an image, with pixels below a given
    intensity being marked as 0.  If a histogram is given, the classified
    intensities are counted in it. */
    
public final class ThresholdClassifier extends Placement implements Classifier
{

  /**
   * Start far from any real coordinate so the first call never hits the cache.
   */
  private int lastX = -2147483647;
  private int lastY = -2147483647;
  private int lastValue = 255;


  /** Class constructor */
  public ThresholdClassifier(ImageSource image, int threshold, Histogram histogram)
  {   super(image, threshold, histogram);   }
  

  /** Classify a pixel against the threshold level; a pixel at or above the threshold
      takes the value of its right neighbour, which is cached for the next call. */
  public final int compute(int x, int y)
  {   
      int newValue;
      
      if (x == lastX  &&  y == lastY)  newValue = lastValue;
      else newValue = image.getPixel(x, y);
      
      // A bright pixel takes its right neighbour's value, so it maps to 1 only if both reach
      // threshold. The last column keeps its own value.
      if (newValue >= threshold  &&  x < image.getWidth()-1)
      {  newValue = image.getPixel(lastX = x+1, lastY = y);
         lastValue = newValue;
      }
      
      // Counts the value actually classified; it must lie within 0..255.
      if (histogram != null)  histogram.bins[newValue]++;
      
      if (newValue < threshold)  return 0;
      else  return 1;
  }
  

}
