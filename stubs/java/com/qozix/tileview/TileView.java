// Small replacement for TileView 1.x (com.qozix.tileview): a scrollable map of a set pixel size,
// drawn from the asset downsample image of the current detail level with the tiles of that level
// on top, which its BitmapDecoder fetches off the main thread, and marker views placed at
// coordinates given in relative bounds. No pinch zoom and no fading transitions.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.graphics.BitmapDecoder;
import com.qozix.tileview.markers.MarkerEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileView extends ViewGroup {

	/**
	 * This stub only ever calls onScaleChanged and onScrollChanged; the real TileView also reports
	 * taps, drags, flings, pinches, zooms, detail level changes and rendering to these listeners.
	 */
	public interface TileViewEventListener {
		void onDetailLevelChanged();
		void onDoubleTap(int x, int y);
		void onDrag(int x, int y);
		void onFingerDown(int x, int y);
		void onFingerUp(int x, int y);
		void onFling(int startX, int startY, int endX, int endY);
		void onFlingComplete(int x, int y);
		void onPinch(int x, int y);
		void onPinchComplete(int x, int y);
		void onPinchStart(int x, int y);
		void onRenderComplete();
		void onRenderStart();
		void onScaleChanged(double scale);
		void onScrollChanged(int x, int y);
		void onTap(int x, int y);
		void onZoomComplete(double scale);
		void onZoomStart(double scale);
	}

	private static final int TILE_SIZE = 256;

	private static class DetailLevel {
		final float scale;
		final String pattern;
		final String downsample;

		DetailLevel(float scale, String pattern, String downsample) {
			this.scale = scale;
			this.pattern = pattern;
			this.downsample = downsample;
		}
	}

	private static class Tile {
		final DetailLevel level;
		final int col, row;
		final Bitmap bitmap;

		Tile(DetailLevel level, int col, int row, Bitmap bitmap) {
			this.level = level;
			this.col = col;
			this.row = row;
			this.bitmap = bitmap;
		}
	}

	private static class MarkerPoint extends ViewGroup.LayoutParams {
		final int x, y;

		MarkerPoint(int x, int y) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.x = x;
			this.y = y;
		}
	}

	private final List<DetailLevel> levels = new ArrayList<DetailLevel>();
	private final List<TileViewEventListener> eventListeners = new ArrayList<TileViewEventListener>();
	private final List<MarkerEventListener> markerListeners = new ArrayList<MarkerEventListener>();
	private final Map<String, Tile> tiles = new HashMap<String, Tile>();
	private final Set<String> pending = new HashSet<String>();
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Rect src = new Rect(), dst = new Rect();
	private BitmapDecoder decoder;
	private double left, top, right = 1, bottom = 1;
	private int baseWidth, baseHeight;
	private double scale = 1, minScale = 0, maxScale = 1;
	private float anchorX = -0.5f, anchorY = -1f;
	private String downsampleName;
	private Bitmap downsample;
	private float lastX, lastY;
	private boolean cleared;

	private final Runnable render = new Runnable() {
		public void run() {
			requestTiles();
		}
	};

	public TileView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public void setTransitionsEnabled(boolean enabled) {
	}

	/**
	 * Ignored here: tiles are held only in the tiles map until clear or resetDetailLevels, whereas
	 * the real view can keep decoded tiles in a cache.
	 */
	public void setCacheEnabled(boolean enabled) {
	}

	public void defineRelativeBounds(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void setTileDecoder(BitmapDecoder decoder) {
		this.decoder = decoder;
	}

	public void setSize(int width, int height) {
		baseWidth = width;
		baseHeight = height;
		requestLayout();
	}

	public void setScaleLimits(double min, double max) {
		minScale = min;
		maxScale = max;
	}

	public void setScale(double scale) {
		this.scale = scale;
		requestLayout();
		for (TileViewEventListener l : eventListeners) l.onScaleChanged(scale);
	}

	/** The scale in use: the one set, kept within the limits and no smaller than filling the view. */
	public double getScale() {
		double fit = getWidth() > 0 && baseWidth > 0
				? Math.max((double) getWidth() / baseWidth, (double) getHeight() / baseHeight) : 0;
		return Math.min(maxScale, Math.max(scale, Math.max(minScale, fit)));
	}

	public void addTileViewEventListener(TileViewEventListener listener) {
		eventListeners.add(listener);
	}

	public void addMarkerEventListener(MarkerEventListener listener) {
		markerListeners.add(listener);
	}

	public void resetDetailLevels() {
		levels.clear();
		tiles.clear();
		scheduleRender();
	}

	public void addDetailLevel(float scale, String pattern, String downsample) {
		levels.add(new DetailLevel(scale, pattern, downsample));
		scheduleRender();
	}

	/** The level with the smallest scale at or above the current one, else the largest. */
	private DetailLevel currentLevel() {
		double s = getScale();
		DetailLevel best = null, largest = null;
		for (DetailLevel l : levels) {
			if (l.scale >= s && (best == null || l.scale < best.scale)) best = l;
			if (largest == null || l.scale > largest.scale) largest = l;
		}
		return best != null ? best : largest;
	}

	public void setMarkerAnchorPoints(float x, float y) {
		anchorX = x;
		anchorY = y;
	}

	/** Places view at x, y of the relative bounds; a tap on it reaches the marker listeners. */
	public View addMarker(final View view, double x, double y) {
		final int px = (int) Math.round((x - left) / (right - left) * baseWidth);
		final int py = (int) Math.round((y - top) / (bottom - top) * baseHeight);
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				for (MarkerEventListener l : new ArrayList<MarkerEventListener>(markerListeners)) l.onMarkerTap(v, px, py);
			}
		});
		addView(view, new MarkerPoint(px, py));
		return view;
	}

	public void removeMarker(View view) {
		removeView(view);
	}

	/** Drops every tile and stops loading them until resume(). */
	public void clear() {
		cleared = true;
		tiles.clear();
		removeCallbacks(render);
		invalidate();
	}

	public void resume() {
		cleared = false;
		scheduleRender();
	}

	/** Scrolls so that x, y of the relative bounds is in the middle of the view. */
	public void moveToAndCenter(double x, double y) {
		double s = getScale();
		int px = (int) Math.round((x - left) / (right - left) * baseWidth * s);
		int py = (int) Math.round((y - top) / (bottom - top) * baseHeight * s);
		scrollTo(px - getWidth() / 2, py - getHeight() / 2);
	}

	@Override
	public void scrollTo(int x, int y) {
		double s = getScale();
		int maxX = Math.max(0, (int) (baseWidth * s) - getWidth());
		int maxY = Math.max(0, (int) (baseHeight * s) - getHeight());
		super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		for (TileViewEventListener listener : eventListeners) listener.onScrollChanged(l, t);
		scheduleRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a drag moves the view: each move scrolls by the distance since the last event.
		// Taps, double taps, flings and pinches do nothing here, although the real view acts on
		// them and tells its listeners.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		double s = getScale();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			MarkerPoint p = (MarkerPoint) child.getLayoutParams();
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = (int) (p.x * s + anchorX * w), y = (int) (p.y * s + anchorY * h);
			child.layout(x, y, x + w, y + h);
		}
		scheduleRender();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarkerPoint;
	}

	private void scheduleRender() {
		removeCallbacks(render);
		post(render);
	}

	/** Starts decoding each visible tile of the current level that is neither held nor on its way. */
	private void requestTiles() {
		final DetailLevel level = currentLevel();
		if (cleared || level == null || decoder == null || getWidth() == 0) return;
		float ratio = (float) (getScale() / level.scale);
		int colMax = (int) Math.ceil(baseWidth * level.scale / TILE_SIZE) - 1;
		int rowMax = (int) Math.ceil(baseHeight * level.scale / TILE_SIZE) - 1;
		int firstCol = (int) (getScrollX() / ratio / TILE_SIZE), lastCol = Math.min(colMax, (int) ((getScrollX() + getWidth()) / ratio / TILE_SIZE));
		int firstRow = (int) (getScrollY() / ratio / TILE_SIZE), lastRow = Math.min(rowMax, (int) ((getScrollY() + getHeight()) / ratio / TILE_SIZE));
		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				final int c = col, r = row;
				final String url = level.pattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row));
				if (tiles.containsKey(url) || !pending.add(url)) continue;
				executor.execute(new Runnable() {
					public void run() {
						final Bitmap bitmap = decoder.decode(url, getContext());
						post(new Runnable() {
							public void run() {
								pending.remove(url);
								if (bitmap != null && levels.contains(level) && !cleared) {
									tiles.put(url, new Tile(level, c, r, bitmap));
									invalidate();
								}
							}
						});
					}
				});
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DetailLevel level = currentLevel();
		if (level == null) return;
		double s = getScale();
		if (!level.downsample.equals(downsampleName)) {
			downsampleName = level.downsample;
			try {
				downsample = BitmapFactory.decodeStream(getContext().getAssets().open(level.downsample));
			} catch (IOException e) {
				Log.e("TileView", "no downsample " + level.downsample);
				downsample = null;
			}
		}
		if (downsample != null) {
			dst.set(0, 0, (int) (baseWidth * s), (int) (baseHeight * s));
			canvas.drawBitmap(downsample, null, dst, null);
		}
		float size = (float) (TILE_SIZE * s / level.scale);
		for (Tile tile : tiles.values()) {
			if (tile.level != level) continue;
			src.set(0, 0, tile.bitmap.getWidth(), tile.bitmap.getHeight());
			dst.set((int) (tile.col * size), (int) (tile.row * size), (int) ((tile.col + 1) * size), (int) ((tile.row + 1) * size));
			canvas.drawBitmap(tile.bitmap, src, dst, null);
		}
	}
}
