/*
 * Exercises the checklist page of MainActivity under French resources. A group spinner picks which
 * items the list shows, and each row is a CheckBox whose tick is stored in default preferences
 * under checklist_<group>_<item>. A later offline open relies on data that an earlier online open
 * left behind.
 */
package com.norvenia.gtacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The checklist, online and offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class ChecklistTest {

	static ListView open() {
		MainActivity main = Screens.main("checklist");
		ListView list = Screens.list(main);
		return list;
	}

	/**
	 * Builds the row with no recycled view, so it reflects the adapter's current state; the cast
	 * assumes rows are CheckBoxes.
	 */
	static CheckBox row(ListView list, int position) {
		return (CheckBox) list.getAdapter().getView(position, null, list);
	}

	static void group(ListView list, int position, int items) {
		Spinner groups = ((MainActivity) list.getContext()).findViewById(R.id.spinnerType);
		groups.setSelection(position);
		// Waiting on the item count as well keeps the test from reading the old group's rows after
		// the spinner has moved.
		Screens.await(() -> groups.getSelectedItemPosition() == position && list.getAdapter().getCount() == items);
	}

	@Test
	public void groupsShowTheirItemsAndTicksAreKept() {
		ListView list = open();
		Spinner groups = ((MainActivity) list.getContext()).findViewById(R.id.spinnerType);
		assertEquals(3, groups.getCount());
		assertEquals("Missions", groups.getItemAtPosition(0));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Le casse", row(list, 1).getText().toString());
		assertFalse(row(list, 1).isChecked());

		row(list, 1).setChecked(true);
		// Row 1 of group 0 gives the key checklist_0_1.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(list.getContext()).getBoolean("checklist_0_1", false));
		group(list, 1, 5);
		assertEquals(1, ((FrameLayout) ((MainActivity) list.getContext()).findViewById(R.id.ad_layout)).getChildCount());
		assertEquals("Saut en parachute", row(list, 0).getText().toString());
		// The same position in another group is unticked, because a tick belongs to both its group
		// and its item.
		assertFalse(row(list, 1).isChecked());
		group(list, 0, 4);
		assertTrue(row(list, 1).isChecked());
		assertTrue(row(open(), 1).isChecked());
	}

	@Test
	public void offlineTheCachedChecklistShows() {
		// The online open comes first so that the offline one has something cached.
		open();
		Screens.offline();
		ListView list = open();
		assertEquals("Prologue", row(list, 0).getText().toString());
		group(list, 2, 3);
		assertEquals("Épave 1", row(list, 2).getText().toString());
	}

	@Test
	public void offlineWithNoCacheTheDialogCloses() {
		// Offline before any open, so nothing is cached; the progress dialog must still close.
		Screens.offline();
		MainActivity main = Screens.main("checklist");
		assertFalse(((ChecklistFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).progressDialog.isShowing());
	}
}
