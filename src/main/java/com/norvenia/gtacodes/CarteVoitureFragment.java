/*
 * Shows a large tiled map with vehicle markers that can be filtered by category and marked as
 * done. onActivityCreated builds the TileView, restores saved choices and fills the map-type
 * spinner, whose selection installs the tile sources in onItemSelected. On first creation getJson
 * fetches the marker list, or reads the saved copy when offline, and passes it to loadMarker,
 * which fills markerList and the category spinner. placeMarker and removeMarker keep at most one
 * view per marker id, found by its tag, according to the selected category and the finishedChecked
 * toggle. The done state of each marker is kept in the default SharedPreferences under the marker
 * id as "0" or "1".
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

public class CarteVoitureFragment extends Fragment implements
		AdapterView.OnItemSelectedListener {

	/**
	 * Decoded asset bitmaps by asset path, so all markers of one type share one bitmap; entries
	 * are never evicted.
	 */
	HashMap<String, Bitmap> bitmapStore = new HashMap<String, Bitmap>();
	Spinner spinner;
	View activeView;
	AQuery aq;
	ProgressDialog progressDialog;
	ArrayList<String> typeList;
	/**
	 * One string map per marker, in JSON order; each marker view holds its index here as the
	 * markerposition tag, so the list must not be reordered while those views exist.
	 */
	ArrayList<HashMap<String, String>> markerList = new ArrayList<HashMap<String, String>>();
	/**
	 * Either a category name or one of the "tous" / "aucun" labels, compared by string equality
	 * everywhere.
	 */
	String markerTypeSelected;
	String mapTypeSelected;
	Spinner spinnerMap;
	ArrayList<String> mapList;
	public Fragment fragment;
	private AdView adView;
	/**
	 * True shows markers whose stored done flag is "1"; false removes them from the map. Persisted
	 * as "finishedChecked".
	 */
	Boolean finishedChecked;
	private Typeface fontGothamMedium;
	/**
	 * Set by getJson and read by loadMarker when it writes the cache, so getJson must run first.
	 */
	String cachedFilename;

	private TileView tileView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		// The layout must contain tileLayout, both spinners, btn_termine and ad_layout, since
		// onActivityCreated looks each of them up.
		View view = inflater.inflate(R.layout.vehicle_view, container, false);

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		fragment = this;

		progressDialog = new ProgressDialog(this.getActivity());
		((MainActivity) getActivity()).activeMenu("vehicle");

		// Keeps the same fragment instance, and its fields, across configuration changes.
		setRetainInstance(true);
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		aq = new AQuery(getActivity(), tileView);

		fontGothamMedium = ((MainActivity) getActivity()).fontGothamMedium;

		tileView = new com.qozix.tileview.TileView(getActivity());

		/** Transitions are disabled */
		tileView.setTransitionsEnabled(false);

		/** We don't use caches, either */
		tileView.setCacheEnabled(false);

		/** Relative coordinate bounds used to position the markers */
		tileView.defineRelativeBounds(-154.0, 108.0, 180.0, -100.0);

		// Every tile request goes through myBitmapDecoder, which downloads the tile or reads its
		// cached copy.
		tileView.setTileDecoder(new myBitmapDecoder());

		// Full map size in pixels at scale 1; the detail levels at 0.5, 0.25 and 0.125 cover it
		// with 3968, 1984 and 992 pixels.
		tileView.setSize(7936, 7936);

		tileView.setScaleLimits(0, 3);
		tileView.setScale(0d);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		tileView.setLayoutParams(lp);

		LinearLayout layout = (LinearLayout) getView().findViewById(
				R.id.tileLayout);
		layout.addView(tileView);

		spinner = (Spinner) getView().findViewById(R.id.spinnerMarkerType);

		spinnerMap = (Spinner) getView().findViewById(R.id.spinnerMapType);
		// The listener is set before the selection below, so onItemSelected receives the restored
		// map type and installs its detail levels; the map has no tile source until then.
		spinnerMap.setOnItemSelectedListener(this);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		markerTypeSelected = preferences.getString("vehicleTypeSelected", this
				.getResources().getString(R.string.tous));

		mapTypeSelected = preferences.getString("mapTypeSelected", this
				.getResources().getString(R.string.atlas));

		// Done markers are shown unless the user turned them off.
		finishedChecked = preferences.getBoolean("finishedChecked", true);

		mapList = new ArrayList<String>();
		mapList.add(this.getResources().getString(R.string.atlas));
		mapList.add(this.getResources().getString(R.string.routes));
		mapList.add(this.getResources().getString(R.string.satellite));

		spinnerAdapter dataMapAdapter = new spinnerAdapter(getActivity(),
				R.layout.type_spinner, mapList);
		dataMapAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMap.setAdapter(dataMapAdapter);

		// Maps the saved label back to a position; any other string, for example a label saved in
		// another language, falls through to index 2.
		if (mapTypeSelected.equals(this.getResources().getString(R.string.atlas))) {
			spinnerMap.setSelection(0);
		} else if (mapTypeSelected.equals(this.getResources()
				.getString(R.string.routes))) {
			spinnerMap.setSelection(1);
		} else {
			spinnerMap.setSelection(2);
		}

		tileView.addTileViewEventListener(new TileView.TileViewEventListener() {

			@Override
			public void onZoomStart(double arg0) {

			}

			@Override
			public void onZoomComplete(double arg0) {

			}

			@Override
			public void onTap(int arg0, int arg1) {

			}

			@Override
			public void onScrollChanged(int arg0, int arg1) {

			}

			@Override
			public void onScaleChanged(double arg0) {

			}

			@Override
			public void onRenderStart() {

			}

			@Override
			public void onRenderComplete() {

			}

			@Override
			public void onPinchStart(int arg0, int arg1) {

			}

			@Override
			public void onPinchComplete(int arg0, int arg1) {

			}

			@Override
			public void onPinch(int arg0, int arg1) {

			}

			@Override
			public void onFlingComplete(int arg0, int arg1) {

			}

			@Override
			public void onFling(int arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onFingerUp(int arg0, int arg1) {

			}

			@Override
			public void onFingerDown(int arg0, int arg1) {

			}

			@Override
			public void onDrag(int arg0, int arg1) {

			}

			@Override
			public void onDoubleTap(int arg0, int arg1) {

			}

			@Override
			public void onDetailLevelChanged() {

			}
		});

		Button btnFinished = (Button) getView().findViewById(R.id.btn_termine);

		// Green text means done markers are shown, white means they are hidden, matching
		// finishedChecked.
		aq.id(R.id.btn_termine).typeface(fontGothamMedium);
		aq.id(R.id.btn_termine).text(
				getString(R.string.termine).toUpperCase(
						Locale.getDefault()));

		if (finishedChecked) {
			aq.id(R.id.btn_termine).textColor(
					this.getResources().getColor(R.color.vert_menu));
		} else {
			aq.id(R.id.btn_termine).textColor(
					this.getResources().getColor(R.color.white));
		}

		// Flips finishedChecked, saves it, then reapplies it through showMarker: with false,
		// existing views of done markers are removed; with true, markers without a view are placed
		// again when their category is selected.
		btnFinished.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Button button = (Button) v;
				if (finishedChecked) {
					finishedChecked = false;
					button.setTextColor(button.getResources().getColor(
							R.color.white));
				} else {
					finishedChecked = true;
					button.setTextColor(button.getResources().getColor(
							R.color.vert_menu));

				}
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(v.getContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("finishedChecked", finishedChecked);
				editor.commit();
				try {
					showMarker();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		});

		// First creation: the two fixed entries take positions 0 and 1, and loadMarker appends the
		// categories after them, so category i ends up at position i + 2.
		if (savedInstanceState == null) {
			typeList = new ArrayList<String>();
			typeList.add(this.getResources().getString(R.string.tous));
			typeList.add(this.getResources().getString(R.string.aucun));

			Handler handler = new Handler();
			Runnable myRunnable = new Runnable() {
				public void run() {
					getJson();
				}
			};
			// getJson runs half a second later on the main thread.
			handler.postDelayed(myRunnable, 500);
		} else {
			// Restored state: nothing is fetched, markers come from the saved list, so the marker
			// listener and the category spinner are set up here instead of in loadMarker.
			typeList = savedInstanceState.getStringArrayList("typeList");
			markerList = (ArrayList<HashMap<String, String>>) savedInstanceState
					.getSerializable("markerList");
			markerTypeSelected = savedInstanceState
					.getString("markerTypeSelected");
			Log.d("Restore", markerTypeSelected);
			try {
				showMarker();
			} catch (IOException e) {
				e.printStackTrace();
			}

			tileView.addMarkerEventListener(new myMarkerEventListener());

			// attaching data adapter to spinner
			spinnerAdapter dataAdapter = new spinnerAdapter(getActivity(),
					R.layout.type_spinner, typeList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			Log.d("Load", "Load marker from Bundle");
			spinner.setOnItemSelectedListener(this);
		}

		// Create the AdView and load a request.
		adView = new AdView(getActivity());
		// Banner ad added into ad_layout; it is destroyed in onDestroyView.
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		FrameLayout layout2 = (FrameLayout) getView().findViewById(
				R.id.ad_layout);
		layout2.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	@Override
	public void onDestroyView() {
		adView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("save instance", "ok");
		// Keys read back in onActivityCreated when savedInstanceState is not null.
		outState.putStringArrayList("typeList", typeList);
		outState.putSerializable("markerList", markerList);
		outState.putString("markerTypeSelected", markerTypeSelected);
	}

	/**
	 * Applies the fragment's font, size 10 and the green colour to the closed spinner view; the
	 * casts require the item layout's root to be a TextView. Drop-down rows keep the ArrayAdapter
	 * defaults.
	 */
	public class spinnerAdapter extends ArrayAdapter<String> {
		Typeface tf;
		int recurso;

		public spinnerAdapter(Context _context, int _resource,
				List<String> _items) {
			super(_context, _resource, _items);
			this.recurso = _resource;
			// Captured once, so fontGothamMedium must be set before any adapter is created.
			tf = fontGothamMedium;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {

			View v = super.getView(position, row, parent);
			((TextView) v).setTypeface(tf);
			((TextView) v).setTextSize(10);
			((TextView) v).setTextColor(v.getResources().getColor(
					R.color.vert_menu));
			return v;
		}
	}

	@SuppressWarnings("unchecked")
	public void getJson() {
		// create a progressDialog
		progressDialog.setMessage(getResources().getString(R.string.loading));

		progressDialog.setCancelable(true);
		progressDialog.show();
		cachedFilename = "vehicles.json";
		Globals g = (Globals) getActivity().getApplication();
		if (g.getConnexionInternet()) {
			String url = "http://data.mapservice.example/static/gta/getvehicles.php?lang="
					+ Locale.getDefault().getLanguage();
			// AQuery calls loadMarker on this fragment by name with (String, JSONObject,
			// AjaxStatus); renaming or changing that method's signature stops the callback.
			aq.ajax(url, JSONObject.class, 60, this, "loadMarker");
		} else {
			try {
				// Offline, the last response saved by loadMarker is read back. Lines are joined
				// without separators, which the JSON parser accepts. If no file exists it is
				// shown as a failed request.
				FileInputStream in = getActivity().openFileInput(cachedFilename);
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				bufferedReader.close();
				loadMarker("", new JSONObject(sb.toString()), null);

			} catch (Exception e) {
				e.printStackTrace();
				// No readable copy: shown as a failed request
				loadMarker("", null, null);
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void loadMarker(String url, JSONObject jResult, AjaxStatus status) {
		// Only a fresh online response is written to the file, replacing the previous copy.
		Globals g = (Globals) getActivity().getApplication();
		// jResult is null when the request failed: nothing is cached and no marker is placed.
		if (g.getConnexionInternet() && jResult != null) {
			String string = jResult.toString();
			try {
				FileOutputStream outputStream = getActivity().openFileOutput(
						cachedFilename, Context.MODE_PRIVATE);
				outputStream.write(string.getBytes());
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Anchors each marker by the middle of its bottom edge, so the icon's tip sits on the
		// coordinate.
		tileView.setMarkerAnchorPoints(-0.5f, -1f);
		// A new list each time; the index passed to placeMarker is size() - 1, the index of the
		// map just added.
		markerList = new ArrayList<HashMap<String, String>>();
		String name;
		String type;
		try {
			// Expected shape: data is an array of categories with name, type and childs, and each
			// child has id, longitude, latitude, collectible, nbComments and nbLikes. The
			// category's name and type are copied into every marker's map.
			JSONArray jData = jResult.getJSONArray("data");
			// Spinner position restored after loading, 0 ("tous") unless a rule below matches.
			int idxSelected = 0;
			for (int i = 0; i < jData.length(); i++) {
				JSONObject jObjRoot = jData.getJSONObject(i);
				name = jObjRoot.getString("name");
				type = jObjRoot.getString("type");
				JSONArray entries = jObjRoot.getJSONArray("childs");
				for (int j = 0; j < entries.length(); j++) {
					JSONObject jobj = entries.getJSONObject(j);
					// Every value is stored as a string, so the list can go into the Bundle with
					// putSerializable.
					String id = jobj.get("id").toString();
					double longitude;
					double latitude;
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", id);
					map.put("name", name);
					map.put("type", type);
					map.put("longitude", jobj.get("longitude").toString());
					map.put("latitude", jobj.get("latitude").toString());
					map.put("collectible", jobj.get("collectible").toString());
					map.put("nbComments", jobj.get("nbComments").toString());
					map.put("nbLikes", jobj.get("nbLikes").toString());

					markerList.add(map);

					// A non-numeric coordinate throws here; the catch below then ends parsing,
					// leaving earlier markers placed and the category spinner without an adapter.
					longitude = Double.parseDouble(jobj.get("longitude")
							.toString());
					latitude = Double.parseDouble(jobj.get("latitude")
							.toString());

					placeMarker(id, markerList.size() - 1, name, type, longitude, latitude);
				}
				typeList.add(name);

				// If the saved category is the second one (i = 1), its spinner position is 1 + 2 =
				// 3.
				if (markerTypeSelected.equals(name)) {
					idxSelected = i + 2;
				}
			}
			// attaching data adapter to spinner

			spinnerAdapter dataAdapter = new spinnerAdapter(getActivity(),
					R.layout.type_spinner, typeList);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (markerTypeSelected.equals(this.getString(R.string.aucun))) {
				idxSelected = 1;
			}
			// A saved "collectibles" selection is mapped to position 2, the first category's slot.
			if (markerTypeSelected.equals(this
					.getString(R.string.collectibles))) {
				idxSelected = 2;
			}

			spinner.setAdapter(dataAdapter);
			// The selection is set before the listener, and onItemSelected then applies the
			// category filter to the markers placed above.
			spinner.setSelection(idxSelected);
			spinner.setOnItemSelectedListener(this);
			tileView.addMarkerEventListener(new myMarkerEventListener());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Runs after both success and failure.
		progressDialog.dismiss();
	}
 

	/**
	 * Reapplies the category filter and the done setting to every entry of markerList.
	 */
	public void showMarker() throws IOException {
		String id, name,type;
		// Before the JSON has loaded markerList is empty and nothing is placed. Markers already on
		// the map are not added twice, since placeMarker only adds when no view carries the id.
		if (markerList != null) {
			for (int i = 0; i < markerList.size(); i++) {
				HashMap<String, String> map = markerList.get(i);
				id = map.get("id").toString();
				name = map.get("name").toString();
				type = map.get("type").toString();
				placeMarker(id, i, name,type, Double.parseDouble(map.get(
						"longitude").toString()), Double.parseDouble(map.get(
						"latitude").toString()));
			}
		}
	}

	/**
	 * Loads a PNG from the assets once and caches it; on IOException it returns null and caches
	 * nothing, so the next call tries again.
	 */
	public Bitmap getBitmap(String path) {
		Bitmap b = bitmapStore.get(path);
		if (b == null) {
			InputStream is = null;
			try {
				is = getActivity().getAssets().open(path);
				b = BitmapFactory.decodeStream(is);
				is.close();
				bitmapStore.put(path, b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * markerImg holds the category name, type picks the icon vehicles/<type>.png, and x and y are
	 * longitude and latitude in the bounds given by defineRelativeBounds. An existing view may
	 * only be removed; a new one is added only when "tous" or its own category is selected.
	 */
	private void placeMarker(String markerId, int position, String markerImg,
			String type, double x, double y) throws IOException {
		Log.d("LOG", "x:" + x);
		Log.d("LOG", "y:" + y);

		// A missing key counts as "0", not done.
		String markerdone = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getString(markerId, "0");

		// Matches the plain tag, which setTag(markerId) below sets to the marker id.
		View v = getTileView().findViewWithTag(markerId);
		if (v != null) {
			// Enlever les marker deja activé
			if (markerdone.equals("1") && !finishedChecked) {
				removeMarker(markerId);
			}
		} else if (markerTypeSelected.equals(this.getResources()
				.getString(R.string.tous))
				|| markerImg.equals(markerTypeSelected)) {

			// Given the check above, this only blocks a category whose name equals the "aucun"
			// label.
			if (!markerTypeSelected.equals(this.getResources()
					.getString(R.string.aucun))) {

				final ImageView imageView = new ImageView(getActivity());
				Log.d("LOG", "vehicles/" + type + ".png");
				imageView.setImageBitmap(getBitmap("vehicles/" + type
						+ ".png"));
				imageView.setTag(markerId);
				// Keyed tags use string resource ids as keys; the tap listener reads position,
				// type and name back from them.
				imageView.setTag(R.string.markerposition, position);
				imageView.setTag(R.string.markertype, type);
				imageView.setTag(R.string.markername, markerImg);
				getTileView().addMarker(imageView, x, y);

				imageView.setVisibility(View.VISIBLE);
				imageView.setEnabled(true);
			}

		}

	}

	/**
	 * Does nothing when no view carries the id.
	 */
	private void removeMarker(String markerId) {
		View v = getTileView().findViewWithTag(markerId);
		if (v != null) {
			getTileView().removeMarker(v);
		}
	}

	/**
	 * Builds the data for OverlayDialog from the tapped view's tags and from markerList at its
	 * position, then saves and applies a changed done state when the popup is dismissed.
	 */
	public class myMarkerEventListener implements MarkerEventListener {
		public void onMarkerTap(View view, int x, int y) {
			Log.d("onMarkerTap", " > " + view.getTag());
			// The dismiss listener below works on activeView, the view of the most recent tap.
			activeView = view;
			int position = Integer.parseInt(view.getTag(R.string.markerposition)
					.toString());
			HashMap<String, String> obj = new HashMap<String, String>();
			obj.put("type", "map");
			obj.put(
					"categorie",
					getString(R.string.carte) + " / "
							+ getString(R.string.collectibles));
			obj.put("title", view.getTag(R.string.markername).toString());
			obj.put("related_id", view.getTag().toString());
			obj.put("collectible", markerList.get(position).get("collectible"));
			obj.put("nbComments", markerList.get(position).get("nbComments"));
			obj.put("nbLikes", markerList.get(position).get("nbLikes"));
			final OverlayDialog popup = new OverlayDialog(getActivity(),
					"map", obj);
			// the done state is stored in the preferences under the marker id
			popup.isMarkerActived = PreferenceManager
					.getDefaultSharedPreferences(view.getContext())
					.getString(view.getTag().toString(), "0").equals("1");
			popup.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {

					// Only a change reported by the popup is saved, as "1" for done and "0"
					// otherwise, followed by the view update.
					if (popup.isMarkerChanged) {
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(activeView
										.getContext());
						SharedPreferences.Editor editor = preferences.edit();
						if (popup.isMarkerActived == false) {
							editor.putString(activeView.getTag().toString(),
									"0");
							activeMarker(activeView, false);
						} else {

							editor.putString(activeView.getTag().toString(),
									"1");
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
	 * With done markers shown, the icon is set again from the type tag; otherwise the marker's
	 * view is removed. The state argument is not read.
	 */
	private void activeMarker(View view, Boolean state) {
		if (finishedChecked) {
			((ImageView) view).setImageBitmap(getBitmap("vehicles/"
					+ view.getTag(R.string.markertype) + ".png"));
		} else {
			removeMarker(view.getTag().toString());
		}
	}

	/**
	 * Turns a tile URL into a path under the external cache directory: a name ending in
	 * atlas/500/3_7.jpg gives dir [atlas, 500, 3_7.jpg] and the file atlas/500/3_7.jpg in the
	 * cache. A missing file is downloaded, decoded and written there; on failure null is returned.
	 */
	public class myBitmapDecoder implements BitmapDecoder {
		@Override
		public Bitmap decode(String fileName, Context context) {
			Bitmap bitmap = null;
			File cacheDir = aq.getContext().getExternalCacheDir();
			String path = fileName.replace(
					"http://tiles.mapservice.example/static/gta/tiles/", "");
			String[] dir = path.split("/");
			String filename = dir[dir.length - 1];
			// Removing the file name from the path leaves its folder part, such as atlas/500/.
			File file = new File(cacheDir + "/" + path.replace(filename, ""),
					filename);
			if (!file.exists()) {

				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}

				// Walks cacheDir down one folder per path part except the last, creating missing
				// ones; afterwards cacheDir is the tile's folder, used for the output file.
				for (int i = 0; i < dir.length; i++) {
					if (i < dir.length - 1) {
						cacheDir = new File(cacheDir.getPath(), dir[i]);
						if (!cacheDir.exists()) {
							Log.d("callBack", "on creer  : "
									+ cacheDir.getPath());
							cacheDir.mkdirs();
						}

					}
				}

				try {
					URL imageUrl = new URL(fileName);
					HttpURLConnection conn = (HttpURLConnection) imageUrl
							.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(new File(cacheDir,
							filename));
					// The whole body is buffered in memory so the same bytes can be decoded into
					// the bitmap and also copied to the cache file.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) > -1) {
						baos.write(buffer, 0, len);
					}
					baos.flush();
					InputStream is1 = new ByteArrayInputStream(
							baos.toByteArray());
					InputStream is2 = new ByteArrayInputStream(
							baos.toByteArray());
					baos.close();
					bitmap = BitmapFactory.decodeStream(is1);
					Utils.CopyStream(is2, os);
					is.close();
					is1.close();
					is2.close();
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
					// A broken download leaves no partial tile in the cache.
					new File(cacheDir, filename).delete();
				}

			} else {
				// A cached file that cannot be decoded yields null.
				try {
					FileInputStream in = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in, null, null);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Tiles are cleared while paused and drawn again by resume() in onResume.
		tileView.clear();
		aq.dismiss();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		tileView.resume();
	}

	/** lets the caller access the map for manipulation */

	public TileView getTileView() {

		return (tileView);

	}

	/**
	 * Posted to the view's queue so the move runs after pending layout; x and y are in the
	 * relative coordinates.
	 */
	public void frameTo(final double x, final double y) {
		getTileView().post(new Runnable() {
			@Override
			public void run() {
				getTileView().moveToAndCenter(x, y);
			}
		});
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	@SuppressWarnings("unchecked")
	public void onItemSelected(AdapterView<?> main, View view, int position, long Id) {
		// Position 0 ("tous") places every marker; any other position keeps only markers whose
		// category name equals the chosen label, so "aucun" removes them all unless a category has
		// that name.
		if (main.getId() == R.id.spinnerMarkerType) {
			markerTypeSelected = typeList.get(position).toString();
			for (int j = 0; j < markerList.size(); j++) {
				HashMap<String, String> markerObj = markerList.get(j);
				String markerId = markerObj.get("id").toString();
				String markerTypeTmp = markerObj.get("name").toString();
				if (position == 0 || (markerTypeTmp.equals(markerTypeSelected))) {
					try {

						placeMarker(markerId, j, markerObj.get("name")
								.toString(), markerObj.get("type")
								.toString(), Double.parseDouble(markerObj.get(
								"longitude").toString()),
								Double.parseDouble(markerObj.get("latitude")
										.toString()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					removeMarker(markerList.get(j).get("id").toString());
				}
				// Second pass: when done markers are hidden, a view left for a done marker is
				// removed.
				View viewtmp = getTileView().findViewWithTag(markerId);
				if (viewtmp != null && !finishedChecked
						&& PreferenceManager.getDefaultSharedPreferences(getActivity())
								.getString(markerId, "0").equals("1")) {
					removeMarker(markerList.get(j).get("id").toString());
				}
			}
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("vehicleTypeSelected", markerTypeSelected);
			editor.commit();
		}
		// Replaces all four detail levels with the chosen map type's URL pattern and
		// low-resolution asset image; the type is part of the tile path, so each type has its own
		// cache folder.
		if (main.getId() == R.id.spinnerMapType) {
			mapTypeSelected = mapList.get(position);
			// Sends a page view named from the language and the map label.
			GoogleAnalytics.getInstance(getActivity()).getDefaultTracker()
					.sendView("/" + Locale.getDefault().getLanguage()
							+ "/Carte/" + mapTypeSelected);
			if (mapTypeSelected.equals(this.getResources()
					.getString(R.string.routes))) {
				tileView.resetDetailLevels();
				tileView.addDetailLevel(1.000f,
						"http://tiles.mapservice.example/static/gta/tiles/routes/1000/%col%_%row%.jpg",
						"tiles/routes.jpg");
				tileView.addDetailLevel(0.500f,
						"http://tiles.mapservice.example/static/gta/tiles/routes/500/%col%_%row%.jpg",
						"tiles/routes.jpg");
				tileView.addDetailLevel(0.250f,
						"http://tiles.mapservice.example/static/gta/tiles/routes/250/%col%_%row%.jpg",
						"tiles/routes.jpg");
				tileView.addDetailLevel(0.125f,
						"http://tiles.mapservice.example/static/gta/tiles/routes/125/%col%_%row%.jpg",
						"tiles/routes.jpg");
			} else if (mapTypeSelected.equals(this.getResources()
					.getString(R.string.atlas))) {

				tileView.resetDetailLevels();
				tileView.addDetailLevel(1.000f,
						"http://tiles.mapservice.example/static/gta/tiles/atlas/1000/%col%_%row%.jpg",
						"tiles/atlas.jpg");
				tileView.addDetailLevel(0.500f,
						"http://tiles.mapservice.example/static/gta/tiles/atlas/500/%col%_%row%.jpg",
						"tiles/atlas.jpg");
				tileView.addDetailLevel(0.250f,
						"http://tiles.mapservice.example/static/gta/tiles/atlas/250/%col%_%row%.jpg",
						"tiles/atlas.jpg");
				tileView.addDetailLevel(0.125f,
						"http://tiles.mapservice.example/static/gta/tiles/atlas/125/%col%_%row%.jpg",
						"tiles/atlas.jpg");
			} else {
				tileView.resetDetailLevels();
				tileView.addDetailLevel(1.000f,
						"http://tiles.mapservice.example/static/gta/tiles/satellite/1000/%col%_%row%.jpg",
						"tiles/satellite.jpg");
				tileView.addDetailLevel(0.500f,
						"http://tiles.mapservice.example/static/gta/tiles/satellite/500/%col%_%row%.jpg",
						"tiles/satellite.jpg");
				tileView.addDetailLevel(0.250f,
						"http://tiles.mapservice.example/static/gta/tiles/satellite/250/%col%_%row%.jpg",
						"tiles/satellite.jpg");
				tileView.addDetailLevel(0.125f,
						"http://tiles.mapservice.example/static/gta/tiles/satellite/125/%col%_%row%.jpg",
						"tiles/satellite.jpg");
			}

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("mapTypeSelected", mapTypeSelected);
			editor.commit();
		}

	}

	/**
	 * Downloads a zip of tiles to external storage, unpacks it with an empty destination prefix,
	 * so entry names are used as paths as they stand, and deletes the zip after unpacking.
	 */
	private void downloadMap() {
		String url = "http://tiles.mapservice.example/static/gta/tiles/routes.zip";
		File ext = Environment.getExternalStorageDirectory();
		File target = new File(ext, "route.zip");

		AjaxCallback<File> cb = new AjaxCallback<File>() {
			public void callback(String url, File file, AjaxStatus status) {
				if (file != null) {
					unzip(file.toString(), "");
					file.delete();
				}
			}
		};
		aq.download(url, target, cb);
		
	}

	/**
	 * Entries whose target already exists are skipped, folders are created, and files are copied
	 * in 4 KB chunks; an I/O error stops the loop and is only printed.
	 */
	private void unzip(String src, String dest) {
		try {
			FileInputStream fis = new FileInputStream(src);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(fis));
			ZipEntry ze = null;

			while ((ze = zis.getNextEntry()) != null) {
				String zeName = ze.getName();
				File file = new File(dest + zeName);
				if (file.exists()) {
					continue;
				}
				if (ze.isDirectory()) {
					file.mkdirs();
				} else {
					byte[] bytes = new byte[4096]; // 4kb buffer
					int read;
					FileOutputStream fos = new FileOutputStream(file);
					BufferedOutputStream bos = new BufferedOutputStream(fos,
							bytes.length);
					while ((read = zis.read(bytes, 0, bytes.length)) != -1) {
						bos.write(bytes, 0, read);
					}

					bos.flush();
					bos.close();
				}
			}
			zis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
