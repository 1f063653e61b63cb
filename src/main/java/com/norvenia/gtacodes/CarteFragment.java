/*
 * Shows a pannable, zoomable tile map with tappable markers in a retained fragment, and lets the
 * user filter markers by category and hide those marked done. On first creation, getJson fetches
 * the marker JSON, or reads the last saved copy when offline, and hands it to loadMarker.
 * loadMarker fills markerList, extends typeList with one entry per category and places the
 * matching markers; after a configuration change these lists come back from the saved Bundle
 * instead. Marker views are added only by placeMarker, which decides from markerTypeSelected,
 * finishedChecked and each marker id's done flag in the default SharedPreferences. Tiles come
 * through myBitmapDecoder, which keeps each downloaded tile in the external cache, and filter
 * choices are persisted to SharedPreferences.
 */
package com.norvenia.gtacodes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapDecoder;
import com.qozix.tileview.markers.MarkerEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the listener for both spinners; onItemSelected tells them apart by the view id of the
 * spinner that fired.
 */
public class CarteFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	
	public Fragment fragment;
    /**
     * One map per marker, with keys id, name (category), type (icon file stem), longitude,
     * latitude, collectible, nbComments and nbLikes. A marker's index here is the position tag its
     * view carries, and onMarkerTap uses it to read the counts back.
     */
    ArrayList< HashMap<String,String> > markerList = new ArrayList<HashMap<String,String>>();
    ProgressDialog progressDialog;
    private Typeface fontGothamMedium;
    private AdView adView; 
    private TileView tileView;
    Spinner spinner, spinnerMap;
    AQuery aq;
    String cachedFilename;
    /**
     * typeList starts with the three fixed filters (all, none, collectibles) at indices 0 to 2,
     * followed by one category name per JSON node, which is why loadMarker offsets its index by 3.
     */
    ArrayList<String> typeList, mapList;
    String markerTypeSelected, mapTypeSelected;
    /**
     * When true, markers flagged done stay on the map with their active icon; when false they are
     * removed from it.
     */
    Boolean finishedChecked;
    View activeView;
    /**
     * Icons decoded from assets, keyed by asset path, so each icon file is decoded once and shared
     * by every marker view of that type.
     */
    HashMap<String,Bitmap> bitmapStore = new HashMap<String,Bitmap>();

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.carte_view, container, false);
    }
	
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.fragment = this;
        progressDialog = new ProgressDialog(getActivity());

        ((MainActivity) getActivity()).activeMenu("map");
        // Keeps the fragment instance, and so its fields, across configuration changes.
        setRetainInstance(true);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        aq = new AQuery(this.getActivity(), tileView);
        fontGothamMedium = ((MainActivity) getActivity()).fontGothamMedium;

        tileView = new TileView(getActivity());
        tileView.setTransitionsEnabled(false);
        tileView.setCacheEnabled(false);
        // Marker positions given to addMarker and moveToAndCenter are read within these relative
        // bounds rather than in pixels, x running from 0 to 1 and y from 0 to -1 across the map.
        tileView.defineRelativeBounds(0, 0, 1, -1);
        // TileView's own cache is disabled just above, so the disk cache in myBitmapDecoder is the
        // only tile cache.
        tileView.setTileDecoder(new myBitmapDecoder());
        tileView.setSize(7936, 7936);
        tileView.setScaleLimits(0d, 3d);
        // Starts at the minimum scale of the limits set just above, so the whole map is shown
        // zoomed out.
        tileView.setScale(0d);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tileView.setLayoutParams(lp);

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.tileLayout);
        layout.addView(tileView);
        
		spinner = (Spinner) getView().findViewById(R.id.spinnerMarkerType);
        spinnerMap = (Spinner) getView().findViewById(R.id.spinnerMapType);
        // No detail levels are added here; they come from onItemSelected for spinnerMap, which the
        // spinner calls with the selection set below.
        spinnerMap.setOnItemSelectedListener(this);
           
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults apply on first launch: all markers, the atlas map, and done markers shown.
        markerTypeSelected = preferences.getString("markerTypeSelected", getResources().getString(R.string.tous));
        mapTypeSelected = preferences.getString("mapTypeSelected", getResources().getString(R.string.atlas));
        finishedChecked = preferences.getBoolean("finishedChecked", true);
        
        mapList = new ArrayList<String>();
        mapList.add(getResources().getString(R.string.atlas));
        mapList.add(getResources().getString(R.string.routes));
        mapList.add(getResources().getString(R.string.satellite));
         
        spinnerAdapter dataMapAdapter = new spinnerAdapter(getActivity(), R.layout.type_spinner, mapList);
        dataMapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMap.setAdapter(dataMapAdapter);
        
        // The saved label is matched against the same localized strings, so any unmatched value,
        // such as a label saved under another language, falls to index 2.
        if(mapTypeSelected.equals(getResources().getString(R.string.atlas))){
            spinnerMap.setSelection(0);	
        }else if(mapTypeSelected.equals(getResources().getString(R.string.routes))){
        	spinnerMap.setSelection(1);	
        }else{
    		spinnerMap.setSelection(2);	
        }

        tileView.addTileViewEventListener(new TileView.TileViewEventListener() {
			@Override public void onDetailLevelChanged() {}
			@Override public void onDoubleTap(int arg0, int arg1) {}
			@Override public void onDrag(int arg0, int arg1) {}
			@Override public void onFingerDown(int arg0, int arg1) {}
			@Override public void onFingerUp(int arg0, int arg1) {}
			@Override public void onFling(int arg0, int arg1, int arg2, int arg3) {}
			@Override public void onFlingComplete(int arg0, int arg1) {}
			@Override public void onPinch(int arg0, int arg1) {}
			@Override public void onPinchComplete(int arg0, int arg1) {}
			@Override public void onPinchStart(int arg0, int arg1) {}
			@Override public void onRenderComplete() {}
			@Override public void onRenderStart() {}
			@Override public void onScaleChanged(double arg0) {}
			@Override public void onScrollChanged(int arg0, int arg1) {}
			@Override public void onTap(int arg0, int arg1) {}
			@Override public void onZoomComplete(double arg0) {}
			@Override public void onZoomStart(double arg0) {}
        });
        
		Button btnFinished = (Button) getView().findViewById(R.id.btn_termine);
		aq.id(R.id.btn_termine).typeface(fontGothamMedium).text(getString(R.string.termine).toUpperCase());

		// The button color mirrors the done filter: menu color when on, white when off.
		if(finishedChecked){
			aq.id(R.id.btn_termine).textColor(getResources().getColor(R.color.vert_menu));
		}else{
			aq.id(R.id.btn_termine).textColor(getResources().getColor(R.color.white));
		}
		// Flips the done filter, recolors the button, persists the new value, then reruns
		// showMarker over every marker with the new filter.
		btnFinished.setOnClickListener(new View.OnClickListener() {
		  public void onClick(View view) {
			  Button button = (Button) view;
			  if(finishedChecked){
					finishedChecked = false;
					button.setTextColor(button.getResources().getColor(R.color.white));
			  }else{
					finishedChecked = true;
					button.setTextColor(button.getResources().getColor(R.color.vert_menu));
			  }
			  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
			  SharedPreferences.Editor editor = preferences.edit();
			  editor.putBoolean("finishedChecked", finishedChecked);
			  // commit writes synchronously, so the value is stored before showMarker runs.
			  editor.commit();
  
			  try {
				  showMarker();
			  } catch (IOException e) {
				  e.printStackTrace();
			  }
		  }
	    });
 
        // A null bundle means a fresh start, so the marker data must be loaded; otherwise it is
        // restored from the bundle written by onSaveInstanceState.
        if(savedInstanceState == null) {
           Log.d("onCreate","savedInstanceState==null");

           typeList = new ArrayList<String>();
           typeList.add(getResources().getString(R.string.tous));
           typeList.add(getResources().getString(R.string.aucun));
           typeList.add(getResources().getString(R.string.collectibles));

        	// The handler belongs to the main thread, so getJson runs after this method has
        	// returned.
        	final Handler handler = new Handler();
      	    Runnable myRunnable = new Runnable() {
      	        public void run() {
               	   getJson();
      	        }
      	    };
      	    handler.postDelayed(myRunnable, 500); //retardement de 0.5 seconde
        }else{

        	Log.d("onCreate","savedInstanceState==false");
            typeList = savedInstanceState.getStringArrayList("typeList");
            // Restores the list saved by onSaveInstanceState; the unchecked cast relies on that
            // same key holding this list type.
            markerList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("markerList");
            markerTypeSelected = savedInstanceState.getString("markerTypeSelected");
            Log.d("Restore", markerTypeSelected);

            // The TileView was just created empty, so the restored markers must be placed again.
            try {
      		  showMarker();
      	  	} catch (IOException e1) {
      		  e1.printStackTrace();
      	  	}
          	// The tap listener is added only once markers exist, here or at the end of loadMarker.
          	tileView.addMarkerEventListener(new myMarkerEventListener());

            spinnerAdapter dataAdapter = new spinnerAdapter(getActivity(), R.layout.type_spinner, typeList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
            spinner.setAdapter(dataAdapter);
            // Reselects the stored filter by finding its label in the restored list.
            spinner.setSelection(typeList.indexOf(markerTypeSelected));
            Log.d("Load", "Load marker from Bundle");
            spinner.setOnItemSelectedListener(this);
        }           
        
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        FrameLayout layoutAd = (FrameLayout) getView().findViewById(R.id.ad_layout);
        layoutAd.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    
    @Override
    public void onDestroyView() {
        // The ad view is destroyed before the fragment's views are torn down.
        adView.destroy();
        super.onDestroyView();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	Log.d("save instance", "ok");
    	// These keys must match the ones read back in onActivityCreated.
    	savedInstanceState.putStringArrayList("typeList", typeList);           
    	savedInstanceState.putSerializable("markerList", markerList);
    	savedInstanceState.putString("markerTypeSelected", markerTypeSelected);
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Shows the progress dialog, then either requests the marker JSON online or, offline, reads
     * the last saved copy and calls loadMarker directly. Online, AQuery calls loadMarker by its
     * method name, so renaming that method breaks the callback. Every path reaches loadMarker,
     * which dismisses the dialog.
     */
    public void getJson(){
    	progressDialog.setMessage(getResources().getString(R.string.loading)); 
    	progressDialog.setCancelable(true);
    	progressDialog.show();
          
    	// loadMarker writes the online response under this name, so getJson must run before
    	// loadMarker.
    	cachedFilename = "map.json";
    	Globals g = ((Globals) getActivity().getApplication());
		// The connectivity flag kept in the Globals application object picks between network and
		// saved file.
		if(g.getConnexionInternet()){
        	String url = "http://games.example/static/gta/getmarker.php?&lang=" + Locale.getDefault().getLanguage();
        	aq.ajax(url, JSONObject.class, 60, this, "loadMarker");
		}else{
		  FileInputStream in;
		  try {
			  in = getActivity().openFileInput(cachedFilename);
			  InputStreamReader inputStreamReader = new InputStreamReader(in);
			  BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			  StringBuilder sb = new StringBuilder();
			  String line;
			  // Lines are joined without their line breaks, which JSON parsing does not need.
			  while ((line = bufferedReader.readLine()) != null) {
				  sb.append(line);
			  }
			  bufferedReader.close();
			  loadMarker("",new JSONObject(sb.toString()),null);
		  } catch (Exception e) {
			  e.printStackTrace();
			  // No readable copy: shown as a failed request
			  loadMarker("", null, null);
		  }
		}
    }
    
    /**
     * Saves an online response to the cache file, rebuilds markerList from the data array, appends
     * each category name to typeList and places matching markers, then installs the marker spinner
     * and tap listener. Any parse error, including one from a null result, lands in the Throwable
     * catch, which skips the spinner setup but still reaches the dialog dismissal.
     */
    public void loadMarker(String url, JSONObject jResult, AjaxStatus status) {	    	
    	Globals g = ((Globals) getActivity().getApplication());
    	// jResult is null when the request failed: nothing is cached and no marker is placed
    	if(g.getConnexionInternet() && jResult != null){
			String string = jResult.toString();
		    FileOutputStream outputStream;
		    try {
			  outputStream = getActivity().openFileOutput(cachedFilename, Context.MODE_PRIVATE);
			  outputStream.write(string.getBytes());
			  outputStream.close();
		    } catch (Exception e) {
			  e.printStackTrace();
			  }
		}
		// Anchors of -0.5 on both axes center each marker icon on its coordinates.
		tileView.setMarkerAnchorPoints(-0.5f, -0.5f);
		// A new list, so indices, and the position tags built from them, restart at 0.
		markerList = new ArrayList<HashMap<String,String>>();
		int idxSelected = 0;
    		
		try {
			// Expected shape: a data array of nodes, each with name, type and a childs array whose
			// entries carry id, longitude, latitude, collectible, nbComments and nbLikes.
			JSONArray jData = jResult.getJSONArray("data");
    		
			
			for(int i=0; i<jData.length(); i++) {
			
				// select one node		
				JSONObject jObjRoot = jData.getJSONObject(i);	
				String name = jObjRoot.getString("name");
				String type = jObjRoot.getString("type");

				//Generating list
				JSONArray entries = jObjRoot.getJSONArray("childs");
				for(int j=0; j<entries.length(); j++){
					JSONObject jobj = entries.getJSONObject(j);
					
					// get followed by toString accepts an id sent either as a number or as a
					// string.
					String id = jobj.get("id").toString();
					// creating new HashMap
					HashMap<String,String> map = new HashMap<String,String>();
					
					// adding each value to HashMap key => value
					map.put("id", id);
					map.put("name", name);
					map.put("type", type);
					map.put("longitude", jobj.get("longitude").toString());
					map.put("latitude", jobj.get("latitude").toString());
					map.put("collectible", jobj.get("collectible").toString());
					map.put("nbComments", jobj.get("nbComments").toString());
					map.put("nbLikes", jobj.get("nbLikes").toString());
					
					// Added before placeMarker, so size() - 1 is this marker's index, which is
					// stored on its view as the position tag.
					markerList.add(map);   
					
					// Longitude is used as x and latitude as y in the map's relative bounds.
					double longitude = Double.parseDouble(jobj.get("longitude").toString());
					double latitude = Double.parseDouble(jobj.get("latitude").toString());
					
		            //Ajout du/des marker si il c'est la categorie selectionné
		            placeMarker(id, markerList.size() - 1, name, type, longitude, latitude, jobj.get("collectible").toString());
				}
				// The three fixed entries come first, so node i lands at index i + 3.
				typeList.add(name);

				if(markerTypeSelected.equals(name)){
		            // For example, a saved filter equal to the name of node 2 gives index 5.
		            idxSelected = i+3;
		        }
			}
    		
            spinnerAdapter dataAdapter = new spinnerAdapter(getActivity(), R.layout.type_spinner, typeList);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
            // The fixed choices override the loop; for all, idxSelected stays at its initial 0.
            if(markerTypeSelected.equals(getString(R.string.aucun))){
            	idxSelected = 1;
            }
            if(markerTypeSelected.equals(getString(R.string.collectibles))){
            	idxSelected = 2;
            }
            
            spinner.setAdapter(dataAdapter);
            spinner.setSelection(idxSelected);
            spinner.setOnItemSelectedListener(this);
            
        	// Taps are handled only after the markers have been placed.
        	tileView.addMarkerEventListener(new myMarkerEventListener());
		} catch (Throwable e) {
			e.printStackTrace();
		}	
		progressDialog.dismiss();
	}
    
    /**
     * Replays placeMarker over markerList in order, so index i matches each view's position tag;
     * when the done filter is off, it also removes done markers already on the map.
     */
    public void showMarker() throws IOException{
    	if(markerList != null){
    		for(int i=0; i< markerList.size(); i++){
    			HashMap<String,String> map = markerList.get(i);
   	        	placeMarker(map.get("id").toString(), i, map.get("name").toString(), map.get("type").toString(), Double.parseDouble(map.get("longitude").toString()), Double.parseDouble(map.get("latitude").toString()), map.get("collectible").toString());    	
  	        }
       	}
    }
    
    /**
     * Returns the cached icon, or decodes it from assets and caches it; on a read error it returns
     * null without caching, so the next call tries again.
     */
    public Bitmap getBitmap(String path){
    	Bitmap b = bitmapStore.get(path);
    	if (b==null){
    	  try {
    		    InputStream in = getActivity().getAssets().open(path);
    		    b = BitmapFactory.decodeStream(in);
    		    in.close();
    		    bitmapStore.put(path,b);
    	  } catch (IOException e) {
    		  e.printStackTrace();
    	  }
    	}
    	return b;
    }
    
    /**
     * If a view tagged with this id exists, the only possible change is removing it when it is
     * done and the done filter is off. Otherwise a view is added when the filter is all, equals
     * the category name passed as markerImg, or is collectibles and the marker is collectible, and
     * never when the filter is none.
     */
    private void placeMarker(String markerId, int position, String markerImg, String type, double x, double y, String collectible) throws IOException{
    	// The done flag is stored under the marker id itself as the preference key, "1" meaning
    	// done and "0" the default.
    	String markerdone = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(markerId, "0");
    	View v = getTileView().findViewWithTag(markerId);
    	if(v != null){
    		if(markerdone.equals("1") && !finishedChecked){
    			removeMarker(markerId);
    			}
    	}else if(      markerTypeSelected.equals(getResources().getString(R.string.tous)) 
    			|| markerImg.equals(markerTypeSelected) 
    			|| (markerTypeSelected.equals(getResources().getString(R.string.collectibles)) && collectible.equals("1"))
    		) 
    	{
    	  if(!markerTypeSelected.equals(getResources().getString(R.string.aucun))){  	
    		ImageView imageView = new ImageView(getActivity());
    		// Any value other than "0" counts as done and gets the active icon.
    		if(markerdone.equals("0")){
    			imageView.setTag(R.string.markerdone,"0");
   			  	imageView.setImageBitmap(getBitmap("markers/"+type+".png"));
    		}else{
    			imageView.setTag(R.string.markerdone,"1");
    			imageView.setImageBitmap(getBitmap("markers/active/"+type+".png"));
    		}
    		// The plain tag holds the id so findViewWithTag can locate the view; the keyed tags
    		// hold the other values read by the tap handler.
    		imageView.setTag(markerId);
    		imageView.setTag(R.string.markerposition,position);
    		imageView.setTag(R.string.markertype,type);
    		imageView.setTag(R.string.markername,markerImg);
   			imageView.setTag(R.string.markercollectible,collectible);
    		getTileView().addMarker(imageView,x,y);
    		imageView.setVisibility(View.VISIBLE);
    		imageView.setEnabled(true);	
    	  }
    	}
    }
    
    /**
     * Does nothing when no view carries this id.
     */
    private void removeMarker(String markerId){
    	View v = getTileView().findViewWithTag(markerId);
    	if(v != null){
    		getTileView().removeMarker(v);
    	}
    }
    
    /**
     * With the done filter on, the icon and the done tag are set to match state; with it off, the
     * view is removed.
     */
    private void activeMarker(View view, Boolean state){
    	if(finishedChecked){
    		if(state){
    			view.setTag(R.string.markerdone,"1");
				((ImageView) view).setImageBitmap(getBitmap("markers/active/"+view.getTag(R.string.markertype)+".png"));
    		}else{
				view.setTag(R.string.markerdone,"0");
    			((ImageView) view).setImageBitmap(getBitmap("markers/"+view.getTag(R.string.markertype)+".png"));
    		}
    	}else{
    		// The plain tag holds the marker id set in placeMarker.
    		removeMarker(view.getTag().toString());
    	}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Clearing tiles here pairs with tileView.resume in onResume.
        tileView.clear();
        aq.dismiss();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        tileView.resume();
    }
    
    public TileView getTileView() {
        return tileView;
    }

    /**
     * Posted so the move runs on the view's thread once it is laid out; x and y are in the
     * relative bounds set in onActivityCreated.
     */
    public void frameTo(final double x, final double y) {
        getTileView().post(new Runnable() {
        	public void run() {
        		getTileView().moveToAndCenter(x, y);
            }
        });
    }	
	
    /**
     * Class interne pour la gestion du clique sur un marker
     */
    public class myMarkerEventListener implements MarkerEventListener{

    	/**
    	 * Builds the popup data from the tapped view's tags, plus counts looked up in markerList
    	 * by its position tag, then opens OverlayDialog with the current done state. activeView
    	 * keeps the tapped view so the dismiss listener updates that marker.
    	 */
    	@Override
    	public void onMarkerTap(View view, int x, int y) {
    		Log.d("onMarkerTap"," > "+view.getTag());
    		activeView = view;
    		int position = Integer.parseInt(view.getTag(R.string.markerposition).toString());
    		
    	    HashMap<String,String> obj = new HashMap<String,String>();
    	    obj.put("type", "map");
    	    obj.put("categorie", CarteFragment.this.getString(R.string.carte) + " / " + CarteFragment.this.getString(R.string.collectibles));
    	    obj.put("title", view.getTag(R.string.markername).toString());
    	    obj.put("related_id", view.getTag().toString());
    	    obj.put("collectible", view.getTag(R.string.markercollectible).toString());   
    	    obj.put("nbComments", markerList.get(position).get("nbComments"));
    	    obj.put("nbLikes", markerList.get(position).get("nbLikes"));
    	    
    	    final OverlayDialog popup = new OverlayDialog(CarteFragment.this.getActivity(), "map", obj);
    	    popup.isMarkerActived = view.getTag(R.string.markerdone).toString().equals("1");
    	    popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
    	            @Override
    	    		public void onDismiss(DialogInterface dialog) {
    	    			// Only a change reported by the popup is saved; the flag goes under the
    	    			// marker id, the key placeMarker reads, and activeMarker updates the icon
    	    			// to match.
    	    			if(popup.isMarkerChanged){
        		    	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activeView.getContext());
        		    	    SharedPreferences.Editor editor = preferences.edit();
        		    	    if(!popup.isMarkerActived){
        		    	    	editor.putString(activeView.getTag().toString(), "0");
        		    	    	activeMarker(activeView, false);
        		    	    }else{
        		    	    	editor.putString(activeView.getTag().toString(), "1");
        		    	    	activeMarker(activeView, true);
        		    	    }
        		    	    editor.commit();
    	    			}
    	    		}
    	        });
    	    
    	    popup.show();
    	}

    }
    
    /**
     * Styles the closed spinner view with the shared font, size 10 and the menu color; drop-down
     * rows use the platform layout set by callers.
     */
    public class spinnerAdapter extends ArrayAdapter<String> {            
        int recurso;
        Typeface tf;

        public spinnerAdapter(Context _context, int _resource,  List<String> _items) {
            super(_context, _resource, _items);
            recurso=_resource;
        	// The font is read at construction, so fontGothamMedium must already be set, as it is
        	// in onActivityCreated before any adapter is built.
        	tf = fontGothamMedium;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast relies on the row layout's root being a TextView, which ArrayAdapter
            // already needs for this constructor.
            View v = super.getView(position, convertView, parent);
            ((TextView)v).setTypeface(tf);
            ((TextView)v).setTextSize(10);
            ((TextView)v).setTextColor(v.getResources().getColor(R.color.vert_menu));
            return v;
        }
	}
    
    /**
     * Class interne pour le chargement des tuiles
     */
    public class myBitmapDecoder implements BitmapDecoder {

    		/**
    		 * Strips the tile server prefix from the URL to get a relative path such as
    		 * atlas/500/3_4.jpg, then reads the tile from the same relative path under the
    		 * external cache directory. If it is absent, the tile is downloaded after creating
    		 * each parent directory, decoded, and its bytes are written to that file.
    		 */
    		@Override
    		public Bitmap decode(String fileName, Context context){
    			Bitmap bitmap = null;
    			File cacheDir = aq.getContext().getExternalCacheDir();
    			String path = fileName.replace("http://games.example/static/gta/tiles/", "");
    			String[] dir = path.split("/");
    			String filename = dir[dir.length-1];
    			// Removing the file name leaves the directory part; for atlas/500/3_4.jpg the file
    			// is looked up as 3_4.jpg inside atlas/500/ under the cache directory.
    			File file = new File(cacheDir+"/"+path.replace(filename, ""),filename);
    			
    			if(!file.exists()){
    				if(!cacheDir.exists()){
    					cacheDir.mkdirs();
    				}		
    				
    				// Walks every segment except the last, moving cacheDir down one level each
    				// time, so after the loop it points at the tile's own directory, where the
    				// file is written.
    				for(int i=0; i<dir.length; i++){
    					if(i<dir.length-1){
    						cacheDir = new File(cacheDir.getPath(), dir[i]);
   							if (!cacheDir.exists()) {
    							Log.d("callBack","on creer  : "+cacheDir.getPath());
   								cacheDir.mkdirs();
    						}
    					}
    				}
    				
    				try {
    					URL imageUrl = new URL(fileName);
    					HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
    					conn.setConnectTimeout(30000);
    					conn.setReadTimeout(30000);
    					conn.setInstanceFollowRedirects(true);
    					InputStream is = conn.getInputStream();
    					OutputStream os = new FileOutputStream(new File(cacheDir,filename));
    					
    					// The whole response is held in memory so the same bytes can be both
    					// decoded and saved; two streams are needed because decodeStream consumes
    					// the one it reads.
    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
    					byte[] buffer = new byte[1024];
    					int len;
    					while ((len = is.read(buffer)) > -1 ) {
    						baos.write(buffer, 0, len);
    					}
    					baos.flush();
    					InputStream is1 = new ByteArrayInputStream(baos.toByteArray()); 
    					InputStream is2 = new ByteArrayInputStream(baos.toByteArray());
    					baos.close();
    					
    					bitmap = BitmapFactory.decodeStream(is1);    
    					    					
    					Utils.CopyStream(is2, os);
    					is.close();
    					is1.close();
    					is2.close();
    					os.close();
    					// Returns at once on success; after an exception the method falls through
    					// and returns the still-null bitmap.
    					return bitmap;
    				} catch (Exception e) {
    					e.printStackTrace();
    					// a broken download leaves no partial tile in the cache
    					new File(cacheDir, filename).delete();
    				}
    			}else{
    				try {
    					FileInputStream in = new FileInputStream(file);
    					// A cached tile is decoded straight from disk, with no network access.
    					bitmap = BitmapFactory.decodeStream(in, null, null);
    					in.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    			
    			return bitmap;
    		}
    }
    
    /**
     * Downloads a zip of tiles to external storage and, once AQuery returns the file, extracts it
     * with unzip and deletes the archive; a null file means the download failed and nothing
     * further happens.
     */
    private void downloadMap(){
    	String url = "http://games.example/static/gta/tiles/routes.zip";
    	
    	File ext = Environment.getExternalStorageDirectory();
    	File target = new File(ext,"route.zip");
    	
    	aq.download(url, target, new AjaxCallback<File>(){
    		public void callback(String url, File file, AjaxStatus status){
    	    	if(file != null){
    	    		unzip(file.toString(), "");
    	    		file.delete();
    	    	}
    		}
    	});
    }
    
    /**
     * Extracts each entry of src under dest, skipping entries whose resolved path falls outside
     * dest and entries whose target already exists, so files already present are never
     * overwritten.
     */
    private void unzip(String src, String dest){

    	try{
    		FileInputStream fileInputStream = new FileInputStream(src);
    		ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
    		ZipEntry zipEntry = null;
    		String destPath = new File(dest).getCanonicalPath();
    		// The trailing separator makes the prefix test exact: for dest /data/tiles, a path in
    		// /data/tilesX would pass a plain startsWith but fails against /data/tiles/.
    		String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
    		
    		while ((zipEntry = zipInputStream.getNextEntry()) != null){
    			String zipEntryName = zipEntry.getName();
    			File file = new File(dest + zipEntryName);
    			if(!file.getCanonicalPath().startsWith(destPrefix)){
    				continue;
    			}
    			if(file.exists()){
    				continue;
    			}
    			if(zipEntry.isDirectory()){
    				file.mkdirs();
    			}else{

    				byte[] buffer = new byte[4096];
    				FileOutputStream fileOutputStream = new FileOutputStream(file);
    				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);
    				int count = 0;
				
    				while((count = zipInputStream.read(buffer, 0, buffer.length)) != -1){
    					bufferedOutputStream.write(buffer, 0, count);
    				}				
    				bufferedOutputStream.flush();
    				bufferedOutputStream.close();
    			}
    		}
    		zipInputStream.close();
    	}catch(FileNotFoundException e){
    		e.printStackTrace();
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }

	/**
	 * Marker spinner: re-filters every marker against the new choice and persists it. Map spinner:
	 * swaps the tile set and persists it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> main, View view, int position,long Id) {

		if(main.getId() == R.id.spinnerMarkerType){
		   // The label at this position becomes the filter compared by placeMarker.
		   markerTypeSelected = typeList.get(position).toString();
		   
		   for(int j = 0; j<markerList.size(); j++){
			   HashMap<String, String> markerObj = markerList.get(j);
			   String markerId = markerObj.get("id").toString();
			   String markerTypeTmp = markerObj.get("name").toString();
			   // Position 0 (all) always goes to placeMarker; otherwise a marker is removed unless
			   // its category equals the filter or the filter is collectibles and the marker is
			   // collectible. For none, at position 1, every marker whose category differs is
			   // removed.
			   if(position != 0 && !markerTypeTmp.equals(markerTypeSelected) && (!markerTypeSelected.equals(getResources().getString(R.string.collectibles)) || !markerObj.get("collectible").toString().equals("1"))){
				   removeMarker(markerList.get(j).get("id").toString());
			   }else{
				  try{
					  placeMarker(markerId,j, markerObj.get("name").toString(), markerObj.get("type").toString(), Double.parseDouble(markerObj.get("longitude").toString()), Double.parseDouble(markerObj.get("latitude").toString()), markerObj.get("collectible").toString());
				  } catch (NumberFormatException e) {
					  e.printStackTrace();
				  } catch (IOException e) {
					  e.printStackTrace();
				  }
			   }
			   
			   // placeMarker adds a new view even for a done marker, so with the done filter off
			   // that view is removed again here.
			   View v = getTileView().findViewWithTag(markerId);
		       if(v != null){
		    	  if(!finishedChecked && v.getTag(R.string.markerdone).toString().equals("1")){
		    		  removeMarker(markerList.get(j).get("id").toString());
		    	  }
		       }
		   }
		   
		   SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		   SharedPreferences.Editor editor = preferences.edit();
		   editor.putString("markerTypeSelected", markerTypeSelected);
		   editor.commit();
		}
		if(main.getId() == R.id.spinnerMapType){
			mapTypeSelected = mapList.get(position);
			          	
			// Records a page view named after the language and the chosen map.
			GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().sendView("/"+Locale.getDefault().getLanguage()+"/Carte/"+mapTypeSelected);

			
			// The localized label is mapped to the fixed name used in tile paths; any unmatched
			// label gives satellite.
			String map;
			if(mapTypeSelected.equals(getResources().getString(R.string.routes))){
				map = "routes";
			}else if(mapTypeSelected.equals(getResources().getString(R.string.atlas))){
				map = "atlas";
			}else{
				map = "satellite";
			}
			
			// Detail levels at scales 1, 0.5, 0.25 and 0.125 each point to their own tile folder,
			// TileView filling %col% and %row% per tile; the last argument names an asset image.
			tileView.resetDetailLevels();
			tileView.addDetailLevel(1f, "http://games.example/static/gta/tiles/" + map + "/1000/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    tileView.addDetailLevel(0.5f, "http://games.example/static/gta/tiles/" + map + "/500/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    tileView.addDetailLevel(0.25f, "http://games.example/static/gta/tiles/" + map + "/250/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    tileView.addDetailLevel(0.125f, "http://games.example/static/gta/tiles/" + map + "/125/%col%_%row%.jpg", "tiles/" + map + ".jpg");

			tileView.resetDetailLevels();
			tileView.addDetailLevel(1f, "http://games.example/static/gta/tiles/" + map + "/1000/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    tileView.addDetailLevel(0.5f, "http://games.example/static/gta/tiles/" + map + "/500/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    tileView.addDetailLevel(0.25f, "http://games.example/static/gta/tiles/" + map + "/250/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    tileView.addDetailLevel(0.125f, "http://games.example/static/gta/tiles/" + map + "/125/%col%_%row%.jpg", "tiles/" + map + ".jpg");
		    
		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    SharedPreferences.Editor editor = preferences.edit();
		    // The map choice is read back as mapTypeSelected in onActivityCreated.
		    editor.putString("mapTypeSelected", mapTypeSelected);
		    editor.commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
}
