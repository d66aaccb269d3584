/*
 * Signs a user in from an email and password field. The input is validated on the UI thread, then
 * the login call runs on a background thread, and the result is handed back to the UI thread. The
 * static helpers (checkFields, showError, showProgress, getAppVersion, onAccountResult) are also
 * used by RegisterActivity, so both screens validate fields and store accounts the same way. The
 * ApiService binding is made in onCreate and released in onDestroy. Until the service connects,
 * mApiService is null, and storeAccount then only saves the preferences.
 */
package com.obrafen.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obrafen.android.ApiHelper;
import com.obrafen.android.ApiService;
import com.obrafen.android.R;

/**
 * Logs in with email and password. On success the account's api key and email are stored, the
 * previous account's synced notes are cleared and a sync brings this account's notes down.
 */
public class LoginActivity extends Activity {
	private static final String tag = "LoginActivity";
	// One plain length rule for passwords
	static final int min_password_length = 4;

	private SharedPreferences sharedPreferences;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so every user checks it
	 * first.
	 */
	private ApiService mApiService;
	private EditText mEmailView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		findViewById(R.id.create_account_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When registration succeeds, the result comes back through onActivityResult.
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 0);
			}
		});

		// BIND_AUTO_CREATE starts the service if needed. This binding is paired with the
		// unbindService call in onDestroy.
		bindService(new Intent(this, ApiService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new account has been stored by RegisterActivity, so this screen is done too
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void attemptLogin() {
		if (!checkFields(mEmailView, mPasswordView)) {
			return;
		}
		// Only the email is trimmed; spaces in the password are kept and sent.
		final String email = mEmailView.getText().toString().trim();
		final String password = mPasswordView.getText().toString();
		final String app_ver = getAppVersion(this);
		// The form stays hidden behind the status view until the result arrives.
		showProgress(mLoginFormView, mLoginStatusView, true);
		// The network call runs off the UI thread. Its result is handed back through
		// runOnUiThread, because views may only be touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiHelper.SimpleResult result = ApiHelper.loginApi(email, password, app_ver);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(mLoginFormView, mLoginStatusView, false);
						// Refusals are shown on the password field, since a wrong password is the
						// refusal this screen expects.
						onAccountResult(LoginActivity.this, sharedPreferences, mApiService, result, email,
								mPasswordView, R.string.error_incorrect_password);
					}
				});
			}
		}).start();
	}

	/**
	 * Shows the first problem on its field and returns false, or returns true when the email and
	 * password can be sent.
	 */
	static boolean checkFields(EditText emailView, EditText passwordView) {
		// Old errors are cleared first, so only the current problem is shown.
		emailView.setError(null);
		passwordView.setError(null);
		String email = emailView.getText().toString().trim();
		String password = passwordView.getText().toString();

		// The checks run in order and the first failure wins. For example, "a@b" with password
		// "abc" passes the email checks, then fails the length check because 3 < 4, and shows
		// error_invalid_password.
		if (email.length() == 0) {
			showError(emailView, R.string.error_field_required);
		} else if (!email.contains("@")) {
			showError(emailView, R.string.error_invalid_email);
		} else if (password.length() == 0) {
			showError(passwordView, R.string.error_field_required);
		} else if (password.length() < min_password_length) {
			showError(passwordView, R.string.error_invalid_password);
		} else {
			return true;
		}
		return false;
	}

	static void showError(EditText view, int string_id) {
		view.setError(view.getContext().getString(string_id));
		// Focus moves to the field so the user lands on the error.
		view.requestFocus();
	}

	static void showProgress(View form, View status, boolean show) {
		status.setVisibility(show ? View.VISIBLE : View.GONE);
		form.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	static String getAppVersion(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, an empty version is sent instead of failing the
			// request.
			return "";
		}
	}

	/**
	 * Stores the account when the server accepted it. Otherwise errorView shows that the server
	 * can't be reached (result_code 11 or 12) or, for any other refusal, refusal_id.
	 */
	static void onAccountResult(Activity activity, SharedPreferences sharedPreferences, ApiService apiService,
			ApiHelper.SimpleResult result, String email, EditText errorView, int refusal_id) {
		// Code 0 means the server accepted the request, and result.data carries the api key stored
		// below.
		if (result.result_code == 0) {
			storeAccount(activity, sharedPreferences, apiService, result.data, email);
		} else if (result.result_code == 11 || result.result_code == 12) {
			showError(errorView, R.string.error_connection_fail);
		} else {
			showError(errorView, refusal_id);
		}
	}

	/**
	 * Stores the account that the server accepted, clears the previous account's synced notes and
	 * asks for a full sync. The settings screen comes back as the logged-in one.
	 */
	private static void storeAccount(Activity activity, SharedPreferences sharedPreferences, ApiService apiService,
			String apikey, String email) {
		Log.i(tag, "account stored: " + email);
		// commit() writes synchronously, so the new key, email and reset time_stamp are saved
		// before the service deletes notes and starts the sync below.
		sharedPreferences.edit()
				.putString("apikey", apikey)
				.putString("email", email)
				.putLong("time_stamp", 0)
				.putBoolean(SettingActivity.login_status_changed, true)
				.commit();
		// If the service is not bound yet, the account is still stored, but no notes are cleared
		// and no sync starts.
		if (apiService != null) {
			apiService.delete_all_items_has_remote_id();
			apiService.sync_runnable(true);
		}
		// RESULT_OK tells a calling LoginActivity to finish as well, through its onActivityResult.
		activity.setResult(RESULT_OK);
		activity.finish();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast only holds for an in-process service whose binder is
			// ApiService.LocalBinder.
			mApiService = ((ApiService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mApiService = null;
		}
	};
}
