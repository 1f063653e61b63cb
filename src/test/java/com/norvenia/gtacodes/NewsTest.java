/*
 * Drives MainActivity's news page and WebViewActivity under Robolectric with French resources. The
 * first test reads the rows built from the first answer, taps the last row to fetch a second page,
 * then taps rows to check the extras of the Intent that starts the article screen. The article
 * helper builds such an Intent by hand, so the second test can start WebViewActivity directly and
 * check its page, counts line, options dialog and back button. Every wait for an answer goes
 * through Screens, which drives the main looper.
 */
package com.norvenia.gtacodes;

import static com.norvenia.gtacodes.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The news list and an article. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class NewsTest {

	@Test
	public void rowsLoadMoreAndOpenTheirArticle() {
		// The "actus" extra selects the news page; Screens.list returns only once the first answer
		// has set an adapter, so the counts below are not read too early.
		MainActivity main = Screens.main("actus");
		ListView list = Screens.list(main);
		assertEquals(10, list.getAdapter().getCount());
		// A row holds either one item (titre) or two (titre1 and titre2). Row 0 is item 1, row 1
		// holds items 2 and 3, and row 2 is item 4, so row and item numbers differ.
		assertEquals("COURSE EN VILLE N°1", text(list.getAdapter().getView(0, null, list), R.id.titre));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("MISSION EN MONTAGNE N°2", text(second, R.id.titre1));
		assertEquals("MISE À JOUR GÉANT N°3", text(second, R.id.titre2));
		assertEquals("BONUS DE NUIT N°4", text(list.getAdapter().getView(2, null, list), R.id.titre));

		// the last row loads the next page after the items already there
		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
		Screens.await(() -> list.getAdapter().getCount() == 20);
		assertEquals("COURSE EN VILLE N°1", text(list.getAdapter().getView(0, null, list), R.id.titre));
		// After the second page, row 0 still shows item 1 and the former last row, index 9, now
		// shows item 11. The new items are appended after the first nine rows rather than
		// replacing them.
		assertEquals("COURSE EN VILLE N°11", text(list.getAdapter().getView(9, null, list), R.id.titre));

		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// getNextStartedActivity removes the Intent from Robolectric's queue, so the later call
		// sees only the activity started after this one.
		Intent article = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("http://news.example/articles/n4.html", article.getStringExtra("com.norvenia.gtacodes.Url"));
		assertEquals("n4", article.getStringExtra("com.norvenia.gtacodes.Id"));
		// The extra keeps the title's own case, while the row above shows the same title
		// upper-cased.
		assertEquals("Bonus de nuit n°4", article.getStringExtra("com.norvenia.gtacodes.Title"));
		assertTrue(article.getStringExtra("com.norvenia.gtacodes.txtShare").endsWith("http://news.example/articles/n4.html"));

		// actu2 is the second half of row 1, which is item 3, so this tap opens n3 and not n2.
		second.findViewById(R.id.actu2).performClick();
		assertEquals("n3", shadowOf(main).getNextStartedActivity().getStringExtra("com.norvenia.gtacodes.Id"));
	}

	/**
	 * Builds the Intent that a news row hands to its article screen. The counts are strings, and
	 * the share text is the title, a newline and the URL. The article test's counts line and
	 * button label depend on the "3" and "7" set here.
	 */
	static Intent article(Class<?> screen, String id, String url) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("com.norvenia.gtacodes.Url", url);
		intent.putExtra("com.norvenia.gtacodes.Id", id);
		intent.putExtra("com.norvenia.gtacodes.Title", "Titre " + id);
		intent.putExtra("com.norvenia.gtacodes.nbComments", "3");
		intent.putExtra("com.norvenia.gtacodes.nbLikes", "7");
		intent.putExtra("com.norvenia.gtacodes.nbShares", "2");
		intent.putExtra("com.norvenia.gtacodes.txtShare", "Titre " + id + "\n" + url);
		return intent;
	}

	@Test
	public void articleLoadsItsPageShowsCountsAndOptions() {
		// setup() runs create, start and resume, so the WebView has already been given its URL
		// when the checks below run.
		ActivityController<WebViewActivity> reading = Robolectric.buildActivity(WebViewActivity.class, article(WebViewActivity.class, "n4", "http://news.example/articles/n4.html")).setup();
		WebViewActivity page = reading.get();
		WebView web = page.findViewById(R.id.articleWebView);
		assertEquals("http://news.example/articles/n4.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getSavePassword());
		// Pausing and resuming again checks that the activity passes its own onResume on to the
		// WebView.
		reading.pause().resume();
		assertTrue(shadowOf(web).wasOnResumeCalled());
		// The line is built from nbComments and nbLikes only; nbShares (2) does not appear in it.
		assertEquals("3 comm. - 7 likes", ((TextView) page.findViewById(R.id.extras)).getText().toString());

		page.findViewById(R.id.options).performClick();
		// getLatestDialog gives the dialog the options button has just shown.
		Dialog options = ShadowDialog.getLatestDialog();
		assertEquals("Commentaires (3)", ((Button) options.findViewById(R.id.btnComments)).getText().toString());
		options.dismiss();

		page.findViewById(R.id.btnRetour).performClick();
		assertTrue(page.isFinishing());
	}
}
