/*
 * Shows a paged list of videos fetched as XML from a remote feed, and opens a tapped video in the
 * Dailymotion player activity or as a YouTube page. onActivityCreated sets up fonts, a loading
 * dialog, the header and an ad banner, then calls xml_ajax(0). AQuery later calls loadVideos with
 * the reply, which appends one map per item to videosList and hands that list to VideoAdapter. The
 * adapter draws the first video large, the next two side by side in one row, the rest one per row,
 * and ends with a row that asks for more; tapping that row calls xml_ajax with the current count
 * as offset. videosList and loadMoreClicked are shared by the reply handler, the click listener
 * and the adapter.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.dailymotion.websdk.DMActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The constructor retains the instance, so field values outlive the activity, but the views,
 * dialog and ad are still rebuilt each time onActivityCreated runs.
 */
public class VideosFragment extends ListFragment {

    private ListView list;
    private AdView adView;
    private AQuery aq;

    // Loading
    public ProgressDialog progressDialog;

    // Adapteurs
    private VideoAdapter adapter;

    /**
     * Every video loaded so far, in feed order, one map per XML item with the keys set in
     * loadVideos. It is replaced by a new list when a load starts at offset 0 and appended to
     * otherwise, so its size is the offset of the next page.
     */
    ArrayList<HashMap<String, String>> videosList = new ArrayList<HashMap<String, String>>();
    /**
     * True from a tap on the load-more row until loadVideos runs, so repeated taps don't start a
     * second request for the same offset.
     */
    private Boolean loadMoreClicked = false;

    private Typeface fontGothamBold;
    private Typeface fontGothamMedium;
    private Typeface fontGothamUltra;

    /**
     * Constructeur
     */
    public VideosFragment() {
        // Keeps this instance, and with it videosList, when the activity is re-created, instead of
        // building a new fragment.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_list, container, false);

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        ((MainActivity) getActivity()).activeMenu("videos");

        // Font
        fontGothamMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Medium.otf");
        fontGothamUltra = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Ultra.otf");
        fontGothamBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Bold.otf");

        // Loading
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        // Cancelable, so the user may close it before the reply arrives; loadVideos therefore
        // dismisses it only when it is still showing.
        progressDialog.show();

        // ListFragment's standard list id, so the video_list layout must contain a ListView with
        // android.R.id.list.
        list = (ListView) getView().findViewById(android.R.id.list);
        list.setItemsCanFocus(true);

        aq = new AQuery(getActivity(), getView());
        // Reads the header text from the layout and writes it back in upper case with the bold
        // font.
        aq.id(R.id.tetiere).text(aq.id(R.id.tetiere).getText().toString().toUpperCase()).typeface(fontGothamBold);

        // ADMOB
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        FrameLayout layout = (FrameLayout)getView().findViewById(R.id.ad_layout);
        // The banner goes into the ad_layout frame, so video_list must contain a FrameLayout with
        // that id.
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);

