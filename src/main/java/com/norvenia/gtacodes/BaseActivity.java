/*
 * Base for screens that share a header menu. A subclass passes its layout to the two-argument
 * onCreate, which loads the fonts, gives EasyTracker its context and, if the layout has a
 * headerLayout, inflates the menu and wires its buttons. Menu buttons call switchContent, which
 * finishes this screen and starts the target activity. activeMenu highlights the current button by
 * building view ids from the page name. onStart and onStop report the screen to EasyTracker.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Locale;

public class BaseActivity extends FragmentActivity {
	
	AQuery aq;
	Activity activity;
	/**
	 * activePage is the menu button now highlighted, with sub-pages folded into "plus".
	 * activeRealPage is the last name given to activeMenu, and it is what the plus dialog
	 * receives.
	 */
	String activePage = "", activeRealPage = "";
	public Typeface fontGothamMedium, fontGothamUltra, fontGothamBold;
	Globals g;
	private InterstitialAd mInterstitialAd; 
	
	/**
	 * This does not override onCreate(Bundle), so a subclass must call it from its own onCreate
	 * before it uses aq, g or the fonts.
	 */
	public void onCreate(Bundle savedInstanceState, int layoutRid) {
	    super.onCreate(savedInstanceState);
	    
	    activity = this;
	    
	    setContentView(layoutRid);
	    aq = new AQuery(this);
	    // The cast only works if the manifest names Globals as the application class; otherwise it
	    // throws ClassCastException.
	    g = (Globals) this.getApplication();
	    
	    fontGothamMedium = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
	    fontGothamUltra = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Ultra.otf");
	    fontGothamBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold.otf");	    
	    
	    EasyTracker.getInstance().setContext(this);
	    
	   
	    // Screens without a headerLayout skip all menu wiring, so their menu ids do not exist when
	    // activeMenu looks them up.
	    if (aq.id(R.id.headerLayout).isExist()){
		    View header = getLayoutInflater().inflate(R.layout.header_menu, null);
			((RelativeLayout) aq.id(R.id.headerLayout).getView()).addView(header);
		    
		    aq.id(R.id.imageLogo).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		    
		    
		    // With a French locale the news button is wired and videos is reached through the plus
		    // dialog, which matches the remapping in activeMenu. In any other locale the videos
		    // button is wired instead.
		    if (Locale.getDefault().getLanguage().equals("fr")){
		    	aq.id(R.id.btn_menu_actus).typeface(fontGothamBold);
		    	aq.id(R.id.btn_menu_actus).text(aq.id(R.id.btn_menu_actus).getText().toString().toUpperCase());
		    
			    aq.id(R.id.btn_menu_actus).clicked(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switchContent("actus");		
					}
				});
			    
		    }else{
		    	aq.id(R.id.btn_menu_videos).typeface(fontGothamBold);
		    	aq.id(R.id.btn_menu_videos).text(aq.id(R.id.btn_menu_videos).getText().toString().toUpperCase());
		    
			    aq.id(R.id.btn_menu_videos).clicked(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switchContent("videos");		
					}
				});
			    
		    }
		    
		    
		    aq.id(R.id.btn_menu_codes).typeface(fontGothamBold);
	    	aq.id(R.id.btn_menu_codes).text(aq.id(R.id.btn_menu_codes).getText().toString().toUpperCase());
	    
		    aq.id(R.id.btn_menu_codes).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchContent("codes");		
				}
			});
		    
		    
		    aq.id(R.id.btn_menu_map).typeface(fontGothamBold);
	    	aq.id(R.id.btn_menu_map).text(aq.id(R.id.btn_menu_map).getText().toString().toUpperCase());
	    
		    aq.id(R.id.btn_menu_map).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchContent("map");		
				}
			});
		    
		    
		    aq.id(R.id.btn_menu_plus).typeface(fontGothamBold);
	    	aq.id(R.id.btn_menu_plus).text(aq.id(R.id.btn_menu_plus).getText().toString().toUpperCase());
	    
		    aq.id(R.id.btn_menu_plus).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final HashMap<String, String> messageObj = new HashMap<String, String>();
					messageObj.put("activePage", activeRealPage);
					
					final OverlayDialog popup = new OverlayDialog(activity, "plus", messageObj);
					popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// launchPlus must be non-null when the dialog closes. If it matches
							// none of the three names, the current screen stays.
							if (popup.launchPlus.equals("videos")) switchContent("videos");		
							if (popup.launchPlus.equals("bawsaq")) switchContent("bawsaq");
							if (popup.launchPlus.equals("checklist")) switchContent("checklist");
						}
					});
					popup.show();	
					
				}
			});    
	    }
	    
	}
	
	public void switchContent(String type){
		Class<?> class2Launch = MainActivity.class;
		// The target activity starts right after finish(). Together with
		// FLAG_ACTIVITY_NO_ANIMATION and overridePendingTransition(0, 0), this replaces the screen
		// with no transition. Every type except "codes" goes to MainActivity, which gets the type
		// under the FragmentToLaunch key.
		finish();
		
		if (type.equals("codes")) class2Launch = CodeMainActivity.class;
		
		Bundle b = new Bundle();
		b.putString("com.norvenia.gtacodes.FragmentToLaunch", type);

		Intent slideactivity = new Intent(this.getBaseContext(),class2Launch);
		slideactivity.putExtras(b);
		slideactivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(slideactivity);
		overridePendingTransition(0, 0); 		
	}
	
	public void activeMenu(String type){
		
		Log.d("activeMenu", activePage+" > "+type);
		
		// Pages without their own button map to "plus". For example, activeMenu("checklist") while
		// activePage is "codes" sets activeRealPage to "checklist" and type to "plus". The codes
		// button is then reset and the plus button is highlighted.
		activeRealPage = type;
		if (type.equals("bawsaq")){
			if (activePage.equals("bawsaq")) activePage = "";
			type = "plus";
		}
		
		if (Locale.getDefault().getLanguage().equals("fr") && type.equals("videos")){
			if (activePage.equals("videos")) activePage = "";
			type = "plus";
		}
		if (type.equals("checklist")){
			if (activePage.equals("checklist")) activePage = "";
			type = "plus";
		}
		
		if (type.equals("vehicle")){
			if (activePage.equals("vehicle")) activePage = "";
			type = "plus";
		}
		
		
		
		// The old button is reset only when a different one was lit. Ids are resolved by name, so
		// each page needs views named bg_menu_, btn_menu_ and picto_menu_on_ plus the page name. A
		// missing one resolves to 0.
		if (!type.equals(activePage) && !activePage.equals("")){
			int bg = activity.getResources().getIdentifier("bg_menu_"+activePage, "id", activity.getPackageName());
			int btn = activity.getResources().getIdentifier("btn_menu_"+activePage, "id", activity.getPackageName());
			int picto = activity.getResources().getIdentifier("picto_menu_on_"+activePage, "id", activity.getPackageName());
			
			aq.id(bg).backgroundColor(getResources().getColor(R.color.clear));
			aq.id(btn).getButton().setTextColor(getResources().getColor(R.color.white));
			aq.id(picto).invisible();
		}
		activePage = type;

		
		if (!activePage.equals("")){
			
			int bg = activity.getResources().getIdentifier("bg_menu_"+type, "id", activity.getPackageName());
			int btn = activity.getResources().getIdentifier("btn_menu_"+type, "id", activity.getPackageName());
			int picto = activity.getResources().getIdentifier("picto_menu_on_"+type, "id", activity.getPackageName());
			
			aq.id(bg).backgroundColor(getResources().getColor(R.color.vert));
			aq.id(btn).getButton().setTextColor(getResources().getColor(R.color.vert_menu));
			aq.id(picto).visible();
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart.
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	    
	    // Only logs when this activity is the last one in its task.
	    if (isTaskRoot()){
	    	Log.d("onDestroy", "clean Cache");
	    }
	}
	
}
