// Small replacement for GraphView 3.x (com.jjoe64.graphview): draws its title, the vertical range
// and the horizontal labels, and lets a subclass draw each series scaled to the graph's area.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	public static class GraphViewStyle {
		int horizontalLabelsColor = Color.WHITE;
		int verticalLabelsColor = Color.WHITE;
		float textSize = 14;

		public void setHorizontalLabelsColor(int color) {
			horizontalLabelsColor = color;
		}

		public void setVerticalLabelsColor(int color) {
			verticalLabelsColor = color;
		}

		public void setTextSize(float size) {
			textSize = size;
		}
	}

	private final String title;
	private final GraphViewStyle style = new GraphViewStyle();
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] horizontalLabels = new String[0];

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	/** Touch does nothing here: the graph neither scrolls nor zooms. */
	public void setDisableTouch(boolean disable) {
	}

	public void setHorizontalLabels(String[] labels) {
		horizontalLabels = labels;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (style.textSize * 8);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float text = style.textSize;
		paint.setTextSize(text);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(style.horizontalLabelsColor);
		paint.setTextAlign(Paint.Align.CENTER);
		if (title != null) canvas.drawText(title, getWidth() / 2f, text, paint);

		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		if (minX > maxX) return;

		float labelWidth = paint.measureText(format(maxY)) + text / 2;
		float left = labelWidth, top = text * 1.5f, width = getWidth() - left - text / 2, height = getHeight() - top - text * 1.5f;
		paint.setColor(style.verticalLabelsColor);
		paint.setTextAlign(Paint.Align.RIGHT);
		// Only the top and bottom values are labelled, with two decimals in US format; the real
		// GraphView also labels steps between them.
		canvas.drawText(format(maxY), labelWidth - text / 4, top + text, paint);
		canvas.drawText(format(minY), labelWidth - text / 4, top + height, paint);
		paint.setColor(style.horizontalLabelsColor);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < horizontalLabels.length; i++) {
			float x = horizontalLabels.length == 1 ? left + width / 2 : left + width * i / (horizontalLabels.length - 1);
			canvas.drawText(horizontalLabels[i], x, getHeight() - text / 4, paint);
		}
		for (GraphViewSeries s : series) {
			drawSeries(canvas, s.values, width, height, left, top, minX, maxX - minX, minY, maxY - minY, s.style);
		}
	}

	private static String format(double value) {
		return String.format(java.util.Locale.US, "%.2f", value);
	}

	/** Draws one series inside the area at left, top; a zero diffX or diffY puts its points in the middle. */
	protected abstract void drawSeries(Canvas canvas, GraphViewData[] values, float graphWidth, float graphHeight,
			float left, float top, double minX, double diffX, double minY, double diffY, GraphViewSeries.GraphViewSeriesStyle style);
}
