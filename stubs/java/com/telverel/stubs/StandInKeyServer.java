/*
 * Stand-in for the licence key server (the maker's server can't be had here), on this machine's
 * loopback only. It speaks KeyClient's framing, "head|length|content|": it answers "conn" with
 * "list" and a session key that passes KeyClient's checkSum, RC4-encrypted with the shared RC4 key,
 * and answers each "private" (register, find my key) and "deac" (deregister) under that session
 * key. It always refuses: "fail", or "invalid" for what it cannot read. It never registers a key.
 *
 * java com.telverel.stubs.StandInKeyServer [PORT]   (default 18800)
 */
package com.telverel.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class StandInKeyServer {
	/** The RC4 key that KeyClient.getDefaultRC4Key() gives. */
	static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";
	private final ServerSocket mServer;
	private final SecureRandom mRandom = new SecureRandom();

	public StandInKeyServer(int port) throws IOException {
		mServer = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws Exception {
		StandInKeyServer server = new StandInKeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 18800);
		System.out.println("stand-in key server on 127.0.0.1:" + server.getPort());
		server.serve();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void close() throws IOException {
		mServer.close();
	}

	/** Answers connections until closed, each on its own thread. */
	public void serve() {
		while (!mServer.isClosed()) {
			try {
				final Socket client = mServer.accept();
				Thread t = new Thread("stand-in key server client") {
					public void run() {
						answer(client);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void answer(Socket client) {
		String sessionKey = null;
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			byte[] buf = new byte[512];
			int len;
			while ((len = in.read(buf)) > 0) {
				byte[][] parts = split(Arrays.copyOf(buf, len));
				String head = parts.length == 3 ? new String(parts[0], StandardCharsets.US_ASCII) : "";
				System.out.println("key server: " + (head.isEmpty() ? "unreadable request" : head));
				if (head.equals("conn")) {
					sessionKey = newSessionKey();
					send(out, "list", sessionKey, RC4_KEY);
				} else if ((head.equals("private") || head.equals("deac")) && sessionKey != null) {
					String request = new String(rc4(parts[2], sessionKey), StandardCharsets.ISO_8859_1);
					// register "SN,mail,UUID,,FORCE", find my key ",mail,,,FORCE", deregister "SN,mail,UUID"
					String answer = request.split(",", -1).length >= 3 ? "fail" : "invalid";
					System.out.println("key server: refused (" + answer + ")");
					send(out, head, answer, sessionKey);
				} else {
					send(out, head.isEmpty() ? "private" : head, "invalid", sessionKey != null ? sessionKey : RC4_KEY);
				}
			}
		} catch (IOException e) {
			// client gone
		}
	}

	/** A key of 16 digits and letters whose KeyClient checkSum passes and whose answers hold no '|'. */
	private String newSessionKey() {
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		while (true) {
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < 16; i++) key.append(chars.charAt(mRandom.nextInt(chars.length())));
			if (checkSum(key.toString()) && clean(key.toString(), RC4_KEY) && clean("fail", key.toString())
					&& clean("invalid", key.toString())) {
				return key.toString();
			}
		}
	}

	/** KeyClient's rule: digits count as their value, other bytes as their code; the sum divides by 88. */
	static boolean checkSum(String key) {
		int count = 0;
		for (char ch : key.toCharArray()) count += Character.isDigit(ch) ? ch - '0' : ch;
		return count % 88 == 0;
	}

	private static boolean clean(String text, String key) {
		for (byte b : rc4(text.getBytes(StandardCharsets.US_ASCII), key)) if (b == '|') return false;
		return true;
	}

	private static void send(OutputStream out, String head, String content, String key) throws IOException {
		// One write, since KeyClient reads each answer with a single read.
		byte[] prefix = (head + "|" + content.length() + "|").getBytes(StandardCharsets.US_ASCII);
		byte[] encrypted = rc4(content.getBytes(StandardCharsets.US_ASCII), key);
		byte[] message = Arrays.copyOf(prefix, prefix.length + encrypted.length + 1);
		System.arraycopy(encrypted, 0, message, prefix.length, encrypted.length);
		message[message.length - 1] = '|';
		out.write(message);
		out.flush();
	}

	/** Splits "head|length|content|" at its first two '|' and the last one (KeyClient may pad after it). */
	private static byte[][] split(byte[] data) {
		int first = indexOf(data, 0), second = first < 0 ? -1 : indexOf(data, first + 1), last = data.length - 1;
		while (last > second && data[last] != '|') last--;
		if (second < 0 || last <= second) return new byte[0][];
		return new byte[][] { Arrays.copyOfRange(data, 0, first), Arrays.copyOfRange(data, first + 1, second),
				Arrays.copyOfRange(data, second + 1, last) };
	}

	private static int indexOf(byte[] data, int from) {
		for (int i = from; i < data.length; i++) if (data[i] == '|') return i;
		return -1;
	}

	/** RC4 as KeyClient computes it (its key scheduling adds the key bytes as signed values). */
	static byte[] rc4(byte[] input, String pass) {
		byte[] key = pass.getBytes(StandardCharsets.US_ASCII);
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) box[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = Math.floorMod(box[i] + j + key[i % key.length], 256);
			int t = box[i]; box[i] = box[j]; box[j] = t;
		}
		byte[] out = new byte[input.length];
		for (int n = 0, i = 0, j = 0; n < input.length; n++) {
			i = (i + 1) % 256;
			j = (j + box[i]) % 256;
			int t = box[i]; box[i] = box[j]; box[j] = t;
			out[n] = (byte) (input[n] ^ box[(box[i] + box[j]) % 256]);
		}
		return out;
	}
}
