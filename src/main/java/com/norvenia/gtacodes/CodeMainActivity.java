/*
 * Shows game cheat codes for a chosen console in four swipeable pages (Armes, Perso, Vehicules,
 * Divers), with console button names drawn as small images. The platform spinner saves the choice
 * in the default preferences and calls getJson, which downloads the platform's JSON or, offline,
 * reads the copy saved from the last download. parseCode turns each JSON section into codeItem
 * rows, rebuilds the pager adapter and closes the progress dialog that getJson opened. The section
 * buttons, the pager's page listener and activeSousMenu keep the highlighted button and the
 * current page in step, with codeType holding the section shown.
 */
package com.norvenia.gtacodes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeMainActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Created and shown by getJson and dismissed at the end of parseCode, so parseCode must not
	 * run before getJson.
	 */
	public ProgressDialog progressDialog;
	private ViewPagerAdapter mSectionsPagerAdapter;
	private CodeListFragment.codeListAdapter adapter;
	/**
	 * Cache of decoded button images keyed by asset path, filled by myGetDrawable so each image
	 * file is decoded at most once per activity.
	 */
	HashMap<String, Drawable> drawableStore = new HashMap<String, Drawable>();
	/**
	 * Platform key ("PS3", "PS4", "Xbox360", "XboxOne" or "PC"); it selects the download URL, the
	 * cache file and the image set, and is passed to each page fragment.
	 */
	private String plateforme;
	/**
	 * Section currently highlighted and shown; activeSousMenu updates it and parseCode reads it to
	 * return to the same page after a reload.
	 */
	private String codeType = "Armes";
	/**
	 * Section name to parsed codes, replaced by a new empty map on each getJson call and filled by
	 * parseCode.
	 */
	HashMap<String, ArrayList<codeItem>> codesList;
	/**
	 * Set by getJson and read by parseCode, so the reply is saved under the current platform's
	 * file name, for example "codePS4.json".
	 */
	String cachedFilename;
	AdView adView;
	
	
	private ListView list;
	/**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.code_frame_content);
		activeMenu("codes");
		Log.d("CodeMainActivity", "onCreate()");
		
		SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "PS3" when no platform was ever saved.
        plateforme = preferences.getString("plateforme_choice", "PS3");
		
		// Set up the view pager.
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			public void onPageScrollStateChanged(int arg0) {
				
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			// Keeps the highlighted section button in step when the user swipes instead of tapping
			// a button.
			public void onPageSelected(int pos) {
				switch (pos) {
		        case 0:
		            activeSousMenu("Armes");
		            break;
		        case 1:
		        	activeSousMenu("Perso");
		            break;
		        case 2:
		        	activeSousMenu("Vehicules");
		            break;
		        case 3:
		        	activeSousMenu("Divers");
		            break;
		        }
				
			}
			
			
			
		});
		
		spinnerPlateforme = (Spinner) findViewById(R.id.spinnerPlateforme);

		// Spinner click listener
		if(savedInstanceState == null)
		  spinnerPlateforme.setOnItemSelectedListener(this);

		// Spinner Drop down elements
		ArrayList<String> plateformeList = new ArrayList<String>();
		plateformeList.add("PS3");
		plateformeList.add("PS4");
		plateformeList.add("XBOX 360");
		plateformeList.add("XBOX One");
		plateformeList.add("PC");
 
		// Creating adapter for spinner
		spinnerAdapter dataAdapter = new spinnerAdapter(this, R.layout.type_spinner, plateformeList);
 
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 
		// attaching data adapter to spinner
		spinnerPlateforme.setAdapter(dataAdapter);
		
		// Maps the saved key back to its spinner row; the keys match those written by
		// onItemSelected, not the displayed labels such as "XBOX 360".
		if(plateforme.equals("PS3"))
			spinnerPlateforme.setSelection(0);
		else if(plateforme.equals("PS4"))
			spinnerPlateforme.setSelection(1);
		else if(plateforme.equals("Xbox360"))
			spinnerPlateforme.setSelection(2);
		else if(plateforme.equals("XboxOne"))
			spinnerPlateforme.setSelection(3);
		else if(plateforme.equals("PC"))
			spinnerPlateforme.setSelection(4);
		
		if(savedInstanceState != null)
			spinnerPlateforme.setOnItemSelectedListener(this);
		
		// Must be loaded before activeSousMenu runs, since that method draws this image under the
		// highlighted button.
		menuSelectedDrawable = getResources().getDrawable(R.drawable.menu_selector_vert);
		
		// codeType still equals its initial "Armes" here, so only the highlighting step of
		// activeSousMenu runs.
		activeSousMenu(codeType);
		
		// Applies the Gotham font and upper-cases each section button's own label, keeping the
		// label text from the layout.
		aq.id(R.id.btn_code_Armes).typeface(fontGothamMedium).text(aq.id(R.id.btn_code_Armes).getText().toString().toUpperCase());
		aq.id(R.id.btn_code_Perso).typeface(fontGothamMedium).text(aq.id(R.id.btn_code_Perso).getText().toString().toUpperCase());
		aq.id(R.id.btn_code_Vehicules).typeface(fontGothamMedium).text(aq.id(R.id.btn_code_Vehicules).getText().toString().toUpperCase());
		aq.id(R.id.btn_code_Divers).typeface(fontGothamMedium).text(aq.id(R.id.btn_code_Divers).getText().toString().toUpperCase());
		
		aq.id(R.id.btn_code_Armes).clicked(new View.OnClickListener() { // Code pour définir l'action à exécuter de chaque menu
            public void onClick(final View v) {
            	activeSousMenu("Armes");
            	mViewPager.setCurrentItem(0);
            }
        });
		aq.id(R.id.btn_code_Perso).clicked(new View.OnClickListener() { // Code pour définir l'action à exécuter de chaque menu
            public void onClick(final View v) {
            	activeSousMenu("Perso");
            	mViewPager.setCurrentItem(1);
            }
        });
		aq.id(R.id.btn_code_Vehicules).clicked(new View.OnClickListener() { // Code pour définir l'action à exécuter de chaque menu
            public void onClick(final View v) {
            	activeSousMenu("Vehicules");
            	mViewPager.setCurrentItem(2);
            }
        });
		aq.id(R.id.btn_code_Divers).clicked(new View.OnClickListener() { // Code pour définir l'action à exécuter de chaque menu
            public void onClick(final View v) {
            	activeSousMenu("Divers");
            	mViewPager.setCurrentItem(3);
            }
        });
		
		
		Log.d("adView", "on load");
		// Builds a smart banner in code, puts it into the ad_layout frame and starts an
		// asynchronous load; onDestroy releases it.
		adView = new AdView(this);
	    adView.setAdSize(AdSize.SMART_BANNER);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	 
	    FrameLayout layout = (FrameLayout)findViewById(R.id.ad_layout);
	    layout.addView(adView);
	 
	    AdRequest adRequest = new AdRequest.Builder()
	        .build();
	 
	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed before the activity's own teardown.
		adView.destroy();
		super.onDestroy();
	}

	// Nothing is saved: the state is rebuilt from the preferences
	@Override
    protected void onSaveInstanceState(Bundle outState) {}

	/**
	 * Loads an image from the assets folder, returning the cached Drawable when one exists. The
	 * bitmap's density is set to the screen's, so the BitmapDrawable keeps the bitmap's pixel size
	 * instead of scaling it. On an IOException the stack trace is printed, nothing is cached and
	 * null is returned.
	 */
	public Drawable myGetDrawable(String path)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Drawable d = drawableStore.get(path);
		
		if(d == null)
		{
			try {
				InputStream in = getAssets().open(path);
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				bmp.setDensity(dm.densityDpi);
				d = new BitmapDrawable(getResources(), bmp);
				drawableStore.put(path, d);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return d;
	}
	
	private Drawable menuSelectedDrawable;
	
	/**
	 * Moves the highlight from the section in codeType to the given one. The buttons are found by
	 * the resource name "btn_code_" plus the section, so type must be a section whose button id
	 * exists in the layout. The old button gets the vert_menu color, no padding and no drawable;
	 * the new one gets white text, a top padding of 8 and menuSelectedDrawable under it.
	 */
	public void activeSousMenu(String type) {
		if(!type.equals(this.codeType)) {
			int btn = getResources().getIdentifier("btn_code_"+this.codeType,"id",getPackageName());
			
			aq.id(btn).getButton().setTextColor(getResources().getColor(R.color.vert_menu));
			
			aq.id(btn).getButton().setPadding(0, 0, 0, 0);
		    aq.id(btn).getButton().setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);
		    
		    this.codeType = type;
		}
		int btn = getResources().getIdentifier("btn_code_"+type,"id",getPackageName());
		
		aq.id(btn).getButton().setTextColor(getResources().getColor(R.color.white));

		aq.id(btn).getButton().setPadding(0, 8, 0, 0);
	    aq.id(btn).getButton().setCompoundDrawablesWithIntrinsicBounds(null,
				null, null, menuSelectedDrawable);
	}
	
	Spinner spinnerPlateforme;
	
	/**
	 * Starts a load for the current platform and always ends in parseCode, either through the
	 * AQuery callback or directly when reading the offline copy.
	 */
	public void getJson() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		codesList = new HashMap<String, ArrayList<codeItem>>();
		
		cachedFilename = "code"+plateforme+".json";
		if(g.getConnexionInternet()) {
			String url = "http://games.example/static/gta/codes.php?plateforme=" + plateforme + "&lang=" + Locale.getDefault().getLanguage();
			Log.d("url", "loadCode "+url);

			// AQuery finds the callback by the name "parseCode" on this activity, so that method's
			// name and its (String, JSONObject, AjaxStatus) parameters must stay as they are.
			aq.ajax(url, JSONObject.class, 60L, this,"parseCode");
		}else{
			// Offline: read the cached copy of the last download
			try {
				FileInputStream in = openFileInput(cachedFilename);
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder sb = new StringBuilder();
				String line;
				
				// Lines are joined without separators, which still gives valid JSON text.
				while ((line = bufferedReader.readLine()) != null) {
	                sb.append(line);
	            }
				bufferedReader.close();
				
				// An empty URL and a null status mark a local read, so parseCode skips its URL
				// check.
				parseCode("", new JSONObject(sb.toString()), null);
			} catch (Exception e) {
				e.printStackTrace();
				// No readable copy: shown as a failed download
				parseCode("", null, null);
			}
		}
	}

	/**
	 * For each top-level key of the JSON, such as "Armes", reads the array of code objects into
	 * codeItem rows and stores them in codesList under that key. A null json makes json.keys()
	 * throw; the catch below takes it, and the pages are built with an empty map.
	 */
	public void parseCode(String url,  JSONObject json, AjaxStatus status) {
		// A reply for a platform that is no longer selected is dropped: the reply for the
		// selected one follows.
		if(status != null && !url.contains("plateforme=" + plateforme + "&")) return;
		// Only a downloaded reply is written back to the cache file; a copy read from that file is
		// not rewritten.
		if(g.getConnexionInternet() && json != null) {
			String string = json.toString();
			FileOutputStream outputStream;
			try {
			  outputStream = openFileOutput(cachedFilename, Context.MODE_PRIVATE);
			  outputStream.write(string.getBytes());
			  outputStream.close();
			} catch (Exception e) {
			  e.printStackTrace();
			}
		}
		
		try {
        	Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String nodeName = iter.next();
				JSONArray entries = json.getJSONArray(nodeName);
				
				Log.d("Message", "loadCode "+codesList+" : "+entries.length());
				
				ArrayList<codeItem> codeList = new ArrayList<codeItem>();
				for (int i = 0; i < entries.length(); i++) {
					JSONObject jObj = entries.getJSONObject(i);
					
					
					// Replaces direction words and arrows with image tags before the
					// platform-specific buttons. Example: "Haut  Bas" becomes "<img
					// src='fleche_up.png' />  <img src='fleche_down.png' />".
					String html = jObj.get("code").toString()
							.replace("Bas", "<img src='fleche_down.png' />")
							.replace("Haut", "<img src='fleche_up.png' />")
							.replace("←", "<img src='fleche_gauche.png' />")
							.replace("→", "<img src='fleche_droite.png' />");
					
					// PS4 uses the same button names as PS3 and XboxOne the same as Xbox360; for
					// PC only the direction arrows are turned into images.
					if(plateforme.equals("PS3") || plateforme.equals("PS4")) {
						html = html.replace("■", "<img src='Carre.png' />")
							.replace("O", "<img src='Rond.png' />")
							.replace("▲", "<img src='triangle.png' />")
							.replace("X", "<img src='X.png' />")
							.replace("L1", "<img src='L1.png' />")
							.replace("L2", "<img src='L2.png' />")
							.replace("R1", "<img src='R1.png' />")
							.replace("R2", "<img src='R2.png' />");
					}else if(plateforme.equals("Xbox360") || plateforme.equals("XboxOne")){
						html = html.replace("RB", "<img src='R.png' />")
							.replace("RT", "<img src='RT.png' />")
							.replace("LB", "<img src='L.png' />")
							.replace("LT", "<img src='LT.png' />")
							.replace("Y", "<img src='Y.png' />")
							.replace("A", "<img src='A.png' />")
							.replace("B", "<img src='B.png' />")
							.replace("X", "<img src='X.png' />");
					}
					
					// Adds a comma between two images separated by two spaces, and a final period.
					// The example above ends up as "...up.png' />,  <img src='fleche_down.png'
					// />.".
					html = html.replace("/>  <", "/>,  <");
					html += ".";
					
					
					// Html.fromHtml asks this getter for each img tag; the src value is looked up
					// under "touches/ps3/" or "touches/xbox360/", since PS4 shares the PS3 images
					// and XboxOne the Xbox360 ones.
					Spanned spanned = Html.fromHtml(html, new Html.ImageGetter() {

					    public Drawable getDrawable(String source) {
					    	String path = "";
							if(plateforme.equals("Xbox360"))
								path = "xbox360";
							else if(plateforme.equals("XboxOne"))
								path = "xbox360";
							else if(plateforme.equals("PS3"))
								path = "ps3";
							else if(plateforme.equals("PS4"))
								path = "ps3";
							Drawable d = myGetDrawable("touches/"+path+"/"+source);
					        
							// ImageSpan needs bounds; they are set to the image's own size so each
							// button image is drawn as it is.
							d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							
					        return d;
					    }
					}, null);
					codeItem item = new codeItem();
					// Id built from the section and the row index, for example "Armes_0" for the
					// first weapons code.
					item.id = nodeName+"_"+i;
					item.title = jObj.get("title").toString();
					item.code = spanned;
					// Keeps the raw code text alongside the styled version.
					item.codeTxt = jObj.get("code").toString();
					item.commentaire = jObj.get("commentaire").toString();
					// The counts stay as the strings read from the JSON.
					item.nbComments = jObj.get("nbComments").toString();
					item.nbLikes = jObj.get("nbLikes").toString();
					item.nbShares = jObj.get("nbShares").toString();
					item.plateform = plateforme;
					codeList.add(item);
				}
				Log.d("count", "Il y a "+codeList.size()+" pour "+nodeName);
				codesList.put(nodeName, codeList);
				
		    }
			
		} catch (Throwable e) {
            e.printStackTrace();
        }
		
		// A new adapter is built after each load, so the pages are rebuilt from the new codesList
		// rather than kept from the previous platform.
		mSectionsPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// "Armes" is page 0, which a new adapter starts on, so it needs no call.
		if(codeType.equals("Perso"))
			mViewPager.setCurrentItem(1);
		else if(codeType.equals("Vehicules"))
			mViewPager.setCurrentItem(2);
		else if(codeType.equals("Divers"))
			mViewPager.setCurrentItem(3);
		
		progressDialog.dismiss();
	}
	
	/**
	 * One code entry as shown by CodeListFragment; fields are filled in parseCode.
	 */
	public class codeItem {
		public String id;
		public String title;
		public Spanned code;
		public String codeTxt;
		public String commentaire;
		public String nbComments;
		public String nbLikes;
		public String nbShares;
		public String plateform;
	}
	
	
	/**
	 * Spinner adapter whose closed view uses the Gotham font at size 10 in the vert_menu color;
	 * getDropDownView is not overridden, so the open list uses the drop-down layout set in
	 * onCreate.
	 */
	public class spinnerAdapter extends ArrayAdapter<String> {
		Typeface tf;
		int recurso;
		public spinnerAdapter(Context _context, int _resource, List<String> _items) {
			super(_context, _resource, _items);
			recurso=_resource;
			tf = fontGothamMedium;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			((TextView) v).setTypeface(tf);
			((TextView)v).setTextSize(10);
			((TextView)v).setTextColor(v.getResources().getColor(R.color.vert_menu));
			return v;
		}
	}
	
	/**
	 * Back moves one page left, for example from Vehicules (2) to Perso (1), and only leaves the
	 * activity from the first page.
	 */
	public void onBackPressed() {
		if(mViewPager.getCurrentItem() == 0)
			super.onBackPressed();
		else
			mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
	}

	/**
	 * Maps the spinner row to the platform key, saves it under "plateforme_choice" so the next
	 * onCreate selects it again, and reloads the codes. Positions 0 to 4 follow the order of the
	 * list built in onCreate.
	 */
	@Override
	public void onItemSelected(AdapterView<?> main, View view, int position,
			long Id) {
		// On selecting a spinner item
		if (position == 0) {
			plateforme = "PS3";
			
			SharedPreferences preferences;
	        // To access the default shared preferences file
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // create a SharedPreferences.Editor for editing
	        SharedPreferences.Editor editor = preferences.edit();
	        // put the key-value pair into SharedPreferences
	        editor.putString("plateforme_choice", plateforme);
	        // write changes to storage
	        editor.commit();
			
			// The preference is committed before the download starts, so the choice is kept even
			// if the load fails.
			getJson();
			
		} else if (position == 1) {
			plateforme = "PS4";
			
			SharedPreferences preferences;
	        // To access the default shared preferences file
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // create a SharedPreferences.Editor for editing
	        SharedPreferences.Editor editor = preferences.edit();
	        // put the key-value pair into SharedPreferences
	        editor.putString("plateforme_choice", plateforme);
	        // write changes to storage
	        editor.commit();
	        
			getJson();
		} else if (position == 2) {
			plateforme = "Xbox360";
			
			SharedPreferences preferences;
	        // To access the default shared preferences file
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // create a SharedPreferences.Editor for editing
	        SharedPreferences.Editor editor = preferences.edit();
	        // put the key-value pair into SharedPreferences
	        editor.putString("plateforme_choice", plateforme);
	        // write changes to storage
	        editor.commit();
			
			getJson();
		}else if (position == 3) {
			plateforme = "XboxOne";
			
			SharedPreferences preferences;
	        // To access the default shared preferences file
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // create a SharedPreferences.Editor for editing
	        SharedPreferences.Editor editor = preferences.edit();
	        // put the key-value pair into SharedPreferences
	        editor.putString("plateforme_choice", plateforme);
	        // write changes to storage
	        editor.commit();
	        
			getJson();
		}else if (position == 4) {
			plateforme = "PC";
			
			SharedPreferences preferences;
	        // To access the default shared preferences file
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // create a SharedPreferences.Editor for editing
	        SharedPreferences.Editor editor = preferences.edit();
	        // put the key-value pair into SharedPreferences
	        editor.putString("plateforme_choice", plateforme);
	        // write changes to storage
	        editor.commit();
			
			getJson();
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pages 0 to 3 map to the section keys of the JSON; a key missing from the reply gives the
         * fragment a null list.
         */
        @Override
        public Fragment getItem(int pos) {
            Fragment result = null;
            switch (pos) {
                case 0:
                    result = new CodeListFragment(codesList.get("Armes"), "Armes", plateforme);
                    break;
                case 1:
                	result = new CodeListFragment(codesList.get("Perso"), "Perso", plateforme);
                    break;
                case 2:
                	result = new CodeListFragment(codesList.get("Vehicules"), "Vehicules", plateforme);
                    break;
                case 3:
                	result = new CodeListFragment(codesList.get("Divers"), "Divers", plateforme);
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            // Fixed to the four sections handled in getItem and in the page listener.
            return 4;
        }
    }
    
    /**
     * Shrinks and fades pages as they leave the center. A position of 0 is the centered page, and
     * -1 or 1 is one full page away; pages beyond that are made fully transparent.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * Smallest scale reached, at a distance of 0.15 pages or more from the center.
         */
        private float MIN_SCALE = 0.85f;
        /**
         * Transparency reached at MIN_SCALE; alpha rises linearly from here to 1 as the scale goes
         * back up to 1.
         */
        private float MIN_ALPHA = 0.5f;
    	
    	public void transformPage(View view, float position) {
    		int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]

                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: at position 0.1 the scale is 0.9; on a 1000 by 1600 page horzMargin is
                // 50 and vertMargin is 80, so the page is shifted by -50 + 40 = -10.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // At position 0.1 the alpha below is 0.5 + (0.9 - 0.85) / 0.15 * 0.5, about 0.67;
                // at 0.5 or more it stays at 0.5.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                        (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
    	}
    }
}
