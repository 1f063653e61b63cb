/*
 * Checks the header menu of MainActivity. Its buttons swap the fragment in content_frame and light
 * the matching button, and a plus popup opens further pages. Codes leaves for CodeMainActivity. A
 * button counts as lit when its text has the vert_menu colour and its picto_menu_on_ view is
 * visible.
 */
package com.norvenia.gtacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The header of the section screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class MenuTest {

	private static Fragment page(MainActivity activity) {
		// Reads whatever fragment holds content_frame once the wait returns.
		Screens.await(() -> true);
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static boolean highlighted(MainActivity activity, String name) {
		// Ids are looked up by name; an unknown name gives id 0, and the button is then not found.
		int color = ((Button) activity.findViewById(activity.getResources().getIdentifier("btn_menu_" + name, "id", activity.getPackageName()))).getCurrentTextColor();
		int picto = activity.getResources().getIdentifier("picto_menu_on_" + name, "id", activity.getPackageName());
		return color == activity.getResources().getColor(R.color.vert_menu) && activity.findViewById(picto).getVisibility() == View.VISIBLE;
	}

	@Test
	public void headerButtonsSwitchPagesAndLightTheActiveOne() {
		MainActivity main = Screens.main("map");
		assertTrue(page(main) instanceof CarteFragment);
		assertTrue(highlighted(main, "map"));

		main.findViewById(R.id.btn_menu_actus).performClick();
		assertTrue(page(main) instanceof ActuFragment);
		assertTrue(highlighted(main, "actus"));
		assertTrue(!highlighted(main, "map"));

		main.findViewById(R.id.btn_menu_codes).performClick();
		// Codes is not a fragment here: the screen starts CodeMainActivity and finishes itself.
		Intent codes = shadowOf(main).getNextStartedActivity();
		assertEquals(CodeMainActivity.class.getName(), codes.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void theCodesExtraOpensTheCodesScreenAndRecreationKeepsThePageBackShows() {
		MainActivity asked = Screens.main("codes");
		// When asked for codes directly, MainActivity hands over the same way.
		assertEquals(CodeMainActivity.class.getName(), shadowOf(asked).getNextStartedActivity().getComponent().getClassName());
		assertTrue(asked.isFinishing());

		Intent news = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("com.norvenia.gtacodes.FragmentToLaunch", "actus");
		// The controller is kept so that recreate() can rebuild this activity later.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, news).setup();
		Screens.list(screen.get());
		screen.get().findViewById(R.id.btn_menu_plus).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnChecklist).performClick();
		assertTrue(page(screen.get()) instanceof ChecklistFragment);
		Screens.list(screen.get());
		// Back pops the checklist and returns to the news page.
		screen.get().onBackPressed();
		assertTrue(page(screen.get()) instanceof ActuFragment);
		// Recreation must keep both the page and its highlighted button.
		screen.recreate();
		assertTrue(page(screen.get()) instanceof ActuFragment);
		assertTrue(highlighted(screen.get(), "actus"));
	}

	@Test
	public void plusPopupOpensVideosStocksAndChecklist() {
		MainActivity main = Screens.main("actus");
		int[] choices = {R.id.btnVideos, R.id.btnBawsaq, R.id.btnChecklist};
		Class<?>[] pages = {VideosFragment.class, BawsaqFragment.class, ChecklistFragment.class};
		for (int i = 0; i < choices.length; i++) {
			main.findViewById(R.id.btn_menu_plus).performClick();
			Dialog plus = ShadowDialog.getLatestDialog();
			plus.findViewById(choices[i]).performClick();
			assertTrue(pages[i].isInstance(page(main)));
			// Every page reached from the popup lights plus, not a button of its own.
			assertTrue(highlighted(main, "plus"));
		}
	}

	@Test
	@Config(qualifiers = "en")
	public void videosHaveTheirOwnButtonOutsideFrench() {
		// The method's en qualifier overrides the class's fr; English layouts have a videos button
		// in the header.
		MainActivity main = Screens.main("map");
		main.findViewById(R.id.btn_menu_videos).performClick();
		assertTrue(page(main) instanceof VideosFragment);
		assertTrue(highlighted(main, "videos"));
	}
}
