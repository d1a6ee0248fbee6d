package pt.taltero.adlabdealer.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Ring chart: each slice is an arc sized by its share of the sum of all slice values.
 */
public class PieGraph extends View {

	private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int thickness;

	public PieGraph(Context context) {
		super(context);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
		invalidate();
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = 0;
		for (PieSlice s : slices)
			total += s.value;
		// no slices: nothing to draw
		if (total <= 0)
			return;

		// the stroke is centred on the oval, so the oval sits half a thickness inside the view
		float radius = Math.min(getWidth(), getHeight()) / 2f - thickness / 2f;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);

		float start = -90;
		for (PieSlice s : slices) {
			float sweep = 360 * s.value / total;
			paint.setColor(s.color);
			canvas.drawArc(oval, start, sweep, false, paint);
			start += sweep;
		}
	}
}
