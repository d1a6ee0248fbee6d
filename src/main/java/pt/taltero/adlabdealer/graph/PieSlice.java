package pt.taltero.adlabdealer.graph;

/**
 * One slice of a PieGraph: its colour and its weight among the graph's slices.
 */
public class PieSlice {

	int color;
	float value;

	public void setColor(int color) {
		this.color = color;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
