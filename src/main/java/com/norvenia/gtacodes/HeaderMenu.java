/*
 * RelativeLayout which, when built with an activity, inflates header_menu and adds it as its only
 * child; the context-only constructor leaves it empty.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class HeaderMenu extends RelativeLayout {

	public HeaderMenu (Context context){
		super(context);
	}
	
	public HeaderMenu(Activity activity, String currentPage) {
		super(activity.getBaseContext());
		
		LayoutInflater inflater = activity.getLayoutInflater();
		this.addView( inflater.inflate(R.layout.header_menu, null)  );
	}

}
