/**
 * A data class for describing a rectangular region in space. A rectangle is
 * characterized by a starting point and a width and height.
 */
public final class Bounds
{
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Bounds( int theX, int theY, int wide, int high )
    {
        x      = theX;
        y      = theY;
        width  = wide;
        height = high;
    }

    public final boolean containsPoint( Point thePoint )
    {
        return containsXY( thePoint.x, thePoint.y );
    }

    public final boolean containsXY( int theX, int theY )
    {
        return isInside( theX, theY );
    }

    private boolean isInside( int theX, int theY )
    {
        // Half-open test: a point on the left or top edge is inside, and one on the right or
        // bottom edge is not. Example: x=0, width=10 holds 0 to 9. A zero or negative width or
        // height holds nothing.
        return ( theX >= x && theX - x < width && theY >= y && theY - y < height );
    }

    public final boolean intersects( Bounds pRect )
    {
        // Strict comparisons, so rectangles that only share an edge do not intersect.
        return ( ( pRect.x + pRect.width > x ) && ( pRect.y + pRect.height > y ) &&
                 ( pRect.x < x + width ) && ( pRect.y < y + height ) );
    }

    public final Bounds intersection( Bounds b )
    {
        int x1 = Math.max( x, b.x);
        int x2 = Math.min( x + width, b.x + b.width );
        int y1 = Math.max( y, b.y);
        int y2 = Math.min( y + height, b.y + b.height );

        // Touching rectangles pass with a zero size. Example: (0,0,10,10) and (10,0,5,5) give
        // x1=x2=10, so the result is (10,0,0,5). Disjoint ones fall through to the all-zero
        // rectangle.
        if ( x2 - x1 >= 0 && y2 - y1 >= 0 )
        {
            return new Bounds( x1, y1, x2 - x1, y2 - y1 );
        }
        else
        {
            return ( new Bounds(  0, 0, 0, 0  ) );
        }
    }

    public final Bounds union( Bounds b )
    {
        int x1 = Math.min(x,b.x);
        int x2 = Math.max( x + width, b.x + b.width );
        int y1 = Math.min( y, b.y);
        int y2 = Math.max( y + height, b.y + b.height );
        // Smallest box enclosing both, gaps included. Example: (0,0,2,2) and (5,5,1,1) give
        // (0,0,6,6).
        return new Bounds( x1, y1, x2 - x1, y2 - y1);
    }

    public final boolean isSameAs( Bounds pRect )
    {
        return ( pRect.x == x && pRect.y == y && pRect.height == height
                              && pRect.width == width );
    }

    public final String toString()
    {
        return new StringBuffer( "Rectangle x=" ).append( x ).append( " y=" ).append( y ).append(" width=").
                   append( width ).append( " height=" ).append( height ).toString();
    }
}
