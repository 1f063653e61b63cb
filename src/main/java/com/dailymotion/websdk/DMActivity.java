/*
 * Plays one video in a DMWebVideoView and shows, around it, the video's comment and like counts, a
 * back button, an options popup and a banner ad. onCreate copies the intent extras into fields,
 * and the click handlers read those fields later, so the popup always uses the values captured at
 * creation. The lifecycle callbacks pass save, resume, pause and destroy on to the video view.
 * Pause and destroy call the WebView methods by reflection and ignore any reflective failure. The
 * on-screen back button and the hardware back key both stop loading and finish the activity.
 */
package com.dailymotion.websdk;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norvenia.gtacodes.OverlayDialog;
import com.norvenia.gtacodes.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class DMActivity extends Activity {

	AQuery aq;
	Activity activity;
	private DMWebVideoView mVideoView;
	/**
	 * These empty defaults are replaced in onCreate by Bundle.getString, which returns null for
	 * any key the intent did not supply.
	 */
	String videoId = "";
	String videoTitle = "";
	String videoUrl = "";
	String nbComments = "";
	String nbLikes = "";
	String nbShares = "";
	String txtShare = "";
	private Typeface fontGothamBold;
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The anonymous listeners below use this field to hand the activity to OverlayDialog,
		// because inside them the plain this refers to the listener.
		activity = this;
		setContentView(R.layout.dm_webvideoview);
		EasyTracker.getInstance().setContext(DMActivity.this);
		Log.d("Loading Video", videoId + " : DM");
		fontGothamBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold.otf");
	
		mVideoView = (DMWebVideoView) findViewById(R.id.dmWebVideoView);
	
	    aq = new AQuery(this);
	    Bundle extras = getIntent().getExtras();
	    videoId = extras.getString("com.norvenia.gtacodes.Id");
	    videoTitle = extras.getString("com.norvenia.gtacodes.Title");
	    videoUrl = extras.getString("com.norvenia.gtacodes.Url");
	    nbComments = extras.getString("com.norvenia.gtacodes.nbComments");
	    nbLikes = extras.getString("com.norvenia.gtacodes.nbLikes");
	    nbShares = extras.getString("com.norvenia.gtacodes.nbShares");
	    txtShare = extras.getString("com.norvenia.gtacodes.txtShare");
	    

	    // With nbComments "12" and nbLikes "30", this shows "12 " plus the short comments string
	    // plus " - 30 likes", set in the bold font.
	    aq.id(R.id.extras).text(nbComments + " " + getString(R.string.commentairesShort) + " - " + nbLikes + " likes").typeface(fontGothamBold);
		
	    aq.id(R.id.btnRetour).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				mVideoView.loadUrl("");
				mVideoView.stopLoading();
				finish();					
			}
		});
	    
	    // The options area fires a click on btnOptions, so both views open the same popup through
	    // a single handler.
	    aq.id(R.id.options).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aq.id(R.id.btnOptions).click();	
			}
		});
	    
	    aq.id(R.id.btnOptions).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// On lance la popup partagée
		    	HashMap<String, String> videoData = new HashMap<String, String>();
		    	// The map holds the video's title, id, counts and share text, which the "options"
		    	// OverlayDialog receives as its data.
		    	videoData.put("type", "videos");
				videoData.put("categorie", getString(R.string.videos));
		    	videoData.put("title", videoTitle);
		    	videoData.put("related_id", videoId);
		    	videoData.put("nbComments", nbComments);
		    	videoData.put("nbShares", nbShares);
		    	videoData.put("nbLikes", nbLikes);
		    	videoData.put("txtShare", txtShare);
		    	OverlayDialog popupDialog = new OverlayDialog(activity, "options", videoData);
		    	popupDialog.show();
			}
		});
	    
	    // Create an ad.
	    adView = new AdView(this);
	    adView.setAdSize(AdSize.SMART_BANNER);
	    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

	 // Add the AdView to the view hierarchy. The view will have no size until the ad is loaded.
	 FrameLayout layout = (FrameLayout) findViewById(R.id.ad_layout);
	 layout.addView(adView);

	    // Create an ad request.
	 AdRequest adRequest = new AdRequest.Builder().build();

	 // Start loading the ad.
	 adView.loadAd(adRequest);
	 
	    // On a fresh start the video is loaded from the id in the extras; when the activity is
	    // recreated, the view's state saved in onSaveInstanceState is restored instead and
	    // setVideoId is not called.
	    if (savedInstanceState == null) {
	    	mVideoView.setVideoId(videoId);
	    } else {
	    	mVideoView.restoreState(savedInstanceState);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	        Log.d("onSaveInstanceState","onSaveInstanceState WebView");
	        if (mVideoView != null) {
	                // The view's state is written into outState before super runs, so it ends up
	                // in the same bundle that onCreate later receives.
	                mVideoView.saveState(outState);
	        }
	        super.onSaveInstanceState(outState);
	};

	/**
	 * Calls WebView.destroy() on the video view through reflection.
	 */
	@Override
	public void onDestroy() {
	        super.onDestroy();
	        adView.destroy();
	        if (mVideoView != null) {
	                try {
	                        // WebView.destroy is looked up by name and called on the view. Every
	                        // reflective failure is swallowed, so if the method is missing nothing
	                        // happens. super.onDestroy has already run at this point.
	                        final Method method = Class.forName("android.webkit.WebView").getMethod("destroy", (Class[]) null);
	                        method.invoke(mVideoView, (Object[]) null);
	                } catch (ClassNotFoundException e) {
	                } catch (NoSuchMethodException e) {
	                } catch (IllegalAccessException e) {
	                } catch (InvocationTargetException e) {
	                }
	        }
	}

	@Override
	public void onResume() {
	        super.onResume();
	        // Resume calls the view's onResume directly, while onPause below reaches
	        // WebView.onPause by reflection.
	        mVideoView.onResume();
	}

	@Override
	public void onPause() {
	        super.onPause();
	        Log.d("onPause","onPause DMFragement");
	        if (mVideoView != null) {
	                try {
	                        // This uses the same reflective pattern as onDestroy, and any lookup
	                        // or invocation failure is silently ignored.
	                        final Method method = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
	                        method.invoke(mVideoView, (Object[]) null);
	                } catch (ClassNotFoundException e) {
	                } catch (NoSuchMethodException e) {
	                } catch (IllegalAccessException e) {
	                } catch (InvocationTargetException e) {
	                }
	        }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

	  // On back, loading is stopped and finish is called, but the event still falls through to
	  // super.onKeyDown. Every other key goes straight to super.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
		  Log.d("KEY", "BACK pressed");
		  mVideoView.loadUrl("");
		  mVideoView.stopLoading();
		  finish();
	  }
	  return super.onKeyDown(keyCode, event);
	}

}
