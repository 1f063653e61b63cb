/*
 * Exercises the marker map and the vehicle map, both MainActivity pages built on a TileView.
 * Markers are child views tagged with their ids and placed by fractions of the map, scaled by the
 * view's zoom. A category spinner filters them, with each map keeping its own saved filter. A done
 * checkbox stores a marker's id in preferences, and the tiles of each style are cached as files.
 * The map() helper waits for an exact marker count, so every filter step below also waits for its
 * reload.
 */
package com.norvenia.gtacodes;

import static com.norvenia.gtacodes.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.qozix.tileview.TileView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The map and the vehicle map, online and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class MapTest {

	/**
	 * The cast assumes the page is one of the two map fragments.
	 */
	static TileView map(MainActivity main, int markers) {
		Object page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		TileView tiles = page instanceof CarteFragment ? ((CarteFragment) page).getTileView() : ((CarteVoitureFragment) page).getTileView();
		Screens.await(() -> tiles.getChildCount() == markers);
		return tiles;
	}

	static OverlayDialog tap(TileView tiles, String id) {
		// Markers carry their id as view tag; the click shows the popup, which is read back as the
		// latest dialog.
		tiles.findViewWithTag(id).performClick();
		return (OverlayDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void markersArePlacedAndFilteredByCategory() {
		MainActivity main = Screens.main("map");
		TileView tiles = map(main, 14);
		View m5 = tiles.findViewWithTag("m5");
		double scale = tiles.getScale();
		// At scale 1 this is round(0.7995 × 7936) = 6345 px from the left; the ±1 absorbs rounding
		// of the marker's centre.
		assertEquals(Math.round(0.7995 * 7936 * scale), m5.getLeft() + m5.getWidth() / 2, 1);
		assertEquals(Math.round(0.5913 * 7936 * scale), m5.getTop() + m5.getHeight() / 2, 1);

		Spinner categories = main.findViewById(R.id.spinnerMarkerType);
		assertEquals("Santé", categories.getItemAtPosition(4));
		// Santé, at position 4, keeps 3 markers including m7; position 2 keeps 7 markers without
		// it.
		categories.setSelection(4);
		map(main, 3);
		assertNotNull(tiles.findViewWithTag("m7"));
		categories.setSelection(2);
		map(main, 7);
		assertNull(tiles.findViewWithTag("m7"));
		// Position 1, Aucun, shows none and is the value saved.
		categories.setSelection(1);
		map(main, 0);
		assertEquals("Aucun", PreferenceManager.getDefaultSharedPreferences(main).getString("markerTypeSelected", ""));
		categories.setSelection(0);
		map(main, 14);
	}

	@Test
	public void aMarkerMarkedDoneIsSavedAndHiddenByTheDoneButton() {
		MainActivity main = Screens.main("map");
		TileView tiles = map(main, 14);
		OverlayDialog popup = tap(tiles, "m1");
		assertEquals("Commentaires (0)", text(popup, R.id.btnComments));
		assertEquals("J'aime (2)", text(popup, R.id.btnLike));
		// layoutmap is hidden for m1 but shown for the collectible m8 below.
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.layoutmap).getVisibility());
		((CheckBox) popup.findViewById(R.id.checkboxTermine)).setChecked(true);
		// Ticking tags the marker view with markerdone = "1"; the wait covers the time that takes.
		Screens.await(() -> "1".equals(tiles.findViewWithTag("m1").getTag(R.string.markerdone)));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("1", preferences.getString("m1", ""));

		Button done = main.findViewById(R.id.btn_termine);
		// Done markers hide, the button text turns white and finishedChecked is stored as false; a
		// second click brings m1 back.
		done.performClick();
		assertNull(tiles.findViewWithTag("m1"));
		assertEquals(main.getResources().getColor(R.color.white), done.getCurrentTextColor());
		assertTrue(!preferences.getBoolean("finishedChecked", true));
		done.performClick();
		assertNotNull(tiles.findViewWithTag("m1"));

		OverlayDialog collectible = tap(tiles, "m8");
		assertEquals(View.VISIBLE, collectible.findViewById(R.id.layoutmap).getVisibility());
	}

	/** A whole 256 pixel tile in the cache. */
	static boolean cached(MainActivity main, String tile) {
		// decodeFile gives null for a missing or unreadable file, so a tile not yet written fails
		// the check.
		android.graphics.Bitmap b = BitmapFactory.decodeFile(new File(main.getExternalCacheDir(), tile).getPath());
		return b != null && b.getWidth() == 256;
	}

	@Test
	public void tilesAreFetchedAndCachedForEachStyle() {
		MainActivity main = Screens.main("map");
		Screens.await(() -> cached(main, "atlas/125/0_0.jpg"));
		((Spinner) main.findViewById(R.id.spinnerMapType)).setSelection(1);
		// The second style's tiles go under routes/ rather than atlas/.
		Screens.await(() -> cached(main, "routes/125/3_3.jpg"));
		assertEquals("Routes", PreferenceManager.getDefaultSharedPreferences(main).getString("mapTypeSelected", ""));
	}

	@Test
	public void aVehicleOpensItsOwnPopup() {
		MainActivity main = Screens.main("vehicle");
		TileView tiles = map(main, 12);
		OverlayDialog popup = tap(tiles, "v6");
		assertTrue(popup.isShowing());
		assertEquals("Motos", ((android.widget.TextView) popup.findViewById(R.id.markerType)).getText().toString());
		assertEquals("J'aime (7)", text(popup, R.id.btnLike));
		// The vehicle map loads the same atlas tiles.
		Screens.await(() -> cached(main, "atlas/125/0_0.jpg"));
	}

	@Test
	public void theVehicleMapReopensOnItsOwnSavedFilter() {
		MainActivity carte = Screens.main("map");
		map(carte, 14);
		((Spinner) carte.findViewById(R.id.spinnerMarkerType)).setSelection(2);
		map(carte, 7);
		MainActivity main = Screens.main("vehicle");
		map(main, 12);
		Spinner categories = main.findViewById(R.id.spinnerMarkerType);
		assertEquals(0, categories.getSelectedItemPosition());

		assertEquals("Bateaux", categories.getItemAtPosition(5));
		categories.setSelection(5);
		// Bateaux leaves 2 vehicles; a new vehicle screen reopens on that filter.
		map(main, 2);
		MainActivity again = Screens.main("vehicle");
		TileView boats = map(again, 2);
		assertEquals(5, ((Spinner) again.findViewById(R.id.spinnerMarkerType)).getSelectedItemPosition());
		assertNotNull(boats.findViewWithTag("v12"));
	}

	@Test
	public void aFailedRequestClosesTheDialogAndAnEarlyRestartKeepsTheVehicleMap() {
		MainActivity main = Screens.main("map");
		CarteFragment map = (CarteFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		map.loadMarker("http://games.example/static/gta/getmarker.php?&lang=fr", null, null); // what AQuery hands back then
		// A null result must still close the progress dialog.
		assertTrue(!map.progressDialog.isShowing());

		Intent intent = new Intent(main, MainActivity.class).putExtra("com.norvenia.gtacodes.FragmentToLaunch", "vehicle");
		ActivityController<MainActivity> vehicles = Robolectric.buildActivity(MainActivity.class, intent).setup();
		CarteVoitureFragment page = (CarteVoitureFragment) vehicles.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Bundle saved = new Bundle();
		vehicles.saveInstanceState(saved); // before the markers have come
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, intent).setup(saved).get(); // in a new process
		Screens.await(() -> true);
		assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CarteVoitureFragment);

		// The first screen's fragment, outlived by the restart, still gets its failed load and
		// must close its dialog.
		page.loadMarker("http://data.mapservice.example/static/gta/getvehicles.php?lang=fr", null, null);
		assertTrue(!page.progressDialog.isShowing());
	}

	@Test
	public void offlineTheCachedMarkersShow() {
		map(Screens.main("map"), 14);
		map(Screens.main("vehicle"), 12);
		// Both maps were opened online first, so their markers are cached.
		Screens.offline();
		assertNotNull(map(Screens.main("map"), 14).findViewWithTag("m14"));
		assertNotNull(map(Screens.main("vehicle"), 12).findViewWithTag("v12"));
	}
}
