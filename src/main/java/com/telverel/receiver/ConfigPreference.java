/*
 * Settings screen loaded from R.layout.config_preferences. It registers itself as change listener
 * on four preferences: mute, disable remote control, disable floating window and search senders
 * for launched. onPreferenceChange returns true in every case, so each edit is accepted and stored
 * by the preference framework with no extra handling here. Other components read the values;
 * FloatingWindow, for example, reads PREF_MUTE.
 */
package com.telverel.receiver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

public class ConfigPreference extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private Preference Mute = null;
	private SharedPreferences muteSharepre = null;
	
	private Preference disableRemoteControl = null;
	private SharedPreferences disableRemoteControlSharepre = null;
	
	private Preference disableFloatingWindow = null;
	private SharedPreferences disableFloatingWindowSharepre = null;
	
	private Preference searchSendersForLaunched = null;
	private SharedPreferences searchSendersForLaunchedSharepre = null;

	boolean PauseAudio = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.config_preferences);
		 // Every key looked up here must exist in the preference XML. findPreference returns null
		 // for an unknown key, and the following call would then throw.
		 Mute =findPreference(getString(R.string.PREF_MUTE));
		 muteSharepre = Mute.getSharedPreferences();
	     Mute.setOnPreferenceChangeListener(this);
	     
	     disableRemoteControl = 
	    		 findPreference(getString(R.string.PREF_DISABLE_REMOTE_CONTROL));
	     disableRemoteControlSharepre = disableRemoteControl.getSharedPreferences();
	     disableRemoteControl.setOnPreferenceChangeListener(this);
	     
	     disableFloatingWindow = 
	    		 findPreference(getString(R.string.PREF_DISABLE_FLOATING_WINDOW));	     
	     disableRemoteControlSharepre = disableFloatingWindow.getSharedPreferences();
	     disableFloatingWindow.setOnPreferenceChangeListener(this);
	     
	     searchSendersForLaunched = 
	    		 findPreference(getString(R.string.PREF_SEARCH_SENDERS_FOR_LAUNCHED));	    
	     searchSendersForLaunchedSharepre = searchSendersForLaunched.getSharedPreferences();
	     searchSendersForLaunched.setOnPreferenceChangeListener(this);

	}

	@Override
	protected void onPause() {
		Log.e("receiver", "\tConfigPreference::onPause()");
		super.onPause();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework persist the new value; returning false would reject
		// the change.
		return true;
	}
}
