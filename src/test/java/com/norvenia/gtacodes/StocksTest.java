/*
 * Drives MainActivity's stock page ("bawsaq"). The tests check what each row shows for a rise and
 * for a fall, and that choosing another platform in the spinner reloads the rows and saves the
 * choice. They also check that a failed load, fed straight into the fragment's callback, leaves an
 * empty list and a closed progress dialog.
 */
package com.norvenia.gtacodes;

import static com.norvenia.gtacodes.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.LineGraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stocks screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class StocksTest {

	@Test
	public void rowsShowPricesMovementsAndAGraph() {
		MainActivity main = Screens.main("bawsaq");
		ListView list = Screens.list(main);
		assertEquals(5, list.getAdapter().getCount());

		View rise = list.getAdapter().getView(0, null, list);
		assertEquals("AMU", text(rise, R.id.code));
		assertEquals("$83.10", text(rise, R.id.value));
		assertEquals("+$3.96", text(rise, R.id.movement));
		// A rise is coloured R.color.vert and a fall R.color.red, as the second row below shows.
		assertEquals(main.getResources().getColor(R.color.vert), ((TextView) rise.findViewById(R.id.movement)).getCurrentTextColor());
		assertEquals("Max : $112.82", text(rise, R.id.maxValue));
		// Only the prefix is checked; this test does not fix the amount that follows it.
		assertTrue(text(rise, R.id.TotalPrice).startsWith("Total : $"));
		ViewGroup layout = rise.findViewById(R.id.layout);
		// The graph is added as the row layout's last child.
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof LineGraphView);

		View fall = list.getAdapter().getView(1, null, list);
		assertEquals("-$6.81", text(fall, R.id.movement));
		assertEquals(main.getResources().getColor(R.color.red), ((TextView) fall.findViewById(R.id.movement)).getCurrentTextColor());
		// A row may have an empty total, as this falling row does.
		assertEquals("", text(fall, R.id.TotalPrice));
	}

	@Test
	public void choosingAPlatformSavesItAndShowsItsStocks() {
		MainActivity main = Screens.main("bawsaq");
		ListView list = Screens.list(main);
		((Spinner) main.findViewById(R.id.spinnerPlateforme)).setSelection(1);
		// The count alone proves nothing here, because it is already 5 before the reload. The wait
		// therefore also requires the first row's value to change to the new platform's price.
		Screens.await(() -> list.getAdapter().getCount() == 5 && text(list.getAdapter().getView(0, null, list), R.id.value).equals("$52.83"));
		assertEquals("-$8.43", text(list.getAdapter().getView(1, null, list), R.id.movement));
		// Spinner position 1 is saved under "plateforme_choice" as "PS4".
		assertEquals("PS4", PreferenceManager.getDefaultSharedPreferences(main).getString("plateforme_choice", ""));
	}

	@Test
	public void aFailedPageLoadShowsNoStocksAndClosesTheDialog() {
		MainActivity main = Screens.main("bawsaq");
		ListView list = Screens.list(main);
		BawsaqFragment stocks = (BawsaqFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// xml_ajax(0) is called, then the load callback is called by hand with a null document and
		// a null status, so the failure path runs without a real network error.
		stocks.xml_ajax(0);
		stocks.loadSwitchPlateform("https://fr.socialclub.rockstargames.com/games/gtav/ps3/bawsaq", null, null); // what AQuery hands back then
		// The 5 rows from the first answer are gone after the failed load.
		assertEquals(0, list.getAdapter().getCount());
		// progressDialog is read directly; the test shares the fragment's package.
		assertFalse(stocks.progressDialog.isShowing());
	}
}
