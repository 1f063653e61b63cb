// Small replacement for Dailymotion's web SDK player view: a WebView that loads the embed player.
package com.dailymotion.websdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DMWebVideoView extends WebView {

	private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";

	public DMWebVideoView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}

	public DMWebVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
	}

	public void setVideoId(String videoId) {
		loadUrl(EMBED_URL + videoId + "?autoplay=1");
	}
}
