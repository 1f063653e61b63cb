/*
 * Application subclass that stores the application context and itself in public fields when the
 * process starts, and holds the server host name. getConnexionInternet asks the
 * ConnectivityManager whether an active network exists.
 */
package com.norvenia.gtacodes;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Globals extends Application {


    // Objet global
    public Context appCtt;
    public Application theApp;
    public boolean connexionInternet = false;
    public Boolean isOffLine = false;
    
	// Variables globals
	public String hostName ="http://games.example";

	@Override
	public void onCreate() {
		super.onCreate();
		this.appCtt = this.getApplicationContext();
		this.theApp = this;
	}
	
	
	private boolean isNetworkAvailable() {

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Any non-null active network counts as available; its connected state is not read.
        if (activeNetwork != null) {
            return true;
        } else {
            return false;
        }
    }
	
	public boolean getConnexionInternet() {
		return this.isNetworkAvailable();
	}		
	
}
