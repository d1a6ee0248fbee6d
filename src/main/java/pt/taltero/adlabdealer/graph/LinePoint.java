package pt.taltero.adlabdealer.graph;

/**
 * One point of a Line, in data units.
 */
public class LinePoint {

	final float x, y;

	public LinePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
