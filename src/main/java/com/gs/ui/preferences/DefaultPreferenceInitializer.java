package com.gs.ui.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class DefaultPreferenceInitializer extends AbstractPreferenceInitializer {

	public DefaultPreferenceInitializer() {
	}

	/**
	 * Sets the default-scope SDK name to the folder getLatestSDK picks from the installed
	 * packages.
	 */
	public void initializeDefaultPreferences() {
		DefaultPreferences.getInstance().putPreferenceSDKName(DefaultSDK.getInstance().getLatestSDK());
	}
}
