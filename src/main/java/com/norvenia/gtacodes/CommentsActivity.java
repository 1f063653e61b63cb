/*
 * Shows the comments for one item, passed in the intent as a map under "messageObj", and loads
 * them from the server one page at a time. loadComments builds the request and AQuery calls
 * parseComments with the JSON reply. parseComments appends the rows to commentsList and hands that
 * list to commentsAdapter. The adapter draws a header row at position 0, one row per comment, and
 * a "load more" row after the last comment. The first call must be loadComments(0), because it
 * creates the progressDialog that parseComments dismisses.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends BaseActivity {
	
	/**
	 * Comments fetched so far, in server order. A fresh load replaces it with a new list and
	 * parseComments appends to it; its size is both the next page's offset and the basis for the
	 * load-more row's position.
	 */
	ArrayList<HashMap<String, String>> commentsList = new ArrayList<HashMap<String, String>>();
	ListView list;
    commentsAdapter adapter;
    /**
     * Set to true when the load-more row is tapped and back to false after each response, so a
     * second tap before the page arrives sends no second request.
     */
    Boolean loadMoreClicked;
    ProgressDialog progressDialog;
    Activity activity;
    /**
     * The item whose comments are shown: "type" and "related_id" go into each request, "categorie"
     * and "title" go into the header row, and it gains a "forceRefresh" key once a comment has
     * been posted.
     */
    HashMap<String, String> messageObj;
    private AdView adView;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.comment_list);
        
        // Get reference to the active list view element
        this.activity = this;
		this.list = (ListView)this.findViewById(android.R.id.list);
        
        // The launching intent must carry a serializable String map under "messageObj"; the cast
        // is unchecked.
        messageObj = (HashMap<String, String>) getIntent().getExtras().getSerializable("messageObj");
        
		
		aq.id(R.id.btnRetour).clicked(new View.OnClickListener(){
			public void onClick(View v) {
				CommentsActivity.this.finish();
			}
		});
		
        
        
        /* *  BANNIERE ADMOB *   */
        // Création de la bannière
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        // Id admob associé à la bannière
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Rattachement de la bannière à la vue principale
        FrameLayout layout = (FrameLayout)this.findViewById(R.id.ad_layout);
        // comment_list must contain a FrameLayout with the id ad_layout, or this line fails.
        layout.addView(adView);
        // Lancement du chargement de la bannière
        adView.loadAd(new AdRequest.Builder().build());
		
		
        // Call the async function that load the JSON file
		loadComments(0);
	}

	@Override
	public void onDestroy() {
		// The banner is released before the activity's own teardown runs.
		adView.destroy();
		super.onDestroy();
	}
	/**
	 * offset is the number of comments already held, so the server returns the page that follows
	 * them. The reply goes to the method named "parseComments" on this object, with a 60000 ms (60
	 * s) timeout.
	 */
	public void loadComments(int offset) {

		// Only a fresh load clears the list and shows the blocking dialog; later pages show the
		// spinner on the load-more row instead.
		if(offset==0) { // LOAD A FRESH LIST  
			this.commentsList = new ArrayList<HashMap<String, String>>();//clear the list
	        this.progressDialog = new ProgressDialog(this);
	        this.progressDialog.setMessage(this.getResources().getString(R.string.loading) );
	        this.progressDialog.setCancelable(true);
	        this.progressDialog.show();			
		}
		
        // Send a page view to Google Analytics
        GoogleAnalytics.getInstance(this).getDefaultTracker().sendView("/"+Locale.getDefault().getLanguage()+"/Actu/"+offset);
        
        // Initialise the request
        String url = "http://games.example/static/gta/user.php?&op=getComments&type="+messageObj.get("type")+"&related_id="+messageObj.get("related_id")+"&offset="+offset+"&language="+Locale.getDefault().getLanguage()+"&allLang=0";
        // After a post, every later request gets the current time in seconds appended, so each URL
        // differs from the earlier ones.
        if( messageObj.containsKey("forceRefresh") ) {
            url += "&"+(System.currentTimeMillis() / 1000L);
        }
        Log.d("load",url);
        aq.ajax(url, JSONObject.class, 60000, this, "parseComments");		
	}

	/**
	 * A null json, as on a failed request, is treated as an empty page, so the adapter is still
	 * set and the dialog still closed. Each element of "data" becomes a map of strings appended to
	 * commentsList. A JSON or date error stops the loop, and the rows added before it stay.
	 */
	public void parseComments(String url, JSONObject json, AjaxStatus status)  {

        try {
            // json is null when the request failed
            JSONArray jArray = json != null ? json.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < jArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jObj = jArray.getJSONObject(i);
                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The date must match "yyyy-MM-dd HH:mm:ss", or the ParseException ends the loop
                // for this and every later item of the page.
                Date date = sdf.parse( jObj.get("date").toString() );
                map.put("comment_id", jObj.get("comment_id").toString());
                map.put("nb_like", jObj.get("nb_like").toString());
                map.put("date", date.toLocaleString());
                map.put("message", jObj.get("message").toString());
                // The author is shown with a fixed French prefix, for example "Posté par Sam".
                map.put("postedBy", "Posté par "+jObj.get("pseudo").toString());
                map.put("plateform", jObj.get("plateform").toString());
                commentsList.add(map); 
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ParseException e) {
        	e.printStackTrace();
		}
        
		
	        // Getting adapter by passing data ArrayList
	    if(this.list.getAdapter() == null) {
	        this.adapter = new commentsAdapter(this, this.commentsList);
	        this.list.setAdapter(this.adapter);
	    }
	    else {
	    	((commentsAdapter)this.list.getAdapter()).refill(commentsList);
	    }
	    this.loadMoreClicked = false;

	    this.list.setOnItemClickListener(new ListView.OnItemClickListener()
	    {
			public void onItemClick(AdapterView<?> arg0, View x, int index, long y)
			{
				// With 10 comments, the header is at 0, the comments at 1–10 and load-more at 11
				// (size+1); tapping it requests offset 10. The flag blocks repeat taps.
				if(index == commentsList.size()+1 && loadMoreClicked == false) {
					TextView text = (TextView)x.findViewById(R.id.text);
					text.setVisibility(View.INVISIBLE);
					
					ProgressBar spinner = (ProgressBar)x.findViewById(R.id.progressBar);
					spinner.setVisibility(View.VISIBLE);
					
					loadComments(commentsList.size());
					loadMoreClicked = true;
				}
			}
	    });  
		// Closes the dialog from the latest fresh load; when a later page arrives it is already
		// closed and nothing happens.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	
	
	
	
	
	
	/*    *   PRINT COMMENT LIST ADAPTER  *    */
	public class commentsAdapter extends BaseAdapter {
	    private Activity activity;
	    private ArrayList<HashMap<String, String>> data;
	    private LayoutInflater inflater=null;
	     
	    public commentsAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	        activity = a;
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	     
	    public void refill(ArrayList<HashMap<String, String>> d) {
	    	data = d;
	        notifyDataSetChanged();
	    }
	     
	    public int getCount() {
	        // Two rows are added around the comments, the header and the load-more row, so an
	        // empty list still shows a count of 2.
	        return data.size()+2;
	    }
	    public Object getItem(int position) {
	        return position;
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    // FUNCTIONS TO USE DIFFERENT ROWS (template) in the ListView
	    // Retourne le nombre de type de lignes existantes
	    @Override
	    public int getViewTypeCount() {
	        // Type 1 is the header, 0 a comment and 2 the load-more row. The list only recycles a
	        // view into a row of the same type, so each layout gets back its own kind of view.
	        return 3;
	    }   
	    // Retourne le type correspondant à une position pour savoir quel modèle de ligne afficher
	    @Override
	    public int getItemViewType(int position) {
	        // The load-more test comes first; with no comments, position 1 is load-more and never
	        // reaches data.get.
	        if(position==data.size()+1) {
	            return 2;
	        }
	        else {
	        	if(position==0) {
		        	return 1;
		        }
	            return 0;
	        }
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi = convertView;
	        
	        if(position == data.size()+1) {
	        	
	        	if(vi == null) {vi = inflater.inflate(R.layout.comment_more_row, null);}
	        	
	        	TextView text = (TextView)vi.findViewById(R.id.text);
	            // The click handler hides the text and shows the spinner on this view, so a reused
	            // view is reset to its idle look here.
	            text.setVisibility(View.VISIBLE);
	            
	            ProgressBar spinner = (ProgressBar)vi.findViewById(R.id.progressBar);
	            spinner.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	if (position == 0) {
		    		if(vi == null) { vi = inflater.inflate(R.layout.comment_first_row, null); }
		    		
		    		// Reuses the activity's AQuery on this row's view, so the lookups below find
		    		// views inside the row.
		    		AQuery aqRow = aq.recycle(vi);
		    		
		    		//Titre Codes
		    		aqRow.id(R.id.commentLabel).typeface(fontGothamBold);
		    		//Titre item
		    		aqRow.id(R.id.typeItem).text(messageObj.get("categorie")).typeface(fontGothamBold);
		    		aqRow.id(R.id.titleItem).text(messageObj.get("title")).typeface(fontGothamBold);
		    		
		    		// POPIN COMMENT BTN CLICKED
		    		aqRow.id(R.id.btnPostComment).clicked(new View.OnClickListener(){				
		    			public void onClick(View v) {
		    				// After the posting popup closes, the list is rebuilt from offset 0
		    				// with forceRefresh set, so a new comment shows up in the reload.
		    				OverlayDialog popup = new OverlayDialog(activity, "postComment", messageObj );
		    				popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    		    @Override
				    		    public void onDismiss(DialogInterface dialogInterface) {
				    		    	Log.d("dismiss", "on reload");
				    		    	commentsList = new ArrayList<HashMap<String, String>>();//clear the list
				    		    	messageObj.put("forceRefresh", "1");
				    		    	loadComments(0);
				    		    	
				    		    }

				    		});
		    				popup.show();

		    			}
		    		});
		    		
		    	}
		    	else {
		    		if(vi == null) { vi = inflater.inflate(R.layout.comment_row, null); }
		    		
		    		AQuery aqRow = new AQuery(vi);
		    		// Minus one because the header takes position 0: row 1 shows data[0].
		    		HashMap<String, String> comment = data.get(position - 1);
		    		
		    		
		    		aqRow.id(R.id.date).text(comment.get("date")).typeface(fontGothamBold);
		    		
		    		aqRow.id(R.id.message).text(comment.get("message")).typeface(fontGothamBold);
		    		
		    		aqRow.id(R.id.postedBy).text(comment.get("postedBy")).typeface(fontGothamBold);
		    		
		    		// A non-empty platform is added in brackets after the author, giving "Posté
		    		// par Sam (value)".
		    		if( !comment.get("plateform").equals("") ) {
		    			aqRow.id(R.id.postedBy).text( aqRow.id(R.id.postedBy).getText()+" ("+comment.get("plateform")+")");
		    		}

		    	}
		        
		    	
			   
		    }
	        return vi;
	    }
	}
}
