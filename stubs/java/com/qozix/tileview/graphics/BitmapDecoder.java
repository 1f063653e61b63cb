// Small replacement for TileView 1.x: turns a tile's file name (here a URL) into a bitmap.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapDecoder {
	Bitmap decode(String fileName, Context context);
}
