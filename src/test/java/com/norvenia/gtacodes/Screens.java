/*
 * Helpers shared by the screen tests. They start MainActivity on one page the way the app does,
 * through an extra, or start any activity from a captured Intent. They also wait for asynchronous
 * answers by driving the main looper, cut off the network, and read a TextView's text inside a
 * view or a dialog.
 */
package com.norvenia.gtacodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts screens as the app does and waits for the stub server's answers to reach them. */
final class Screens {

	private Screens() {
	}

	/**
	 * Runs the main looper (and its delayed tasks) until done holds; fails after about 20 s. The
	 * clock here is Robolectric's, so the bound is a count of real pauses.
	 */
	static void await(BooleanSupplier done) {
		// Each round runs the tasks falling due within 100 ms of Robolectric's clock, then sleeps
		// 50 ms of real time so that background threads can post their results. 400 rounds of 50
		// ms give the 20 s bound. The condition is checked only after a round, so even a condition
		// that already holds costs one idle.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for the screen");
	}

	/** MainActivity showing one page, as the home screen starts it. */
	static MainActivity main(String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The extra names the page to show; the tests use "actus", "bawsaq" and "videos".
		intent.putExtra("com.norvenia.gtacodes.FragmentToLaunch", page);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen's list, once the server's first answer has filled it. */
	static ListView list(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		// The adapter stays null until the first answer arrives, so this blocks for up to await's
		// limit.
		await(() -> list.getAdapter() != null);
		return list;
	}

	/** No network from now on, as Globals.getConnexionInternet sees it. */
	static void offline() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The Dialog overload is needed because a Dialog is not a View. Both overloads fail with a
	 * ClassCastException if the id is not a TextView.
	 */
	static String text(Dialog popup, int id) {
		return ((TextView) popup.findViewById(id)).getText().toString();
	}
}
