package com.norvenia.gtacodes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void codesButtonOpensCodes() {
		AccueilActivity home = Robolectric.setupActivity(AccueilActivity.class);
		((Button) home.findViewById(R.id.btn_cheatcodes)).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CodeMainActivity.class.getName(), next.getComponent().getClassName());
	}
}
