/*
 * Shows a checklist split into named groups: a spinner picks the group and a list shows its rows,
 * each a check box whose state is kept in the default shared preferences. onActivityCreated calls
 * xml_ajax, which fetches the JSON from the server when Globals reports a connection, or else
 * reads the copy cached in checklist.json. Both routes end in loadCheckList, which caches a
 * network reply, fills checklistList and the spinner labels, then clears FirstTime. After that,
 * each spinner selection goes through onItemSelected to loadList, which swaps in a fresh banner
 * and a ChecklistAdapter over that group's rows.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own spinner listener, registered in onActivityCreated.
 */
public class ChecklistFragment extends ListFragment implements AdapterView.OnItemSelectedListener {

	private ChecklistAdapter adapter;
	private AQuery aq;

    private Typeface fontGothamMedium;
    private Typeface fontGothamUltra;
    private Typeface fontGothamBold;
    
    private ListView list;
    String cachedFilename;
	public ProgressDialog progressDialog;
	Spinner spinnerType;
	/**
	 * True from onActivityCreated until loadCheckList has filled the spinner; while it is true,
	 * onItemSelected does nothing.
	 */
	Boolean FirstTime;
	private AdView adView;
    
	/**
	 * Rows per group, keyed by the group name from the JSON, where each row is a map with only a
	 * "title" entry. It is never cleared, so a later load overwrites groups with the same name and
	 * keeps all the others.
	 */
	HashMap <String,ArrayList<HashMap<String, String>>> checklistList = new HashMap <String,ArrayList<HashMap<String, String>>>();
    private Boolean loadMoreClicked = false;
    
    String hostname = "";
    String prefix = "";
    String plateforme = "";
	
    public ChecklistFragment(){
		// Retaining the instance keeps checklistList and the other fields when the activity is
		// re-created, instead of building a new fragment.
		setRetainInstance(true);
	}
    		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.checklist_list, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		((MainActivity) getActivity()).activeMenu("checklist");
		// Set before xml_ajax so that any selection the spinner reports before the data arrives is
		// ignored.
		FirstTime = true;
	//Typeface
        fontGothamMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf");
		fontGothamUltra = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Ultra.otf");
		fontGothamBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.otf");

		//Spinner
		spinnerType = (Spinner) getView().findViewById(R.id.spinnerType);
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		spinnerType.setOnItemSelectedListener(this);
		
		list=(ListView)getView().findViewById(android.R.id.list);
		aq = new AQuery(getActivity(), getView());
		
