/*
 * Shows one category of cheat codes for one platform as a list and opens an options dialog for the
 * tapped code. The code list, category and platform come in through the constructor;
 * onSaveInstanceState stores them and onActivityCreated restores them when the system re-creates
 * the fragment. onActivityCreated also takes the fonts from the CodeMainActivity host, wires the
 * item taps, and calls loadCode, which sends an analytics view and binds codeListAdapter to
 * codeList.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.norvenia.gtacodes.CodeMainActivity.codeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CodeListFragment extends ListFragment {

	private codeListAdapter adapter;
	private AQuery aq;

    private Typeface fontGothamMedium;
    private Typeface fontGothamUltra;
    private Typeface fontGothamBold;
    
    private ListView list;
    
    HashMap <String,Bitmap> bitmapStore = new HashMap <String,Bitmap>();
    /**
     * Defaults that apply only when neither the argument constructor nor saved state has set these
     * fields.
     */
    private String codeType = "Armes";
    private String plateforme = "PS3";
    ArrayList<codeItem> codeList;
    /**
     * Used when the system re-creates the fragment. codeType, plateforme and codeList are then
     * restored from the saved state.
     */
    public CodeListFragment(){}
        
	public CodeListFragment(ArrayList<codeItem> aList, String type, String aPlateforme) {
		super();
		plateforme = aPlateforme;
		codeType = type;
		codeList = aList;
		// A null list is replaced by an empty one, so getCount and the click handler have a list
		// to read.
		if(codeList == null) codeList = new ArrayList<codeItem>();					
	    Log.d("count 2","Il y a "+codeList.size()+" pour "+type);
	}
    		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.code_list, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Saved values replace whatever the constructor set; codeList comes back as the
		// Serializable stored in onSaveInstanceState.
		if (savedInstanceState != null) {
        	codeType =  savedInstanceState.getString("mCodeType");
        	plateforme = savedInstanceState.getString("mPlateforme");
        	codeList = (ArrayList<codeItem>) savedInstanceState.getSerializable("codeList");
        }
		
		// The cast requires the host activity to be CodeMainActivity.
		fontGothamMedium = ((CodeMainActivity) getActivity()).fontGothamMedium;
		fontGothamUltra = ((CodeMainActivity) getActivity()).fontGothamUltra;
		fontGothamBold = ((CodeMainActivity) getActivity()).fontGothamBold;
		
		list=(ListView)getView().findViewById(android.R.id.list);
		aq = new AQuery(getActivity(), getView());
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// The position indexes codeList directly, which matches the rows because loadCode
	        	// gives the adapter this same list.
	        	codeItem code=codeList.get(position);
		        
				HashMap<String, String> codesElement = new HashMap<String, String>();
				codesElement.put("type", "codes");
				codesElement.put("categorie", getString(R.string.cheatcode) + " / " + codeType);
				codesElement.put("title", code.title);
				codesElement.put("related_id",code.id);					
				codesElement.put("plateform",code.plateform);
				codesElement.put("nbComments",code.nbComments);
				codesElement.put("nbLikes",code.nbLikes);
				codesElement.put("nbShares",code.nbShares);
				// For platform "PS3" and title "X" this reads "GTA V - cheat code PS3 : X :", then
				// a newline and the code text; plateforme here is the fragment's platform, while
				// "plateform" above is the code's own.
				codesElement.put("txtShare", "GTA V - cheat code "+ plateforme +" : "+code.title+" :\n"+code.codeTxt);
				
				OverlayDialog popup = new OverlayDialog(getActivity(), "options", codesElement);
				popup.show();		        	
	        }
	    });
		
		loadCode();		
	}
	
	public void loadCode() {
		
		// Sends a view such as "/en/Code/PS3/Armes" for the default platform and type.
		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker()
				.sendView("/"+ Locale.getDefault().getLanguage() +"/Code/"+plateforme+"/"+codeType);
						
		adapter = new codeListAdapter(getActivity(), codeList);
		list.setAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {        
        outState.putString("mCodeType", codeType);
        outState.putString("mPlateforme", plateforme);
        outState.putSerializable("codeList", codeList);
		super.onSaveInstanceState(outState);
	}
	
	public class codeListAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<codeItem> data;
	    private LayoutInflater inflater = null;	        
	    
	    public codeListAdapter(Activity a, ArrayList<codeItem> items) {
	        activity = a;
	        data = items;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    public void refill(ArrayList<codeItem> items) {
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
	    
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        
	        // Recycled rows are reused as they are; every field is set again below, so no text
	        // from an earlier code remains.
	        if (vi == null) {
	        	vi = inflater.inflate(R.layout.code_row, null);
	        }
        	AQuery aqRow = new AQuery(vi);
	        	    	  
	        codeItem code = data.get(position);
        	aqRow.id(R.id.title).text(code.title).typeface(fontGothamBold);
	        aqRow.id(R.id.strapline).text(code.code).typeface(fontGothamBold);
	        aqRow.id(R.id.commentaire).text(code.commentaire).typeface(fontGothamBold);
	        // With 3 comments and 10 likes, this shows "3 " plus the short comments label,
	        // followed by " - 10 likes".
	        aqRow.id(R.id.extras).text(code.nbComments+" " + getString(R.string.commentairesShort) + " - " + code.nbLikes + " likes").typeface(fontGothamBold);
	        	        
	        return vi;
	    }
	        
	}
	
	
}
