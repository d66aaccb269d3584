/*
 * Robolectric tests of the login and registration screens against the local notes API. A good
 * login stores the email and api key, removes notes left from an earlier account and flips
 * settings to Logout. Bad credentials or field errors store nothing, and a successful registration
 * returns RESULT_OK to the login screen. Each test types into the real EditTexts and clicks
 * buttons, then waits for the request to settle, through waitFor on isFinishing or through the
 * status view going back to GONE. Every account gets a uniqueEmail because the server refuses a
 * second registration of the same email.
 */
package com.obrafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;

import com.obrafen.android.activity.LoginActivity;
import com.obrafen.android.activity.RegisterActivity;
import com.obrafen.android.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestBase {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Returns the error text shown on a field, or null when validation left the field alone.
	 */
	private static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	/**
	 * Opens a fresh LoginActivity, lets the main looper run its start-up work, fills both fields
	 * and clicks sign-in. The answer may come later, so callers do their own waiting.
	 */
	private LoginActivity login(String email, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		type(activity, R.id.email, email);
		type(activity, R.id.password, password);
		activity.findViewById(R.id.sign_in_button).performClick();
		return activity;
	}

	/**
	 * Used where the activity should stay open, so isFinishing can't signal the end; the status
	 * view being hidden again is taken as the attempt being over.
	 */
	private static void waitForProgress(final Activity activity, final int status_id) throws Exception {
		waitFor(() -> activity.findViewById(status_id).getVisibility() == View.GONE);
	}

	@Test
	public void loginStoresAccountClearsOldSyncedNotesAndSettingsShowLogout() throws Exception {
		String email = uniqueEmail();
		register(email, "Ann");
		// Remote id "77" marks this note as synced, and the login below must delete it.
		long old_synced = insertNote("Old account's", "", 0, 1000, "77");
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		Preference account = settings.get().findPreference("account_login");
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		// The click should start LoginActivity; its intent is reused so the login screen opens the
		// way settings launched it.
		Intent open_login = shadowOf(settings.get()).getNextStartedActivity();
		// Settings is paused while login is on top and resumed afterwards, so it has to react to
		// the new account on resume.
		settings.pause();

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, open_login).setup().get();
		idle();
		type(activity, R.id.email, email);
		type(activity, R.id.password, "secret1");
		activity.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(email, prefs.getString("email", ""));
		assertTrue(prefs.getString("apikey", "").length() > 1);
		assertNull(column(old_synced, "title"));

		// On resume SettingActivity starts an activity again; that intent is built into a new
		// SettingActivity, whose account preference must now offer Logout and enable the accept
		// toggles.
		settings.resume();
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		account = again.findPreference("account_login");
		assertEquals("Logout", account.getTitle());
		assertTrue(again.findPreference("accept_notes_setting").isEnabled());

		// Logout asks for confirmation, and only the positive button clears the stored api key.
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", prefs.getString("apikey", ""));
	}

	@Test
	public void wrongPasswordStoresNothingAndSaysSo() throws Exception {
		String email = uniqueEmail();
		register(email, "Ann");
		// The server answers a wrong password with result_code 1; the password field must show the
		// incorrect-password error, the key stays empty and the screen stays open.
		LoginActivity activity = login(email, "wrong-one");
		waitForProgress(activity, R.id.login_status);
		assertEquals(app.getString(R.string.error_incorrect_password), error(activity, R.id.password));
		assertEquals("", prefs.getString("apikey", ""));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fieldsAreCheckedBeforeAnyRequest() {
		// Each row holds the email, the password, the field expected to carry the error, and the
		// expected message. The status view never leaving GONE shows that no request was started.
		String[][] cases = {
				{"", "secret1", "email", app.getString(R.string.error_field_required)},
				{"ann.mail.example", "secret1", "email", app.getString(R.string.error_invalid_email)},
				{"ann@mail.example", "", "password", app.getString(R.string.error_field_required)},
				{"ann@mail.example", "abc", "password", app.getString(R.string.error_invalid_password)}};
		for (String[] c : cases) {
			LoginActivity activity = login(c[0], c[1]);
			assertEquals(c[3], error(activity, c[2].equals("email") ? R.id.email : R.id.password));
			assertEquals(View.GONE, activity.findViewById(R.id.login_status).getVisibility());
		}
	}

	@Test
	public void newAccountIsCreatedThenLogsInAndATakenEmailIsRefused() throws Exception {
		String email = uniqueEmail();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// create_account_button starts RegisterActivity for a result; the same intent later
		// delivers that result back to login.
		login.findViewById(R.id.create_account_button).performClick();
		Intent open_register = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, open_register).setup().get();
		idle();
		type(register, R.id.name, "Cy");
		type(register, R.id.email, email);
		type(register, R.id.password, "secret1");
		// A repeat password that doesn't match is refused on the screen before any request is
		// made.
		type(register, R.id.password2, "secret2");
		register.findViewById(R.id.register_button).performClick();
		assertEquals(app.getString(R.string.error_invalid_password2), error(register, R.id.password2));
		type(register, R.id.password2, "secret1");
		register.findViewById(R.id.register_button).performClick();
		waitFor(() -> register.isFinishing());
		// Robolectric does not pass results between separately built activities by itself, so
		// RESULT_OK is handed to LoginActivity here, and that alone must make it finish.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals(email, prefs.getString("email", ""));
		shadowOf(login).receiveResult(open_register, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		// Clearing the key makes the next login go through the server with the account just
		// created.
		prefs.edit().putString("apikey", "").commit();
		LoginActivity again = login(email, "secret1");
		waitFor(() -> again.isFinishing());
		assertTrue(prefs.getString("apikey", "").length() > 1);

		// Registering the same email again gets result_code 3 from the server; the error is shown
		// on the email field and the screen stays open.
		RegisterActivity taken = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(taken, R.id.name, "Cy");
		type(taken, R.id.email, email);
		type(taken, R.id.password, "secret1");
		type(taken, R.id.password2, "secret1");
		taken.findViewById(R.id.register_button).performClick();
		waitForProgress(taken, R.id.register_status);
		assertEquals(app.getString(R.string.error_email_used), error(taken, R.id.email));
		assertFalse(taken.isFinishing());
	}
}
