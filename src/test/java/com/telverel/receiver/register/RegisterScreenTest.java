/*
 * Walks the register screen as a user meets it. The options-menu click in Receiver is captured as
 * an intent, RegisterActivity is built from that intent, and its views are then driven with
 * setText and performClick while the latest toast and alert dialog are read back. A
 * StandInKeyServer runs on its own thread for the find-my-key step only. The screen learns its
 * port from the receiver.keyserver.port system property, which must be set before the click.
 */
package com.telverel.receiver.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.receiver.R;
import com.telverel.receiver.Receiver;
import com.telverel.stubs.StandInKeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The register screen as Receiver's options menu opens it, with the refusing stand-in key server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {
	@Test
	public void registerScreenShowsWhatTheKeyAndTheKeyServerSay() throws Exception {
		ActivityController<Receiver> main = Robolectric.buildActivity(Receiver.class).setup();
		shadowOf(main.get()).clickMenuItem(4);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the screen is built here from that same
		// intent, as a real launch would receive it.
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

		assertTrue(((TextView) screen.findViewById(R.id.textViewState1)).getText().toString()
				.contains(screen.getString(R.string.STR_IDX_NONLICENSED_VERSION)));
		assertEquals(View.GONE, screen.findViewById(R.id.buttonBuy1).getVisibility());

		// a key that fails verifyKey: its message
		((EditText) screen.findViewById(R.id.editTextKeyCode1)).setText("ABC");
		screen.findViewById(R.id.buttonOK1).performClick();
		assertEquals("The key length is not correct.", ShadowToast.getTextOfLatestToast());

		// find my key: an invalid email is refused here, a valid one by the key server
		EditText email = (EditText) screen.findViewById(R.id.editTextEmail);
		email.setText("not an email");
		screen.findViewById(R.id.buttonFindMyKey).performClick();
		assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
		// Port 0 binds any free loopback port, and getPort gives the one chosen.
		StandInKeyServer server = new StandInKeyServer(0);
		// serve loops on accept until close, so it needs a thread of its own.
		new Thread(server::serve).start();
		System.setProperty("receiver.keyserver.port", String.valueOf(server.getPort()));
		try {
			email.setText("someone@example.com");
			screen.findViewById(R.id.buttonFindMyKey).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(screen.getString(R.string.STR_IDX_CANNOT_FIND_RECORD), shadowOf(dialog).getMessage().toString());
		} finally {
			// Closing the socket makes accept fail, which ends serve's loop.
			server.close();
		}

		// the QR scan result fills the key field
		Intent scan = new Intent().putExtra("SCAN_RESULT", "SCANNED-KEY").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		// Calls onActivityResult directly with the scanner's reply extras, since no scanner app
		// runs here.
		screen.onActivityResult(49374, Activity.RESULT_OK, scan);
		assertEquals("SCANNED-KEY", ((EditText) screen.findViewById(R.id.editTextKeyCode1)).getText().toString());
		main.pause().stop().destroy();
	}
}
