/*
 * A mutable column and row pair, starting at zero, that compares equal by both coordinates.
 */
package app.geom;

public final class Point2
{
	public int column;
	public int row;

	public Point2()
	{
		column = 0;
		row = 0;
	}

	@Override
	public final boolean equals(Object object)
	{
		Point2 point = (Point2) object;
		return column == point.column && row == point.row;
	}
}
