/*
 * Stand-in for the maker's mirroring engine (its library can't be had here). It speaks a plain
 * protocol of its own with the stand-in sender (stubs/java/com/telverel/stubs/StandInSender.java):
 * the sender connects to the engine's port (system property receiver.engine.port, default 18770)
 * and sends frames of one type byte, a 4-byte big-endian length and the payload:
 *   'L' login: int width, int height of the sender's screen
 *   'J' one JPEG frame
 *   'A' audio format: int sample rate, int channels, int bits per sample
 *   'P' PCM audio
 * The engine sends back text lines: each input event, and REFRESH to get the last frame again.
 * Closing the connection ends the session.
 */
package com.telverel.receiverutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.telverel.rhid.RHID;
import com.telverel.util.SampleRateConverter;
import com.telverel.util.TurboJpegJni;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

public class MOPReceiver implements RHID.RHIDListener {
	public static final ReentrantLock sDrawBitmapLock = new ReentrantLock();

	private final ReceiverCapability mReceiverCapability;
	private final BitmapHolder[] mHolders = { new BitmapHolder(), new BitmapHolder(), new BitmapHolder() };

	private volatile IMOPView mMOPView = null;
	private volatile IDrawFrame mDrawFrame = null;
	private volatile MOPCallback mMOPCallback = null;

	private ServerSocket mServerSocket = null;
	private volatile Socket mSession = null;
	private int mWidth = 0, mHeight = 0;

	private boolean mAudioPlay = false;
	private int mAudioRate = 0, mAudioChannels = 0, mAudioBits = 0;
	private AudioTrack mAudioTrack = null;
	private final SampleRateConverter mConverter = new SampleRateConverter();

	public MOPReceiver(Context context) {
		mReceiverCapability = ReceiverCapability.getInstance(context);
	}

	public void setMOPViewInterface(IMOPView view) {
		mMOPView = view;
		view.setRHIDListener(this);
		if (mWidth * mHeight != 0) {
			view.setCanvasSize(mWidth, mHeight);
		}
	}

	public void setDrawFrameInterface(IDrawFrame drawFrame) {
		mDrawFrame = drawFrame;
		drawFrame.setMOPStatus(mSession != null ? 1 : 0);
	}

	public void setMOPCallback(MOPCallback callback) {
		mMOPCallback = callback;
	}

	/** Starts listening for senders; the callback hears onReceiverReady or onReceiverInitFail. */
	public void start() {
		try {
			mServerSocket = new ServerSocket(Integer.getInteger("receiver.engine.port", 18770));
		} catch (IOException e) {
			Log.e(Define.szLog, "MOPReceiver:: cannot listen: " + e);
			mMOPCallback.onReceiverInitFail();
			return;
		}
		Thread accept = new Thread("MOPReceiver accept") {
			public void run() {
				while (!mServerSocket.isClosed()) {
					try {
						runSession(mServerSocket.accept());
					} catch (IOException e) {
						Log.i(Define.szLog, "MOPReceiver:: " + e);
					}
				}
			}
		};
		accept.start();
		mMOPCallback.onReceiverReady();
	}

	/** Ends the current session, as the sender's closing would. */
	public void disconnect() {
		Socket session = mSession;
		if (session != null) {
			try {
				session.close();
			} catch (IOException e) {
			}
		}
	}

	public void release() {
		disconnect();
		try {
			if (mServerSocket != null) mServerSocket.close();
		} catch (IOException e) {
		}
	}

	private void runSession(Socket socket) throws IOException {
		int key = socket.getPort();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		if (in.read() != 'L') {
			socket.close();
			return;
		}
		in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		if (!mMOPCallback.onLogin(0, 0, 0, key, 0)) {
			socket.close();
			return;
		}
		mSession = socket;
		mMOPCallback.onLoginSuccess(key);
		mReceiverCapability.setCurrentVirtualScreenSize(mWidth, mHeight);
		mMOPCallback.ChangeFrameBuf(mWidth, mHeight, 0, false);
		if (mMOPView != null) mMOPView.setCanvasSize(mWidth, mHeight);
		mDrawFrame.setMOPStatus(1);
		mMOPCallback.onStartPlayImage(0, 0, 0, key);
		try {
			int type;
			while ((type = in.read()) != -1) {
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				if (type == 'J') {
					onFrame(payload);
				} else if (type == 'A') {
					ByteBuffer format = ByteBuffer.wrap(payload);
					setAudioFormat(format.getInt(), format.getInt(), format.getInt());
				} else if (type == 'P') {
					onAudio(payload);
				}
			}
		} catch (IOException e) {
			Log.i(Define.szLog, "MOPReceiver:: session closed: " + e);
		} finally {
			mSession = null;
			socket.close();
			mDrawFrame.setMOPStatus(0);
			mDrawFrame.clearBitmapQueue();
			stopAudioTrack();
			mMOPCallback.onStopPlayImage(key);
			mMOPCallback.onLogout(key);
		}
	}

