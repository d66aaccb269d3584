/*
 * Robolectric tests of SettingActivity's preferences and their effects elsewhere: the theme flag
 * that a paused MainActivity picks up on resume, the typeface on ViewActivity, the JSON backup on
 * external storage, the contact and review intents, and the logged-out state. Preferences are
 * changed through their own setValue or click listeners rather than by writing SharedPreferences,
 * so the activity's change handling runs.
 */
package com.obrafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.obrafen.android.activity.LoginActivity;
import com.obrafen.android.activity.MainActivity;
import com.obrafen.android.activity.SettingActivity;
import com.obrafen.android.activity.ViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public class SettingsTest extends AppTestBase {

	private SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Calls the preference's own click listener directly, so a preference without one throws here.
	 */
	private static void click(SettingActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void themeChangeReachesTheListOnResume() {
		// MainActivity is paused before the change, so it can only notice it on resume. Changing
		// the theme sets display_setting_changed; resume applies value "0" as a white background
		// and clears the flag.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause();
		((ListPreference) settings().findPreference("theme_setting")).setValue("0");
		assertTrue(prefs.getBoolean("display_setting_changed", false));
		main.resume();
		assertEquals(Color.WHITE, ((ColorDrawable) main.get().findViewById(R.id.background_linear_layout).getBackground()).getColor());
		assertFalse(prefs.getBoolean("display_setting_changed", false));
	}

	@Test
	public void assetTypefaceChosenInSettingsLoadsOnTheViewer() {
		long note = insertNote("Font", "text", 0, 1000, "");
		((ListPreference) settings().findPreference("typeface_setting")).setValue("21");
		Typeface typeface = ((TextView) start(ViewActivity.class, note).findViewById(R.id.item_title)).getTypeface();
		assertNotSame(Typeface.SANS_SERIF, typeface);
		// createFromAsset throws when a file is not found, so any listed font missing from the
		// assets fails this test.
		for (String path : SettingActivity.typeface_paths) {
			Typeface.createFromAsset(app.getAssets(), path);
		}
	}

	@Test
	public void backupWritesEveryNoteAsJson() throws Exception {
		insertNote("One", "1", 0, 1000, "");
		insertNote("Two", "2", 1, 2000, "5");
		// Marking external storage as mounted lets the backup write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(settings(), "backup");
		// There must be exactly one file in the abinotes folder: a JSON array with the note
		// inserted with 2000 first, keeping its remote id "5".
		File[] files = Environment.getExternalStoragePublicDirectory("abinotes").listFiles();
		assertEquals(1, files.length);
		JSONArray notes = new JSONArray(new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));
		assertEquals(2, notes.length());
		assertEquals("Two", notes.getJSONObject(0).getString("title"));
		assertEquals("5", notes.getJSONObject(0).getString("remote_id"));
		assertEquals("One", notes.getJSONObject(1).getString("title"));
	}

	@Test
	public void contactAndReviewStartTheirIntents() {
		SettingActivity activity = settings();
		click(activity, "contact_developer");
		// Contact goes through a chooser, so the mail intent is the chooser's EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(activity, "write_review");
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=com.obrafen.android", review.getDataString());
	}

	@Test
	public void loggedOutDisablesAcceptTogglesAndOffersLogin() {
		SettingActivity activity = settings();
		// With no login stored, both accept toggles are disabled and the account preference opens
		// LoginActivity.
		assertFalse(activity.findPreference("accept_notes_setting").isEnabled());
		assertFalse(activity.findPreference("accept_alarms_setting").isEnabled());
		click(activity, "account_login");
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
