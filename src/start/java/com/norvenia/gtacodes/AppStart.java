/*
 * Renders the app's launcher screen off-device. The runner builds the launcher activity from the
 * manifest's launch intent, runs it through its startup lifecycle and lets pending main-thread
 * work finish. It then draws the window's root view into a bitmap and walks the same view tree for
 * buttons. Native graphics mode makes the drawing produce real pixels.
 */
package com.norvenia.gtacodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the activity the manifest names as launcher, as Android
 * does, writes a picture of its screen to target/start.png and prints its buttons' labels. Not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Null if the manifest declares no launcher activity, and the next line would then fail.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs queued main-looper tasks so that work posted during startup shows in the picture.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so this needs a laid-out window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + ", screen in target/start.png; its buttons:");
		printButtons(screen);
	}

	/**
	 * Depth-first walk in child order; visibility is checked only on the button itself, not on its
	 * parents.
	 */
	private static void printButtons(View view) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
			System.out.println("  [" + ((Button) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
		}
	}
}