	private void onFrame(byte[] jpeg) {
		// BGRA bytes read as little-endian ints are the ARGB pixels a Bitmap takes.
		byte[] bgra = new byte[mWidth * mHeight * 4];
		int size = TurboJpegJni.DecodeJpeg(jpeg, jpeg.length, bgra, bgra.length, TurboJpegJni.PF_BGRA);
		if (size != bgra.length) {
			Log.w(Define.szLog, "MOPReceiver:: frame dropped, decode returned " + size);
			return;
		}
		for (BitmapHolder holder : mHolders) {
			if (holder.isAvailable()) {
				sDrawBitmapLock.lock();
				try {
					Bitmap bm = holder.getBitmap();
					if (bm == null || bm.getWidth() != mWidth || bm.getHeight() != mHeight) {
						bm = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
						holder.setBitmap(bm);
					}
					int[] argb = new int[mWidth * mHeight];
					ByteBuffer.wrap(bgra).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(argb);
					bm.setPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
				} finally {
					sDrawBitmapLock.unlock();
				}
				mDrawFrame.putBitmapQueue(holder);
				return;
			}
		}
	}

	/** Plays the session's audio from now on. */
	public synchronized void AudioPlay() {
		mAudioPlay = true;
		startAudioTrack();
	}

	public synchronized void AudioStop() {
		mAudioPlay = false;
		stopAudioTrack();
	}

	private synchronized void setAudioFormat(int rate, int channels, int bits) {
		mAudioRate = rate;
		mAudioChannels = channels;
		mAudioBits = bits;
		stopAudioTrack();
		startAudioTrack();
	}

	private synchronized void startAudioTrack() {
		if (!mAudioPlay || mAudioTrack != null || mAudioRate == 0) {
			return;
		}
		int outRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		if (outRate <= 0) {
			outRate = 48000;   // a host that reports no output rate (Robolectric)
		}
		int channelMask = mAudioChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int minSize = AudioTrack.getMinBufferSize(outRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outRate, channelMask,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, outRate), AudioTrack.MODE_STREAM);
		mConverter.init(mAudioRate, mAudioChannels, outRate, mAudioBits);
		mConverter.setAudioTrack(mAudioTrack);
		mAudioTrack.play();
	}

	private synchronized void stopAudioTrack() {
		if (mAudioTrack != null) {
			mConverter.release();
			mConverter.setAudioTrack(null);
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	private synchronized void onAudio(byte[] pcm) {
		if (mAudioTrack != null) {
			mConverter.SRC(pcm, mAudioRate, pcm.length, mAudioTrack.getSampleRate(), mAudioChannels, mAudioBits);
		}
	}

	/** Asks the sender for its last frame again. */
	public void SenderRefreshScreen() {
		send("REFRESH");
	}

	private void send(String line) {
		Socket session = mSession;
		if (session == null) {
			return;
		}
		try {
			OutputStream out = session.getOutputStream();
			synchronized (out) {
				out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			Log.w(Define.szLog, "MOPReceiver:: send failed: " + e);
		}
	}

	public void onKeyboardDown(int keyCode) {
		send("KEYDOWN " + keyCode);
	}

	public void onKeyboardUp(int keyCode) {
		send("KEYUP " + keyCode);
	}

	public void onMouseMove(float x, float y, boolean leftButtonPress, boolean rightButtonPress) {
		send("MOUSEMOVE " + (int) x + " " + (int) y + " " + leftButtonPress + " " + rightButtonPress);
	}

	public void onLeftButtonPress() {
		send("LEFTPRESS");
	}

	public void onRightButtonPress() {
		send("RIGHTPRESS");
	}

	public void onTouchEnd() {
		send("TOUCHEND");
	}

	public void onMouseWheel(float value) {
		send("WHEEL " + value);
	}

	public void onTouchMove(char touchID, short x, short y, char type) {
		send("TOUCH " + (int) touchID + " " + x + " " + y + " " + (int) type);
	}
}
