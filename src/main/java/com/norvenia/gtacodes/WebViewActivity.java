/*
 * Shows one article page in a WebView, with its comment and like counts, an options button and an
 * ad banner. onCreate reads the page URL, id, title, counters and share text from the launching
 * intent's extras, which must be present. It shows a loading dialog that the chrome client closes
 * once progress passes 50, and either loads the URL or restores the WebView state saved by
 * onSaveInstanceState. The options button passes the same values to OverlayDialog; the back key
 * and the back button both blank the page, stop it and finish the activity.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;

public class WebViewActivity extends Activity {
    private AdView adView;

    private WebView webView;
    ProgressDialog progressDialog;
    String articleUrl;
    String articleId;
    String articleTitle;
    String nbComments;
    String nbShares;
    String nbLikes;
    String txtShare;
    Typeface fontGothamBold;
    AQuery aq;
    Activity activity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_view);

        EasyTracker.getInstance().setContext(this);

        Bundle bundle = this.getIntent().getExtras();
        articleUrl = bundle.getString("com.norvenia.gtacodes.Url");
        articleId = bundle.getString("com.norvenia.gtacodes.Id");
        articleTitle = bundle.getString("com.norvenia.gtacodes.Title");
        nbComments = bundle.getString("com.norvenia.gtacodes.nbComments");
        nbLikes = bundle.getString("com.norvenia.gtacodes.nbLikes");
        nbShares = bundle.getString("com.norvenia.gtacodes.nbShares");
        txtShare = bundle.getString("com.norvenia.gtacodes.txtShare");

        // Font
        fontGothamBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold.otf");

        // Kept so the anonymous click listeners can pass this activity to OverlayDialog.
        activity = this;

        aq = new AQuery(this);

        aq.id(R.id.extras).text(nbComments + " " + getString(R.string.commentairesShort) + " - " + nbLikes + " likes").typeface(fontGothamBold);

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        aq.id(R.id.btnRetour).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                // Same steps as the back key in onKeyDown: blank the page, stop any load, then
                // finish.
                webView.loadUrl("");
                webView.stopLoading();
                finish();
            }
        });

        webView = (WebView)findViewById(R.id.articleWebView);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged (WebView view, int newProgress) {
                // The dialog closes once progress passes half, not when the page finishes, so at
                // 51 the page may still be loading behind it.
                if (newProgress > 50 && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        aq.id(R.id.options).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                // The options label forwards its click to btnOptions, so both open the same popup.
                aq.id(R.id.btnOptions).click();
            }
        });

        aq.id(R.id.btnOptions).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                // The type is always actus and the category the news string, whatever page is
                // shown.
                params.put("type", "actus");
                params.put("categorie", getString(R.string.news));
                params.put("title", articleTitle);
                params.put("related_id", articleId);
                params.put("nbComments", nbComments);
                params.put("nbShares", nbShares);
                params.put("nbLikes", nbLikes);
                params.put("txtShare", txtShare);
                OverlayDialog popup = new OverlayDialog(activity, "options", params);
                popup.show();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginsEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // setDisplayZoomControls exists only from API 11, the level after GINGERBREAD_MR1; with
        // built-in zoom on and the controls hidden, zoom works by gesture alone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.setWebViewClient(new WebViewClient(){
            public void onLoadResource (WebView view, String url) {

            }
        });
        // On re-creation the saved state brings back the page and its history instead of loading
        // articleUrl again.
        if (savedInstanceState == null) {
            webView.loadUrl(articleUrl);
        } else {
            webView.restoreState(savedInstanceState);
        }

        GoogleAnalytics.getInstance(this).getDefaultTracker().sendView("/" + Locale.getDefault().getLanguage() + "/Article/" + articleUrl);

        // ADMOB
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        FrameLayout layout = (FrameLayout)findViewById(R.id.ad_layout);
        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d("onSaveInstanceState", "onSaveInstanceState WebView");
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity finishes itself here, and the key still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("KEY", "BACK pressed");
            webView.loadUrl("");
            webView.stopLoading();
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onPause() {
        super.onPause();
        adView.pause();
        try {
            // WebView.onPause is looked up by reflection, so a missing class or method is ignored
            // silently; only an exception thrown inside the call is printed.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch(ClassNotFoundException cnfe) {

        } catch(NoSuchMethodException nsme) {

        } catch(InvocationTargetException ite) {
            ite.printStackTrace();
        } catch(IllegalAccessException iae) {

        }
    }

    public void onResume() {
        super.onResume();
        // Called directly, unlike the reflective onPause call.
        webView.onResume();
        adView.resume();
    }

    public void onDestroy() {
        // Dismissed here in case the page never passed half progress before the activity closed.
        progressDialog.dismiss();
        adView.destroy();
        super.onDestroy();
    }
}
