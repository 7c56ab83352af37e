/*
 * Launches Receiver for a manual run and prints what it shows to standard output. The run waits
 * start.wait ms (8000 by default) for the search, prints the screen, taps any sender whose name
 * matches start.sender, and prints the screen again after 3 seconds. If start.open asks for it, it
 * then opens settings or register from the menu and prints every visible text and switch state of
 * that screen. runFor is also the wait used by ReceiverSessionTest and SettingsTest.
 */
package com.telverel.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The host's part of the start: launches Receiver under Robolectric, lets it search, prints its main
 * screen and, with -Dstart.sender=NAME (and -Dstart.passcode=CODE), starts mirroring that sender;
 * -Dstart.open=settings or register opens that screen from the options menu and prints it.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Lets real time pass while the main looper runs what the other threads posted. */
	static void runFor(long ms) throws InterruptedException {
		// Steps of 50 ms, so 120 runs for 150 ms and 0 or less does nothing. The sleep lets
		// background threads work, and idleFor advances the paused main looper's clock so their
		// posts and delayed runnables execute.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static void printScreen(Receiver receiver) {
		ListView list = (ListView) receiver.findViewById(R.id.senderList);
		// The same visibility check that ReceiverSessionTest uses for mirroring.
		boolean mirroring = receiver.findViewById(R.id.sfv_video).getVisibility() == View.VISIBLE;
		System.out.println("== " + receiver.getString(R.string.app_name) + ": "
				+ (mirroring ? "mirrored screen" : receiver.getString(R.string.STR_IDX_SENDER_LIST_TITLE)));
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("   " + (i + 1) + ". " + ((com.telverel.moputil.SenderInfo) list.getItemAtPosition(i)).listDeviceName);
		}
		// Prints null when no toast has been shown.
		System.out.println("   last message: " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void start() throws Exception {
		ActivityController<Receiver> controller = Robolectric.buildActivity(Receiver.class).setup();
		Receiver receiver = controller.get();
		runFor(Long.getLong("start.wait", 8000));
		printScreen(receiver);
		String name = System.getProperty("start.sender");
		ListView list = (ListView) receiver.findViewById(R.id.senderList);
		// Without start.sender the loop does nothing; otherwise every item with a matching name is
		// tapped.
		for (int i = 0; name != null && i < list.getCount(); i++) {
			if (((com.telverel.moputil.SenderInfo) list.getItemAtPosition(i)).listDeviceName.equals(name)) {
				list.performItemClick(list.getChildAt(i), i, 0);
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				((EditText) dialog.findViewById(R.id.passcode_edit)).setText(System.getProperty("start.passcode", ""));
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				runFor(3000);
				printScreen(receiver);
			}
		}
		String open = System.getProperty("start.open", "");
		if (open.equals("settings") || open.equals("register")) {
			// Menu item 3 opens settings and item 4 opens register.
			shadowOf(receiver).clickMenuItem(open.equals("settings") ? 3 : 4);
			Intent intent = shadowOf(receiver).getNextStartedActivity();
			Class<? extends Activity> screenClass = open.equals("settings") ? ConfigPreference.class
					: com.telverel.receiver.register.RegisterActivity.class;
			Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
			System.out.println("== " + intent.getComponent().getShortClassName());
			printTexts(screen.getWindow().getDecorView());
		}
		controller.pause().stop().destroy();
	}

	static void printTexts(View view) {
		// Returning here skips both an invisible view and all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Checked first because checkable widgets can also be TextViews; they print their on or
		// off state instead of their text.
		if (view instanceof Checkable) {
			System.out.println("     " + (((Checkable) view).isChecked() ? "[on]" : "[off]"));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		// Recurses depth first, and only into ViewGroups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
