package com.telverel.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
 * screen and, with -Dstart.sender=NAME (and -Dstart.passcode=CODE), starts mirroring that sender.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Lets real time pass while the main looper runs what the other threads posted. */
	static void runFor(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static void printScreen(Receiver receiver) {
		ListView list = (ListView) receiver.findViewById(R.id.senderList);
		boolean mirroring = receiver.findViewById(R.id.sfv_video).getVisibility() == View.VISIBLE;
		System.out.println("== " + receiver.getString(R.string.app_name) + ": "
				+ (mirroring ? "mirrored screen" : receiver.getString(R.string.STR_IDX_SENDER_LIST_TITLE)));
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("   " + (i + 1) + ". " + ((com.telverel.moputil.SenderInfo) list.getItemAtPosition(i)).listDeviceName);
		}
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
		controller.pause().stop().destroy();
	}
}
