/*
 * Tests MirrorOpUtil's sender search and image-play start against plain UDP sockets and a
 * StandInSender on loopback, and checks how the sender list adapter labels a sender. Each test
 * gets the instance through util(), which installs listeners that push every outcome into the
 * shared queue. Search results arrive as a sorted list of "name@ip" strings, search errors as the
 * string "error", and play results as "device:ret". Tests poll that queue with a timeout, so a
 * callback that never comes gives a null and a failed assertion instead of a hung test.
 */
package com.telverel.moputil;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.telverel.receiver.R;
import com.telverel.stubs.StandInSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** MirrorOpUtil's discovery and start rules, against senders on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	/**
	 * Holds at most 10 outcomes, and add throws if it is full. JUnit makes a new test instance per
	 * test, so each test starts with an empty queue.
	 */
	final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);

	/**
	 * Sets both listeners on the instance so that this test's callbacks land in this test's queue.
	 */
	MirrorOpUtil util() throws InterruptedException {
		MirrorOpUtil util = MirrorOpUtil.getInstance(RuntimeEnvironment.getApplication());
		util.setOnSearchDoneListener(new MirrorOpUtil.OnSearchListener() {
			public void onSearch() {
			}

			public void onSearchDone(ArrayList<SenderInfo> list) {
				ArrayList<String> names = new ArrayList<String>();
				for (SenderInfo s : list) names.add(s.listDeviceName + "@" + s.listIP);
				// Sorting makes the assertion independent of the order in which replies arrive.
				Collections.sort(names);
				results.add(names);
			}

			public void onSearchError() {
				results.add("error");
			}
		});
		util.setOnPlayImageDoneListener((ret, deviceName) -> results.add(deviceName + ":" + ret));
		Thread.sleep(200);   // its thread makes the handler
		return util;
	}

	@Test
	public void repliesWithoutANameAreDroppedAndRepeatsCollapse() throws Exception {
		// Binding the responder at the discovery port on loopback lets the search request reach it
		// in place of a real sender.
		final DatagramSocket responder = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), StandInSender.DISCOVERY_PORT));
		Thread t = new Thread(() -> {
			try {
				byte[] buf = new byte[64];
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				// Waits for the single search request, then answers to the address it came from.
				responder.receive(in);
				// The replies are one without a name after the marker, a duplicate Alpha and a
				// Beta, so the expected list of Alpha and Beta once each shows that the nameless
				// reply is dropped and the repeat collapses.
				for (String reply : new String[] { "MOP2BACK", "MOP2BACK;Alpha", "MOP2BACK;Alpha", "MOP2BACK;Beta" }) {
					responder.send(new DatagramPacket(reply.getBytes(), reply.length(), in.getSocketAddress()));
				}
			} catch (Exception e) {
				// closed
			}
		});
		t.start();
		try {
			util().startSearchSender();
			assertEquals(Arrays.asList("Alpha@127.0.0.1", "Beta@127.0.0.1"), results.poll(20, TimeUnit.SECONDS));
		} finally {
			// Closing in finally also unblocks a receive that never got a request; the thread's
			// catch swallows that exception.
			responder.close();
		}
	}

	@Test
	public void aWrongPasscodeOrAClosedPortGetsFail() throws Exception {
		MirrorOpUtil util = util();
		// No sender listens here, and the expected "Nobody:FAIL" shows the result is reported with
		// the device name passed as the second argument.
		util.startPlayImageBySenderIP("127.0.0.1", "Nobody", "127.0.0.1", "");
		assertEquals("Nobody:FAIL", results.poll(10, TimeUnit.SECONDS));

		StandInSender sender = new StandInSender(Arrays.asList("Room"), "1234", new ArrayList<byte[]>(), null, 1);
		sender.start();
		try {
			// The passcode 9999 differs from the sender's 1234, which must also give FAIL.
			util.startPlayImageBySenderIP("127.0.0.1", "Room", "127.0.0.1", "9999");
			assertEquals("Room:FAIL", results.poll(10, TimeUnit.SECONDS));
		} finally {
			sender.close();
		}
	}

	@Test
	public void aFailedBroadcastFreesItsPortForTheNextSearch() throws Exception {
		MirrorOpUtil util = util();
		System.setProperty("receiver.broadcast.address", "::1");   // the send fails on an IPv4 socket
		try {
			util.startSearchSender();
			// A failed broadcast still ends the search with an empty list and not "error", and the
			// second search finishing the same way shows its port was freed.
			assertEquals(Arrays.asList(), results.poll(10, TimeUnit.SECONDS));
			util.startSearchSender();
			assertEquals(Arrays.asList(), results.poll(10, TimeUnit.SECONDS));
		} finally {
			// Restores the loopback address for the tests that run after this one in the same JVM.
			System.setProperty("receiver.broadcast.address", "127.0.0.1");
		}
	}

	@Test
	public void startWorksRightAfterGetInstanceAfterReleaseAndWithoutAListener() throws Exception {
		MirrorOpUtil.getInstance(RuntimeEnvironment.getApplication()).release();
		MirrorOpUtil util = MirrorOpUtil.getInstance(RuntimeEnvironment.getApplication());
		// The first start runs with no listener and must not throw; the sleep lets it finish
		// before a listener is set.
		util.setOnPlayImageDoneListener(null);
		util.startPlayImageBySenderIP("127.0.0.1", "Nobody", "127.0.0.1", "");
		Thread.sleep(500);
		util.setOnPlayImageDoneListener((ret, deviceName) -> results.add(deviceName + ":" + ret));
		util.startPlayImageBySenderIP("127.0.0.1", "Again", "127.0.0.1", "");
		// If the first start's result reached the new listener, "Nobody:FAIL" would be polled
		// first, so this also shows that a result is not held back for a later listener.
		assertEquals("Again:FAIL", results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aSenderWithoutANameIsListedByItsIP() {
		SenderListAdapter adapter = new SenderListAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<SenderInfo>(Arrays.asList(new SenderInfo("10.0.0.7", "", "10.0.0.2"), new SenderInfo("10.0.0.8", "Room", "10.0.0.2"))));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		assertEquals("10.0.0.7", ((TextView) adapter.getView(0, null, parent).findViewById(R.id.name)).getText().toString());
		assertEquals("Room", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.name)).getText().toString());
	}
}