		// Upper-cases the header text already in the layout and applies the bold face to it.
		aq.id(R.id.tetiere).text(aq.id(R.id.tetiere).getText().toString().toUpperCase()).typeface(fontGothamBold);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        }
	    });
		
		// The offset only goes into the analytics path in xml_ajax; the request itself does not
		// use it.
		xml_ajax(0);
		
	}	
	
	@Override
	public void onDestroyView() {
		progressDialog.dismiss();
		if (adView != null) adView.destroy();
		super.onDestroyView();
	}
	
	public void xml_ajax(int offset){			
		// A new dialog is made on each call, and loadCheckList and onDestroyView dismiss whichever
		// one is current.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		// Sends a screen view such as "/en/CheckList/0" for English and offset 0.
		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker()
				.sendView("/"+Locale.getDefault().getLanguage()+"/CheckList/" + offset);
		
		// Name of the private file that loadCheckList writes each network reply to and that the
		// offline branch reads back.
		cachedFilename = "checklist.json";
        // Check if there is Internet connection
        Globals g = (Globals) getActivity().getApplication();
        
        String url;
        if (g.getConnexionInternet()) {
        	url = "http://games.gtacodes.example/static/gta/checklist.php?lang="+Locale.getDefault().getLanguage();
            Log.d("Load", url);
            // AQuery finds the callback by this name and calls loadCheckList(String, JSONObject,
            // AjaxStatus) on this fragment, so renaming that method or changing its signature
            // stops the reply from being delivered; 60 is the cache expiry argument.
            aq.ajax(url , JSONObject.class, 60, this, "loadCheckList");
        } else {
        	
        	String lineBuff = "";
        	try {
                FileInputStream fiStream = getActivity().openFileInput(cachedFilename);
                InputStreamReader inputStreamReader = new InputStreamReader(fiStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without their line breaks, which is enough because the cache
                // holds JSONObject.toString() output, written on a single line.
                while((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                lineBuff = stringBuilder.toString();
                
                // This takes the same path as a network reply, with an empty url and a null
                // status, so loadCheckList must not read either. A missing or unparseable cache
                // ends in the catch below, which takes the path of a failed reply.
                loadCheckList("", new JSONObject(lineBuff), null);	                
                
            }
            catch (Exception e) {
            	// file doesn't exist in internalstorage or it's not readable
                e.printStackTrace();
                loadCheckList("", null, null);
            }
        }
        
	}
	
	public void loadCheckList(String url, JSONObject json, AjaxStatus status) {
        
        // Request failed, or this page was left before the reply: nothing to show
        if (json == null || getActivity() == null) {
        	// The dialog is dismissed on this early exit as well, so a failed load does not leave
        	// it showing.
        	if(progressDialog.isShowing()){
        		progressDialog.dismiss();
        	}
        	return;
        }
        
        Globals g = (Globals) getActivity().getApplication();
        // Only a network reply is written back; data that was read from the cache is not written
        // again.
        if (g.getConnexionInternet()) {
	        String s = json.toString();
	        // Save in internal storage
	        try {
		        // MODE_PRIVATE replaces the whole file, so the cache holds the latest full reply;
		        // a write failure is only logged and parsing still goes ahead.
		        FileOutputStream fos = getActivity().openFileOutput(cachedFilename, Context.MODE_PRIVATE);
		        try {
		        	fos.write(s.getBytes());
		        } finally {
		        	fos.close();
		        }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
         
		try {

			List<String> list = new ArrayList<String>();
			// Expects {"data":[{"name":..., "childs":[strings]}]}. For
			// {"data":[{"name":"A","childs":["x","y"]}]} this stores "A" -> [{title:x},{title:y}]
			// and adds the spinner label "A". A repeated name overwrites the earlier rows but adds
			// a second label.
			for (int k = 0; k < json.getJSONArray("data").length(); k++) {
				ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
				String indice = json.getJSONArray("data").getJSONObject(k).getString("name");
				
				JSONArray jArray = json.getJSONArray("data").getJSONObject(k).getJSONArray("childs");
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();							
					map.put("title", jArray.getString(i));
					listItem.add(map);
				}
				checklistList.put(indice, listItem);
				// Label order follows the JSON order, and that index becomes part of each row's
				// preference key in ChecklistAdapter.
				list.add(indice);
			}
			
			// Only the spinner is bound here; the list is filled when the spinner reports a
			// selection through onItemSelected.
			spinnerAdapter dataAdapter = new spinnerAdapter(getActivity(), R.layout.type_spinner, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerType.setAdapter(dataAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
        // Cleared even when parsing threw, so later selections are handled with whatever groups
        // were read.
        FirstTime = false;
        
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * A new banner replaces the previous one in ad_layout on every call, before the rows are
	 * swapped.
	 */
	public void loadList(String groupName) {        	        
         
		// The previous banner is destroyed before it is replaced, and the layout is emptied so
		// that ad_layout holds just this banner.
		if (adView != null) adView.destroy();
		adView = new AdView(getActivity());
	    adView.setAdSize(AdSize.SMART_BANNER);
	    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
  
	    FrameLayout layout = (FrameLayout)getView().findViewById(R.id.ad_layout);
	    layout.removeAllViews();
	    layout.addView(adView);
	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);		
        
		// groupName is a spinner label, and every label is a key of checklistList, so get() returns
		// that group's rows.
		adapter = new ChecklistAdapter(getActivity(), checklistList.get(groupName));
		list.setAdapter(adapter);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> main, View view, int position, long Id) {
		// Ignores selections until loadCheckList has filled checklistList, because loadList looks
		// up the group by the selected label.
		if (!FirstTime) {
			loadList(spinnerType.getSelectedItem().toString());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Styles only the closed spinner view; the drop-down rows use the platform layout set in
	 * loadCheckList.
	 */
	public class spinnerAdapter extends ArrayAdapter<String> {

		int recurso;
		Typeface tf;
		
		public spinnerAdapter(Context _context, int _resource, List<String> _items) {
			super(_context, _resource, _items);
			recurso =  _resource;
			// Copies the medium face at construction, so the adapter has to be built after
			// onActivityCreated has loaded the fonts.
			tf = fontGothamMedium;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// The cast holds because, with this constructor, ArrayAdapter requires the layout's
        	// root to be a TextView.
        	View v = super.getView(position, convertView, parent);
        	((TextView) v).setTypeface(tf);
			((TextView) v).setTextSize(10);
			((TextView) v).setTextColor(v.getResources().getColor(R.color.vert_menu));
            return v;
        }
    }
	
	/**
	 * Binds one group's rows to check-box rows; getItem and getItemId return the position, not the
	 * row map.
	 */
	public class ChecklistAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> data;
	    private LayoutInflater inflater = null;
	    private AQuery aqRow;
	    private int widthScreen;
	    private float mLastX;
	    	    	    
	    public ChecklistAdapter(Activity a, ArrayList<HashMap<String, String>> items) {
	        activity = a;
	        data = items;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        a.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        widthScreen = displaymetrics.widthPixels;
	    }
	    
	    /**
	     * Swaps in another group's rows without creating a new adapter.
	     */
	    public void refill(ArrayList<HashMap<String, String>> items) {
			this.data = items;
	    	notifyDataSetChanged();
		}
	    
	    public int getCount() {
	        return data.size();
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    @Override
	    public int getViewTypeCount() {
	        return 1;
	    }
	    @Override
	    public int getItemViewType(int position) {
	        return 0;
	    }
	    
	    @SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        
	        
            // A row is inflated on every call, so each check box starts with no listener attached.
            vi = inflater.inflate(R.layout.checklist_row, null);
	        	        
	        aqRow = aq.recycle(vi);
	        HashMap<String, String> checklist = data.get(position);
	        	        
	        // The key combines the selected group index and the row index: row 5 of the third
	        // label gives tag "2_5" and the preference "checklist_2_5". Because it is based on
	        // position, reordering groups or rows in the JSON makes stored ticks apply to other
	        // items.
	        String tag = spinnerType.getSelectedItemPosition()+"_"+position;        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        Boolean isChecked = prefs.getBoolean("checklist_" + tag, false);
			// The saved state is restored before the listener is attached, so this setChecked
			// writes nothing back.
			aqRow.id(R.id.title).getCheckBox().setChecked(isChecked);
	        // The tag carries the key to the listener, which reads it from the button rather than
	        // from this position.
	        aqRow.id(R.id.title).getCheckBox().setTag(tag);
	        aqRow.id(R.id.title).text(checklist.get("title")).typeface(fontGothamMedium).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("checklist_" + buttonView.getTag().toString(), isChecked);
					// commit() writes synchronously, so the tick is stored before the call
					// returns.
					editor.commit();
	            }
	        });
	        
	        return vi;
	    }
	        
	}
	
	
}
