package pt.taltero.adlabdealer.utils;

import java.util.ArrayList;

import pt.taltero.adlabdealer.graph.Line;
import pt.taltero.adlabdealer.graph.LinePoint;
import pt.taltero.adlabdealer.graph.PieSlice;
import pt.taltero.adlabdealer.models.Coordinate;

public class UtilGraph {

    /**
     * Converts an array of coordinates into a Line
     *
     * @param coords   Coordinate list
     * @return Line of the points, with point markers hidden
     */
    public static Line buildLine(ArrayList<Coordinate> coords) {

        Line line = new Line();

        // Points keep list order and are not sorted. An empty list gives a line with no points.
        for(int i = 0; i < coords.size(); i++) {
            Coordinate coordinate = coords.get(i);
            LinePoint point = new LinePoint(coordinate.x, coordinate.y);
            line.addPoint(point);
        }

        line.setShowingPoints(false);

        return line;
    }

    /**
     * percent [0:1]
     *
     * @param slice PieSlice to be editted
     * @param value Value to draw PieSlice percent
     */
    public static void setValue(PieSlice slice, float value) {
        // scaled to a total of 100
        slice.setValue(100 * value);
    }
}
