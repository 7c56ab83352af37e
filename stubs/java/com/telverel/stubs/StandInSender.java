/*
 * Stand-in for one or more screen-mirroring senders (the sender program is not part of this
 * project), for runs on this machine's loopback only. It answers discovery on UDP 127.0.0.1:18676
 * (version 2 "MOPV2" with "MOP2BACK;<name>", version 1 "MOP" with "MOPBACK127.0.0.1", once for each
 * name), answers the start command on TCP 127.0.0.1:18765 with OK, or FAIL when it was given a
 * passcode and the command's differs, and then plays the sender's side of the engine stand-in's
 * plain session (see MOPReceiver): it connects to the receiver's NIC address from the command,
 * streams its JPEG frames and optional WAV audio, prints each line the receiver sends back, and
 * sends its last frame again on REFRESH.
 *
 * java com.telverel.stubs.StandInSender [--name NAME]... [--passcode CODE] [--engine-port N]
 *      [--wav FILE] FRAME.jpg...
 */
package com.telverel.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/**
 * Starting binds the loopback UDP and TCP sockets and leaves two daemon threads answering them; an
 * accepted start command spawns a session thread, which connects out, starts a reader thread and
 * then sends the frames, the WAV data (when given) in 100 ms slices, and waits for the socket to
 * close. Every message goes through send as one type byte, a four-byte big-endian length and the
 * payload. Send locks the shared output stream, so a frame resent on REFRESH from the reader
 * thread never interleaves with the streaming thread's writes. The threads share mSession,
 * mSessionOut and mLastFrame as volatile fields, and when the reader reaches end of input it
 * closes the session, which ends the waiting loop.
 */
public class StandInSender {
	public static final int DISCOVERY_PORT = 18676;
	public static final int COMMAND_PORT = 18765;

	private final List<String> mNames;
	private final String mPasscode;
	private final List<byte[]> mFrames;
	private final byte[] mWav;
	private final int mEnginePort;
	private DatagramSocket mUdp;
	private ServerSocket mTcp;
	private volatile Socket mSession;
	private volatile DataOutputStream mSessionOut;
	private volatile byte[] mLastFrame;
	/** Every line the receiver sent back, in order. */
	public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	public StandInSender(List<String> names, String passcode, List<byte[]> frames, byte[] wav, int enginePort) {
		mNames = names;
		mPasscode = passcode;
		mFrames = frames;
		mWav = wav;
		mEnginePort = enginePort;
	}

