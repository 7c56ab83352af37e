/*
 * Tests the licence code in four areas: registration against a local key server, the key format
 * checks and checksum, decoding of the server's framed answers, and the stored licence record with
 * the device id. startKeyServer runs the server on its own thread and points the client at it
 * through the receiver.keyserver.port system property, which must be set before register runs.
 * Answers are built with the client's own RC4 and session key, so dispatchData is tested without a
 * network.
 */
package com.telverel.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telverel.stubs.StandInKeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The licence rules, with the refusing stand-in key server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	static final String HH = RegistrationManager.KEY_CLIENT_COMPANY_TYPE_HH;

	/** A key with the right form and product, OS and company fields, whose checksum fails. */
	static final String FORM_ONLY = "TVJB-0000-0000-0001-0000000REVN";   // "MRADEM"

	/**
	 * Builds a client with the default OS type and RC4 key, so only the key and the product vary.
	 */
	static KeyClient client(String key, String product) {
		return new KeyClient(key, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), product, HH);
	}

	static StandInKeyServer startKeyServer() throws Exception {
		// Asks for port 0 and reads the actual port back with getPort.
		final StandInKeyServer server = new StandInKeyServer(0);
		// serve blocks, so it runs on its own thread while the test calls the manager.
		new Thread(server::serve).start();
		System.setProperty("receiver.keyserver.port", String.valueOf(server.getPort()));
		return server;
	}

	@Test
	public void registrationRunsAgainstTheKeyServerAndIsNeverGranted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RegistrationManager manager = RegistrationManager.getInstance(context);
		StandInKeyServer server = startKeyServer();
		try {
			// the handshake passes, the key does not
			assertEquals(RegistrationManager.LICENSE_ERROR_KEY_FORMAT, manager.register(context, FORM_ONLY, 0, HH));
			assertEquals(RegistrationManager.LICENSE_ERROR_KEY_FORMAT, manager.unRegister(context, FORM_ONLY, HH));
		} finally {
			server.close();
		}
		// After close, the same register fails as a network error, and the licence type stays
		// NOT_LICENSED.
		assertEquals(RegistrationManager.LICENSE_ERROR_NETWORK, manager.register(context, FORM_ONLY, 0, HH));
		assertEquals(RegistrationManager.NOT_LICENSED, manager.getLicenseType(context, 0));
	}

	@Test
	public void verifyKeyChecksLengthDashesFieldsAndChecksum() {
		// Each step breaks one check and expects a message naming it: length, then dashes, then
		// the product, OS and company fields.
		KeyClient kc = client("ABC", "MR");
		assertFalse(kc.verifyKey());
		assertEquals("The key length is not correct.", kc.getMessage());

		// Replacing the dashes keeps the length, so only the format check fails.
		kc = client(FORM_ONLY.replace('-', 'X'), "MR");
		assertFalse(kc.verifyKey());
		assertEquals("The key format is not correct.", kc.getMessage());

		kc = client(FORM_ONLY, "MP");
		assertFalse(kc.verifyKey());
		assertEquals("The key is not correct. (PID)", kc.getMessage());

		kc = new KeyClient(FORM_ONLY, "IO", KeyClient.getDefaultRC4Key(), "MR", HH);
		assertFalse(kc.verifyKey());
		assertEquals("The key is not correct. (OSID)", kc.getMessage());

		kc = new KeyClient(FORM_ONLY, KeyClient.getDefaultOSType(), KeyClient.getDefaultRC4Key(), "MR", "XX");
		assertFalse(kc.verifyKey());
		assertEquals("The key is not correct. (CUSID)", kc.getMessage());

		// Every field matches here, so the false comes from the checksum alone.
		kc = client(FORM_ONLY, "MR");
		assertFalse(kc.verifyKey());
		// digits count by value, other bytes by code; the sum must divide by 88
		assertTrue(kc.checkSum("88888888888".getBytes()));
		assertFalse(kc.checkSum("8888888888".getBytes()));
		assertTrue(kc.checkSum("X".getBytes()));
	}

	/**
	 * Frames an answer as head|length|RC4(response)|, encrypted with the client's own RC4 and key
	 * so that dispatchData can decrypt it.
	 */
	static byte[] answer(KeyClient kc, String head, String response, int length) {
		byte[] encrypted = kc.RC4(response.getBytes(), kc.key);
		byte[] prefix = (head + "|" + length + "|").getBytes();
		byte[] data = new byte[prefix.length + encrypted.length + 1];
		System.arraycopy(prefix, 0, data, 0, prefix.length);
		System.arraycopy(encrypted, 0, data, prefix.length, encrypted.length);
		data[data.length - 1] = '|';
		return data;
	}

	@Test
	public void dispatchDataReadsEachAnswer() {
		KeyClient kc = client(FORM_ONLY, "MR");
		kc.key = "SESSION1";   // its answers hold no '|', which the framing splits at
		// Each case gives the response, the expected Ret and the expected message; success expects
		// a null message.
		String[][] cases = {
				{ "success", "0", null },
				{ "confirm", "2", "server return confirm." },
				{ "fail", "1", "Failed in authentication." },
				{ "three", "3", "The key has already been installed over the limitation it can use. Please deregister it from the other device which the key has been installed in." },
				{ "invalid", "1", "Invalid key." },
		};
		for (String[] c : cases) {
			// mes is reset before each case, so each message check sees only that case's result.
			kc.mes = null;
			byte[] data = answer(kc, "private", c[0], c[0].length());
			kc.dispatchData(data, data.length);
			assertEquals(c[0], Integer.parseInt(c[1]), kc.Ret);
			assertEquals(c[0], c[2], kc.getMessage());
		}
		// An unknown response under the private head gives the retry message.
		byte[] data = answer(kc, "private", "other", 9);
		kc.dispatchData(data, data.length);
		assertEquals("Response is not correct, please try again.", kc.getMessage());
		// Under the deac head "three" gives Ret 1, where under private it gives 3.
		data = answer(kc, "deac", "three", 5);
		kc.dispatchData(data, data.length);
		assertEquals(1, kc.Ret);
	}

	@Test
	public void licenceRecordRoundTripAndDeviceId() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Saves a NOT_LICENSED record for SOME-KEY; verifyLicenseType then matches only that type,
		// and getSN returns the key.
		LicenseTypeTool.saveResult(context, "SN", "SOME-KEY", "LicenseType", RegistrationManager.NOT_LICENSED);
		assertTrue(LicenseTypeTool.verifyLicenseType(context, RegistrationManager.NOT_LICENSED));
		assertFalse(LicenseTypeTool.verifyLicenseType(context, RegistrationManager.LICENSED));
		assertEquals("SOME-KEY", LicenseTypeTool.getSN(context));
		LicenseTypeTool.removeLicenseRecord(context);
		// After removal, getSN returns an empty string.
		assertEquals("", LicenseTypeTool.getSN(context));

		// no Wi-Fi connection: the MAC address files, wlan0 first for WLAN priority, eth0 first for Ethernet
		File wlan = new File("/sys/class/net/wlan0/address"), eth = new File("/sys/class/net/eth0/address");
		// Computes the expected id from the same files: the preferred interface first, then the
		// other one, then null when neither exists.
		String expectWlan = wlan.exists() ? read(wlan) : eth.exists() ? read(eth) : null;
		String expectEth = eth.exists() ? read(eth) : wlan.exists() ? read(wlan) : null;
		LicenseTypeTool.setIdPriority(LicenseTypeTool.ID_WLAN);
		assertEquals(expectWlan, LicenseTypeTool.getDeviceId(context));
		LicenseTypeTool.setIdPriority(LicenseTypeTool.ID_ETH);
		assertEquals(expectEth, LicenseTypeTool.getDeviceId(context));
		// Resets the static priority to ID_WLAN so ETH doesn't carry over into other tests.
		LicenseTypeTool.setIdPriority(LicenseTypeTool.ID_WLAN);
	}

	static String read(File f) throws Exception {
		// Keeps 17 characters, six two-digit hex groups and five colons, which drops the trailing
		// newline.
		return new String(Files.readAllBytes(f.toPath())).substring(0, 17);
	}
}
