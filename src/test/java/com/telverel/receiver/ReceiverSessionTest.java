/*
 * Drives full receiver sessions against a StandInSender that advertises "Meeting room" with
 * passcode 1234 and serves two JPEG frames and a WAV clip. Each test launches Receiver, lets the
 * search on launch list the sender, taps it and answers the passcode dialog. Waiting goes through
 * waitFor, which advances real time and the main looper in 50 ms steps via Start.runFor until a
 * condition holds. A session counts as mirroring while the video view is visible. The tests cover
 * the passcode check, frame order and callback order, keys sent to the sender, the floating
 * window, and audio.
 */
package com.telverel.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.telverel.moputil.SenderInfo;
import com.telverel.opengl.OpenGLRender;
import com.telverel.receiverutil.MOPCallback;
import com.telverel.receiverutil.MOPReceiver;
import com.telverel.stubs.StandInSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

/** The jobs from Receiver's start, with the stand-in sender on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverSessionTest {
	/**
	 * Each channel of these colours is far apart, so close() with its tolerance of 16 still tells
	 * them apart after JPEG loss.
	 */
	static final Color RED = new Color(200, 30, 30), BLUE = new Color(30, 60, 200);
	StandInSender sender;
	ActivityController<Receiver> controller;
	Receiver receiver;

	/**
	 * Encodes a 64 by 36 image of one colour as JPEG.
	 */
	static byte[] jpeg(Color color) throws Exception {
		BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 36);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	interface Condition {
		boolean met();
	}

	static void waitFor(Condition condition, long ms) throws InterruptedException {
		// The condition is checked after every 50 ms step, and once more at the end so that a
		// timeout fails with "timed out".
		for (long t = 0; t < ms && !condition.met(); t += 50) Start.runFor(50);
		assertTrue("timed out", condition.met());
	}

	/** One second of 22050 Hz mono 16-bit silence, as a WAV file. */
	static byte[] wav() {
		// 44 header bytes plus 44100 data bytes, which is 22050 samples of 2 bytes each.
		ByteBuffer wav = ByteBuffer.allocate(44 + 44100).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields in order: RIFF size of 36 plus the data, a fmt chunk of 16 bytes, PCM
		// format 1, one channel, 22050 Hz, 44100 bytes per second, 2-byte blocks, 16 bits, and a
		// data size of 44100.
		wav.put("RIFF".getBytes()).putInt(36 + 44100).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(44100);
		return wav.array();
	}

	/** Counts what is written to any AudioTrack, and at which rate. */
	@Implements(AudioTrack.class)
	public static class CountingAudioTrack extends ShadowAudioTrack {
		/**
		 * Volatile because the audio is written on another thread while the test thread reads
		 * these values.
		 */
		static volatile int shorts, rate;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Returning size tells the caller that everything was written.
			shorts += size;
			return size;
		}

		@Implementation
		protected int getSampleRate() {
			// Reports a 48000 Hz output rate and records that the rate was asked for.
			return rate = 48000;
		}
	}

	@Before
	public void startSenderAndReceiver() throws Exception {
		sender = new StandInSender(Arrays.asList("Meeting room"), "1234", Arrays.asList(jpeg(RED), jpeg(BLUE)), wav(), 18770);
		sender.start();
		controller = Robolectric.buildActivity(Receiver.class).setup();
		receiver = controller.get();
	}

	@After
	public void stop() {
		sender.close();
		// Ends the activity's lifecycle so the next test starts with a fresh one.
		controller.pause().stop().destroy();
	}

	/** Waits for the search on launch to list the sender, then taps it and gives the passcode. */
	void tapSender(String passcode) throws InterruptedException {
		final ListView list = (ListView) receiver.findViewById(R.id.senderList);
		// Up to 12 seconds for the search on launch to list the sender.
		waitFor(() -> list.getCount() == 1, 12000);
		assertEquals("Meeting room", ((SenderInfo) list.getItemAtPosition(0)).listDeviceName);
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.passcode_edit)).setText(passcode);
		// With the passcode entered, the positive button starts the session.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	boolean mirroring() {
		return receiver.findViewById(R.id.sfv_video).getVisibility() == View.VISIBLE;
	}

	@Test
	public void searchListsTheSenderAndStartingItNeedsItsPasscode() throws Exception {
		tapSender("0000");
		// A wrong passcode must show the try-again toast and must not switch to the mirrored
		// screen.
		waitFor(() -> receiver.getString(R.string.STR_IDX_PASSCODE_TRY_AGAIN).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(!mirroring());

		tapSender("1234");
		waitFor(this::mirroring, 5000);
	}

	@Test
	public void mirroredFramesAreDrawnInOrderAndDisconnectEndsTheSession() throws Exception {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// The proxy records each callback name and then forwards the call to the receiver, so the
		// session behaves as before.
		Receiver.sReceiver.setMOPCallback((MOPCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MOPCallback.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.invoke(receiver, args);
				}));
		// the renderer the receiver set, drawn through a GL stand-in that keeps each texture's first pixel
		final List<Color> drawn = new ArrayList<Color>();
		GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glTexImage2D")) {
				ByteBuffer pixels = (ByteBuffer) args[8];
				Color c = new Color(pixels.get(0) & 0xff, pixels.get(1) & 0xff, pixels.get(2) & 0xff);
				// Consecutive repeats of one colour collapse, so redrawing the same frame is not
				// counted again and two entries mean two distinct frames.
				if (drawn.isEmpty() || !drawn.get(drawn.size() - 1).equals(c)) drawn.add(c);
			}
			return null;
		});
		// The renderer the receiver set is drawn here by hand through the GL proxy.
		OpenGLRender renderer = (OpenGLRender) receiver.mDrawFrame;
		tapSender("1234");
		// Up to 200 rounds of 20 ms, alternating looper time with a draw.
		for (int i = 0; i < 200 && drawn.size() < 2; i++) {
			Start.runFor(20);
			renderer.onDrawFrame(gl);
		}
		assertEquals(2, drawn.size());
		// JPEG shifts colours, so they are compared within a tolerance.
		assertTrue("drawn " + drawn, close(RED, drawn.get(0)) && close(BLUE, drawn.get(1)));
		assertTrue(mirroring());

		receiver.findViewById(R.id.function_disconnect).performClick();
		waitFor(() -> !mirroring(), 5000);
		// The callbacks must come exactly in this order, from login through the frames to logout.
		assertEquals(Arrays.asList("onLogin", "onLoginSuccess", "ChangeFrameBuf", "onStartPlayImage", "onStopPlayImage", "onLogout"), calls);
	}

	static boolean close(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) < 16 && Math.abs(a.getGreen() - b.getGreen()) < 16 && Math.abs(a.getBlue() - b.getBlue()) < 16;
	}

	@Test
	public void keypadKeysAndTypedTextReachTheSender() throws Exception {
		tapSender("1234");
		waitFor(this::mirroring, 5000);
		receiver.findViewById(R.id.button_f5).performClick();
		receiver.findViewById(R.id.function_ctrl).performClick();
		// F5 is clicked, then ctrl is toggled and "c" is typed, so ctrl must stay down around the
		// typed key and be released after it.
		receiver.mMOPView.onCreateInputConnection(new EditorInfo()).commitText("c", 1);
		List<String> expected = Arrays.asList("KEYDOWN 135", "KEYUP 135", "KEYDOWN 113", "KEYDOWN 31", "KEYUP 31", "KEYUP 113");
		List<String> got = new ArrayList<String>();
		while (got.size() < expected.size()) {
			// A null after 5 seconds means the sender got fewer lines than expected.
			String line = sender.received.poll(5, TimeUnit.SECONDS);
			assertNotNull("sender got " + got, line);
			got.add(line);
		}
		assertEquals(expected, got);

		// commit writes synchronously, so the clicks that follow already see remote control
		// disabled.
		PreferenceManager.getDefaultSharedPreferences(receiver).edit().putBoolean(receiver.getString(R.string.PREF_DISABLE_REMOTE_CONTROL), true).commit();
		receiver.findViewById(R.id.button_f5).performClick();
		receiver.mMOPView.onCreateInputConnection(new EditorInfo()).commitText("x", 1);
		// Nothing may reach the sender within one second.
		assertNull("with remote control disabled", sender.received.poll(1, TimeUnit.SECONDS));
	}

	/** Leaves the mirrored screen, and creates the floating window that Receiver starts. */
	ServiceController<FloatingWindow> leaveWhileMirroring() throws Exception {
		tapSender("1234");
		waitFor(this::mirroring, 5000);
		// Pausing and stopping while mirroring must make Receiver start FloatingWindow, which
		// Robolectric only records, so the service is built from the recorded intent.
		controller.pause().stop();
		Intent started = shadowOf(receiver).getNextStartedService();
		assertEquals(FloatingWindow.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(FloatingWindow.class, started).create();
	}

	@Test
	public void leavingWhileMirroringShowsTheFloatingWindowUntilTheSenderStops() throws Exception {
		ServiceController<FloatingWindow> floating = leaveWhileMirroring();
		sender.endSession();
		// The window must stop itself once the sender ends the session.
		waitFor(() -> shadowOf(floating.get()).isStoppedBySelf(), 5000);
		floating.destroy();
		controller.start().resume();
		// Back on the main screen after the session ended, the receiver is not mirroring.
		assertTrue(!mirroring());
	}

	@Test
	public void aTapOnTheFloatingWindowBringsBackTheRunningSession() throws Exception {
		ServiceController<FloatingWindow> floating = leaveWhileMirroring();
		View window = floating.get().mMopView;
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A down and an up at the same point 50 ms apart make a tap.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Start.runFor(100);
		assertTrue(shadowOf(floating.get()).isStoppedBySelf());
		assertEquals(Receiver.class.getName(), shadowOf(floating.get()).getNextStartedActivity().getComponent().getClassName());
		floating.destroy();
		controller.start().resume();
		// The session kept running behind the floating window, so the receiver is still mirroring.
		assertTrue(mirroring());
	}

	@Test
	public void theFloatingWindowShowsWithoutAnEngine() {
		MOPReceiver engine = Receiver.sReceiver;
		// The field is static, so the engine is restored in finally for the tests that follow.
		Receiver.sReceiver = null;
		try {
			ServiceController<FloatingWindow> floating = Robolectric.buildService(FloatingWindow.class).create();
			// With no engine, the window must still handle its surface becoming available.
			floating.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 270);
			floating.destroy();
		} finally {
			Receiver.sReceiver = engine;
		}
	}

	@Test
	@Config(shadows = CountingAudioTrack.class)
	public void senderAudioIsPlayedAtTheOutputRateUnlessMuted() throws Exception {
		CountingAudioTrack.shorts = 0;
		tapSender("1234");
		// 48000 × 9 / 10 is 43200 shorts, 90% of one second at the output rate.
		waitFor(() -> CountingAudioTrack.shorts >= 48000 * 9 / 10, 8000);   // a second, resampled to 48 kHz
		assertEquals(48000, CountingAudioTrack.rate);
		receiver.findViewById(R.id.function_disconnect).performClick();
		waitFor(() -> !mirroring(), 5000);

		PreferenceManager.getDefaultSharedPreferences(receiver).edit().putBoolean(receiver.getString(R.string.PREF_MUTE), true).commit();
		CountingAudioTrack.shorts = 0;
		tapSender("1234");
		waitFor(this::mirroring, 5000);
		// Two seconds of running with mute on must write no audio.
		Start.runFor(2000);
		assertEquals(0, CountingAudioTrack.shorts);
	}
}
