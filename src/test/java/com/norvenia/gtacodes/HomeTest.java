/*
 * Checks the home screen's navigation. Each section button starts a screen with the page name in
 * its FragmentToLaunch extra, and the logo fires a view intent for the site.
 */
package com.norvenia.gtacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home screen opens each section. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	@Config(qualifiers = "fr")
	public void eachButtonOpensItsSectionAndTheLogoTheSite() {
		// setupActivity runs the activity through create, start and resume.
		AccueilActivity home = Robolectric.setupActivity(AccueilActivity.class);
		int[] buttons = {R.id.btn_news, R.id.btn_videos, R.id.btn_cheatcodes, R.id.btn_carte, R.id.btn_vehicles, R.id.btn_stocks, R.id.btn_checklist};
		String[] pages = {"actus", "videos", "codes", "map", "vehicle", "bawsaq", "checklist"};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// Each click's intent is read at once, before the next click adds another.
			Intent next = shadowOf(home).getNextStartedActivity();
			// Only codes has its own activity; every other page opens inside MainActivity.
			Class<?> screen = pages[i].equals("codes") ? CodeMainActivity.class : MainActivity.class;
			assertEquals(screen.getName(), next.getComponent().getClassName());
			assertEquals(pages[i], next.getStringExtra("com.norvenia.gtacodes.FragmentToLaunch"));
		}
		home.findViewById(R.id.logoNiooz).performClick();
		Intent site = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://games.example", site.getDataString());
	}

	@Test
	public void noNewsOutsideFrench() {
		// Default qualifiers, not fr: the layout then has no news button.
		AccueilActivity home = Robolectric.setupActivity(AccueilActivity.class);
		assertNull(home.findViewById(R.id.btn_news));
	}
}
