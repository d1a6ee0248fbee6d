package pt.taltero.adlabdealer.models;

/**
 * A point of a trends graph: x is its 1-based position in the series, y the count.
 */
public class Coordinate {

	public float x;
	public float y;

	public Coordinate(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
