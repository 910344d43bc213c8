/*
 * Reports this installation to a licence server and records the outcome in
 * TagReader.isRegistrationFailed. checkLicense first marks the registration as failed and reads
 * the server URL from the manifest meta-data on the calling thread. It then sends a form-encoded
 * POST from a new thread, and only an HTTP 200 answer clears the flag. The key, device identifiers
 * and size value come from TagReader's static fields at the moment the thread runs. The two nested
 * classes hand certificate and host-name checks to the platform defaults.
 */
package com.ralvelor.nfc;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.support.LogcatLogger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Registers the package key and the device with the licence server. Until the server approves,
 * the registration counts as failed and every card operation is refused. The server's address is
 * the meta-data {@code com.ralvelor.nfc.LICENSE_SERVER} of the application's manifest.
 */
class LicenseVerifier {
	static final String SERVER_SETTING = "com.ralvelor.nfc.LICENSE_SERVER";

	private final CipherEngine cipher;
	/**
	 * Taken when the verifier is built, so HostnameVerifierImpl uses the default in force at that
	 * moment even if the default is replaced later.
	 */
	private final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	LicenseVerifier(final CipherEngine cipher) {
		this.cipher = cipher;
	}

	/**
	 * Starts the registration; it runs off the calling thread, as Android allows no network access
	 * on the main thread.
	 */
	void checkLicense(final Activity activity) {
		// Set before the thread starts, so card operations stay refused for the whole network
		// round trip; only the thread clears it.
		TagReader.isRegistrationFailed = true;
		// Read here because it needs the Activity; a missing meta-data entry gives null, and
		// register treats null as failure.
		final String server = readServerAddress(activity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Written from the background thread once the POST has completed or failed.
				TagReader.isRegistrationFailed = !register(server);
			}
		}, "LicenseVerifier").start();
	}

	private static String readServerAddress(final Activity activity) {
		try {
			ApplicationInfo info = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// An app with no meta-data at all has a null bundle, and getString returns null for a
			// missing key.
			return metaData == null ? null : metaData.getString(SERVER_SETTING);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return true only if the server answered the registration with 200
	 */
	private boolean register(final String server) {
		if (server == null) {
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "No licence server is set.");
			return false;
		}
		HttpURLConnection connection = null;
		try {
			// String.valueOf turns a null field into the text null, so an unset value is sent
			// rather than throwing; URL-encoding keeps characters such as & or = from breaking the
			// form.
			String body = "key=" + URLEncoder.encode(String.valueOf(TagReader.key), "UTF-8")
					+ "&androidId=" + URLEncoder.encode(String.valueOf(TagReader.ids[0]), "UTF-8")
					+ "&serial=" + URLEncoder.encode(String.valueOf(TagReader.ids[1]), "UTF-8")
					+ "&apkSize=" + URLEncoder.encode(String.valueOf(TagReader.apkSizeKey), "UTF-8");
			// The cast holds for both http and https URLs, because HttpsURLConnection extends
			// HttpURLConnection; any other scheme throws ClassCastException, which the catch
			// handles.
			connection = (HttpURLConnection) new URL(server).openConnection();
			// Five-second limits on connecting and on reading keep the thread from waiting without
			// end.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body must be written before getResponseCode, which completes the request and
			// reads the status.
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Licence server answered " + status);
			// Any status other than 200, other 2xx codes included, counts as failure.
			return status == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			// Bad URLs, timeouts and I/O errors are all logged and reported as failure instead of
			// escaping the thread.
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Registration failed: " + e.getMessage());
			return false;
		} finally {
			// Runs on every path, so the connection is released whether the request succeeded or
			// not.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Trusts what the platform's default trust store trusts.
	 */
	class TrustManagerImpl implements X509TrustManager {
		private final X509TrustManager platform;

		TrustManagerImpl() throws Exception {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			// If more than one X509TrustManager is returned, the last one found is kept.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
				}
			}
			// Construction fails when none exists, so an instance never delegates to null.
			if (found == null) {
				throw new IllegalStateException("No X509TrustManager on this platform");
			}
			this.platform = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platform.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platform.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return platform.getAcceptedIssuers();
		}
	}

	/**
	 * Accepts the host names that the platform's verifier accepts.
	 */
	class HostnameVerifierImpl implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return platformHostnameVerifier.verify(hostname, session);
		}
	}
}