	public static void main(String[] args) throws Exception {
		List<String> names = new ArrayList<String>();
		List<byte[]> frames = new ArrayList<byte[]>();
		String passcode = null;
		byte[] wav = null;
		int port = 18770;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--name")) names.add(args[++i]);
			else if (args[i].equals("--passcode")) passcode = args[++i];
			else if (args[i].equals("--engine-port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--wav")) wav = Files.readAllBytes(new File(args[++i]).toPath());
			else frames.add(Files.readAllBytes(new File(args[i]).toPath()));
		}
		if (names.isEmpty()) names.add("Sender");
		new StandInSender(names, passcode, frames, wav, port).start();
		System.out.println("stand-in sender " + names + " on 127.0.0.1:" + DISCOVERY_PORT + "/" + COMMAND_PORT);
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mUdp = new DatagramSocket(new InetSocketAddress(loopback, DISCOVERY_PORT));
		mTcp = new ServerSocket();
		mTcp.setReuseAddress(true);
		mTcp.bind(new InetSocketAddress(loopback, COMMAND_PORT));
		thread("discovery", new Runnable() {
			public void run() {
				answerDiscovery();
			}
		});
		thread("command", new Runnable() {
			public void run() {
				answerCommands();
			}
		});
	}

	/** Stops answering and ends the session. */
	public void close() {
		mUdp.close();
		try {
			mTcp.close();
		} catch (IOException e) {
		}
		endSession();
	}

	public void endSession() {
		Socket session = mSession;
		if (session != null) {
			try {
				session.close();
			} catch (IOException e) {
			}
		}
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, "stand-in sender " + name);
		t.setDaemon(true);
		t.start();
	}

	private void answerDiscovery() {
		byte[] buf = new byte[128];
		while (!mUdp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				mUdp.receive(in);
				String request = new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII);
				System.out.println("sender: discovery " + request + " from " + in.getAddress().getHostAddress());
				for (String name : mNames) {
					String reply = request.equals("MOPV2") ? "MOP2BACK;" + name
							: request.equals("MOP") ? "MOPBACK127.0.0.1" : null;
					if (reply != null) {
						byte[] out = reply.getBytes(StandardCharsets.UTF_8);
						mUdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void answerCommands() {
		while (!mTcp.isClosed()) {
			try (Socket client = mTcp.accept()) {
				client.setSoTimeout(2000);
				byte[] buf = new byte[256];
				int n = client.getInputStream().read(buf);
				String command = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "";
				System.out.println("sender: command " + command);
				String reply = "FAIL";
				if (command.startsWith("STARTSECUREDSENDER")) {
					String[] parts = command.substring("STARTSECUREDSENDER".length()).split("\\|", 2);
					String given = parts.length > 1 ? parts[1] : "";
					if (mPasscode == null || mPasscode.equals(given)) {
						reply = "OK";
						final String nicIP = parts[0];
						thread("session", new Runnable() {
							public void run() {
								runSession(nicIP);
							}
						});
					}
				}
				client.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
				client.getOutputStream().flush();
				System.out.println("sender: answered " + reply);
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void send(int type, byte[] payload) throws IOException {
		DataOutputStream out = mSessionOut;
		synchronized (out) {
			out.write(type);
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}
	}

	private void runSession(String nicIP) {
		try (Socket socket = new Socket()) {
			Thread.sleep(200);
			socket.connect(new InetSocketAddress(nicIP, mEnginePort), 5000);
			mSession = socket;
			mSessionOut = new DataOutputStream(socket.getOutputStream());
			final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			thread("input", new Runnable() {
				public void run() {
					printInput(reader);
				}
			});
			BufferedImage first = ImageIO.read(new ByteArrayInputStream(mFrames.get(0)));
			send('L', ByteBuffer.allocate(8).putInt(first.getWidth()).putInt(first.getHeight()).array());
			System.out.println("sender: session with " + nicIP + ":" + mEnginePort + ", " + first.getWidth() + "x" + first.getHeight());
			for (byte[] frame : mFrames) {
				mLastFrame = frame;
				send('J', frame);
				Thread.sleep(300);
			}
			if (mWav != null) {
				streamWav();
			}
			while (!socket.isClosed() && !socket.isInputShutdown()) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			System.out.println("sender: session ended: " + e);
		} finally {
			mSession = null;
		}
	}

	private void printInput(BufferedReader reader) {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println("sender: received " + line);
				received.add(line);
				if (line.equals("REFRESH") && mLastFrame != null) {
					send('J', mLastFrame);
				}
			}
		} catch (IOException e) {
			// session closed
		}
		endSession();
	}

	/** Sends the format and then the PCM data of a plain RIFF/WAVE file, 100 ms at a time. */
	private void streamWav() throws IOException, InterruptedException {
		ByteBuffer wav = ByteBuffer.wrap(mWav).order(ByteOrder.LITTLE_ENDIAN);
		int channels = 0, rate = 0, bits = 0;
		wav.position(12);
		while (wav.remaining() >= 8) {
			String id = new String(mWav, wav.position(), 4, StandardCharsets.US_ASCII);
			int size = wav.getInt(wav.position() + 4);
			int body = wav.position() + 8;
			if (id.equals("fmt ")) {
				channels = wav.getShort(body + 2);
				rate = wav.getInt(body + 4);
				bits = wav.getShort(body + 14);
				send('A', ByteBuffer.allocate(12).putInt(rate).putInt(channels).putInt(bits).array());
			} else if (id.equals("data")) {
				int chunk = rate / 10 * channels * bits / 8;
				for (int at = body; at < body + size; at += chunk) {
					send('P', Arrays.copyOfRange(mWav, at, Math.min(at + chunk, body + size)));
					Thread.sleep(100);
				}
			}
			wav.position(body + size + (size & 1));
		}
	}
}
