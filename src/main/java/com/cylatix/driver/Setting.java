package com.cylatix.driver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the cars map (CarsOnMapActivity reads them in onResume from the default
 * SharedPreferences): checkboxCircle, listShow, listIcon, showAllService.
 */
public class Setting extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
