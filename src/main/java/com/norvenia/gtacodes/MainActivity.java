/*
 * Hosts one content fragment at a time in content_frame, picked by a page name from the launching
 * intent. After a restart it puts back the saved fragment and active page instead of the intent's
 * choice. switchContent(String) maps a page name to a new fragment and hands "codes" on to
 * BaseActivity. switchContent(Fragment) swaps fragments with a fade and adds each swap to the back
 * stack, so Back returns to the previous page.
 */
package com.norvenia.gtacodes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class MainActivity extends BaseActivity {

	/*switchContent(Fragment fragment) pour changer de fragment*/
	// Le fragment en cours d'affichage
	private Fragment mContent;
	
	@Override
	public void onStop() {
	     super.onStop();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.content_frame);
		
		// The intent must carry the page name as an extra under this key; it is read even when
		// state is being restored.
		String fragment2launch = getIntent().getExtras().getString("com.norvenia.gtacodes.FragmentToLaunch");
		
		this.mContent = null;
		// A saved bundle wins over the intent: the fragment and activePage stored by
		// onSaveInstanceState are used.
		if (savedInstanceState != null){
			this.mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
			this.activePage = savedInstanceState.getString("activePage");
		}
		else {
			this.activePage = fragment2launch;
		}
		// "codes" has its own activity, which BaseActivity opens in place of this one.
		if (this.mContent == null && fragment2launch.equals("codes")) {
			switchContent("codes");
			return;
		}
		// Any name other than those listed opens the news fragment. Each branch also marks the
		// matching menu entry through activeMenu.
		if (this.mContent == null && !fragment2launch.equals("codes")) {
			if (fragment2launch.equals("videos")) {
				activeMenu("videos");
				this.mContent = new VideosFragment();
			}
			else if (fragment2launch.equals("map")){
				activeMenu("map");
				this.mContent = new CarteFragment();
			}
			else if (fragment2launch.equals("vehicle")){
				activeMenu("vehicle");
				this.mContent = new CarteVoitureFragment();
			}
			else if (fragment2launch.equals("bawsaq")){
				activeMenu("bawsaq");
				this.mContent = new BawsaqFragment();
			}
			else if (fragment2launch.equals("checklist")){
				activeMenu("checklist");
				this.mContent = new ChecklistFragment();
			}
			else {
				activeMenu("actus");
				this.mContent = new ActuFragment();
			}
		}
		
		// on place le fragment
		Log.d("MainActivity", "onCreate()");
		// The first fragment is placed without a back-stack entry, so Back from it leaves the
		// activity.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, this.mContent).commit();

	}
	
	
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		// On sauve le fragment en cours, celui que Back a pu remettre à l'écran
		this.mContent = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		try	{ 
			Log.e("FragmentManager", "Put the fragment "+this.mContent.getClass().getName());
			getSupportFragmentManager().putFragment(outState, "mContent", this.mContent);
			outState.putString("activePage", this.activePage);
		}
		catch( java.lang.IllegalStateException e){
			Log.e("FragmentManager", "Error on onSaveInstanceState");
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// On restaure le fragment sauvegardé
		this.mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		Log.e("FragmentManager", "Restore the fragment "+this.mContent.getClass().getName());
		
	}

	
	@Override
	public void switchContent(String signal) {
		// "codes" goes to BaseActivity; every other name becomes a new fragment here.
		if(signal.equals("codes")) {
			super.switchContent(signal);
		}
		else {
			Fragment newFragment = null;
			if (signal.equals("actus")){ newFragment = new ActuFragment(); }
			else if (signal.equals("videos")){ newFragment = new VideosFragment(); }
			else if (signal.equals("map")){ newFragment = new CarteFragment(); }
			else if (signal.equals("bawsaq")){ newFragment = new BawsaqFragment(); }
			else if (signal.equals("checklist")){ newFragment = new ChecklistFragment(); }
			else if (signal.equals("vehicle")){ newFragment = new CarteVoitureFragment(); }

			switchContent(newFragment);
		}
	}
	

	public void switchContent(Fragment fragment) {
		
		// mContent records the new fragment before the transaction is committed.
		mContent = fragment;Log.i("switchContent", "switchContent ");
		getSupportFragmentManager()
				.beginTransaction()
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
					.replace(R.id.content_frame, fragment)
					.addToBackStack(null)
				.commit();

	}
	
}
