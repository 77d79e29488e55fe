/**
 * Fits a line to the data points it is fed, and returns the slope and
 * y-intercept of the line.
 */
public final class LeastSquaresFit
{
    private int    count = 0;
    private double sumX  = 0.0;
    private double sumY  = 0.0;
    private double sumXY = 0.0;
    private double sumX2 = 0.0;

    /**
     * Constructs an empty fit.
     */
    public LeastSquaresFit()
    {
    }

    /**
     * Adds a point in two-dimensional space to the line fit.
     */
    public final void addPoint( int x, int y )
    {
        // The values are widened to double so that the products cannot overflow int.
        double xval = x;
        double yval = y;
        sumX  += xval;
        sumY  += yval;
        sumXY += xval*yval;
        sumX2 += xval*xval;
        count++;
    }

    /**
     * Adds a point in two-dimensional space to the line fit.
     */
    public final void addPointDouble( double x, double y )
    {
        sumX  += x;
        sumY  += y;
        sumXY += x*y;
        sumX2 += x*x;
        count++;
    }

    /**
     * Returns the slope of the line.
     */
    public final double slope()
    {
        // With no points, or with all x equal, the denominator is zero, and double division yields
        // NaN or infinity rather than an exception.
        return ( count*sumXY - sumX*sumY )/( count*sumX2 - sumX*sumX );
    }

    /**
     * Returns the y-intercept of the line.
     */
    public final double intercept()
    {
        return ( sumX2*sumY - sumXY*sumX )/( count*sumX2 - sumX*sumX );
    }
}
