/**
 * Parameters of one line of the sampling grid, as fitted in fitGridLines().
 */
public final class GridLine
{
	/**
	 * When true, the line is x = gradient * y + intercept, otherwise y = gradient * x + intercept.
	 */
	public boolean vertical;
	public double gradient;
	public double intercept;

	public GridLine(boolean vertical, double gradient, double intercept)
	{
		this.vertical = vertical;
		this.gradient = gradient;
		this.intercept = intercept;
	}

	public final String toString()
	{
		return (new StringBuffer("GridLine : vertical = ")).append(vertical).append("   gradient = ").append(gradient).
		append("   intercept = ").append(intercept).toString();
	}
}
