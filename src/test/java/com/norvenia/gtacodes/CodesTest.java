/*
 * Exercises CodeMainActivity, a ViewPager with one list page of cheat codes per category. Code
 * rows render buttons as ImageSpans whose sources are image file names, backed by drawableStore
 * entries under touches/<platform>/. The platform spinner saves its choice as plateforme_choice
 * and reloads the codes. Opening offline shows codes cached earlier for the same platform.
 */
package com.norvenia.gtacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The cheat codes screen, online and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class CodesTest {

	static CodeMainActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CodeMainActivity.class);
		intent.putExtra("com.norvenia.gtacodes.FragmentToLaunch", "codes");
		return Screens.start(CodeMainActivity.class, intent);
	}

	/** The list of a tab, once the codes have come (each load sets a new pager adapter). */
	static ListView tab(CodeMainActivity codes, int position) {
		ViewPager pager = codes.findViewById(R.id.viewPager);
		// A one-slot array carries the fragment out of the lambda, which can capture only
		// effectively final locals.
		ListFragment[] page = new ListFragment[1];
		Screens.await(() -> {
			// Re-read on every try, since a load replaces the adapter.
			FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
			if (adapter == null) return false;
			// Gives the fragment the adapter already holds for this position, or makes one.
			page[0] = (ListFragment) adapter.instantiateItem(pager, position);
			adapter.finishUpdate(pager); // adds the page if the pager has not made it yet
			// No view yet means the page is not attached, so keep waiting; getListView below needs
			// the view.
			return page[0].getView() != null;
		});
		return page[0].getListView();
	}

	static View row(ListView list, int position) {
		// A fresh row, built with no recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	static String[] images(View row) {
		// The cast holds only when the code was set as styled text.
		Spanned code = (Spanned) ((TextView) row.findViewById(R.id.strapline)).getText();
		ImageSpan[] spans = code.getSpans(0, code.length(), ImageSpan.class);
		String[] sources = new String[spans.length];
		for (int i = 0; i < spans.length; i++) sources[i] = spans[i].getSource();
		return sources;
	}

	@Test
	public void tabsShowThePlatformsCodesWithButtonImages() {
		CodeMainActivity codes = open();
		ListView weapons = tab(codes, 0);
		assertEquals(3, weapons.getAdapter().getCount());
		View first = row(weapons, 0);
		assertEquals("Armes de base", ((TextView) first.findViewById(R.id.title)).getText().toString());
		// Each button of the first weapons code as an image name, for the platform first shown,
		// whose images live under that platform's touches/ folder.
		assertEquals("R1.png R2.png L1.png Carre.png fleche_gauche.png fleche_down.png fleche_droite.png fleche_up.png fleche_gauche.png fleche_down.png fleche_droite.png fleche_up.png",
				String.join(" ", images(first)));
		assertTrue(codes.drawableStore.get("touches/ps3/Carre.png") != null);
		assertEquals("3 comm. - 20 likes", ((TextView) first.findViewById(R.id.extras)).getText().toString());

		codes.findViewById(R.id.btn_code_Vehicules).performClick();
		ViewPager pager = codes.findViewById(R.id.viewPager);
		// The category button moves the pager straight to page 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Voiture de sport", ((TextView) row(tab(codes, 2), 0).findViewById(R.id.title)).getText().toString());
		// Page 3 need not exist yet; tab() forces it into the pager.
		assertEquals(2, tab(codes, 3).getAdapter().getCount());
		// Back steps the pager one page down, from 2 to 1; the next two presses take it to 0 and
		// then finish the activity.
		codes.onBackPressed();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Santé et armure", ((TextView) row(tab(codes, 1), 0).findViewById(R.id.title)).getText().toString());
		codes.onBackPressed();
		codes.onBackPressed();
		assertTrue(codes.isFinishing());
	}

	@Test
	public void choosingAPlatformSavesItAndShowsItsCodes() {
		CodeMainActivity codes = open();
		tab(codes, 0);
		((Spinner) codes.findViewById(R.id.spinnerPlateforme)).setSelection(2);
		// Position 2 is saved under plateforme_choice; the wait ends once the write is visible.
		Screens.await(() -> "Xbox360".equals(PreferenceManager.getDefaultSharedPreferences(codes).getString("plateforme_choice", "")));
		// tab() is called inside the lambda because the reload sets a new adapter with new pages.
		Screens.await(() -> images(row(tab(codes, 0), 0))[0].equals("Y.png"));
		assertTrue(codes.drawableStore.get("touches/xbox360/RT.png") != null);

		CodeMainActivity again = open();
		// A new screen starts on the saved platform.
		assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerPlateforme)).getSelectedItemPosition());
		assertEquals("Y.png", images(row(tab(again, 0), 0))[0]);
	}

	@Test
	public void offlineTheCachedCodesShowAndNoCacheShowsNone() {
		tab(open(), 0);
		Screens.offline();
		assertEquals("Armes de base", ((TextView) row(tab(open(), 0), 0).findViewById(R.id.title)).getText().toString());

		// commit writes at once, so the next open asks for PC, a platform no earlier open has
		// cached.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("plateforme_choice", "PC").commit();
		CodeMainActivity pc = open();
		// With no cache there is an empty page, the dialog is closed and the activity stays open.
		assertEquals(0, tab(pc, 0).getAdapter().getCount());
		assertFalse(pc.progressDialog.isShowing());
		assertFalse(pc.isFinishing());
	}

	@Test
	public void aTapOpensTheOptionsWithTheShareText() {
		CodeMainActivity codes = open();
		ListView weapons = tab(codes, 0);
		weapons.performItemClick(row(weapons, 1), 1, 1);
		OverlayDialog options = (OverlayDialog) ShadowDialog.getLatestDialog();
		assertEquals("GTA V - cheat code PS3 : Armes lourdes :\n▲  R2  ←  L1  X  →  ▲  Bas  ■  L1  L1  L1", options.messageObj.get("txtShare"));
		assertEquals("Armes_1", options.messageObj.get("related_id"));
		assertTrue(options.isShowing());
	}
}
