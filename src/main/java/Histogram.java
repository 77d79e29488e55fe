/** This implements a simple algorithm for detecting bimodality in histograms.  Bimodal
    histograms are ideal for doing simple thresholds. */





public final class Histogram
{   public long[] bins;
    public boolean computed;


    /**
     * First and second non-empty bins, in ascending order, as found by computeStats.
     */
    private int firstPeak = 0;
    private int secondPeak = 0;
    /**
     * Stays 128 when every bin is empty.
     */
    private int mean = 128;
    /**
     * Counts every non-empty bin, so a value of 2 means exactly two intensities occur.
     */
    private int peakCount;
    private long maxCount;
    

    public Histogram()
    {   
        bins = new long[256];
        computed = false;
        peakCount = 0;
    }

    /**
     * Adds the other histogram's counts into this one, bin by bin, and marks the statistics for
     * computeStats to work out again; the other must have at least 256 bins.
     */
    public final void merge(Histogram histogram) 
    {   for (int i = 0; i < 256; i++)   bins[i] += histogram.bins[i];
        computed = false;
    }

    public final boolean isBimodal()
    {   if (computed  &&  peakCount == 2) return true;
        else return false;
    }

    /**
     * Keeps b only if it lies strictly between the two peaks. Otherwise it returns their midpoint:
     * peaks 40 and 200 give 120.
     */
    public final int adjustToRange(int b)
    {   if (!isBimodal()) return b;
        else if (b > firstPeak  &&  b < secondPeak) return b;
        else return (firstPeak+secondPeak) / 2;
    }


    //===========================================================================

    public final void computeStats()
    {   if (computed)  return;
        peakCount = 0;
        maxCount = -1;

        long value;
        long acc, total;
        acc = 0;
        total = 0;
    
        for (int i=0; i<256; i++)
        {   value = bins[i];
            if (value == 0)  continue;
            if (peakCount == 0)  firstPeak = i;
            if (peakCount == 1)  secondPeak = i;
            peakCount++;
            if (value > maxCount)  maxCount = value;
            acc += i*value;
            total += value;
        }
     
        // Truncated weighted mean: 10 counts at 100 and 30 at 200 give 175.
        if (total > 0)  mean = (int)(acc/total);
         
        computed = true;
    }

    /**
     * Scans from last (exclusive) to value (inclusive) in either direction; equal arguments always
     * give false.
     */
    private boolean hasBinAbove(int value, int last, long threshold) 
    {   if (value > last)
        {   for (int j = last+1; j <= value; j++)
                if (bins[j] > threshold) return true;
        } else 
        {   for (int j = last-1; j >= value; j--)
                if (bins[j] > threshold) return true;
        }
        return false;
    }

    /** To find candidate thresholds, we trace the histogram outward from the middle in
        steps of 16, looking for ranges with some height in them.  The threshold
        is 1/1024th of the highest peak in the image. */
    public final ObjectList getCandidates()
    {   if (!computed)  computeStats();
        // With maxCount below 1024 this is 0, so any non-empty bin passes; with no data, -1/1024
        // is also 0.
        long threshold = maxCount/1024;
        ObjectList peaks = new ObjectList();
    
        int lmean = mean;
    
        if (hasBinAbove(lmean, 128, threshold))
            peaks.add(new Integer(lmean));

        int count = 8;
        int[] ledges = new int[count];
        int[] redges = new int[count];

        for (int i = 0; i < ledges.length; i++)
        {   redges[i] = 128+16*i;
            ledges[i] = 128-16*i;
        }


        for (int i = 1; i < ledges.length; i++) 
        {   if (hasBinAbove(redges[i], redges[i-1], threshold))
                peaks.add(new Integer(redges[i]));
            if (hasBinAbove(ledges[i], ledges[i-1], threshold))
                peaks.add(new Integer(ledges[i]));
            // Only the first four bands each side are tried, 64..192; later edges are never read.
            if (i>=4) break;
        }
        return peaks;
    }
}
