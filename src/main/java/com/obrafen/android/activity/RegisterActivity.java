/*
 * Creates an account from a name, email and two password fields. It reuses LoginActivity's static
 * helpers for validation, the progress view and the result handling. The name check and the
 * password-match check run around LoginActivity.checkFields. The registerApi call then runs on a
 * background thread, and its result is handed back to the UI thread. On success, storeAccount
 * stores the account, sets RESULT_OK and finishes, which also makes the LoginActivity that started
 * this screen finish. The ApiService binding lives from onCreate to onDestroy.
 */
package com.obrafen.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obrafen.android.ApiHelper;
import com.obrafen.android.ApiService;
import com.obrafen.android.R;

/**
 * Creates an account. On success the account is stored as after a login.
 */
public class RegisterActivity extends Activity {

	private SharedPreferences sharedPreferences;
	private ApiService mApiService;
	private EditText mNameView;
	private EditText mEmailView;
	private EditText mPasswordView;
	private EditText mPassword2View;
	private View mRegisterFormView;
	private View mRegisterStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mNameView = (EditText) findViewById(R.id.name);
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mPassword2View = (EditText) findViewById(R.id.password2);
		mRegisterFormView = findViewById(R.id.register_form);
		mRegisterStatusView = findViewById(R.id.register_status);

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegister();
			}
		});

		// Bound so onAccountResult can clear old notes and start a sync; it is released in
		// onDestroy.
		bindService(new Intent(this, ApiService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void attemptRegister() {
		// Only these two errors are cleared here, because checkFields clears the email and
		// password errors itself.
		mNameView.setError(null);
		mPassword2View.setError(null);
		// The name is checked first, so an empty name is reported before any email or password
		// problem.
		if (mNameView.getText().toString().trim().length() == 0) {
			LoginActivity.showError(mNameView, R.string.error_field_required);
			return;
		}
		if (!LoginActivity.checkFields(mEmailView, mPasswordView)) {
			return;
		}
		final String password = mPasswordView.getText().toString();
		// Both passwords are compared untrimmed, so a trailing space makes them differ.
		if (!password.equals(mPassword2View.getText().toString())) {
			LoginActivity.showError(mPassword2View, R.string.error_invalid_password2);
			return;
		}
		final String name = mNameView.getText().toString().trim();
		final String email = mEmailView.getText().toString().trim();
		final String app_ver = LoginActivity.getAppVersion(this);
		LoginActivity.showProgress(mRegisterFormView, mRegisterStatusView, true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiHelper.SimpleResult result = ApiHelper.registerApi(email, name, password, app_ver);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoginActivity.showProgress(mRegisterFormView, mRegisterStatusView, false);
						// Both a refusal (shown as error_email_used) and a connection failure
						// appear on the email field.
						LoginActivity.onAccountResult(RegisterActivity.this, sharedPreferences, mApiService, result, email,
								mEmailView, R.string.error_email_used);
					}
				});
			}
		}).start();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mApiService = ((ApiService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mApiService = null;
		}
	};
}
