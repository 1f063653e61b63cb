// Small replacement for GraphView 3.x (com.jjoe64.graphview): a series as a line, filled beneath when asked.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class LineGraphView extends GraphView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawBackground;

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewData[] values, float graphWidth, float graphHeight,
			float left, float top, double minX, double diffX, double minY, double diffY, GraphViewSeries.GraphViewSeriesStyle style) {
		if (values.length == 0) return;
		Path line = new Path();
		for (int i = 0; i < values.length; i++) {
			float x = left + (float) (diffX == 0 ? graphWidth / 2 : (values[i].valueX - minX) / diffX * graphWidth);
			float y = top + graphHeight - (float) (diffY == 0 ? graphHeight / 2 : (values[i].valueY - minY) / diffY * graphHeight);
			if (i == 0) line.moveTo(x, y);
			else line.lineTo(x, y);
		}
		if (drawBackground) {
			Path fill = new Path(line);
			float lastX = left + (float) (diffX == 0 ? graphWidth / 2 : (values[values.length - 1].valueX - minX) / diffX * graphWidth);
			float firstX = left + (float) (diffX == 0 ? graphWidth / 2 : (values[0].valueX - minX) / diffX * graphWidth);
			fill.lineTo(lastX, top + graphHeight);
			fill.lineTo(firstX, top + graphHeight);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(80, Color.red(style.color), Color.green(style.color), Color.blue(style.color)));
			canvas.drawPath(fill, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(style.color);
		paint.setStrokeWidth(Math.max(2, style.thickness * 2));
		canvas.drawPath(line, paint);
	}
}
