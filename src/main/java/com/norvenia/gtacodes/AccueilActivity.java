/*
 * Shows the portrait-only home screen: it requests an interstitial ad that displays itself as soon
 * as it loads, and it wires the section buttons. Each button gets a font loaded from assets and
 * uppercased text, and its click passes a code from 1 to 7 to switchFragment. switchFragment maps
 * that code to a string under the extra "com.norvenia.gtacodes.FragmentToLaunch" and starts
 * MainActivity, or CodeMainActivity for code 3. The news button is wired only when the default
 * locale's language is French. When setup finishes, a page view whose path includes the language
 * is sent to analytics.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

public class AccueilActivity extends Activity {

	AQuery aq;
	
	/** The interstitial ad. */
    private InterstitialAd mInterstitialAd;
	
    /**
     * Show the interstitial ad.
     */
    public void showInterstitial() {
	    // Create the interstitial
	    mInterstitialAd = new InterstitialAd(this);
	    // Each call builds a new InterstitialAd and replaces the field, so the listener below
	    // always refers to the most recent ad.
	    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    // The ad is shown as soon as loading finishes, with no user action, and the isLoaded check
	    // guards the show call.
	    mInterstitialAd.setAdListener(new AdListener() {
	      /**
	       * Called when an ad is loaded.
	       */
	      @Override
	      public void onAdLoaded() {
		        if (mInterstitialAd.isLoaded()) {
		          mInterstitialAd.show();
		        }
	      }
	      // Closing the ad does nothing beyond the default, so the user returns to the home screen
	      // and no new ad is requested.
	      @Override
	      public void onAdClosed() {

	      }
	    });
	    // Create ad request.
	    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	  
	    // Begin loading your interstitial.
	    mInterstitialAd.loadAd(adRequestBuilder.build());
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.accueil);

	    // The request starts each time onCreate runs, before any button is wired, so the ad can
	    // appear on top of the home screen while it is still being set up.
	    showInterstitial();
	    aq = new AQuery(this);

	    aq.id(R.id.logoNiooz).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The logo hands a fixed web address to whatever app handles ACTION_VIEW, which
				// leaves this app's task flow.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.example"));
				startActivity(myIntent);						
			}
		});
	    // The tracker's context is set here, before the sendView call at the end of onCreate.
	    EasyTracker.getInstance().setContext(this);
	    
	    // Rendre vocation internationale
        if(Locale.getDefault().getLanguage().equals("fr"))
        {
 		   // Liste battantes des actus
 		   Button btnNews = (Button)findViewById(R.id.btn_news);
 	       // This styling and the click listener apply only inside the French check: for any other
 	       // language, btn_news keeps the layout's text and has no handler.
 	       btnNews.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
 	       // toUpperCase without an argument uses the default locale's case rules.
 	       btnNews.setText(btnNews.getText().toString().toUpperCase());
 	       btnNews.setOnClickListener(new View.OnClickListener() {
 		
 				@Override
 				public void onClick(View v) {
				    switchFragment(1);		    	
 				}
 			});
        }
 		
 		// Liste battantes des videos
 		   Button btnVideos = (Button)findViewById(R.id.btn_videos);
	       // Each button repeats the same three steps, and each one loads the font file from
	       // assets again, which makes seven createFromAsset calls in all.
	       btnVideos.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
	       btnVideos.setText(btnVideos.getText().toString().toUpperCase());
	       btnVideos.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
			        switchFragment(2);	
				}
			});
	       
	    // Liste battantes des codes
		   Button btnCodes = (Button)findViewById(R.id.btn_cheatcodes);
	       btnCodes.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
	       btnCodes.setText(btnCodes.getText().toString().toUpperCase());
	       btnCodes.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
			        switchFragment(3);	
				}
			});
	       
	    // Liste battantes des cartes
			   Button btnCarte = (Button)findViewById(R.id.btn_carte);
		       btnCarte.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
		       btnCarte.setText(btnCarte.getText().toString().toUpperCase());
		       btnCarte.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
				        switchFragment(4);	
					}
				});
		       
		    // Liste battantes des vehicules
				   Button btnVehicles = (Button)findViewById(R.id.btn_vehicles);
			       btnVehicles.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
			       btnVehicles.setText(btnVehicles.getText().toString().toUpperCase());
			       btnVehicles.setOnClickListener(new View.OnClickListener() {
			
						@Override
						public void onClick(View v) {
					        // The codes do not follow the button order: vehicles is 7, stocks 5
					        // and checklist 6. Only the mapping inside switchFragment gives them
					        // meaning.
					        switchFragment(7);	
						}
					});
			       
			    // Liste battantes des bawsaq
					   Button btnStocks = (Button)findViewById(R.id.btn_stocks);
				       btnStocks.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
				       btnStocks.setText(btnStocks.getText().toString().toUpperCase());
				       btnStocks.setOnClickListener(new View.OnClickListener() {
				
							@Override
							public void onClick(View v) {
						        switchFragment(5);	
							}
						});
				       
				    // Liste battantes des checkliste
						   Button btnChecklist = (Button)findViewById(R.id.btn_checklist);
					       btnChecklist.setTypeface(Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Gotham-Black.otf"));
					       btnChecklist.setText(btnChecklist.getText().toString().toUpperCase());
					       btnChecklist.setOnClickListener(new View.OnClickListener() {
					
								@Override
								public void onClick(View v) {
							        switchFragment(6);
								}
							}); 
					       
		   // With default language "en", the page path sent is "/en/Accueil/".
		   GoogleAnalytics.getInstance(this).getDefaultTracker().sendView("/"+Locale.getDefault().getLanguage()+"/Accueil/");
	}

	/**
	 * Each branch builds a new Bundle holding a single string extra and starts a new activity. Any
	 * value outside 1 to 7 matches no branch, so nothing is launched.
	 */
	public void switchFragment(int theView) {
        if(theView==1) {
        	Log.d("click", "lauch actu");
            //on veut afficher les actus
            Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "actus");
            // The intent is built with the base context instead of the activity itself.
            Intent slideactivity = new Intent(getBaseContext(), MainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
            }
        else if (theView==2) {
        	Log.d("click", "lauch video");
            //on veut afficher les vidéos
        	Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "videos");
            Intent slideactivity = new Intent(getBaseContext(), MainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
        }
        else if (theView==3) {
        	Log.d("click", "lauch code");
            //on veut afficher les codes
        	Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "codes");
            // Only the codes screen goes to CodeMainActivity, and the others all go to
            // MainActivity with different extra values.
            Intent slideactivity = new Intent(getBaseContext(), CodeMainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
        }
        else if (theView==4) {
        	Log.d("click", "lauch map");
            //on veut afficher les cartes
        	Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "map");
            Intent slideactivity = new Intent(getBaseContext(), MainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
        }
        else if (theView==5) {
        	Log.d("click", "lauch bawsaq");
            //on veut afficher les bawsaq
        	Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "bawsaq");
            Intent slideactivity = new Intent(getBaseContext(), MainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
        }
        else if (theView==6) {
        	Log.d("click", "lauch checklist");
            //on veut afficher la checklist
        	Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "checklist");
            Intent slideactivity = new Intent(getBaseContext(), MainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
        }
        else if (theView==7) {
        	Log.d("click", "lauch vehicle");
            //on veut afficher les vehicule
        	Bundle b = new Bundle();
            b.putString("com.norvenia.gtacodes.FragmentToLaunch", "vehicle");
            Intent slideactivity = new Intent(getBaseContext(), MainActivity.class);
            slideactivity.putExtras(b);
            startActivity(slideactivity);
        }
    }
}
