/*
 * Builds one modal dialog whose content is chosen by the type string given to the constructor:
 * actions for an item (comment, list comments, share, like), a map-marker variant, a menu of extra
 * pages, a login/registration form or a comment form. The main constructor reads the saved pseudo
 * and user id from the default shared preferences and the device ANDROID_ID, and onCreate then
 * picks the layout builder from the type. Each builder wires buttons that send AQuery requests to
 * the user service, keyed by an md5 of salted identifiers, and closes the dialog from the response
 * callback. Dialogs chain into each other: a comment button opens a postComment dialog, which
 * opens a login dialog when no user id is saved. The opener's dismiss listener reads the public
 * flags (isCommented, isLogued, isMarkerChanged, launchPlus) to decide what happens next.
 */
package com.norvenia.gtacodes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Fenêtre modale qui contient
// les options par défaut de la cartographie
// le formulaire de login
// le formulaire de postage de commentaire
public class OverlayDialog extends Dialog{ 

	/**
	 * Used for resources, preferences, toasts and starting activities; commentActivity also checks
	 * whether it is CommentsActivity.
	 */
	Context context;
	/**
	 * Any type not matched in onCreate, including this default, builds the options layout.
	 */
	String type = "options";
	/**
	 * String map describing the item. The builders read keys such as type, related_id, title,
	 * nbComments, nbLikes, nbShares, collectible and activePage. The same map is handed to chained
	 * dialogs and to CommentsActivity, so a forceRefresh entry written here travels with it.
	 */
	HashMap<String, String> messageObj;
	AQuery aq;
	/**
	 * One field shared by every request; each click replaces it, and the callbacks dismiss
	 * whichever one is current.
	 */
	ProgressDialog progressDialog;
	/**
	 * An empty string means no one is logged in; postCommentForm tests myUserId against "" to
	 * decide whether to show the login form first.
	 */
	String myPseudo, myUserId, androidId;
	
	// type de fenêtre avec condition sur la connexion utilisateur et la validation du formulaire
	public Boolean isCommented = false;
	/**
	 * Set to true only after a successful comment post or login/registration, so the dismiss
	 * listener of the dialog that opened this one can tell success from a plain close.
	 */
	public Boolean isLogued = false;
	
	// Boutons options map layer
	public Boolean isMarkerActived = false;
	/**
	 * Set by postCommentForm when it opens a login dialog instead of its own layout; onCreate then
	 * dismisses this dialog straight away.
	 */
	public Boolean forceClose = false;
	/**
	 * Stays empty until a button in the extra menu is pressed, then holds "videos", "bawsaq" or
	 * "checklist" for whoever reads it after dismissal.
	 */
	public String launchPlus = "";
	/**
	 * Set only by the checkbox listener, so a reader can tell an actual toggle from an unchanged
	 * isMarkerActived.
	 */
	public Boolean isMarkerChanged = false;
	
	    /**
	     * Only sets the window look and leaves aq, messageObj and the saved ids unset, although
	     * every builder reached from onCreate reads them.
	     */
	    public OverlayDialog(Context context) {
	        super(context);
	        this.context = context;
	        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        requestWindowFeature(Window.FEATURE_NO_TITLE);  
	    }

		public OverlayDialog(Context context, String aType, HashMap<String, String> obj) {
			super(context);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	        isCommented = false;
	        // Only the two forms with text fields ask for the soft keyboard to stay visible.
	        if(aType.equals("login") || aType.equals("postComment")){
	        	getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	        }
	        aq = new AQuery(context);
			this.context = context;
			this.type = aType;
			this.messageObj = obj;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			myPseudo = preferences.getString("myPseudo", "");
			myUserId = preferences.getString("myUserId", "");
			// Sent as UAID with every request and mixed into the like and share keys.
			androidId = Secure.getString(this.getContext().getContentResolver(),Secure.ANDROID_ID); 
		}
	 
