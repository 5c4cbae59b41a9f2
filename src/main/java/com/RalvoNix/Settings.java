/*
 * Shows a preference screen with no title bar, built from R.xml.preferences. The window feature is
 * requested before any content is added.
 */
package com.RalvoNix;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class Settings extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}



}
