/*
 * Shows a splash screen while startup data loads, then opens the homepage. onCreate handles a
 * logout request and stores any passed plugin URL, then either shows a subscription login dialog
 * or starts the LoadingData task. A successful login in the dialog starts LoadingData itself.
 * LoadingData first does a remote HEAD check; if that returns HTTP 200, it shows a blocking alert
 * instead of continuing. Otherwise it fetches settings and menu data, and its onPostExecute
 * decides whether to run again or call loadGoodHomepage. The firstDone and killed fields carry
 * state between the background work and onPostExecute.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.CacheUtils;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.SettingsUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class SplashScreenActivity extends BaseFragmentActivity {

	public ProgressBar progress;
	
	public static boolean nothing_to_display = false;
    /**
     * Boolean intent extra key; when true, a subscription logout is performed in both onCreate and
     * onNewIntent.
     */
    public static final String EXTRA_LOGOUT = "performLogout";

	private boolean isFirstLaunched = true;
    /**
     * Set after the first LoadingData result that was not blocked; with subscriptions enabled this
     * makes loading run exactly twice before the homepage opens.
     */
    private boolean firstDone = false;
    /**
     * Written on the background thread by doInBackground and read in onPostExecute on the UI
     * thread.
     */
    private boolean killed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.splashscreen);

        // The logout runs before showSubscriptionsLogin below, so the login check sees whatever
        // state the logout leaves.
        boolean performLogout = getIntent().getBooleanExtra(EXTRA_LOGOUT, false);
        if (performLogout) {
            CommonFunctions.subscriptionLogout();
        }

        // read data from sent bundle
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String urlFromIntent = bundle.getString("plugin_url", "");
            // An empty or missing plugin_url leaves the stored settings untouched; a non-empty one
            // clears the cache and is saved as appetizer_url before any loading starts.
            if (urlFromIntent.length() > 0) {

                com.zalverel.tools.Utils.cleanCache();

                SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("appetizer_url", urlFromIntent);
                editor.apply();
            }
        }

		progress = (ProgressBar) findViewById(R.id.splash_progress);
		
		// When the login dialog is shown, loading is deferred until a successful login starts
		// LoadingData from the dialog.
		if (!showSubscriptionsLogin()) {
			new LoadingData().execute();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isFirstLaunched = false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        boolean performLogout = intent.getBooleanExtra(EXTRA_LOGOUT, false);
        if (performLogout) {
            CommonFunctions.subscriptionLogout();
        }
	}

	/**
	 * Only forwards the post id and URL extras when the launching intent is marked as coming from
	 * a push. A post id of 0 is never forwarded unless the extra was actually present. Finishing
	 * removes the splash screen from the back stack.
	 */
	public void loadGoodHomepage() {
		Intent intent = new Intent(getApplicationContext(), HomepageActivity.class);
		if (getIntent().hasExtra(HomepageActivity.EXTRA_IS_FROM_PUSH)) {
			if (getIntent().hasExtra(HomepageActivity.EXTRA_POST_ID)) {
				intent.putExtra(HomepageActivity.EXTRA_POST_ID, getIntent().getIntExtra(HomepageActivity.EXTRA_POST_ID, 0));
			}
			if (getIntent().hasExtra(HomepageActivity.EXTRA_URL)) {
				intent.putExtra(HomepageActivity.EXTRA_URL, getIntent().getStringExtra(HomepageActivity.EXTRA_URL));
			}

			intent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
		}

        startActivity(intent);
		finish();
	}

    private boolean needsSubscriptionsLoginDialog() {
        boolean subscriptions_enable = getApplicationContext().getResources().getBoolean(R.bool.subscriptions);
        MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());

        // True only when the subscriptions resource flag is on and either the stored username or
        // password is null; empty strings do not trigger the dialog.
        return subscriptions_enable && (preferences.getSubscriptionUsername() == null || preferences.getSubscriptionPassword() == null);
    }

    /**
     * Returns true when the login dialog was shown, which tells onCreate not to start loading
     * itself.
     */
    public boolean showSubscriptionsLogin() {
		boolean showing_dialog = false;
		final MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());

        if(needsSubscriptionsLoginDialog()) {
			AlertDialog.Builder dialog_login = new AlertDialog.Builder(this);
			View alertDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
			final EditText txt_username = (EditText) alertDialogView.findViewById(R.id.login_username);
			final EditText txt_password = (EditText) alertDialogView.findViewById(R.id.login_password);
			CheckBox showPasswordCheck = (CheckBox) alertDialogView.findViewById(R.id.login_show_password);
			View showPasswordLabel = alertDialogView.findViewById(R.id.login_show_password_label);
			Button btn_register = (Button) alertDialogView.findViewById(R.id.btn_register);
			Button btn_forgot = (Button) alertDialogView.findViewById(R.id.btn_forgetpassword);

			setupPasswordShowListeners(showPasswordCheck, showPasswordLabel, txt_password);
			
			// Pre-fills any credential that is stored, for example a username whose password is
			// still null.
			txt_username.setText(preferences.getSubscriptionUsername());
			txt_password.setText(preferences.getSubscriptionPassword());
			
			View.OnClickListener clickListener= new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (v == btn_register) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
								.getString(R.string.url_customer_about)));
			            startActivity(browserIntent);
					} else if (v == btn_forgot){
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
								.getString(R.string.url_forget_password)));
			            startActivity(browserIntent);
					}
				}
			};
			
			btn_register.setOnClickListener(clickListener);
			btn_forgot.setOnClickListener(clickListener);
			
			dialog_login.setView(alertDialogView);
			dialog_login.setTitle(getString(R.string.action_login));
			// Not cancelable, so the user can only log in or leave through the back-key handler
			// below.
			dialog_login.setCancelable(false);
			// Handled in the OnShowListener so the dialog stays open while logging in
			dialog_login.setPositiveButton(getString(R.string.action_login),
					new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
						}
	
					});
	
			final AlertDialog dialog = dialog_login.create();
	
			// getButton only returns the positive button once the dialog is shown, so its click
			// handler is replaced here.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	
				@Override
				public void onShow(DialogInterface d) {
					Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View view) {
							dialog.setTitle(SplashScreenActivity.this.getString(R.string.loading));
							subscriptionLogin(dialog);
						}
	
						private void subscriptionLogin(AlertDialog dialog) {
							final String username = txt_username.getText().toString();
							final String password = txt_password.getText().toString();
							
							final AlertDialog finalDialog = dialog;
							final Button loginButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
							
							// The login request runs off the UI thread, and every dialog change is
							// posted back through runOnUiThread. On failure the dialog stays open
							// with an error title and the button label restored. An exception is
							// only logged, so the dialog keeps showing the loading text.
							AsyncTask<Void, Void, Void> loginTask = new AsyncTask<Void, Void, Void>() {
								
								@Override
								protected Void doInBackground(Void... params) {
                                    try {
                                        Log.i("subscriptions", "start");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finalDialog.setTitle(SplashScreenActivity.this.getString(R.string.loading));
                                                loginButton.setText(SplashScreenActivity.this.getString(R.string.loading));
                                            }
                                        });

                                        if (CommonFunctions.subscriptionLogin(username, password)) {
                                            Log.d("subscriptions", "Login OK");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finalDialog.dismiss();
                                                    // Loading starts only after a successful login, and
                                                    // it runs on the UI thread because AsyncTask.execute
                                                    // must be called there.
                                                    new LoadingData().execute();
                                                }
                                            });
                                        } else {
                                            Log.e("subscriptions", "Login ERROR");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finalDialog.setTitle(SplashScreenActivity.this.getString(R.string.error_try_again));
                                                    loginButton.setText(SplashScreenActivity.this.getString(R.string.action_login));
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                        e.printStackTrace();
                                        Log.e("subscriptionLogin", "e: " + e);
                                    }
									return null;
								}
							};
							loginTask.execute(null, null, null);
						}
					});
				}
			});
	
			// Back closes the whole activity only on a key-up that was not canceled, and that
			// event is consumed. A key-down or any other key returns false, so default handling
			// still applies.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
						if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
							finish();
						} else
						    return false;
					} else
					    return false;
					return true;
				}
			});
	
			dialog.show();
			showing_dialog = true;
		}
		return showing_dialog;
	}

    private void setupPasswordShowListeners(CheckBox showPasswordCheck, View showPasswordLabel, final EditText txt_password) {
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txt_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                else {
                    txt_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Changing the input type moves the cursor, so it is put back at the end of the
                // text.
                txt_password.setSelection(txt_password.length());
            }
        });

        showPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox, which fires the change listener above, so the
                // label behaves like part of the checkbox.
                showPasswordCheck.performClick();
            }
        });
    }

	/**
	 * Blocking network call, so it is only called from LoadingData.doInBackground. Only an HTTP
	 * 200 response counts as existing; any other code or any exception gives false.
	 */
	public boolean killFileExists() {
		boolean exists = false;
		String URLName = "http://www.vendor.example/kill/" + getPackageName(); 
		try {
			// A static setting, so it turns off redirect following for every HttpURLConnection
			// created later in the process. A redirect therefore returns its own non-200 code.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			exists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
            Crashlytics.logException(e);
			e.printStackTrace();
		}
		return exists;
	}

	private class LoadingData extends AsyncTask<Void, Void, Void> {
		public LoadingData() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			if(killFileExists()) {
				killed = true;
			} else {			
				// If the cached settings are still alive, the refresh runs on a separate thread
				// that this task does not wait for. Otherwise the settings are fetched
				// synchronously before the steps below.
				if (CacheUtils.isCacheAliveCall("settings_update_time", -1.0F)) {
					new Thread() {
						@Override
						public void run() {
							CommonFunctions.getSettings(SplashScreenActivity.this);
							CacheUtils.refreshCacheTimer("settings_update_time");
						}
					}.start();
				} else {
					CommonFunctions.getSettings(SplashScreenActivity.this);
					CacheUtils.refreshCacheTimer("settings_update_time");
				}
				
				// The menu data is fetched regardless of the settings branch. The posts table is
				// cleared only when the device has internet.
				CommonFunctions.getAllForLeftMenu(getApplicationContext());
				if (CommonFunctions.hasInternet(getApplicationContext())){
					PostsTable postsT = new PostsTable(getApplicationContext());
					postsT.open();
					postsT.clearTable();
					postsT.close();
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A blocked app gets a non-cancelable alert whose only button opens a mail intent; the
			// activity never moves on to the homepage.
			if (killed) {
				progress.setVisibility(View.GONE);
				String app_name = BaseApplication.getInstance().getResources().getString(R.string.app_name);
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
				builder.setTitle(SplashScreenActivity.this.getString(R.string.alert))
					   .setMessage(String.format(SplashScreenActivity.this.getString(R.string.demo_mode_disabled_contact_info), app_name))
				       .setCancelable(false)
				       .setNegativeButton(SplashScreenActivity.this.getString(R.string.contact_us), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   String email_address = BaseApplication.getInstance().getResources().getString(R.string.email);
				        	   Intent mailIntent = new Intent(Intent.ACTION_VIEW);
				               Uri data = Uri.parse("mailto:" + email_address + "?subject=&body=");
				               mailIntent.setData(data);
				               startActivity(mailIntent);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			} else {
                // refresh settings again (login)
                if(!firstDone && getApplicationContext().getResources().getBoolean(R.bool.subscriptions)) {
                    new LoadingData().execute();
                } else {
                    loadGoodHomepage();
                }

                firstDone = true;
            }
		}
	}
}
