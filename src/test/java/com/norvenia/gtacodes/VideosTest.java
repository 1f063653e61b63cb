/*
 * Drives MainActivity's video page and the Dailymotion player activity. A row holds one or two
 * videos, and the last row fetches the next page. A YouTube video opens as an ACTION_VIEW Intent
 * on its watch URL, while a Dailymotion video starts DMActivity. That Intent is replayed to check
 * the player's URL, counts, options dialog, comments screen, resume and back button. The last test
 * feeds a null result straight into the fragment's callback and checks that the progress dialog is
 * closed.
 */
package com.norvenia.gtacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dailymotion.websdk.DMActivity;
import com.dailymotion.websdk.DMWebVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The video list and the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class VideosTest {

	@Test
	public void rowsLoadMoreAndOpenEachKindOfVideo() {
		MainActivity main = Screens.main("videos");
		ListView list = Screens.list(main);
		assertEquals(10, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("VIDÉO : ÉVÉNEMENT AU DÉSERT (2)", ((TextView) second.findViewById(R.id.titre1)).getText().toString());

		// Row 0 is a YouTube video, so the tap hands a watch URL to any viewer, not to a screen of
		// the app.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent youtube = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals("https://www.youtube.com/watch?v=yt0001abc", youtube.getDataString());

		// video2 is the second half of row 1, which is item 3.
		second.findViewById(R.id.video2).performClick();
		assertEquals("https://www.youtube.com/watch?v=yt0003abc", shadowOf(main).getNextStartedActivity().getDataString());

		// The first tap on row 9 loads the next page. After the wait, row 9 holds item 11, so the
		// same tap opens that video instead.
		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
		Screens.await(() -> list.getAdapter().getCount() == 20);
		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
		assertEquals("https://www.youtube.com/watch?v=yt0011abc", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void aDailymotionVideoPlaysInThePlayerWithTheFeedsCountsAndComments() {
		MainActivity main = Screens.main("videos");
		ListView list = Screens.list(main);
		// video1 of row 1 is item 2, a Dailymotion video, so its Intent carries an Id extra rather
		// than a data URL.
		list.getAdapter().getView(1, null, list).findViewById(R.id.video1).performClick();
		assertEquals("x002dm", shadowOf(main).getNextStartedActivity().getStringExtra("com.norvenia.gtacodes.Id"));

		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent tap = shadowOf(main).getNextStartedActivity();
		assertEquals(DMActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getStringExtra("com.norvenia.gtacodes.txtShare").endsWith("https://www.dailymotion.com/video/x004dm"));
		// The Intent captured from the tap is reused to start the player for real.
		ActivityController<DMActivity> playing = Robolectric.buildActivity(DMActivity.class, tap).setup();
		DMActivity player = playing.get();
		DMWebVideoView video = player.findViewById(R.id.dmWebVideoView);
		// startsWith is used because the player view adds a query to the embed URL after the id.
		assertTrue(shadowOf(video).getLastLoadedUrl().startsWith("https://www.dailymotion.com/embed/video/x004dm"));
		assertEquals("1 comm. - 35 likes", ((TextView) player.findViewById(R.id.extras)).getText().toString());

		player.findViewById(R.id.btnOptions).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		// Both button labels carry the counts from the feed that are shown in the extras line
		// above.
		assertEquals("Commentaires (1)", Screens.text(options, R.id.btnComments));
		assertEquals("J'aime (35)", Screens.text(options, R.id.btnLike));
		options.findViewById(R.id.btnComments).performClick();
		// The comments button's Intent is taken from the player's queue and started as
		// CommentsActivity, whose list is then read.
		ListView comments = CommentsTest.list(Screens.start(CommentsActivity.class, shadowOf(player).getNextStartedActivity()));
		assertEquals(3, comments.getAdapter().getCount());
		assertEquals("Belle cascade !", Screens.text(comments.getAdapter().getView(1, null, comments), R.id.message));

		// The player's WebView must get onResume when the activity resumes.
		playing.pause().resume();
		assertTrue(shadowOf(video).wasOnResumeCalled());
		player.findViewById(R.id.btnRetour).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void aFailedRequestClosesTheDialog() {
		VideosFragment videos = (VideosFragment) Screens.main("videos").getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The callback is called directly with a null result and null status, so no real failure
		// has to happen; the dialog must be hidden once it returns.
		videos.loadVideos("http://videos.example/static/gta/videos.php?&offset=0&lang=fr", null, null); // what AQuery hands back then
		assertFalse(videos.progressDialog.isShowing());
	}
}
