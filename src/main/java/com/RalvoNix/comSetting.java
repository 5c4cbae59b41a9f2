/*
 * Shows a preference screen with no title bar, built from R.xml.comsetting. The title is turned
 * off before super.onCreate and before the preferences load.
 */
package com.RalvoNix;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

public class comSetting extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.comsetting);
	}



}
