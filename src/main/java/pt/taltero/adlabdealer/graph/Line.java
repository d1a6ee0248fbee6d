package pt.taltero.adlabdealer.graph;

import java.util.ArrayList;

/**
 * One series of a LineGraph: points joined in the order added.
 */
public class Line {

	final ArrayList<LinePoint> points = new ArrayList<LinePoint>();
	int color;
	boolean showingPoints = true;

	public void addPoint(LinePoint point) {
		points.add(point);
	}

	public void setShowingPoints(boolean showingPoints) {
		this.showingPoints = showingPoints;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
