/** Structure for storing x-y coordinates in double precision. */
 
 
public final class DoublePoint
{   public double x, y;
    

    /** Class constructor */
    public DoublePoint(double newX, double newY)  {x = newX;   y = newY;}


    // Private method for computing the squared distance of this point to another.
    private double squaredDistanceTo (DoublePoint point)
    {   double dx = x - point.x,   dy = y - point.y;
        // Skipping the square root keeps this cheap for comparisons.
        return dx*dx + dy*dy;
    }

    /** Method to provide the distance to another point, in double precision. */
    public final double distanceTo(DoublePoint point)
    {   return Math.sqrt(squaredDistanceTo(point));
    }


    /** Method to provide the distance from this point to the x-y coordinate provided. */
    public final double distanceTo(double newX, double newY)
    {   double dx = newX-x,   dy = newY-y;
        return Math.sqrt(dx*dx + dy*dy);
    }


    public final String toString()
    {   return (new StringBuffer()).append("PointDouble  x = ").append(x).append("  y = ").append(y).toString();
    }

}
