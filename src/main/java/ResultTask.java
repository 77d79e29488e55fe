/** A ResultTask holds data for a potential result.  When it is produced, it will evaluate
    the grid and return the result if it is valid and not yet known. */


public final class ResultTask implements Producer
{   private ImageSource ibin, ibii;
    private int step;

    private QrFinderPattern displacement;
    private QrFinderPattern left, top;
    
    private ObjectList vector;

    private Bitmap options;

    public ResultTask(Code39Reader decoder, ImageScanner binary, ImageSource ibin,
                     ImageSource ibii, int step, QrFinderPattern displacement, QrFinderPattern left, QrFinderPattern top,
                     ObjectList vector, Bitmap options)
    {   this.ibin = ibin;
        this.ibii = ibii;
        this.step = step;
        this.displacement = displacement;
        this.left = left;
        this.top = top;
        this.vector = vector;
        this.options = options;
    }

	/**
	 * Returns the new Result, or null when a placement is already used, the edge check fails,
	 * evaluation throws, or the result is a duplicate.
	 */
	public final Object produce()
	{	if (displacement.found  ||  left.found  ||  top.found)  return null;

        if (displacement.compareAlongEdge(left, top) != 1)   return null;
        
        BarCode r;
        try
        {   Evaluation evaluation = new Evaluation(ibin, ibii, step, displacement, left, top, options);
            displacement.markFound();
            left.markFound();
            top.markFound();
            r = evaluation.result;
            // Placements stay marked even when the result is a duplicate.
            if (Code39Reader.addIfUnique(r, vector)) return r;
            else return null;
        } catch (ProcessException e) { return null; }
    }
}