	    /**
	     * Passes the cancel settings to Dialog and sets nothing else, so type stays "options".
	     */
	    public OverlayDialog(Context context, boolean cancelable,
				OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Each builder calls setContentView itself, except postCommentForm when no user is
	        // saved.
	        if(this.type.equals("login")){
	        	loginForm();
	        }else if(this.type.equals("postComment")){
	        	postCommentForm();
	        }else if(this.type.equals("comments")){
	        	commentActivity();
	        }else if(this.type.equals("map")){
	        	optionMapLayer();
	        }else if(this.type.equals("plus")){
	        	optionPlus();
	        }else{
	        	optionLayer();
	        }
	        
	        // In the redirect case no layout was set, so btn_fermer could not be found; dismissing
	        // here closes the empty dialog at once.
	        if(this.forceClose){
	        	dismiss();
	        }else{
		        // Every layout used by the builders must contain btn_fermer, otherwise
		        // setOnClickListener throws on null.
		        Button btnFermer = (Button) findViewById(R.id.btn_fermer);
		        btnFermer.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						Log.d("click", "dialog");
					}
		        });
	        }
	    }
	    
	    /**
	     * Item action panel. Comment and comment-list buttons hand off to other dialogs or to
	     * CommentsActivity. Share and like send a request and close in the callback.
	     */
	    private void optionLayer(){
	        setContentView(R.layout.layout_option);
	        
	        Button btnCommenter = (Button) findViewById(R.id.btnPostComment);
	        btnCommenter.setOnClickListener(new View.OnClickListener() {
				
				@Override
	 			public void onClick(View v) {
	 				// This dialog closes first. The new postComment dialog's listener refreshes
	 				// comments only when it reports success, after marking the shared map with
	 				// forceRefresh "1".
	 				dismiss();
	 				final OverlayDialog popup = new OverlayDialog(getContext(), "postComment", messageObj);
	 				popup.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if(popup.isCommented){
								messageObj.put("forceRefresh", "1");
								commentActivity();
							}
						}
	 					
	 				});
	 				popup.show();
	 			}
	        });
	        
			Button btnComments = (Button) findViewById(R.id.btnComments);
			// Appends the count, for example "Comments" with nbComments "3" gives "Comments (3)";
			// a missing key shows "(null)".
			btnComments.setText(btnComments.getText()+" ("+messageObj.get("nbComments")+")");
			btnComments.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					commentActivity();
				}
				
			});
			
			Button btnShare = (Button) findViewById(R.id.btnShare);
			btnShare.setText(btnShare.getText()+" ("+messageObj.get("nbShares")+")");
			btnShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("UAID", androidId);
		    		params.put("type", messageObj.get("type"));
		    		params.put("related_id", messageObj.get("related_id"));
		    		params.put("key", md5("YOUR_SALT_PREFIX"+androidId+"YOUR_SHARE_SALT"+messageObj.get("related_id")));
					
					String url = "http://service.example/static/gta/user.php?op=shares";
		    		Log.d("load", url);
					AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		    		cb.params(params);
		    		// AQuery calls the method named "callback" on this listener by reflection when
		    		// the response arrives, holding only a weak reference to it.
		    		cb.url(url).type(JSONObject.class).weakHandler(this, "callback");
		    		
		    		aq.ajax(cb);
				}
				
				// Runs whatever the status, so the share sheet opens even when the counting
				// request fails.
				public void callback(String url, JSONObject json, AjaxStatus status) {
					dismiss();
					share();
				}
				
			});
			
			Button btnLike = (Button) findViewById(R.id.btnLike);
			btnLike.setText(btnLike.getText()+" ("+messageObj.get("nbLikes")+")");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Like flag stored per item: type "mission" with related_id "42" gives the key
			// "likes::mission::42".
			Boolean liked = preferences.getBoolean("likes::"+messageObj.get("type")+"::"+messageObj.get("related_id"), false);
			if(liked){
				ImageView picto = (ImageView) findViewById(R.id.pictoLike);
				btnLike.setText(context.getString(R.string.liked)+" ("+messageObj.get("nbLikes")+")");
		    	// setBackground exists from API 16 (Jelly Bean); older devices use
		    	// setBackgroundDrawable, and the picto is dimmed to 30% only on the newer branch.
		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    		btnLike.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    } else {
			    	btnLike.setBackground(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    	picto.setAlpha(0.3f);
			    }
				btnLike.setText(context.getString(R.string.liked)+" ("+messageObj.get("nbLikes")+")");
				// Disabled so an item already liked on this device cannot be liked again from
				// here.
				btnLike.setEnabled(false);
				picto.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_like));
			}
			
			btnLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// The context must be an Activity whose Application is Globals, or the cast
					// throws ClassCastException.
					Globals g = (Globals) ((Activity)context).getApplication();
					// Only the local flag depends on this check; the toast is shown otherwise, and
					// the request below is sent in both cases.
					if(g.getConnexionInternet() == true){
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
	        			Editor editor = preferences.edit();
			            editor.putBoolean("likes::"+messageObj.get("type")+"::"+messageObj.get("related_id"), true);
			            editor.commit();
					}else{
					 	Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_LONG).show();	
					}
					
					progressDialog = new ProgressDialog(context);
	    			progressDialog.setMessage(context.getResources().getString(R.string.loading));
	    			progressDialog.setCancelable(true);
	    			progressDialog.show();
	    			
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("UAID", androidId);
		    		params.put("type", messageObj.get("type"));
		    		params.put("related_id", messageObj.get("related_id"));
		    		// Same shape as the share key, with the like salt between the device id and
		    		// the related id.
		    		params.put("key", md5("YOUR_SALT_PREFIX"+androidId+"YOUR_LIKE_SALT"+messageObj.get("related_id")));
					
					String url = "http://service.example/static/gta/user.php?op=likes";
		    		Log.d("load", url);
					AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		    		cb.params(params);
		    		cb.url(url).type(JSONObject.class).weakHandler(this, "callback");
		    		
		    		aq.ajax(cb);
				}
				
				// Closes both the dialog and the progress whatever the response.
				public void callback(String url, JSONObject json, AjaxStatus status) {
					dismiss();
					progressDialog.dismiss();
				}
				
			});
	        
	    }
	    
	    /**
	     * With a saved user id this shows the comment form. Without one it opens a login dialog
	     * and chains a fresh comment form after a successful login.
	     */
	    private void postCommentForm(){
	    	if(this.myUserId.equals("")){
	    		// The follow-up postComment dialog is built after login, so its constructor
	    		// rereads preferences and sees the user id that login just saved.
	    		final OverlayDialog popup = new OverlayDialog(getContext(), "login", this.messageObj);
				popup.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if(popup.isLogued){
							final OverlayDialog popup = new OverlayDialog(getContext(), "postComment", messageObj);
			 				popup.setOnDismissListener(new OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									if(popup.isCommented){
										messageObj.put("forceRefresh", "1");
										commentActivity();
									}
								}
			 					
			 				});
			 				popup.show();
						}
					}
					
				});
				popup.show();
				// This dialog has no layout yet; onCreate checks this flag right after this method
				// returns and dismisses it.
				this.forceClose = true;
			}else{
				setContentView(R.layout.layout_post_comment);
				
				EditText commentaire = (EditText) findViewById(R.id.messageTxt);
				// Focus goes to the change-login button and then the submit button, so the message
				// field is not focused when the form opens.
				commentaire.clearFocus();
				
				TextView pseudoTxt = (TextView) findViewById(R.id.pseudoTxt);
				pseudoTxt.setText(this.myPseudo);
				
				TextView titleTxt = (TextView) findViewById(R.id.titleItem);
				titleTxt.setText(messageObj.get("title"));
				
				TextView typeTxt = (TextView) findViewById(R.id.typeItem);
				typeTxt.setText(messageObj.get("categorie"));
				
				Button btnChangeLogin = (Button) findViewById(R.id.btnChangeLogin);
				btnChangeLogin.requestFocus();
				btnChangeLogin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closes this form and opens login. When that login dialog closes, a new
						// comment form opens whether or not login succeeded, reading whatever
						// pseudo is then saved.
						dismiss();
						OverlayDialog popup = new OverlayDialog(getContext(), "login", messageObj);
						popup.show();
						
						popup.setOnDismissListener(new OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								final OverlayDialog popup = new OverlayDialog(getContext(), "postComment", messageObj);
				 				popup.setOnDismissListener(new OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										if(popup.isCommented){
											messageObj.put("forceRefresh", "1");
											commentActivity();
										}
									}
				 					
				 				});
				 				popup.show();
							}
						});
					}
					
				});
				
				Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
				btnSubmit.requestFocus();
				btnSubmit.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						progressDialog = new ProgressDialog(context);
		    			progressDialog.setMessage(context.getResources().getString(R.string.loading));
		    			progressDialog.setCancelable(true);
		    			progressDialog.show();
		    			
						TextView commentTxt = (TextView) findViewById(R.id.messageTxt);

			    		Map<String, Object> params = new HashMap<String, Object>();
			    		params.put("user_id", myUserId);
			    		params.put("type", messageObj.get("type"));
			    		// Unlike the like and share keys, this one is built from the user id
			    		// rather than the device id.
			    		params.put("key", md5("YOUR_SALT_PREFIX"+myUserId+"YOUR_COMMENT_SALT"+messageObj.get("related_id")));
			    		params.put("language", Locale.getDefault().getLanguage());
			    		params.put("related_id", messageObj.get("related_id"));
			    		params.put("message", commentTxt.getText());
			    		params.put("plateform", messageObj.get("plateform"));
			    		
			    		// The params are built first, but an empty message closes both dialogs
			    		// without any request, and isCommented stays false.
			    		if(commentTxt.getText().toString().equals("")){
			    			progressDialog.dismiss();
			    			dismiss();
			    		}else{
			    			// The device id goes in the query string while the other fields go in
			    			// the params map.
			    			String url = "http://service.example/static/gta/user.php?op=sendComment&UAID="+androidId;
			    			Log.d("load", url);
				    		AjaxCallback<String> cb = new AjaxCallback<String>();
				    		cb.params(params);
				    		cb.url(url).type(String.class).weakHandler(this, "callback");
				    		
				    		aq.ajax(cb);
			    		}
					}
					
					// Only the exact body "OK" counts as success; any other body, including null
					// on failure, keeps the form open with the progress closed.
					public void callback(String url, String html, AjaxStatus status) {
						Log.d("Return", String.valueOf(html));
						if("OK".equals(html)){
							isCommented = true;
							dismiss();
						}
						progressDialog.dismiss();
					}
					
				});
			}
	    }
	    
	    /**
	     * Login and registration share one layout, each with its own fields and button. Both store
	     * pseudo and user id on success and set isLogued.
	     */
	    private void loginForm(){
	        setContentView(R.layout.layout_login);
	        
	        Button btnLogin = (Button) findViewById(R.id.btnLogin);
	        btnLogin.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
	 				Log.d("click", "Login");
	 				
	 				progressDialog = new ProgressDialog(context);
	    			progressDialog.setMessage(context.getResources().getString(R.string.loading));
	    			progressDialog.setCancelable(true);
	    			progressDialog.show();
	    			
	 				TextView pseudoTxt = (TextView) findViewById(R.id.loginPseudoTxt);
	 				String pseudo = pseudoTxt.getText().toString();
	 				TextView passTxt = (TextView) findViewById(R.id.loginPassTxt);
	 				String password = passTxt.getText().toString();
	 				
	 				// Uri.encode percent-encodes the pseudo and password, so spaces or & cannot
	 				// break the query string.
	 				String url = "https://service.example/static/gta/user.php?op=login&pseudo="+Uri.encode(pseudo)+"&password="+Uri.encode(password)+"&UAID="+androidId;
	 				// le mot de passe n'est pas journalisé
	 				Log.d("load", "https://service.example/static/gta/user.php?op=login&pseudo="+Uri.encode(pseudo)+"&UAID="+androidId);
	 				// Here an anonymous AjaxCallback overrides callback directly instead of using
	 				// weakHandler.
	 				aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
	 					
	 					@Override
	 					public void callback(String url, JSONObject json, AjaxStatus status) {
	 						Log.d("Login Req", String.valueOf(json));
	 						try {
	 							// the request failed: the form stays open
	 							if(json == null){
	 								progressDialog.dismiss();
	 								return;
	 							}
	 							// equals compares against the String "1", so only a string "1"
	 							// counts as an error. A missing "error" key throws JSONException,
	 							// which is logged before the progress is closed.
	 							if(json.get("error").equals("1")){
	 								new AlertDialog.Builder(context)
	 							    .setTitle("Error")
	 							    .setMessage(json.get("status").toString())
	 							    .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
	 							        public void onClick(DialogInterface dialog, int which) { 
	 							        }
	 							     })
	 							    .show();
	 							}else{
		 							// data must hold pseudo and user_id; if either is missing an
		 							// exception is thrown before anything is saved.
		 							myPseudo = json.getJSONObject("data").get("pseudo").toString();
		 							myUserId = json.getJSONObject("data").get("user_id").toString();
		 							
		 							// mise à jour des préférences partagées
		 							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		 							Editor editor = preferences.edit();
						            editor.putString("myPseudo", myPseudo);
						            editor.putString("myUserId", myUserId);
						            // commit writes synchronously, so dialogs built after this
						            // point read the new id.
						            editor.commit();
		 							
		 							OverlayDialog.this.dismiss();
		 							isLogued = true;
	 							}
							} catch (JSONException e) {
								e.printStackTrace();
							}
	 						progressDialog.dismiss();
	 					}
	 					
	 				});
	 			}
	        });

	        // Registration posts pseudo, email, password, language, country and device id. The
	        // response is handled by the same rules as login.
	        Button btnInscription = (Button) findViewById(R.id.btnInscription);
	        btnInscription.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	 				progressDialog = new ProgressDialog(context);
	    			progressDialog.setMessage(context.getResources().getString(R.string.loading));
	    			progressDialog.setCancelable(true);
	    			progressDialog.show();
		    		
	 				// The country is sent as a display name taken from the resource configuration
	 				// locale, not as a code.
	 				String country = context.getResources().getConfiguration().locale.getDisplayCountry();
	 				TextView pseudoTxt = (TextView) findViewById(R.id.registerPseudoTxt);
	 				String pseudo = pseudoTxt.getText().toString();
	 				TextView passTxt = (TextView) findViewById(R.id.registerPassTxt);
	 				String password = passTxt.getText().toString();
	 				TextView emailTxt = (TextView) findViewById(R.id.registerEmailTxt);
	 				String email = emailTxt.getText().toString();
	 				
	 				Map<String, Object> params = new HashMap<String, Object>();
		    		params.put("pseudo", pseudo);
		    		params.put("email", email);
		    		params.put("password", password);
		    		params.put("language", Locale.getDefault().getLanguage());
		    		params.put("country", country);
		    		params.put("UAID", androidId);
		    		
		    		String url = "https://service.example/static/gta/user.php?op=register";
		    		Log.d("load", url);
		    		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		    		cb.params(params);
		    		cb.url(url).type(JSONObject.class).weakHandler(this, "callback");
		    		
		    		aq.ajax(cb);
	 			}
	 			
	 			// Same handling as the login response: a null body keeps the form open, error "1"
	 			// shows the status text, and otherwise the new user counts as logged in
	 			// immediately.
	 			public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.d("Login Req", String.valueOf(json));
						try {
							// the request failed: the form stays open
							if(json == null){
								progressDialog.dismiss();
								return;
							}
							if(json.get("error").equals("1")){
								new AlertDialog.Builder(context)
							    .setTitle("Error")
							    .setMessage(json.get("status").toString())
							    .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) { 
							        }
							     })
							    .show();
							}else{
								// mise à jour des préférences partagées
								myPseudo = json.getJSONObject("data").get("pseudo").toString();
	 							myUserId = json.getJSONObject("data").get("user_id").toString();
	 							
		 						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		 						Editor editor = preferences.edit();
					            editor.putString("myPseudo", myPseudo);
					            editor.putString("myUserId", myUserId);
					            editor.commit();
										            
					            dismiss();
					            isLogued = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						progressDialog.dismiss();
	 			}
	 		});
	    }

	    private void commentActivity(){
			// Compared by simple class name. Outside CommentsActivity a new one is started with
			// the map; inside it, that activity's loadComments(0) is called instead of stacking
			// another.
			if(!this.context.getClass().getSimpleName().equals("CommentsActivity")){
				Log.d("call", "commentActivity()");
				Bundle bundle = new Bundle();
				// HashMap is Serializable, so the whole map, including any forceRefresh entry,
				// goes into the extras.
				bundle.putSerializable("messageObj", this.messageObj);
				Intent slideactivity = new Intent(this.context,CommentsActivity.class);
				slideactivity.putExtras(bundle);
				getContext().startActivity(slideactivity);
			}else{
				((CommentsActivity) this.context).loadComments(0);
			}
	    }
	    
		/**
		 * Plain-text ACTION_SEND, with the item title as subject and txtShare as body, started
		 * from the dialog's context.
		 */
		private void share(){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, messageObj.get("title"));
			sendIntent.putExtra(Intent.EXTRA_TEXT, messageObj.get("txtShare"));
			sendIntent.setType("text/plain");
			getContext().startActivity(sendIntent);
		}

		
		/**
		 * Map-marker panel: a done checkbox, a row shown only for collectibles, and the comment
		 * and like buttons of optionLayer without the share button.
		 */
		private void optionMapLayer(){
	        setContentView(R.layout.layout_option_map);
	        
	        TextView title = (TextView) findViewById(R.id.markerType);
	        title.setText(messageObj.get("title"));
	        
	        CheckBox checkBox = (CheckBox) findViewById(R.id.checkboxTermine);
	        // The value is set before the listener is attached, so the initial state does not
	        // trigger a dismiss.
	        checkBox.setChecked(isMarkerActived);
	        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {   
	 	        
	 	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	 	        	// Any toggle records the new state, marks it changed and closes the dialog.
	 	        	isMarkerActived = isChecked;
	 	        	isMarkerChanged = true;
	 	        	dismiss();
	 	        }
	 	      });
	 	       
	        RelativeLayout layoutmap = (RelativeLayout) findViewById(R.id.layoutmap);
	        // For collectible "1" the row is 65 pixels tall and visible. Otherwise its height is 0
	        // as well as invisible, because INVISIBLE alone would still keep its space.
	        if(messageObj.get("collectible").toString().equals("1")){
	        	layoutmap.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,65));
	        	layoutmap.setVisibility(View.VISIBLE);
	        }else{
	        	layoutmap.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,0));
		        layoutmap.setVisibility(View.INVISIBLE);
	        }
	        
	        // Same chaining as optionLayer: close, open the comment form, refresh on success.
	        Button btnCommenter = (Button) findViewById(R.id.btnPostComment);
	        btnCommenter.setOnClickListener(new View.OnClickListener() {
				
				@Override
	 			public void onClick(View v) {
	 				dismiss();
	 				final OverlayDialog popup = new OverlayDialog(getContext(), "postComment", messageObj);
	 				popup.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if(popup.isCommented){
								messageObj.put("forceRefresh", "1");
								commentActivity();
							}
						}
	 					
	 				});
	 				popup.show();
	 			}
	        });
	        
			Button btnComments = (Button) findViewById(R.id.btnComments);
			btnComments.setText(btnComments.getText()+" ("+messageObj.get("nbComments")+")");
			btnComments.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					commentActivity();
				}
				
			});

			// Same stored-like display and click handling as in optionLayer, under the same
			// preference key.
			Button btnLike = (Button) findViewById(R.id.btnLike);
			btnLike.setText(btnLike.getText()+" ("+messageObj.get("nbLikes")+")");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean liked = preferences.getBoolean("likes::"+messageObj.get("type")+"::"+messageObj.get("related_id"), false);
			if(liked){
				ImageView picto = (ImageView) findViewById(R.id.pictoLike);
				btnLike.setText(context.getString(R.string.liked)+" ("+messageObj.get("nbLikes")+")");
		    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    		btnLike.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    } else {
			    	btnLike.setBackground(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    	picto.setAlpha(0.3f);
			    }	    	
				btnLike.setEnabled(false);
				picto.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_like));
			}
			
			btnLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					Globals g = (Globals) ((Activity)context).getApplication();
					if(g.getConnexionInternet() == true){
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext());
	        			Editor editor = preferences.edit();
			            editor.putBoolean("likes::"+messageObj.get("type")+"::"+messageObj.get("related_id"), true);
			            editor.commit();
					}else{
					 	Toast.makeText(context, context.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					}

					progressDialog = new ProgressDialog(context);
	    			progressDialog.setMessage(context.getResources().getString(R.string.loading));
	    			progressDialog.setCancelable(true);
	    			progressDialog.show();
	    			
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("UAID", androidId);
		    		params.put("type", messageObj.get("type"));
		    		params.put("related_id", messageObj.get("related_id"));
		    		params.put("key", md5("YOUR_SALT_PREFIX"+androidId+"YOUR_LIKE_SALT"+messageObj.get("related_id")));
					
					String url = "http://service.example/static/gta/user.php?op=likes";
		    		Log.d("load", url);
					AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		    		cb.params(params);
		    		cb.url(url).type(JSONObject.class).weakHandler(this, "callback");
		    		
		    		aq.ajax(cb);
				}
				
				// Closes both whatever the response.
				public void callback(String url, JSONObject json, AjaxStatus status) {
					dismiss();
					progressDialog.dismiss();
				}
				
			});
	    }

		/**
		 * Menu of extra pages. Each button stores its page name in launchPlus and closes, and the
		 * entry equal to activePage is drawn as current.
		 */
		private void optionPlus(){
	        setContentView(R.layout.layout_option_plus);
	        
	        // The videos button is styled and wired only when the device language is French;
	        // elsewhere it has no click listener.
	        if(Locale.getDefault().getLanguage().equals("fr")){
				Button btnVideos = (Button) findViewById(R.id.btnVideos);
				// The font is loaded from assets again for each button.
				btnVideos.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Black.otf"));
				btnVideos.setText(btnVideos.getText().toString().toUpperCase());	
				// The button for the current page gets the black background and, on API 16 and
				// later, a dimmed picto.
				if(messageObj.get("activePage").equals("videos")){
					ImageView picto = (ImageView) findViewById(R.id.pictoVideos);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						btnVideos.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fond_noir));
				    } else {
				    	btnVideos.setBackground(context.getResources().getDrawable(R.drawable.btn_fond_noir));
				    	picto.setAlpha(0.3f);
				    }			    	
			    	picto.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_video));
				} 
				btnVideos.setOnClickListener(new View.OnClickListener() {
	 				
					public void onClick(View v) {
						launchPlus = "videos";
						dismiss();
	 				}
		        });
	        }
	        
	        Button btnBawsaq = (Button) findViewById(R.id.btnBawsaq);
			btnBawsaq.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Black.otf"));
			btnBawsaq.setText(btnBawsaq.getText().toString().toUpperCase());
			if(messageObj.get("activePage").equals("bawsaq")){
				ImageView picto = (ImageView) findViewById(R.id.pictoBawsaq);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btnBawsaq.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    } else {
			    	btnBawsaq.setBackground(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    	picto.setAlpha(0.3f);
			    }
				picto.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_bawsaq));
			}
			btnBawsaq.setOnClickListener(new View.OnClickListener() {
 				
				public void onClick(View v) {
					launchPlus = "bawsaq";
  					dismiss();
 				}
	        });
			
			Button btnChecklist = (Button) findViewById(R.id.btnChecklist);
			btnChecklist.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Black.otf"));
			btnChecklist.setText(btnChecklist.getText().toString().toUpperCase());
			if(messageObj.get("activePage").equals("checklist")){
				ImageView picto = (ImageView) findViewById(R.id.pictoChecklist);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btnChecklist.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    } else {
			    	btnChecklist.setBackground(context.getResources().getDrawable(R.drawable.btn_fond_noir));
			    	picto.setAlpha(0.3f);
			    }
				picto.setImageDrawable(context.getResources().getDrawable(R.drawable.picto_checklist));
			}
			btnChecklist.setOnClickListener(new View.OnClickListener() {
 				
				public void onClick(View v) {
					launchPlus = "checklist";
  					dismiss();
 				}
	        });

        }
	    
	    /**
	     * Returns the MD5 digest of s as lowercase hex: 16 bytes give 32 characters.
	     */
	    public String md5(String s) {
	    	String stringHash = "";
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	            // getBytes uses the platform default charset, so non-ASCII input hashes according
	            // to that charset.
	            digest.update(s.getBytes());
	            byte messageDigest[] = digest.digest();          
	            StringBuffer hexString = new StringBuffer();
	            for (int i=0; i<messageDigest.length; i++){
	            	// The mask maps the signed byte to 0..255: -1 becomes 255 and gives "ff",
	            	// while 10 gives "a", which is padded to "0a".
	            	String h = Integer.toHexString(0xFF & messageDigest[i]);
	            	while (h.length() < 2)
	                    h = "0" + h;
	                hexString.append(h);
	            }
	            stringHash = hexString.toString();
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	        }
	        return stringHash;
	    }
	}
