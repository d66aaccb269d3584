/*
 * Test setup that starts the local notes API server once per JVM and registers a single ApiService
 * for bindService, so activities bind to the same object a test holds.
 */
package com.obrafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import java.io.IOException;

import notesapi.NotesApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: the notes API replacement, and ApiService bound the way
 * Android binds it.
 */
public class Host {
	/** Starts the API replacement once and points ApiHelper's domain setting at it. */
	public static synchronized void startApi() throws IOException {
		// The property is the run-once flag: a later call finds it set and keeps the first server
		// and its port.
		if (System.getProperty("notes.api.domain") == null) {
			System.setProperty("notes.api.domain", NotesApiServer.start().domain());
		}
	}

	/** Creates the real ApiService and hands its binder to every bindService call. */
	public static ApiService bindApiService() {
		Application app = RuntimeEnvironment.getApplication();
		ApiService service = Robolectric.setupService(ApiService.class);
		// onBind(null) gives the binder that every later bindService to this component receives.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApiService.class), service.onBind(null));
		return service;
	}
}
