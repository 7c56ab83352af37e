/*
 * Checks that the switches on the settings screen are saved to the default shared preferences and
 * read where they take effect: the search on launch and the floating window's audio. Settings are
 * opened through the main screen's options menu item 3, and ConfigPreference is built from the
 * intent it starts.
 */
package com.telverel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.telverel.receiverutil.MOPReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and where its switches are read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void aSwitchSavedOnTheSettingsScreenIsReadAtTheNextLaunch() throws Exception {
		ActivityController<Receiver> main = Robolectric.buildActivity(Receiver.class).setup();
		// Menu item 3 opens the settings screen, as it does in Start.
		shadowOf(main.get()).clickMenuItem(3);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		ConfigPreference settings = Robolectric.buildActivity(ConfigPreference.class, intent).setup().get();
		String key = settings.getString(R.string.PREF_SEARCH_SENDERS_FOR_LAUNCHED);
		SwitchPreference search = (SwitchPreference) settings.findPreference(key);
		assertTrue(search.isChecked());
		ListView list = settings.getListView();
		// Clicking the list row at the switch's order toggles it from on to off.
		list.performItemClick(null, search.getOrder(), 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(key, true));
		main.pause().stop().destroy();

		// launched again, the receiver does not search
		ShadowToast.reset();
		ActivityController<Receiver> again = Robolectric.buildActivity(Receiver.class).setup();
		Start.runFor(1500);
		assertEquals(0, ShadowToast.shownToastCount());
		again.pause().stop().destroy();
	}

	/**
	 * Overrides AudioPlay so it records that it was called and plays nothing.
	 */
	static class RecordingEngine extends MOPReceiver {
		boolean audioPlayed = false;

		RecordingEngine(Context context) {
			super(context);
		}

		@Override
		public synchronized void AudioPlay() {
			audioPlayed = true;
		}
	}

	boolean floatingWindowPlaysAudio(boolean mute, boolean muteFloating) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.PREF_MUTE), mute)
				.putBoolean(context.getString(R.string.PREF_MUTE_FLOATING_WINDOW), muteFloating).commit();
		RecordingEngine engine = new RecordingEngine(context);
		// The floating window uses this static engine, so it calls the recording one.
		Receiver.sReceiver = engine;
		// The check happens between create and destroy, so any AudioPlay call must come during
		// create.
		Robolectric.buildService(FloatingWindow.class).create().destroy();
		return engine.audioPlayed;
	}

	@Test
	public void floatingWindowIsMutedByEitherSetting() {
		// Audio plays only when both mute settings are off; either one set to true silences it.
		assertTrue(floatingWindowPlaysAudio(false, false));
		assertFalse(floatingWindowPlaysAudio(true, false));
		assertFalse(floatingWindowPlaysAudio(false, true));
	}
}
