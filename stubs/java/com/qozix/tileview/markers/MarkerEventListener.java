// Small replacement for TileView 1.x: told when a marker is tapped.
package com.qozix.tileview.markers;

import android.view.View;

public interface MarkerEventListener {
	void onMarkerTap(View view, int x, int y);
}
