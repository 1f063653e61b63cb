/*
 * Shows a list of stock prices for one of five platforms, each row with a price chart, fetched by
 * two chained HTTP requests. onActivityCreated restores the saved platform, builds the spinner and
 * banner ad, and calls xml_ajax, which loads the platform's HTML page. AQuery then calls
 * loadSwitchPlateform, which takes a verification token and the response cookies from that page
 * and requests the JSON stock detail; its callback loadBourse fills stocksList and hands it to
 * StocksAdapter. The fields hostname, prefix and plateforme are set by earlier steps and read by
 * later ones. Picking another platform in the spinner saves it and restarts the chain.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor retains the instance, so fields such as plateforme and stocksList survive
 * activity recreation while onActivityCreated runs again on the new view.
 */
public class BawsaqFragment extends ListFragment implements android.widget.AdapterView.OnItemSelectedListener  {
	private AQuery aq;
	public ProgressDialog progressDialog;
	private StocksAdapter adapter;
	private AQuery aqRow;
	private ListView list;
	/**
	 * True from onActivityCreated until loadBourse finishes a load; while true, onItemSelected
	 * ignores selections, so the spinner's initial selection callback does not start a second
	 * load.
	 */
	Boolean FirstTime;
	private AdView adView;
	
	private Typeface fontGothamMedium;
    private Typeface fontGothamUltra;
    private Typeface fontGothamBold;
    Spinner spinnerPlateforme;	
    private Boolean loadMoreClicked = false;
    /**
     * Replaced by a new empty list at the start of every xml_ajax, so each load shows only the
     * latest platform's stocks rather than adding to the previous ones.
     */
    ArrayList<HashMap<String, String>> stocksList;
    HashMap<String, String> cookies = new HashMap<String, String>();
    /**
     * Built in xml_ajax and read again in loadSwitchPlateform, so the JSON request goes to the
     * same host as the page that supplied its token and cookies.
     */
    String hostname = "";
  	String prefix = "";
  	/**
  	 * URL path segment for the platform, such as xboxone; set from preferences or the spinner
  	 * before each xml_ajax.
  	 */
  	String plateforme = "";
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.stocks_list, container, false);
	}
	public BawsaqFragment() {
		setRetainInstance(true);
	}
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 ((MainActivity)getActivity()).activeMenu("bawsaq");
		 FirstTime = true;
		 fontGothamMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf");
		 fontGothamUltra = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Ultra.otf");
	     fontGothamBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.otf");
		 spinnerPlateforme = (Spinner)getView().findViewById(R.id.spinnerPlateforme);
		 ArrayList<String> plateformeList = new ArrayList<String>();
		 plateformeList.add("PS3");
		 plateformeList.add("PS4");
		 plateformeList.add("XBOX 360");
		 plateformeList.add("XBOX One");
		 plateformeList.add("PC");
		 // Must come after the font loading above, because the adapter's constructor reads
		 // fontGothamMedium.
		 spinnerAdapter dataAdapter = new spinnerAdapter(getActivity(), R.layout.type_spinner,plateformeList);
		 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 spinnerPlateforme.setAdapter(dataAdapter);
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Stored values are the strings written by onItemSelected, which differ from the
			// spinner labels for both Xbox entries. For example, XboxOne selects position 3 and
			// sets plateforme to xboxone; any other value matches no branch and leaves plateforme
			// unchanged.
			String savedPlateforme = settings.getString("plateforme_choice", "PS3");
			if(savedPlateforme.equals("PS3")){
				spinnerPlateforme.setSelection(0);
				plateforme = "ps3";
			}
			else if(savedPlateforme.equals("PS4")){
				spinnerPlateforme.setSelection(1);
				plateforme = "ps4";
			}
			else if(savedPlateforme.equals("Xbox360")){
				spinnerPlateforme.setSelection(2);
				plateforme = "xbox";
			}
			else if(savedPlateforme.equals("XboxOne")){
				spinnerPlateforme.setSelection(3);
				plateforme = "xboxone";
			}
			else if(savedPlateforme.equals("PC")){
				spinnerPlateforme.setSelection(4);
				plateforme = "pc";
			}
			
			// Only a fresh start attaches the listener; after a restore from saved state none is
			// attached here, so spinner changes then do not reload.
			if(savedInstanceState==null) 
			{
			Log.d("spinnerPlateforme" ,"setOnItemSelectedListener");
				spinnerPlateforme.setOnItemSelectedListener(this);
			}

		 list=(ListView)getView().findViewById(android.R.id.list);
		 aq = new AQuery(getActivity(), getView());
		 // Rewrites the header's own layout text in upper case and sets the bold font.
		 aq.id(R.id.tetiere).text(aq.id(R.id.tetiere).getText().toString().toUpperCase()).typeface(fontGothamBold);
		 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   @Override
			   public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
				   
			   }
			  });

		 // The banner is created in code, placed in ad_layout and released in onDestroyView.
		 adView = new AdView(getActivity());
		 adView.setAdSize(AdSize.SMART_BANNER);
		 adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    FrameLayout layout = (FrameLayout) getView().findViewById(R.id.ad_layout);
		    layout.addView(adView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		    xml_ajax(0);
	 }
	@Override
	public void onDestroyView() {
		// progressDialog is non-null here because onActivityCreated always ends with xml_ajax; it
		// is dismissed before the view goes away.
		progressDialog.dismiss();
		adView.destroy();
		super.onDestroyView();
	}
	/**
	 * offset appears only in the analytics path, so a French device with offset 0 sends
	 * /fr/Stocks/0; the request itself is identical for any offset.
	 */
	public void xml_ajax(int offset){
		stocksList = new  ArrayList<HashMap<String, String>>();
		progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setMessage(this.getResources().getString(R.string.loading));
	    progressDialog.setCancelable(true);
	    // Cancelling only closes the dialog; the request still runs and loadBourse dismisses only
	    // if the dialog is still showing.
	    progressDialog.show();
	    GoogleAnalytics.getInstance(getActivity()).getDefaultTracker()
	    		.sendView("/" + Locale.getDefault().getLanguage() + "/Stocks/" + offset);
	    hostname = "socialclub.rockstargames.com";
	    prefix = "";
	    // Only these language codes get a subdomain: fr turns the host into fr. followed by the
	    // base host, while English or any unlisted language keeps the bare host.
	    if(Locale.getDefault().getLanguage().equals("fr") || Locale.getDefault().getLanguage().equals("de") || Locale.getDefault().getLanguage().equals("es") || Locale.getDefault().getLanguage().equals("it") || Locale.getDefault().getLanguage().equals("ja") || Locale.getDefault().getLanguage().equals("ko") || Locale.getDefault().getLanguage().equals("pl") || Locale.getDefault().getLanguage().equals("pt") || Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("zh")){
	        prefix = Locale.getDefault().getLanguage();
	    }
	    if(!prefix.equals(""))
	    	hostname = prefix +"."+  hostname;
	    
		String url = "https://" + hostname +"/games/gtav/"+plateforme+"/bawsaq";
		Log.d("Load",url);
		AjaxCallback<String> cb = new AjaxCallback<String>();
		// AQuery passes (url, String, status) to the method named loadSwitchPlateform by
		// reflection, so renaming that method breaks the chain. weakHandler holds the fragment
		// weakly, and expire(60000) lets a cached copy up to one minute old be used.
		cb.url(url).type(String.class).expire(60000).weakHandler(this, "loadSwitchPlateform");
		cb.header("Accept-Language",prefix+";q=0.8");
		cb.header("Host",hostname);
		cb.header( "User-Agent" ,"User-Agent:Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.69 Safari/537.36");
		// hostname is already built, so English keeps the bare host while prefix becomes en;
		// loadSwitchPlateform later sends this value as the language cookie.
		if(prefix.equals(""))
			prefix="en";
		cb.header("Accept-Language",prefix+";q=0.2");
		aq.ajax(cb);
	}
	private static String removeScriptTags(String html) {
	    // Non-greedy and DOTALL, so each script element is removed separately even across lines:
	    // "<p>a</p><SCRIPT>x\ny</script>b" becomes "<p>a</p>b".
	    Pattern regex = Pattern.compile("<script.*?</script>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	    // Replace all occurances of the script element with empty string
	    String result = regex.matcher(html).replaceAll("");
	    return result;
	}
	
	/**
	 * Second step of the chain: reads the page HTML, then requests the JSON stock list with the
	 * token and cookies that page gave.
	 */
	public void loadSwitchPlateform(String url, String html, AjaxStatus status){
	      // A failed page load ends as a failed stock load.
	      if(html == null){
	    	  loadBourse(url, null, status);
	    	  return;
	      }
	      html = removeScriptTags(html);
	      Log.d("html",html);
	      // Matches only this exact attribute order and spacing; group 1 is the token value.
	      Pattern pattern = Pattern.compile("<input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"(.*?)\" />", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		  Matcher matcher = pattern.matcher(html);

		// check all occurance
		  String requestVerificationToken = "";
		  // Keeps the last match; if there is none the token stays empty and the request is still
		  // sent.
		  while (matcher.find()) {
			System.out.print("Start index: " + matcher.start());
			System.out.print(" End index: " + matcher.end() + " ");
			System.out.println(matcher.group(1));
			requestVerificationToken = matcher.group(1);
		  
		  }
		  // The _ parameter is the current Unix time in seconds, so only repeats within the same
		  // second share a URL and can hit the one-minute cache.
		  String stockdetail = "https://" + hostname +"/games/gtav/ajax/stockdetail?__RequestVerificationToken="+requestVerificationToken+"&_="+(System.currentTimeMillis() / 1000L);
		
		  Log.d("BAWSAQ",stockdetail);
		  AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		  // loadBourse receives the parsed JSONObject the same way, by reflection on its name.
		  cb.url(stockdetail).type(JSONObject.class).expire(60000).weakHandler(this, "loadBourse");
		  List<Cookie> cookiesStatus =  status.getCookies();
		  // Copies every cookie from the page response except the language cookie, which is then
		  // set to prefix, for example fr, or en for unlisted locales.
		  for(int i = 0; i < cookiesStatus.size(); i++) {
			    if(!cookiesStatus.get(i).getName().equals("rockstarweb_lang.prod")){
			    	cb.cookie(cookiesStatus.get(i).getName(), cookiesStatus.get(i).getValue());
			    	Log.d("loadHp>GetCookie",cookiesStatus.get(i).getName());
			    }
		  }
		  cb.cookie("rockstarweb_lang.prod",prefix);
		  cb.header("Accept-Language",prefix+";q=0.8");
		  cb.header("Host",hostname);
		  cb.header("Referer","https://" + hostname +"/games/gtav/"+plateforme+"/bawsaq");
		  cb.header("X-Requested-With","XMLHttpRequest");
		  cb.header("User-Agent" ,"User-Agent:Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.69 Safari/537.36");
		  // The token goes both in the query string and in this header.
		  cb.header("RequestVerificationToken",requestVerificationToken);
		  if(prefix.equals(""))
				prefix="en";
		  cb.header("Accept-Language",prefix+";q=0.2");
		  aq.ajax(cb);
	}
	/**
	 * Called by AQuery with the JSON response, or directly by loadSwitchPlateform; in every case
	 * it ends the load by showing whatever stocksList holds and clearing the loading state.
	 */
	public void loadBourse(String url, JSONObject json, AjaxStatus status){
		Log.d("HTML",String.valueOf(json));
		try {
            // A missing key or a non-object entry throws and ends the loop; stocks parsed before
            // it are kept and shown. TotalPrice is the only optional field.
            // json is null when the request failed
            JSONArray jArray = json != null ? json.getJSONArray("Stocks") : new JSONArray();
            for (int i = 0; i < jArray.length(); i++) {
            	HashMap<String, String> map = new HashMap<String, String>();
                JSONObject e = jArray.getJSONObject(i);
                Log.d("Message",e.get("Id").toString());
                map.put("Id", e.get("Id").toString());
                map.put("Name", e.get("Name").toString());
                map.put("Summary", e.get("Summary").toString());
                map.put("CompanyCode",e.get("CompanyCode").toString());
                map.put("CompanyName", e.get("CompanyName").toString());
                map.put("Index",e.get("Index").toString());
                map.put("CurrentPrice",e.get("CurrentPrice").toString());
                map.put("HighPrice",e.get("HighPrice").toString());
                map.put("LowPrice",e.get("LowPrice").toString());
                map.put("PriceMovement",e.get("PriceMovement").toString());
                map.put("PriceMovementPercent",e.get("PriceMovementPercent").toString());
                map.put("PriceMovementDirection",e.get("PriceMovementDirection").toString());
                if(e.has("TotalPrice"))
                	map.put("TotalPrice",e.get("TotalPrice").toString());
                map.put("TotalPriceMovement",e.get("TotalPriceMovement").toString());
                map.put("TotalPriceMovementPercent",e.get("TotalPriceMovementPercent").toString());
                map.put("PriceHistory",e.get("PriceHistory").toString());
                // All values are stored as strings; StocksAdapter parses PriceMovement and
                // PriceHistory back into numbers.
                stocksList.add(map);
            }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The first load creates the adapter; later loads pass the new list to refill, which
		// replaces the rows.
		if (list.getAdapter() == null) {
			adapter = new StocksAdapter(getActivity(), stocksList);
		    list.setAdapter(adapter);
		} else {
		    ((StocksAdapter) list.getAdapter()).refill(stocksList);
		}		   
		loadMoreClicked = false;
		FirstTime = false;
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	} 
    /**
     * Styles only the closed spinner view; the dropdown rows come from the resource set with
     * setDropDownViewResource. The cast in getView requires type_spinner's root to be a TextView.
     */
    public class spinnerAdapter extends ArrayAdapter<String> {

    	Typeface tf;
    	int recurso;
    			        public spinnerAdapter(Context _context, int _resource, List<String> _items) {
    			            super(_context, _resource, _items);
    			            recurso = _resource;
    	 			    	tf = fontGothamMedium;
    			        }
    		 			    @Override
    		    		    public View getView(int position, View convertView, ViewGroup parent) {
    		 			        View v = super.getView(position, convertView, parent);
    		 			        ((TextView) v).setTypeface(tf);
    		 			        ((TextView) v).setTextSize(10);
    		 			        ((TextView) v).setTextColor(v.getResources().getColor(R.color.vert_menu));
    		 			        return v;
    		 			    }
    }
	/**
	 * Renders one row per stock map: code, current price, coloured movement, min and max, optional
	 * total, and a line chart of the price history.
	 */
	public class StocksAdapter extends BaseAdapter  {
		private Activity activity;
	    private ArrayList<HashMap<String, String>> data;
	    private LayoutInflater inflater=null;
	    private int widthScreen;
	    private float mLastX;
	    
	    public StocksAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
	    	activity=a;
	        data=d;
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	        widthScreen = displaymetrics.widthPixels;
	    }
	    /**
	     * Swaps in the given list without copying and redraws the list.
	     */
	    public void refill(ArrayList<HashMap<String, String>> d){
		         data = d;
		         notifyDataSetChanged();
		    }
	    @Override
	    public int getCount() {
	        return data.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        // Returns the position itself, not the stock map.
	        return position;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public int getViewTypeCount() {
	        return 1;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        return 0; // we have one view type
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi=convertView;
	        // convertView is ignored and a fresh row is inflated on every call; because a graph is
	        // added to the row's layout below, reusing a row would add a second chart to it.
	        vi = inflater.inflate(R.layout.stocks_row, null);
	        // aqRow is a shared field pointed at the newly inflated row before each row is filled.
	        aqRow = aq.recycle(vi);
	        HashMap<String, String> stocksItem = data.get(position);
	        aqRow.id(R.id.code).text(stocksItem.get("CompanyCode"));
	        aqRow.id(R.id.value).text(stocksItem.get("CurrentPrice"));
	        // Strips the dollar sign before parsing, so "$-1.25" gives -1.25 and is shown red as
	        // is, while "0.00" counts as non-negative and shows green as "+0.00". A value that
	        // still is not a number throws.
	        if(Float.parseFloat(stocksItem.get("PriceMovement").replace("$", "")) < 0){
	        	aqRow.id(R.id.movement).textColor(vi.getResources().getColor(R.color.red));
		        aqRow.id(R.id.movement).text(stocksItem.get("PriceMovement"));
	        }
	        else{
		        aqRow.id(R.id.movement).textColor(vi.getResources().getColor(R.color.vert));
	        	aqRow.id(R.id.movement).text("+"+stocksItem.get("PriceMovement"));
	        }
	        aqRow.id(R.id.minValue).text("Min : "+stocksItem.get("LowPrice"));
	        aqRow.id(R.id.maxValue).text("Max : "+stocksItem.get("HighPrice"));
	        // When the key is absent the TotalPrice view keeps the text from the layout, since the
	        // row is freshly inflated.
	        if(stocksItem.containsKey("TotalPrice")){
	        	aqRow.id(R.id.TotalPrice).text("Total : "+stocksItem.get("TotalPrice"));
	        }
	        // For "30,29,28" the loop below reads index 2 first and plots (1,28), (2,29), (3,30),
	        // with x running from 1 to the entry count.
	        String [] history = stocksItem.get("PriceHistory").split(",");
	        GraphView.GraphViewData[] graphData = new GraphView.GraphViewData[history.length];
	        int count = 1;
	        // history is newest first; plot it oldest first
	        for(int i = history.length-1; i > -1 ; i--){
	        	String entry = history[i];
	        	graphData[count-1] = new GraphView.GraphViewData(count,Double.parseDouble(entry)); 
	            count++;
	        }
	        
    	    GraphViewSeries.GraphViewSeriesStyle seriesStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.BLUE, 1);
    	    GraphViewSeries priceSeries = new GraphViewSeries("Price",seriesStyle,graphData);
    	    LineGraphView lineView = new LineGraphView(vi.getContext(), stocksItem.get("CompanyName"));
    	    lineView.setDrawBackground(true);
    	    
    	    GraphView graphView = lineView;
    	    graphView.addSeries(priceSeries);
    	    // Touch is disabled, so the chart cannot be scrolled or zoomed.
    	    graphView.setDisableTouch(true);
    	    graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.WHITE);
    	    graphView.getGraphViewStyle().setVerticalLabelsColor(Color.WHITE);
    	    graphView.getGraphViewStyle().setTextSize(17);
    	    
    	    // first letter of each weekday, from six days ago to today
    	    SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
    	    // Always seven labels, whatever the length of the history.
    	    String [] dataLabel = new String[7];
    	    Date d = new Date();
    	    // 6*24*3600*1000 is 518,400,000 ms, six days, within int range; the loop then adds
    	    // fixed 24-hour steps. Day names follow the default locale, so in English a Sunday
    	    // gives "S".
    	    d.setTime(d.getTime()-(6*24*3600 * 1000));
    	    for (int i=0;i<7;i++){
		    	Date d2 = new Date();
	            d2.setTime(d.getTime()+(i * 24 * 3600 * 1000));
	            dataLabel[i] = sdf.format(d2).substring(0, 1).toUpperCase();
		    }
    	    graphView.setHorizontalLabels(dataLabel);
    	    
    	    LinearLayout layout = (LinearLayout) vi.findViewById(R.id.layout);
    	    // The chart is appended after the layout's existing children.
    	    layout.addView(graphView);            
	        return vi;
	    }
	}
	@Override
	public void onItemSelected(AdapterView<?> main, View view, int position, long Id) {
		// Selections before the first load completes are dropped.
		if(!FirstTime){
		// Each position writes the same preference string that onActivityCreated checks; commit
		// writes it synchronously, before xml_ajax(0) reloads with the new plateforme.
		if(position == 0){
			plateforme = "ps3";
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("plateforme_choice", "PS3");
		        editor.commit();
		        xml_ajax(0);
			}
		else if(position == 1){
			plateforme = "ps4";
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("plateforme_choice", "PS4");
		        editor.commit();
		        xml_ajax(0);
			}
		else if(position == 2){
			plateforme = "xbox";
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("plateforme_choice", "Xbox360");
		        editor.commit();
		        xml_ajax(0);
			}
		else if(position == 3){
			plateforme = "xboxone";
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("plateforme_choice", "XboxOne");
		        editor.commit();
		        xml_ajax(0);
			}
		else if(position == 4){
			plateforme = "pc";
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putString("plateforme_choice", "PC");
		        editor.commit();
		        xml_ajax(0);
			}
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	
	}
