package com.aldatia.sdk.android;

import android.app.Application;

/**
 * The game's Application; getIntance() gives it to code that has no Context of its own.
 */
public class App extends Application {

	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// This stays null until the Application is created, so any call made before then gets
		// null.
		instance = this;
	}

	public static App getIntance() {
		return instance;
	}
}