        // First page; offset 0 also clears any videos kept by a retained instance.
        xml_ajax(0);
    }

    @Override
    public void onDestroyView() {
        // A new AdView is made on every onActivityCreated, so each one is destroyed with its view
        // here, and the dialog is closed so it isn't left showing.
        progressDialog.dismiss();
        adView.destroy();
        super.onDestroyView();
    }

    /**
     * Requests one page of the feed starting at offset start and logs a page view such as
     * /en/Videos/10. The reply arrives later through loadVideos, so apart from the reset at offset
     * 0 the list does not change until then.
     */
    public void xml_ajax(int start) {
        if(start == 0) videosList = new ArrayList<HashMap<String, String>>();
        GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().sendView("/" + Locale.getDefault().getLanguage() + "/Videos/" + start);
        String url = "http://videos.example/static/gta/videos.php?&offset=" + start + "&lang=" + Locale.getDefault().getLanguage();
        // AQuery finds the handler by the name loadVideos on this object, so that method must stay
        // public with its (String, XmlDom, AjaxStatus) parameters; 60000 is the timeout in
        // milliseconds.
        aq.ajax(url, XmlDom.class, 60000, this, "loadVideos");
    }

    /**
     * Turns every item element of the reply into a map and appends it, then creates the adapter on
     * the first reply or refills the existing one, and reinstalls the row click listener.
     */
    public void loadVideos(String url, XmlDom xml, AjaxStatus status) {
        MainActivity mainActivity = (MainActivity) getActivity();

        // The request failed, or this page was left before the reply: nothing to show
        if (xml == null || mainActivity == null) {
            // Cleared so the load-more row can be tapped again after a failed request.
            loadMoreClicked = false;
            if (progressDialog.isShowing()) progressDialog.dismiss();
            return;
        }
        // Only item elements are read, in document order; a page with none leaves videosList as it
        // was but still refreshes the adapter.
        List<XmlDom> entries = xml.tags("item");
        Log.d("Message", "loadArticles " + url + " : " + entries.size());
        for (XmlDom entry : entries) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", entry.text("id"));
            map.put("related_id", entry.text("related_id"));
            map.put("author", entry.text("author"));
            map.put("title", entry.text("title"));
            map.put("description", entry.text("description"));
            map.put("url", entry.text("url"));
            map.put("type", entry.text("type"));
            map.put("image", entry.text("image"));
            map.put("date", entry.text("date"));
            map.put("nbComments", entry.text("nbComments"));
            map.put("nbShares", entry.text("nbShares"));
            map.put("nbLikes", entry.text("nbLikes"));

            videosList.add(map);
        }

        // On later pages videosList is the same list the adapter already holds, so refill mainly
        // triggers notifyDataSetChanged; after an offset-0 reload it swaps in the new list.
        if (list.getAdapter() == null) {
            adapter = new VideoAdapter(getActivity(), videosList);

            list.setAdapter(adapter);
        } else {
            VideoAdapter videos = (VideoAdapter) list.getAdapter();
            videos.refill(videosList);
        }

        loadMoreClicked = false;

        // The listener reads videosList at tap time, so it sees every page loaded later.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 1 holds two videos whose own click listeners are set in getView, so a tap on
                // that row itself does nothing here.
                if (position != 1) {
                    // The last row is the load-more row: with 10 videos, rows 0 to 8 show videos
                    // and row 9 asks for more.
                    if (position + 1 == videosList.size()) {
                        if (!loadMoreClicked) {
                            // Swaps the row's label for a spinner; getView sets both back when the
                            // row is drawn again.
                            TextView text = (TextView) view.findViewById(R.id.text);
                            text.setVisibility(View.INVISIBLE);

                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                            progressBar.setVisibility(View.VISIBLE);

                            // The offset equals the number of videos already held, e.g. 10, so the
                            // next page starts right after the last one.
                            xml_ajax(videosList.size());
                            loadMoreClicked = true;
                        }
                    } else {
                        // Row 1 shows two videos, so later rows are shifted by one
                        if (position > 0) position++;
                        // Row 0 maps to video 0 and row 3 to video 4, matching what getView draws.
                        HashMap<String, String> map = videosList.get(position);
                        String shareText = map.get("title") + " :\n" + map.get("description") + "\n\n" + map.get("url");
                        // Only the dailymotion and youtube types open anything; any other type
                        // leaves the tap without effect.
                        if (map.get("type").equals("dailymotion")) {
                            playDailymotion(map, shareText);
                        } else if (map.get("type").equals("youtube")) {
                            // related_id holds the video's id on the service, used to build the
                            // watch URL handed to whatever app handles it.
                            String videoId = map.get("related_id");
                            String videoUrl = "https://www.youtube.com/watch?v=" + videoId;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                            startActivity(browserIntent);
                        }

                    }
                }
            }

        });

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Plays a Dailymotion video in DMActivity, with the extras that it reads. */
    private void playDailymotion(HashMap<String, String> map, String shareText) {
        // The key strings must match the names the player reads, so renaming one loses that extra;
        // txtShare is the title, description and URL text built by the caller.
        Bundle b = new Bundle();
        b.putString("com.norvenia.gtacodes.Id", map.get("related_id"));
        b.putString("com.norvenia.gtacodes.Title", map.get("title"));
        b.putString("com.norvenia.gtacodes.Url", map.get("url"));
        b.putString("com.norvenia.gtacodes.nbComments", map.get("nbComments"));
        b.putString("com.norvenia.gtacodes.nbLikes", map.get("nbLikes"));
        b.putString("com.norvenia.gtacodes.nbShares", map.get("nbShares"));
        b.putString("com.norvenia.gtacodes.txtShare", shareText);

        Intent player = new Intent(getActivity(), DMActivity.class);
        player.putExtras(b);
        startActivity(player);
    }

    /**
     * Draws data as data.size() rows: row 0 is the first video, row 1 the second and third, row n
     * from 2 up video n+1, and the last row is the load-more row. As an inner class it uses the
     * fragment's aq, fonts, videosList and playDailymotion.
     */
    public class VideoAdapter extends BaseAdapter {

        private AQuery aqRow;
        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater = null;
        private int widthScreen;
        private float mLastX;

        public VideoAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            widthScreen = metrics.widthPixels;
        }

        /**
         * Points the adapter at d, which after a reload is a new list, and redraws.
         */
        public void refill(ArrayList<HashMap<String, String>> d) {
            data = d;
            notifyDataSetChanged();
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position, not the map; clicks look the video up in videosList instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Four layouts: first row, paired row, single row and load-more row; the count lets the
         * ListView hand back only a recycled view of the same layout.
         */
        public int getViewTypeCount() {
            return 4;
        }

        public int getItemViewType(int position) {
            // The last-row test comes first, so with 5 videos the types are 0, 1, 2, 2, 3 and row
            // 4 is the load-more row.
            return position == data.size() - 1 ? 3 : position == 0 ? 0 : position == 1 ? 1 : 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            HashMap<String, String> map;
            // Same order of tests as getItemViewType, so a recycled view always has the layout
            // this branch expects.
            if (position == data.size() - 1) {
                if (vi == null)
                    vi = inflater.inflate(R.layout.video_more_row, null);
                TextView text = (TextView) vi.findViewById(R.id.text);
                // Reset because a recycled load-more row may still show the spinner from an
                // earlier tap.
                text.setVisibility(View.VISIBLE);
                ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.INVISIBLE);
            } else if (position == 0) {
                if (vi == null)
                    vi = inflater.inflate(R.layout.video_first_row, null);
                // Points AQuery at this row, so the id lookups below find views inside it rather
                // than in the fragment.
                aqRow = aq.recycle(vi);
                map = data.get(0);
                aqRow.id(R.id.titre).text(map.get("title").toUpperCase()).typeface(fontGothamUltra);
                aqRow.id(R.id.source).text("SOURCE : " + map.get("author").toUpperCase()).typeface(fontGothamMedium);
                aqRow.id(R.id.date).text(map.get("date").toUpperCase()).typeface(fontGothamMedium);
                // An empty image string gets a zero-size image with no margin, collapsing its
                // space; otherwise a fixed 225 by 138 box loads the picture from its URL.
                if (!map.get("image").equals("")) {
                    aqRow.id(R.id.image).width(225);
                    aqRow.id(R.id.image).height(138);
                    aqRow.id(R.id.image).image(map.get("image"));
                    aqRow.id(R.id.image).margin(10, 10, 10, 10);
                } else {
                    aqRow.id(R.id.image).width(0);
                    aqRow.id(R.id.image).height(0);
                    aqRow.id(R.id.image).margin(0, 0, 0, 0);
                }
                aqRow.id(R.id.extras).text(map.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + map.get("nbLikes") + " likes").typeface(fontGothamMedium);
            } else if (position == 1) {
                if (vi == null)
                    vi = inflater.inflate(R.layout.video_second_row, null);
                aqRow = aq.recycle(vi);
                map = data.get(1);
                aqRow.id(R.id.titre1).text(map.get("title").toUpperCase()).typeface(fontGothamUltra);
                aqRow.id(R.id.source1).text("SOURCE : " + map.get("author").toUpperCase()).typeface(fontGothamMedium);
                aqRow.id(R.id.date1).text(map.get("date").toUpperCase()).typeface(fontGothamMedium);
                if (!map.get("image").equals("")) {
                    aqRow.id(R.id.image1).width(162);
                    aqRow.id(R.id.image1).height(101);
                    aqRow.id(R.id.image1).image(map.get("image"));
                } else {
                    aqRow.id(R.id.image1).width(0);
                    aqRow.id(R.id.image1).height(0);
                }
                aqRow.id(R.id.extras1).text(map.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + map.get("nbLikes") + " likes").typeface(fontGothamMedium);
                // The tag is the videosList index that the click handler below reads back, so each
                // half of the row opens its own video.
                aqRow.id(R.id.video1).tag(1);
                aqRow.id(R.id.video1).clicked(new View.OnClickListener() {

                    public void onClick(View v) {
                        HashMap<String, String> map = videosList.get(Integer.parseInt(v.getTag().toString()));
                        String shareText = map.get("title") + " :\n" + map.get("description") + "\n\n" + map.get("url");
                        if (map.get("type").equals("dailymotion")) {
                            playDailymotion(map, shareText);
                        } else if (map.get("type").equals("youtube")) {
                            String id = map.get("related_id");
                            String videoUrl = "https://www.youtube.com/watch?v=" + id;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                            startActivity(browserIntent);
                        }
                    }
                });

                // data.get(2) exists here: row 1 is drawn as a pair only when it isn't the last
                // row, which needs at least three videos.
                map = data.get(2);
                aqRow.id(R.id.titre2).text(map.get("title").toUpperCase()).typeface(fontGothamUltra);
                aqRow.id(R.id.source2).text("SOURCE : " + map.get("author").toUpperCase()).typeface(fontGothamMedium);
                aqRow.id(R.id.date2).text(map.get("date").toUpperCase()).typeface(fontGothamMedium);
                if (!map.get("image").equals("")) {
                    aqRow.id(R.id.image2).width(162);
                    aqRow.id(R.id.image2).height(101);
                    aqRow.id(R.id.image2).image(map.get("image"));
                } else {
                    aqRow.id(R.id.image2).width(0);
                    aqRow.id(R.id.image2).height(0);
                }
                aqRow.id(R.id.extras2).text(map.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + map.get("nbLikes") + " likes").typeface(fontGothamMedium);
                aqRow.id(R.id.video2).tag(2);
                aqRow.id(R.id.video2).clicked(new View.OnClickListener() {

                    public void onClick(View v) {
                        HashMap<String, String> map = videosList.get(Integer.parseInt(v.getTag().toString()));
                        String shareText = map.get("title") + " :\n" + map.get("description") + "\n\n" + map.get("url");
                        if (map.get("type").equals("dailymotion")) {
                            playDailymotion(map, shareText);
                        } else if (map.get("type").equals("youtube")) {
                            String id = map.get("related_id");
                            String videoUrl = "https://www.youtube.com/watch?v=" + id;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                            startActivity(browserIntent);
                        }
                    }
                });
            } else {
                if (vi == null)
                    vi = inflater.inflate(R.layout.video_row, null);
                aqRow = aq.recycle(vi);
                // Single rows are shifted by one because row 1 held two videos, so row 2 draws
                // video 3.
                map = data.get(position + 1);
                aqRow.id(R.id.source).text("SOURCE : " + map.get("author").toUpperCase()).typeface(fontGothamMedium);
                aqRow.id(R.id.titre).text(map.get("title").toUpperCase()).typeface(fontGothamUltra);
                aqRow.id(R.id.date).text(map.get("date").toUpperCase()).typeface(fontGothamMedium);
                if (!map.get("image").equals("")) {
                    aqRow.id(R.id.image).width(125);
                    aqRow.id(R.id.image).height(60);
                    aqRow.id(R.id.image).image(map.get("image"));
                    aqRow.id(R.id.image).margin(0, 0, 5, 0);
                } else {
                    aqRow.id(R.id.image).width(0);
                    aqRow.id(R.id.image).height(0);
                    aqRow.id(R.id.image).margin(0, 0, 0, 0);
                }
                aqRow.id(R.id.extras).text(map.get("nbComments") + " " + getString(R.string.commentairesShort) + " - " + map.get("nbLikes") + " likes").typeface(fontGothamMedium);
            }

            return vi;
        }
    }
}
