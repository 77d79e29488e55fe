/** A ResultTask holds data for a potential result.  When it is produced, it will evaluate
    the grid and return the result if it is valid and not yet known. */


public final class ResultTask implements Producer
{   private ImageSource intensity, source;
    private int threshold;

    private QrFinderPattern topLeft;
    private QrFinderPattern topRight, bottomLeft;
    
    private ObjectList results;

    private Bitmap debug;

    public ResultTask(Code39Reader decoder, ImageScanner scanner, ImageSource intensity,
                     ImageSource source, int threshold, QrFinderPattern topLeft, QrFinderPattern topRight, QrFinderPattern bottomLeft,
                     ObjectList results, Bitmap debug)
    {   this.intensity = intensity;
        this.source = source;
        this.threshold = threshold;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.results = results;
        this.debug = debug;
    }

	/**
	 * Gives null when any of the three patterns already belongs to a result, or when
	 * compareAlongEdge returns anything other than 1.
	 */
	public final Object produce()
	{	if (topLeft.found  ||  topRight.found  ||  bottomLeft.found)  return null;

        if (topLeft.compareAlongEdge(topRight, bottomLeft) != 1)   return null;
        
        BarCode r;
        try
        {   Evaluation evaluation = new Evaluation(intensity, source, threshold, topLeft, topRight, bottomLeft, debug);
            // Patterns are marked found only after the Evaluation constructor returns without a
            // ProcessException, so a failed evaluation leaves them free for other triples.
            topLeft.markFound();
            topRight.markFound();
            bottomLeft.markFound();
            r = evaluation.result;
            // A result is returned only when addIfUnique returns true; otherwise null is returned,
            // yet the patterns stay marked found.
            if (Code39Reader.addIfUnique(r, results)) return r;
            else return null;
        } catch (ProcessException e) { return null; }
    }
}
