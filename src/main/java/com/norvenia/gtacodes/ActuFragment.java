/*
 * Shows a paged news feed in a list. xml_ajax requests one page of XML items for an offset and the
 * device language, and loadArticles turns each item into a string map, appends it to actusList,
 * then sets or refills ActuAdapter. The adapter draws entry 0 as a large first row and entries 1
 * and 2 side by side in the second row. Each later row shows the entry one index past its
 * position, and a final row asks for more. Tapping that row fetches the next page at offset
 * actusList.size(), and tapping an entry opens WebViewActivity with its fields.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ActuFragment extends ListFragment {

	private ListView list;
	private AQuery aq;
	private Typeface fontGothamMedium,fontGothamUltra,fontGothamBold;
	/**
	 * Set when the "more" row starts a request so repeated taps don't send duplicate requests.
	 * loadArticles clears it on success and on failure.
	 */
	private Boolean loadMoreClicked = false;
	/**
	 * Shared by the click handlers, the adapter and loadArticles. Each fetched page is appended
	 * here, and offset 0 replaces it with a new empty list.
	 */
	ArrayList<HashMap<String, String>> actusList;
	private ActuAdapter adapter;
	public ProgressDialog progressDialog;
	private AdView adView;
	
	public ActuFragment() {
		// Keeps this fragment instance, and so its fields, across configuration changes.
		// onActivityCreated still runs again for the new activity.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.actu_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		((MainActivity) getActivity()).activeMenu("actus");
		fontGothamMedium = ((MainActivity) getActivity()).fontGothamMedium;
		fontGothamUltra = ((MainActivity) getActivity()).fontGothamUltra;
		fontGothamBold = ((MainActivity) getActivity()).fontGothamBold;
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		// Dismissed by loadArticles when a reply arrives, on the restore path below, or in
		// onDestroyView.
		progressDialog.show();
		
		list = (ListView) getView().findViewById(android.R.id.list);
		// Bound to the fragment's view. The adapter derives per-row instances from it with
		// recycle().
		aq = new AQuery(getActivity(), getView());
		
		list.setItemsCanFocus(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 1 holds two entries whose own containers have click listeners set in
				// getView, so a tap on the row itself is ignored.
				if(position == 1){
					// No action: the second row handles its own clicks
				}
				else if(position == actusList.size()-1){
					// Hides the label and shows the spinner on this row until the reply arrives.
					// getView resets both when the row is redrawn.
					if(!loadMoreClicked){
						((TextView)view.findViewById(R.id.text)).setVisibility(View.INVISIBLE);
						((ProgressBar)view.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
						// The current size is the offset of the next page. For example, with 20
						// entries loaded, the request asks for offset 20.
						xml_ajax(actusList.size());
						loadMoreClicked = true;
					}
				}
				else {
					HashMap<String, String> actu = null;
					// Rows from 2 on are shifted by one because row 1 shows two entries. For
					// example, row 3 opens entry 4, and row 0 opens entry 0.
					if(position>0) actu = actusList.get(position+1);
					else actu = actusList.get(position);
					
					String txtShare = actu.get("title") + "\n" + actu.get("description") + "\n\n" + actu.get("url");
					
					Bundle b = new Bundle();
					b.putString("com.norvenia.gtacodes.Url", actu.get("url"));
					b.putString("com.norvenia.gtacodes.Id", actu.get("id"));
					b.putString("com.norvenia.gtacodes.Title", actu.get("title"));
					b.putString("com.norvenia.gtacodes.nbComments", actu.get("nbComments"));
					b.putString("com.norvenia.gtacodes.nbLikes", actu.get("nbLikes"));
					b.putString("com.norvenia.gtacodes.nbShares", actu.get("nbShares"));
					b.putString("com.norvenia.gtacodes.txtShare", txtShare);
					
					Intent slideactivity = new Intent(getActivity(), WebViewActivity.class);
					slideactivity.putExtras(b);
					startActivity(slideactivity);
				}

			}
		});
		
		// Create the AdView and load an ad request
		adView = new AdView(getActivity());
	    adView.setAdSize(AdSize.SMART_BANNER);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    FrameLayout layout = (FrameLayout)getView().findViewById(R.id.ad_layout);
	    layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Without saved state, fetch the first page. Otherwise the list saved by
		// onSaveInstanceState is reused without a network request.
		if(savedInstanceState == null){
			xml_ajax(0);
		}
		else{
			Log.d("onCreate","onSaveInstanceState>getSerializable");
			actusList = (ArrayList<HashMap<String, String>>)savedInstanceState.getSerializable("actusList");
			adapter = new ActuAdapter(getActivity(), actusList);
        	list.setAdapter(adapter);
        	progressDialog.dismiss();
		}
		
	}
	
	@Override
	public void onDestroyView() {
		// Closing the dialog before the view goes keeps it from outliving its window, and
		// destroy() releases the banner.
		progressDialog.dismiss();
		adView.destroy();
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("onSaveInstanceState","onSaveInstanceState ActuFragement");
	    // ArrayList and HashMap are Serializable, so the whole list of string maps fits in the
	    // bundle.
	    outState.putSerializable("actusList", actusList);
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * The row count equals data.size(): rows 0 to size-2 show all entries because row 1 holds two,
	 * and row size-1 is the "more" row. For example, with 10 entries, row 8 shows entry 9 and row
	 * 9 loads more.
	 */
	public class ActuAdapter extends BaseAdapter {

	    private Activity activity;
	    private ArrayList<HashMap<String, String>> data;
	    private LayoutInflater inflater=null;
	    private AQuery aqRow;
	    private float mLastX;
	    private int widthScreen;
	    
	    public ActuAdapter(Activity a, ArrayList<HashMap<String, String>> d)   {
	        activity = a;
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        DisplayMetrics displaymetrics = new DisplayMetrics();
			a.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			widthScreen = displaymetrics.widthPixels;
	    }
	    
	    /**
	     * Replaces the backing list and redraws all visible rows, including the "more" row, which
	     * resets its spinner.
	     */
	    public void refill(ArrayList<HashMap<String, String>> d){
			this.data = d;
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
	    
	    /**
	     * Four layouts are used: first row, double second row, normal row and "more" row.
	     * Declaring them lets the ListView pass only a recycled view of the same layout to
	     * getView.
	     */
	    public int getViewTypeCount(){
	    	return 4;
	    }
	    
	    @Override
	    public int getItemViewType(int position)
	    {
	    	// The last-row test comes first, as in getView, so the type always matches the layout
	    	// getView inflates for that position.
	    	if(position == data.size()-1) return 3;
	    	else if (position == 0) return 0;
	        else if (position == 1) return 1;
	        else return 2;
	    }
	   
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        
	        HashMap<String, String> actu;
	        
	        if(position == data.size()-1){
	        	if (vi==null)
	   	            vi = inflater.inflate(R.layout.actu_more_row, null);
	        	TextView text = (TextView)vi.findViewById(R.id.text);
	        	// Restores the label and hides the spinner, because the click handler changed both
	        	// on this view and it may be recycled.
	        	text.setVisibility(View.VISIBLE);
	        	ProgressBar progressBar = (ProgressBar)vi.findViewById(R.id.progressBar);
	        	progressBar.setVisibility(View.INVISIBLE);
	        }
	        else{
		        if(position == 0){
		        	if (vi==null)
		   	            vi = inflater.inflate(R.layout.actu_first_row, null);
		        	
		        	// Binds the row's AQuery to the current view so that ids resolve inside this
		        	// row.
		        	aqRow = aq.recycle(vi);
		        	actu = data.get(0);
		        	aqRow.id(R.id.titre).text(actu.get("title").toUpperCase());
		        	aqRow.id(R.id.titre).typeface(fontGothamUltra);
		        	aqRow.id(R.id.source).text("SOURCE : " + actu.get("subtitle").toUpperCase());
		        	aqRow.id(R.id.source).typeface(fontGothamMedium);
		        	aqRow.id(R.id.date).text(actu.get("date").toUpperCase());
		        	aqRow.id(R.id.date).typeface(fontGothamMedium);
		        	// An empty image string collapses the image view to zero size with no margin,
		        	// so the text takes its place.
		        	if(!actu.get("image").equals("")){
		        		aqRow.id(R.id.image).width(ViewGroup.LayoutParams.MATCH_PARENT);
		        		aqRow.id(R.id.image).height(ViewGroup.LayoutParams.MATCH_PARENT);
			        	aqRow.id(R.id.image).image(actu.get("image"));
			        	aqRow.id(R.id.image).margin(0,0,5,0);
		        	}
		        	else{
		        		aqRow.id(R.id.image).width(0);
		        		aqRow.id(R.id.image).height(0);
		        		aqRow.id(R.id.image).margin(0,0,0,0);
		        	}
		        	aqRow.id(R.id.extras).text(actu.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + actu.get("nbLikes") + " likes").typeface(fontGothamMedium);	        	
		        }
		        else if(position == 1){
		        	if (vi==null)
		   	            vi = inflater.inflate(R.layout.actu_second_row, null);
		        	
		        	aqRow = aq.recycle(vi);
		        	// Entries 1 and 2 always share this row. Each index is stored as the tag of
		        	// its clickable container.
		        	int position1 = 1;
		        	actu = data.get(position1);
		        	aqRow.id(R.id.titre1).text(actu.get("title").toUpperCase());
		        	aqRow.id(R.id.titre1).typeface(fontGothamUltra);
		        	aqRow.id(R.id.source1).text("SOURCE : " + actu.get("subtitle").toUpperCase());
		        	aqRow.id(R.id.source1).typeface(fontGothamMedium);
		        	aqRow.id(R.id.date1).text(actu.get("date").toUpperCase());
		        	aqRow.id(R.id.date1).typeface(fontGothamMedium);
		        	if(!actu.get("image").equals("")){
		        		aqRow.id(R.id.image1).width(ViewGroup.LayoutParams.MATCH_PARENT);
			        	aqRow.id(R.id.image1).height(60);
			        	aqRow.id(R.id.image1).image(actu.get("image"));
		        	}
		        	else{
		        		aqRow.id(R.id.image1).width(0);
		        		aqRow.id(R.id.image1).height(0);
		        	}
		        	aqRow.id(R.id.extras1).text(actu.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + actu.get("nbLikes") + " likes").typeface(fontGothamMedium);
		        	aqRow.id(R.id.actu1).tag(position1);
		        	aqRow.id(R.id.actu1).clicked(new View.OnClickListener() {
						public void onClick(View v) {
							// Reads the index back from the tag and looks it up in the fragment's
							// actusList, the same list the adapter shows.
							HashMap<String, String> actu = actusList.get(Integer.parseInt(v.getTag().toString()));
							String txtShare = actu.get("title") + "\n" + actu.get("description") + "\n\n" + actu.get("url");
							
							Bundle b = new Bundle();
							b.putString("com.norvenia.gtacodes.Url", actu.get("url"));
							b.putString("com.norvenia.gtacodes.Id", actu.get("id"));
							b.putString("com.norvenia.gtacodes.Title", actu.get("title"));
							b.putString("com.norvenia.gtacodes.nbComments", actu.get("nbComments"));
							b.putString("com.norvenia.gtacodes.nbLikes", actu.get("nbLikes"));
							b.putString("com.norvenia.gtacodes.nbShares", actu.get("nbShares"));
							b.putString("com.norvenia.gtacodes.txtShare", txtShare);
							
							Intent slideactivity = new Intent(getActivity(), WebViewActivity.class);
							slideactivity.putExtras(b);
							startActivity(slideactivity);
						}
					});
		        	int position2 = 2;
		        	actu = data.get(position2);
		        	aqRow.id(R.id.titre2).text(actu.get("title").toUpperCase());
		        	aqRow.id(R.id.titre2).typeface(fontGothamUltra);
		        	aqRow.id(R.id.source2).text("SOURCE : " + actu.get("subtitle").toUpperCase());
		        	aqRow.id(R.id.source2).typeface(fontGothamMedium);
		        	aqRow.id(R.id.date2).text(actu.get("date").toUpperCase());
		        	aqRow.id(R.id.date2).typeface(fontGothamMedium);
		        	if(!actu.get("image").equals("")){
		        		aqRow.id(R.id.image2).width(ViewGroup.LayoutParams.MATCH_PARENT);
			        	aqRow.id(R.id.image2).height(60);
			        	aqRow.id(R.id.image2).image(actu.get("image"));
		        	}
		        	else{
		        		aqRow.id(R.id.image2).width(0);
		        		aqRow.id(R.id.image2).height(0);
		        	}
		        	aqRow.id(R.id.extras2).text(actu.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + actu.get("nbLikes") + " likes").typeface(fontGothamMedium);
		        	aqRow.id(R.id.actu2).tag(position2);
		        	aqRow.id(R.id.actu2).clicked(new View.OnClickListener() {
						public void onClick(View v) {
							HashMap<String, String> actu = actusList.get(Integer.parseInt(v.getTag().toString()));
							String txtShare = actu.get("title") + "\n" + actu.get("description") + "\n\n" + actu.get("url");
							
							Bundle b = new Bundle();
							b.putString("com.norvenia.gtacodes.Url", actu.get("url"));
							b.putString("com.norvenia.gtacodes.Id", actu.get("id"));
							b.putString("com.norvenia.gtacodes.Title", actu.get("title"));
							b.putString("com.norvenia.gtacodes.nbComments", actu.get("nbComments"));
							b.putString("com.norvenia.gtacodes.nbLikes", actu.get("nbLikes"));
							b.putString("com.norvenia.gtacodes.nbShares", actu.get("nbShares"));
							b.putString("com.norvenia.gtacodes.txtShare", txtShare);
							
							Intent slideactivity = new Intent(getActivity(), WebViewActivity.class);
							slideactivity.putExtras(b);
							startActivity(slideactivity);
						}
					});
		        }
		        else{
		        	if (vi==null)
		   	            vi = inflater.inflate(R.layout.actu_row, null);
		        	// Shifts by one past the two entries in row 1. For example, position 2 shows
		        	// entry 3.
		        	int positionMod = position+1;
		        	aqRow = aq.recycle(vi);
		        	actu = data.get(positionMod);
		        	aqRow.id(R.id.source).text("SOURCE : " + actu.get("subtitle").toUpperCase());
		        	aqRow.id(R.id.source).typeface(fontGothamMedium);
		        	aqRow.id(R.id.titre).text(actu.get("title").toUpperCase());
		        	aqRow.id(R.id.titre).typeface(fontGothamUltra);
		        	aqRow.id(R.id.date).text(actu.get("date").toUpperCase());
		        	aqRow.id(R.id.date).typeface(fontGothamMedium);
		        	if(!actu.get("image").equals("")){
		        		aqRow.id(R.id.image).width(125);
			        	aqRow.id(R.id.image).height(60);
			        	aqRow.id(R.id.image).image(actu.get("image"));
			        	aqRow.id(R.id.image).margin(0,0,5,0);
		        	}
		        	else{
		        		aqRow.id(R.id.image).width(0);
		        		aqRow.id(R.id.image).height(0);
		        		aqRow.id(R.id.image).margin(0,0,0,0);
		        	}
		        	aqRow.id(R.id.extras).text(actu.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + actu.get("nbLikes") + " likes").typeface(fontGothamBold);
		        }
	        }
	        return vi;
	    }
	}
	
	public void xml_ajax(int offset){
		
		// Offset 0 starts a fresh list, so a reload doesn't append to old entries.
		if(offset == 0) actusList = new ArrayList<HashMap<String,String>>();

		// Reports a screen view whose path holds the language and the offset, for example
		// "/en/Actu/20".
		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().sendView("/" + Locale.getDefault().getLanguage() + "/Actu/" + offset);
		
		String url = ("http://news.example/rss/gta?offset=" + offset + "&lang=" + Locale.getDefault().getLanguage());
		// AQuery calls the public method named "loadArticles" on this object by name, with a cache
		// expiry of 60000 ms (one minute). Renaming or changing that method's parameters breaks
		// the callback.
		aq.ajax(url, XmlDom.class, 1000*60, this, "loadArticles");
	}
	
	/**
	 * Runs on AQuery's callback with the parsed reply, or a null xml when the request failed.
	 */
	public void loadArticles(String url, XmlDom xml, AjaxStatus status){
		MainActivity activity = (MainActivity)getActivity();
		
		// The request failed, or this page was left before the reply: nothing to parse
		if(xml == null || activity == null){
			loadMoreClicked = false;
			if(progressDialog.isShowing()) progressDialog.dismiss();
			return;
		}
		
		List<XmlDom> entries = xml.tags("item");
		Log.d("Message","loadArticles " + url + " : " + entries.size());
		for(XmlDom entry:entries){
			HashMap<String, String> map = new HashMap<String, String>();
			Log.d("Message",entry.text("title"));
			map.put("id", entry.text("id"));
			map.put("subtitle", entry.text("subtitle"));
			map.put("title", entry.text("title"));
			map.put("description", entry.text("description"));
			map.put("url", entry.text("link"));
			// The image address comes from the url attribute of the item's enclosure child, and
			// the page address from its link element.
			map.put("image", entry.child("enclosure").attr("url"));
			map.put("date", entry.text("date"));
			map.put("nbComments", entry.text("nbComments"));
			map.put("nbLikes", entry.text("nbLikes"));
			map.put("nbShares", entry.text("nbShares"));
			
			actusList.add(map);
		}
		
		// The first page creates the adapter. Later pages reuse it through refill, so the list
		// keeps its scroll position.
		if(list.getAdapter() == null){
			adapter = new ActuAdapter(getActivity(), actusList);
        	list.setAdapter(adapter);
		}
		else {
        	((ActuAdapter) list.getAdapter()).refill(actusList);
        }
        
        // Allows the "more" row to start another request now that this one has finished.
        loadMoreClicked = false;
        
        if(progressDialog.isShowing()) progressDialog.dismiss();
	}
	
}
