package pt.taltero.adlabdealer.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart scaled to the data of all its lines: x from the lowest to the highest x across the
 * full width, y from 0 to the highest y.
 */
public class LineGraph extends View {

	private static final int GRID_LINES = 4;

	private final ArrayList<Line> lines = new ArrayList<Line>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final float density = getResources().getDisplayMetrics().density;
	private int gridColor;
	private boolean showHorizontalGrid;

	public LineGraph(Context context) {
		super(context);
	}

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void removeAllLines() {
		lines.clear();
		invalidate();
	}

	public void addLine(Line line) {
		lines.add(line);
		invalidate();
	}

	public void setGridColor(int color) {
		gridColor = color;
		invalidate();
	}

	public void showHorizontalGrid(boolean show) {
		showHorizontalGrid = show;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float pointRadius = 4 * density;
		// top and bottom margin so the highest and lowest points are drawn whole
		float top = pointRadius, height = getHeight() - 2 * pointRadius;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (showHorizontalGrid) {
			paint.setColor(gridColor);
			paint.setStrokeWidth(1);
			for (int i = 0; i <= GRID_LINES; i++) {
				float y = top + height * i / GRID_LINES;
				canvas.drawLine(0, y, getWidth(), y, paint);
			}
		}

		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
		for (Line line : lines)
			for (LinePoint p : line.points) {
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
		// a single x or all-zero values would divide by zero
		float spanX = maxX > minX ? maxX - minX : 1;
		float spanY = maxY > 0 ? maxY : 1;

		paint.setStrokeWidth(2 * density);
		for (Line line : lines) {
			paint.setColor(line.color);
			pointPaint.setColor(line.color);
			path.reset();
			for (int i = 0; i < line.points.size(); i++) {
				LinePoint p = line.points.get(i);
				float x = (p.x - minX) * getWidth() / spanX;
				float y = top + height - p.y * height / spanY;
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
				if (line.showingPoints)
					canvas.drawCircle(x, y, pointRadius, pointPaint);
			}
			canvas.drawPath(path, paint);
		}
	}
}
