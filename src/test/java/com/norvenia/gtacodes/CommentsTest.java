/*
 * Drives the comments screen and the options popups of articles under French resources. Helpers
 * find a showing popup by one of its views, fill its fields, and wait for list loads or error
 * alerts. register() walks from the post button through the login popup's sign-up form to the post
 * popup, so later steps can post, change login or meet server errors. Each test gets its own
 * device id and register() a random pseudo, so sign-ups do not reuse a pseudo.
 */
package com.norvenia.gtacodes;

import static com.norvenia.gtacodes.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;

import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.conn.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Comments, likes, shares, the account and posting a comment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class CommentsTest {

	@Before
	public void device() {
		// A random ANDROID_ID per test, so no two tests present the same device id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + UUID.randomUUID());
	}

	static CommentsActivity comments(String id) {
		// Sent as the messageObj extra; categorie and title are what the list header shows.
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("type", "actus");
		item.put("related_id", id);
		item.put("categorie", "Actus");
		item.put("title", "Titre " + id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
		// HashMap is Serializable, so it can travel in the intent.
		intent.putExtra("messageObj", item);
		return Screens.start(CommentsActivity.class, intent);
	}

	static ListView list(CommentsActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		// Waits for both, so the list holds loaded rows rather than a screen still loading.
		Screens.await(() -> list.getAdapter() != null && !activity.progressDialog.isShowing());
		return list;
	}

	/** The showing popup that holds the view id. */
	static Dialog popup(int id) {
		// getShownDialogs also keeps dialogs that have since closed, hence the isShowing check.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null) return d;
		}
		throw new AssertionError("no popup with that view");
	}

	/**
	 * Replaces the field's whole text; the cast fails if the id is not an EditText.
	 */
	static void type(Dialog popup, int id, String text) {
		((EditText) popup.findViewById(id)).setText(text);
	}

	/** The message of the error dialog once it shows; the dialog is then closed. */
	static String error() {
		// A ProgressDialog is an AlertDialog too, so a loading spinner would otherwise pass for
		// the error.
		Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing first keeps a later error() from returning this same dialog at once; its
		// shadow still gives the message.
		error.dismiss();
		return shadowOf(error).getMessage().toString();
	}

	/** From the comments' post button: the login popup, a new account, then the post popup. */
	static String register(CommentsActivity activity) {
		// Row 0 is the header that holds the post button.
		list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.btnPostComment).performClick();
		Dialog login = popup(R.id.btnInscription);
		// Eight hex characters of a UUID keep the pseudo new on each run.
		String pseudo = "Nouveau" + UUID.randomUUID().toString().substring(0, 8);
		type(login, R.id.registerPseudoTxt, pseudo);
		type(login, R.id.registerEmailTxt, pseudo + "@mail.example");
		type(login, R.id.registerPassTxt, "secret");
		login.findViewById(R.id.btnInscription).performClick();
		// The login popup closes once sign-up is done; the saved pseudo checked next shows that it
		// succeeded.
		Screens.await(() -> !login.isShowing());
		assertEquals(pseudo, PreferenceManager.getDefaultSharedPreferences(activity).getString("myPseudo", ""));
		return pseudo;
	}

	@Test
	public void listShowsTheItemAndLoadsMore() {
		CommentsActivity activity = comments("n1");
		ListView list = list(activity);
		// The header plus eleven rows; tapping position 11, the last row, brings the count to 16.
		assertEquals(12, list.getAdapter().getCount());
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("Actus", text(header, R.id.typeItem));
		assertEquals("Titre n1", text(header, R.id.titleItem));
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals("Excellent. (14)", text(newest, R.id.message));
		// A platform, when the comment has one, follows the name in parentheses; row 2 has none.
		assertEquals("Posté par Max (PS4)", text(newest, R.id.postedBy));
		assertEquals("Posté par Lola", text(list.getAdapter().getView(2, null, list), R.id.postedBy));

		list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
		Screens.await(() -> list.getAdapter().getCount() == 16);
		assertEquals("Super article ! (1)", text(list.getAdapter().getView(14, null, list), R.id.message));
	}

	@Test
	public void aNewsPopupCountsTheCommentsItsScreenListsAtTheirTimes() {
		MainActivity main = Screens.main("actus");
		ListView news = Screens.list(main);
		news.getAdapter().getView(1, null, news).findViewById(R.id.actu1).performClick();
		// Robolectric only records started activities, so the next screen is started by hand from
		// that intent.
		WebViewActivity page = Screens.start(WebViewActivity.class, shadowOf(main).getNextStartedActivity());
		page.findViewById(R.id.btnOptions).performClick();
		Dialog options = popup(R.id.btnComments);
		assertEquals("Commentaires (2)", text(options, R.id.btnComments));
		options.findViewById(R.id.btnComments).performClick();
		ListView list = list(Screens.start(CommentsActivity.class, shadowOf(page).getNextStartedActivity()));
		// The two comments the popup counted, plus two rows that are not comments.
		assertEquals(2 + 2, list.getAdapter().getCount());
		// Rows 1 and 2 show 18:05, then 12:30.
		assertTrue(text(list.getAdapter().getView(1, null, list), R.id.date).contains("18:05"));
		assertTrue(text(list.getAdapter().getView(2, null, list), R.id.date).contains("12:30"));
	}

	@Test
	public void aNewUserRegistersPostsAndSeesTheComment() {
		CommentsActivity activity = comments("n5");
		String pseudo = register(activity);
		Dialog post = popup(R.id.btnSubmit);
		assertEquals(pseudo, text(post, R.id.pseudoTxt));
		assertEquals("Titre n5", text(post, R.id.titleItem));
		type(post, R.id.messageTxt, "Mon premier avis");
		post.findViewById(R.id.btnSubmit).performClick();
		ListView list = list(activity);
		// Three rows: the new comment plus the two rows that are not comments.
		Screens.await(() -> !post.isShowing() && list.getAdapter().getCount() == 3);
		assertEquals("Mon premier avis", text(list.getAdapter().getView(1, null, list), R.id.message));
		assertEquals("Posté par " + pseudo, text(list.getAdapter().getView(1, null, list), R.id.postedBy));

		// once logged in, the post button opens the post popup; the list reloads when it closes
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnPostComment).performClick();
		Dialog second = popup(R.id.btnSubmit);
		type(second, R.id.messageTxt, "Et un deuxième");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the time it takes to type it
		second.findViewById(R.id.btnSubmit).performClick();
		// The newest comment comes first, at row 1.
		Screens.await(() -> list.getAdapter().getCount() == 4 && text(list.getAdapter().getView(1, null, list), R.id.message).equals("Et un deuxième"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.btnPostComment).performClick();
		Dialog empty = popup(R.id.btnSubmit);
		// Submitting with no message typed; the popup must still close.
		empty.findViewById(R.id.btnSubmit).performClick();
		assertFalse(empty.isShowing());
	}

	@Test
	public void aTakenPseudoOrAWrongPasswordShowTheServersError() {
		CommentsActivity activity = comments("n6");
		String pseudo = register(activity);
		// The post popup's change-login button reopens the login popup, with its sign-up and login
		// forms.
		popup(R.id.btnSubmit).findViewById(R.id.btnChangeLogin).performClick();
		Dialog login = popup(R.id.btnLogin);
		type(login, R.id.registerPseudoTxt, pseudo);
		type(login, R.id.registerEmailTxt, "autre@mail.example");
		type(login, R.id.registerPassTxt, "autre");
		login.findViewById(R.id.btnInscription).performClick();
		// Signing up under a pseudo that is already registered shows the server's message.
		assertEquals("Ce pseudo est déjà pris.", error());

		type(login, R.id.loginPseudoTxt, pseudo);
		type(login, R.id.loginPassTxt, "faux");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals("Pseudo ou mot de passe incorrect.", error());
		// Errors leave the login popup open for another try.
		assertTrue(login.isShowing());
	}

	@Test
	public void credentialsGoOnlyToATrustedServerAndAFailedRequestLeavesTheFormOpen() throws Exception {
		CommentsActivity activity = comments("n7");
		String pseudo = register(activity);
		popup(R.id.btnSubmit).findViewById(R.id.btnChangeLogin).performClick();
		OverlayDialog login = (OverlayDialog) popup(R.id.btnLogin);
		KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) makes an empty key store; a KeyStore must be loaded before use.
		none.load(null, null);
		AjaxCallback.setSSF(new SSLSocketFactory(none)); // trusts no certificate: every TLS request fails
		// finally runs even when an assertion fails, so the no-trust factory is replaced before
		// the next test.
		try {
			type(login, R.id.loginPseudoTxt, pseudo);
			type(login, R.id.loginPassTxt, "secret");
			login.findViewById(R.id.btnLogin).performClick();
			// The request has failed once the progress dialog is gone; the form must stay open.
			Screens.await(() -> !login.progressDialog.isShowing());
			assertTrue(login.isShowing());

			type(login, R.id.registerPseudoTxt, "Autre" + pseudo);
			type(login, R.id.registerEmailTxt, "autre@mail.example");
			type(login, R.id.registerPassTxt, "secret");
			login.findViewById(R.id.btnInscription).performClick();
			Screens.await(() -> !login.progressDialog.isShowing());
			assertTrue(login.isShowing());
			// The failed sign-up left the earlier pseudo in place.
			assertEquals(pseudo, PreferenceManager.getDefaultSharedPreferences(activity).getString("myPseudo", ""));
		} finally {
			AjaxCallback.setSSF(null);
		}
	}

	@Test
	public void likeAndShareFromTheOptions() {
		WebViewActivity page = Screens.start(WebViewActivity.class, NewsTest.article(WebViewActivity.class, "n8", "http://news.example/articles/n8.html"));
		page.findViewById(R.id.btnOptions).performClick();
		Dialog options = popup(R.id.btnLike);
		options.findViewById(R.id.btnLike).performClick();
		Screens.await(() -> !options.isShowing());
		// The like is kept under likes::<type>::<id>, here actus and n8.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("likes::actus::n8", false));

		page.findViewById(R.id.btnOptions).performClick();
		Dialog liked = popup(R.id.btnLike);
		Button like = liked.findViewById(R.id.btnLike);
		assertEquals("Aimé (7)", like.getText().toString());
		// A liked item shows its count and cannot be liked again.
		assertFalse(like.isEnabled());

		liked.findViewById(R.id.btnShare).performClick();
		Screens.await(() -> !liked.isShowing());
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Titre n8", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the title, a newline, then the article URL.
		assertEquals("Titre n8\nhttp://news.example/articles/n8.html", share.getStringExtra(Intent.EXTRA_TEXT));

		liked.findViewById(R.id.btnComments).performClick();
		assertEquals(CommentsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineALikeSaysNotConnected() {
		// Offline before the page opens; a like then gives the toast and stores nothing.
		Screens.offline();
		WebViewActivity page = Screens.start(WebViewActivity.class, NewsTest.article(WebViewActivity.class, "n9", "http://news.example/articles/n9.html"));
		page.findViewById(R.id.btnOptions).performClick();
		popup(R.id.btnLike).findViewById(R.id.btnLike).performClick();
		assertEquals("Pas de connexion Internet", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("likes::actus::n9", false));
	}
}
