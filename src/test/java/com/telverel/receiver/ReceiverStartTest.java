/*
 * Launching Receiver through full activity setup must set the static engine Receiver.sReceiver and
 * show the sender list layout; finish() then ends the activity.
 */
package com.telverel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiverStartTest {
	@Test
	public void receiverOpensItsMainScreen() {
		Receiver receiver = Robolectric.buildActivity(Receiver.class).setup().get();
		assertNotNull(Receiver.sReceiver);
		assertEquals(View.VISIBLE, receiver.findViewById(R.id.senderList_layout).getVisibility());
		receiver.finish();
	}
}
