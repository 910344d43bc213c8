package com.ralvelor.nfc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.provider.Settings;

import com.ralvelor.analytics.AnalyticsTracker;
import com.ralvelor.b.api.CryptoProvider;
import com.ralvelor.b.api.Logger;
import com.ralvelor.chip.ChipDetector;
import com.ralvelor.desfire.DesFireChannel;
import com.ralvelor.desfire.DesFireCommand;
import com.ralvelor.desfire.DesFireFactory;
import com.ralvelor.b.detect.CardTypeDetector;
import com.ralvelor.b.exception.CommandException;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.mifare.MifareClassicEv1;
import com.ralvelor.mifare.MifareClassicTag;
import com.ralvelor.mifare.MifareEv1Tag;
import com.ralvelor.mifare.MifareTag;
import com.ralvelor.b.ntag.NtagFactory;
import com.ralvelor.b.plusev1.PlusFactory;
import com.ralvelor.support.HexUtils;
import com.ralvelor.support.LogcatLogger;
import com.ralvelor.b.ultralight.AuthTagModule;
import com.ralvelor.b.ultralight.SecureTagModule;
import com.ralvelor.b.ultralight.UltralightFactory;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * <b>Main access point the MIFARE SDK</b>
 * 
 * <p>
 * The <b>TagReader</b> is the main class that should be used to access the SDK.<br>
 * The <b>TagReader</b> is implemented as a Singleton class. A developer should
 * not create instances of the <b>TagReader</b>
 * class, but use the <b>TagReader.getInstance()</b> method instead.
 */
public final class TagReader {

	/**
	 * Configuration of the TagReader
	 */
	private static ReaderSession config;

	/**
	 * SessionHolder Instance
	 */
	private static SessionHolder session;

	static {
		byte[] bytes = {};
	}

	/**
	 * Table used to build encoded messages
	 */
	private static final byte[] keyBytes = {};

	static boolean isLogDebug;
	private static Activity mainActivity = null;
	private TagInfo cardInfo = null;

	private static TagReader library = null;

	private TagReader() {
	}

	/**
	 * Detects the MIFARE Plus level of a layer 4 card.
	 * 
	 * @param isoDep
	 * @param atqa
	 * @param sak
	 * @return the detected card type
	 */
	private CardType detectLayer4Plus(final IsoDep isoDep, final byte[] atqa,
			final short sak) {

		final IsoDepTransport isoDepTransport =
				new IsoDepTransport(isoDep, atqa, sak);
		final ReaderAdapter cardReader = new ReaderAdapter(isoDepTransport);
		session.setReader(cardReader);
		session.setChannel(new LogcatLogger());

		cardInfo = new TagInfo();
		cardInfo.historicalBytes = isoDep.getHistoricalBytes();

		LogcatLogger.logError("NXP_NFC_LIBRARY", "histroical bytes: "
				+ ReaderSession.getDefaultCodec().toHexString(cardInfo.historicalBytes));

		cardInfo.uid = isoDep.getTag().getId();

		NfcA na = NfcA.get(isoDep.getTag());
		// MIFARE Plus is a type A card: a card without NfcA (type B) is none
		if (na == null) {
			return CardType.UnknownCard;
		}
		cardInfo.sak = na.getSak();

		// For ATS string for SL0 card
		if (cardInfo.historicalBytes == null || cardInfo.historicalBytes.length <= 0) {
			isoDepTransport.close();
			LogcatLogger.logError("NXP_NFC_LIBRARY", "histroical bytes null");
			try {

				na.connect();
				na.setTimeout(1000);
				// RATS (ISO/IEC 14443-4): the answer is the ATS
				byte[] cmd = new byte[] {(byte) 0xE0, (byte) 0x80};
				byte[] ats = na.transceive(cmd);

				na.transceive(cmd);

				isoDepTransport.getTagInfo().historicalBytes =
						Arrays.copyOfRange(ats, 5, 12);

				LogcatLogger.logError("NXP_NFC_LIBRARY", "histroical bytes: " + ReaderSession.getDefaultCodec().toHexString(ats));

				na.close();

			} catch (IOException e) {
				// the ATS could not be read, continue without it
				try {
					na.close();
				} catch (IOException closeError) {
				}
			}

			isoDepTransport.open();
		}

		LogcatLogger.logVerbose("SDK", "Creating plus object");

		PlusFactory.getInstance().createPlusSession(session.getSession());

		LogcatLogger.logVerbose("SDK", "Going to call back plus");
		PlusFactory.getInstance().createEv1Session(session.getSession());

		CardType retVal;

		try {
			if (PlusFactory.getInstance().isEv1Activated(session.getSession())) {
				if (PlusFactory.getInstance().isPlusEv1Activated(session.getSession())) {
					config.getLogger().log(Logger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "Plus EV1");
					try {
						isoDepTransport.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					retVal = CardType.PlusEV1SL3;
				} else {
					config.getLogger().log(Logger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "Plus ");
					try {
						isoDepTransport.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					retVal = CardType.PlusSL3;
				}
			}
			else if (PlusFactory.getInstance().isEv1NotActivated(session.getSession())) {
				config.getLogger().log(Logger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "");
				try {
					isoDepTransport.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				retVal = CardType.PlusEV1SL0;
			}
			else {
				config.getLogger().log(Logger.LogLevel.DEBUG, "NXP_NFC_LIBRARY", "Plus SL0");
				try {
					isoDepTransport.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				retVal = CardType.PlusSL0;
			}

		} catch (Exception e) {
			retVal = CardType.UnknownCard;
		}

		return retVal;

	}

	/**
	 * Detects a MIFARE Classic card and rules out clones.
	 * 
	 * @param nfca
	 * @param tag
	 * @return the detected card type
	 */
	private static CardType detectClassic(final NfcA nfca, final Tag tag) {

		final MifareTag mifareTag = MifareClassicTag.fromTag(tag);
		boolean isClone = false;

		try {

			mifareTag.getConnection().open();
			final byte[] keyA = new byte[]
				{ (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
						(byte) 0xFF, (byte) 0xFF };
			// Open the card and authenticate to check the card type
			try {
				mifareTag.authenticateSectorA(0, keyA);
			}
			catch (final Exception e) {
				mifareTag.authenticateSectorB(0, keyA);
			}

			// read the manufacturer block
			final byte[] data = mifareTag.readBlock(0);
			final byte[] uid = mifareTag.getUid();
			LogcatLogger.logVerbose("ClassicUID", HexUtils.toHexString(uid));

			// a 7 byte UID that passes the UID check means not classic
			if (uid.length == 7 && ChipDetector.hasInvalidHeader(uid)) {
				try {
					mifareTag.getConnection().close();
				}
				catch (final Exception e) {
					LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
				}
				isClone = true;
			}

			// check the manufacturer block
			if (ChipDetector.isCloneChip(data)) {
				try {
					mifareTag.getConnection().close();
				}
				catch (final Exception e) {
					LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
				}
				isClone = true;
			}

			try {
				mifareTag.getConnection().close();
			}
			catch (final Exception e) {
				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
			}
		}
		catch (final Exception e) {
			try {
				mifareTag.getConnection().close();
			}
			catch (final Exception e1) {
				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e1.getMessage(), e1);
			}
			LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
		}

		if (isClone) {

			try {
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Clone Detected!@#$%^&*!@#$%^&*" + "Classic");
				throw new CommandException(buildLookupKey((byte) (TagReader.keyBytes[12] + 1), TagReader.keyBytes[12], (byte) (TagReader.keyBytes[12] + 1)).intern());
			}
			catch (final CommandException ce) {
				// the card is reported as unknown
			}
			return CardType.UnknownCard;
		}

		if (isClassicEv1(nfca, tag)) {
			return CardType.MIFAREClassicEV1;
		}
		else
			return CardType.MIFAREClassic;

	}

	/**
	 * Detects NTAG and Ultralight C cards.
	 * 
	 * @param reader
	 * @return the detected card type
	 */
	private CardType detectNtag(final NfcATransport reader) {
		CardType ntagVersion;

		final ReaderAdapter cardReader = new ReaderAdapter(reader);
		session.setReader(cardReader);
		session.setChannel(new LogcatLogger());

		cardInfo = new TagInfo();
		try {
			ntagVersion =
					NtagFactory.getInstance().detectType(session.getSession());

			byte[] response = null;

			if (ntagVersion == null) {
				return CardType.UnknownCard;
			}
			switch (ntagVersion) {
			case NTag203X:
				try {
					cardReader.getSession().close();
					// check for ultralightc
					try {
						response =
								cardReader.transceive(ReaderSession.getDefaultCodec()
										.encodePair((byte) 0x1A, (byte) 0));

					} catch (final RuntimeException e) {
						// card is not UltraLight C
						cardReader.getSession().close();
						try {
							response =
									cardReader.transceive(ReaderSession.getDefaultCodec()
											.encodePair((byte) 0x30, (byte) 0x20));
						} catch (final RuntimeException e1) {
							LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
						}
						if (response != null && response.length >= 2) {
							cardReader.getSession().close();
							return CardType.NTag203X;
						}
						cardReader.getSession().close();
						return CardType.UnknownCard;
					}

					// check for ultralightc
					if (response != null && response.length >= 2) {
						if ((response.length == 9)
								&& ((byte) (response[0] & 0xFF) == (byte) 0xAF)) {
							UltralightFactory.getInstance()
									.createCModule(session.getSession())
									.getReader().close();
							return CardType.UltralightC;
						}

						// ruled Out possible Ul memory card
						break;
					}

					// ruled out possible UL MEM and UL EV1 card
					cardReader.getSession().close();

					try {
						response =
								cardReader.transceive(ReaderSession.getDefaultCodec()
										.encodePair((byte) 0x30, (byte) 0x20));
					} catch (final RuntimeException e) {
						LogcatLogger
								.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
						response = null;
					}
					if (response == null || response.length < 2) {
						cardReader.getSession().close();
						return CardType.UnknownCard;
					}

					cardReader.getSession().close();
					return CardType.NTag203X;

				} catch (final RuntimeException e) {
					cardReader.getSession().close();
					LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
				}
				break;

			case NTag210u:

				cardReader.getSession().close();
				return CardType.NTag210u;

			default:

				cardReader.getSession().close();
				return ntagVersion;

			}
		} catch (final Exception e) {
			LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
		}
		try {

			if (cardReader.getSession().isOpen()) {
				cardReader.getSession().close();
			}

		} catch (final Exception e) {
			// the connection is already closed
		}

		ntagVersion = CardType.UnknownCard;

		return ntagVersion;
	}

	/**
	 * Detects Ultralight EV1, Ultralight Nano and Ultralight cards.
	 * 
	 * @param reader
	 * @param tag
	 * @return the detected card type
	 */
	private CardType detectUltralight(final NfcATransport reader,
			final Tag tag) {
		CardType ulVersion;

		try {

			if (MifareUltralight.get(tag) == null) {
				return CardType.UnknownCard;
			}
			reader.setTimeout(500L);
			session.setReader(new ReaderAdapter(reader));
			session.setChannel(new LogcatLogger());

			cardInfo = new TagInfo();

			LogcatLogger.logVerbose("SDK", "Ultralight EV1 check");
			final SecureTagModule implEV1Module =
					UltralightFactory.getInstance()
							.createEV1Module(session.getSession());
			if (UltralightFactory.getInstance()
					.isUltralightEV1(session.getSession())) {
				LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "UltralightEV1 detected");
				implEV1Module.getReader().close();
				return implEV1Module.getCardType();
			}
		}
		catch (final Exception e) {
			LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
		}

		LogcatLogger.logVerbose("SDK", "Not ev1");

		try {
			// disconnect the NfcA connection
			reader.close();
		} catch (final Exception e) {
			LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
		}

		try {

			final AuthTagModule nano = UltralightFactory.getInstance()
					.createNanoModule(session.getSession());
			LogcatLogger.logVerbose("SDK", "Ultralight Nano ");

			ulVersion = nano.getCardType();

		}
		catch (final Exception e) {
			LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);

			try {
				// disconnect the NfcA connection
				reader.close();
			}
			catch (final Exception e1) {
				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e1.getMessage(), e1);
			}

			try {

				UltralightFactory.getInstance().createBaseModule(session.getSession());
				LogcatLogger.logVerbose("SDK", "Ultralight  ");

				ulVersion = CardType.Ultralight;

			}
			catch (final Exception e2) {

				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e2.getMessage(), e2);
				ulVersion = CardType.UnknownCard;
			}
		}

		return ulVersion;

	}

	/**
	 * Detects an ICODE card.
	 * 
	 * @param nfcv
	 * @return the detected card type
	 */
	private CardType detectIcode(final NfcVTransport nfcv) {
		CardType iCodeCardType;
		try {
			session.setReader(new ReaderAdapter(nfcv));
			session.setChannel(new LogcatLogger());

			cardInfo = nfcv.getTagInfo();
			iCodeCardType =
					CardTypeDetector.getInstance()
							.detectCardType(session.getSession());

			if (nfcv.isOpen()) {
				// close iso15693 connection
				nfcv.close();
			}
		}
		catch (final Exception e) {
			iCodeCardType = CardType.UnknownCard;
		}
		return iCodeCardType;
	}

	/**
	 * Get the singleton instance of the TagReader.
	 * 
	 * @return The instance
	 */
	public static TagReader getInstance() {
		if (library == null) {
			session = new SessionHolder();
			config = session.getSession();
			library = new TagReader();
		}
		return library;
	}

	/**
	 * Package key given at initialization
	 */
	static String key = null;
	/**
	 * Android ID and build serial of the device
	 */
	static String[] ids = null;
	/**
	 * Size of the installed APK
	 */
	static String apkSizeKey = null;

	static boolean isRegistrationFailed = false;
	/**
	 * License verifier instance
	 */
	private static LicenseVerifier mSslHelper;

	/**
	 * Set when the analytics library is missing
	 */
	private static boolean isAnalyticsIssue = false;

	private static String getApkSize(Activity ctx) {
		long fSize = 0;
		try {
			ApplicationInfo i = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
			File file = new File(i.publicSourceDir);
			fSize = file.length();
		} catch (PackageManager.NameNotFoundException e) {
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Package Name Not found.");
		}
		return String.valueOf(fSize);
	}

	/**
	 * Initializes the library and checks the license.
	 * @param act
	 * @param packageKey
	 */
	public final void init(final Activity act, final String packageKey) {
		TagReader.mainActivity = act;
		try {
			com.google.android.gms.analytics.GoogleAnalytics.getInstance(act);
		}
		catch (NoClassDefFoundError e) {
			isAnalyticsIssue = true;
			throw new ReaderException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
		} catch (Throwable e) {
			isAnalyticsIssue = true;
			throw new ReaderException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
		}
		key = packageKey;
		AnalyticsTracker.getInstance().setContext(TagReader.mainActivity);
		PackageInfo packageInfo;
		try {
			packageInfo = act.getPackageManager().getPackageInfo(
					act.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			isRegistrationFailed = true;
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Package Name Not found.");
			throw new ReaderException(
					"Package Name not found.");
		}

		String mandatoryPermission = "android.permission.ACCESS_NETWORK_STATE";
		boolean foundPermission = false;

		if (packageInfo == null) {
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Not able to access the Package Info.");
			isRegistrationFailed = true;
			throw new ReaderException(
					"Could not able to extract package information");
		}
		if (packageInfo.requestedPermissions != null) {
			for (int pos = 0; pos < packageInfo.requestedPermissions.length; pos++) {
				if (packageInfo.requestedPermissions[pos].equals(mandatoryPermission)) {
					foundPermission = true;
					break;
				}
			}
		} else {
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Not able to get the requested permissions.");
			isRegistrationFailed = true;
			throw new ReaderException(
					"Please enable following permissions in android manifest and rebuild. \n1) android.permission.ACCESS_NETWORK_STATE \n"
							+ "  + 2) android.permission.INTERNET");
		}

		if (!foundPermission) {
			isRegistrationFailed = true;
			throw new ReaderException(
					"Please enable following permissions in android manifest and rebuild. \n1) android.permission.ACCESS_NETWORK_STATE \n"
							+ "  + 2) android.permission.INTERNET");
		}

		ids = new String[2];
		ids[0] = Settings.Secure.getString(TagReader.mainActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		ids[1] = Build.SERIAL;
		LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Android ID: " + ids[0]);
		LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Build ID: " + ids[1]);
		if (ids == null || ids.length < 2) {
			isRegistrationFailed = true;
			throw new ReaderException("Android ID and build ID are not accessible from the device.");
		}
		if (isRegistrationFailed) {
			throw new ReaderException("Registration failed. Please launch the application with valid network(only once) to complete the registration process OR Invalid Taplinx package key. No further card operations are possible");
		}
		apkSizeKey = getApkSize(TagReader.mainActivity);
		LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "APK Size: " + apkSizeKey);
		mSslHelper = new LicenseVerifier(session.getSession().getCryptoProvider()
				.createAesCipher(CryptoProvider.CipherMode.CBC));
		try {
			final LicenseVerifier verifier = mSslHelper;
			SSLContext sc;
			TrustManager[] trustManagers = new TrustManager[] {
					verifier.new TrustManagerImpl() };

			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(verifier.new HostnameVerifierImpl());
		} catch (Exception e) {
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Exception: " + e.getMessage());
		}
		mSslHelper.checkLicense(TagReader.mainActivity);
	}

	public final boolean isRegistered() {
		if (isAnalyticsIssue) {
			throw new ReaderException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
		}
		if (isRegistrationFailed) {
			return false;
		}
		return true;
	}

	/**
	 * Get the current configuration for the library.
	 * 
	 * @return The configuration
	 */
	public final ReaderSession getConfig() {

		return TagReader.config;
	}

	/**
	 * <b>Detector for Plus Card SL1*</b>
	 * 
	 * <p>
	 * Test for plus Ev1 and plus Sl0 through nfca
	 * 
	 * 
	 * @return A CardType that represents the detected card. TagInfo has to be
	 *         read before using this method.
	 */
	private static CardType detectPlusSl1(final NfcA na) {

		CardType result;
		try {
			na.connect();
			byte[] cmd = new byte[] {};

			byte[] atr = na.transceive(cmd);

			LogcatLogger.logVerbose("Plus SL1", HexUtils.toHexString(new byte[]
				{ atr[0] }));

			if (atr[0] == (byte) 0x90) {

				NfcATransport transport = new NfcATransport(na);
				ReaderAdapter cardReader = new ReaderAdapter(transport);
				session.setReader(cardReader);
				session.setChannel(new LogcatLogger());

				na.close();

				na.connect();

				// check if the cmd works with plus ev1
				try {
					cmd =
							new byte[] {};

					atr = na.transceive(cmd);
					if (atr != null) {
						LogcatLogger.logError("", HexUtils.toHexString(atr));
						na.close();
						result = CardType.PlusEV1SL1;
					}
					else {
						LogcatLogger.logError("Plsu SL1", HexUtils.toHexString(atr));
						na.close();
						result = CardType.PlusSL1;
					}
				} catch (Throwable e) {
					LogcatLogger.logError("Plsu SL1", HexUtils.toHexString(atr));
					na.close();
					result = CardType.PlusSL1;
				}
			} else {

				na.close();
				result = CardType.UnknownCard;
			}
		} catch (IOException e) {

			LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
			try {
				na.close();
			} catch (IOException e2) {

				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);

			}
			result = CardType.UnknownCard;
		}
		return result;
	}

	/**
	 * Checks whether a MIFARE Classic card is an EV1.
	 * 
	 * @param nfca
	 * @param tag
	 * @return true for a MIFARE Classic EV1 card
	 */
	private static boolean isClassicEv1(final NfcA nfca, final Tag tag) {

		// 1. open the connection for ev1 card
		// 2. check the type it is 1k or 4k
		// 3. type 1k then send ev1 command
		// 4. if 4k check antehistoricl bytes
		// 5. else return false

		boolean isClassicEv1 = false;

		final MifareEv1Tag mfcEV1 = MifareClassicEv1.fromTagEv1(tag);

		final byte[] defaultKey = new byte[] { (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

		if (mfcEV1 == null) {
			LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "mfcEV1 object is null");
		}
		else {
			// open the connection to the card
			try {
				mfcEV1.getConnection().open();

				final int type = mfcEV1.getMemorySize();

				if (type == 1024) {
					// if the card is 1k;
					// can do mfc ev1 commands directly
					if (mfcEV1.isOriginal()) {
						LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Classic EV1 1K Card detected");
						isClassicEv1 = true;
					}
				} else if (type == 4096) {

					final boolean isFourByteUid = nfca.getTag().getId().length == 4;

					// check the ant-historicl bytes
					// using block0.
					mfcEV1.authenticateSectorA(0, defaultKey);

					byte[] block0 = mfcEV1.readBlock(0);

					if (ChipDetector.isCloneChip(block0)) {
						throw new CommandException(buildLookupKey((byte) (TagReader.keyBytes[12] + 1),
								TagReader.keyBytes[12], (byte) (TagReader.keyBytes[12] + 1)).intern());
					}

					// check for antehistorical bytes
					// of atq
					int antHist = 0;
					if (block0 != null && block0.length >= 16) {
						antHist = (isFourByteUid ? block0[8] : block0[10]) & 0XFF;
					}

					// check for 0xE3 and 0xE5
					if (antHist == 0XE3 || antHist == 0XE5) {
						LogcatLogger.logVerbose("NXP_NFC_LIBRARY", "Classic EV1 4K Card detected");
						isClassicEv1 = true;
					}
				}
			} catch (Exception e) {
				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);

				isClassicEv1 = false;
			}
		}

		if (mfcEV1 != null) {
			try {
				if (mfcEV1.getConnection().isOpen()) {
					mfcEV1.getConnection().close();
				}
			} catch (Exception e) {
				LogcatLogger.logVerboseWithError("NXP_NFC_LIBRARY", e.getMessage(), e);
			}
		}

		return isClassicEv1;

	}

	/**
	 * Builds a message from the encoded table.
	 */
	private static String buildLookupKey(final short param2, final short param1,
			final byte param) {

		final byte[] hex = TagReader.keyBytes;

		int count = param1 + 0x04;
		final int index = param2 * 0x03 + 0x0E;
		int result = 0x43 - param * 0x04;
		final byte[] tempArr = new byte[index];

		for (int i = 0; i < index; i++) {
			count++;
			tempArr[i] = (byte) result;
			if (i != index - 1) {
				result = result + hex[count] - 0x0E;
			}
		}

		return new String(tempArr, 0);
	}

	/**
	 * Detect the card type from the detected tag and configuration for this
	 * activity.
	 * 
	 * @param tag
	 * @return A CardType that represents the detected card.
	 */
	public final CardType detectTag(final Tag tag) {
		CardType retVal;
		if (!getInstance().isRegistered()) {
			if (isRegistrationFailed) {
				throw new ReaderException("Registration failed. Please launch the application with valid network(only once) to complete the registration process OR Invalid Taplinx package key. No further card operations are possible");
			}
			retVal = CardType.UnknownCard;
		}
		else
		{
			retVal = CardType.UnknownCard;

			NfcA nfca = NfcA.get(tag);
			byte[] atqa = null;
			short sak = (short) -1;

			if (nfca != null) {
				atqa = nfca.getAtqa();
				sak = nfca.getSak();
				if (isMikronClone(nfca)) {
					throw new CommandException("Mikron Clone detected.");
				}
			}

			IsoDep isoDep = IsoDep.get(tag);

			if (isoDep != null) {
				LogcatLogger.logVerbose("Layer4 detection ", "detecting start");

				retVal = detectDesfire(isoDep, atqa, sak);

				if (retVal == CardType.UnknownCard)
				{
					LogcatLogger.logVerbose("Layer4 detection ", "ruled out DESFire!! ");
					retVal = detectLayer4Plus(isoDep, atqa, sak);
				}

			}
			else {

				if (nfca != null)
				{
					retVal = detectPlusSl1(nfca);

					if (retVal == CardType.UnknownCard) {

						if (!MifareClassicTag.isMifareClassic(tag)) {
							retVal = CardType.UnknownCard;
						}
						else if (nfca == null) {
							retVal = CardType.UnknownCard;
						}
						else
							retVal = detectClassic(nfca, tag);
					}

					NfcATransport nfcaTransport = new NfcATransport(nfca);
					ReaderAdapter cardReader = new ReaderAdapter(nfcaTransport);
					session.setReader(cardReader);

					// test for ntag
					if (retVal == CardType.UnknownCard) {

						retVal = detectNtag(nfcaTransport);
						if (retVal == CardType.UnknownCard) {
							// test for ultralight memory and ultralight ev1 layer
							retVal = detectUltralight(nfcaTransport, tag);
						}
					}
				}

				NfcV nfcv = NfcV.get(tag);
				if (nfcv != null) {

					LogcatLogger.logVerbose("Icode detection ", "detecting icode");
					final NfcVTransport nfcvTransport = new NfcVTransport(nfcv);
					retVal = detectIcode(nfcvTransport);

				}

			}
		}

		return retVal;
	}

	/**
	 * Checks whether the card is a Mikron clone.
	 * 
	 * @return true if the card may not be an NXP card
	 */
	private static boolean isMikronClone(NfcA nfca) {
		boolean isMikronClone = false;

		try {
			nfca.connect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		byte[] tagId = nfca.getTag().getId();
		LogcatLogger.logVerbose("SDK", "UID:" + HexUtils.toHexString(tagId));

		byte[] any = new byte[] {};

		if (tagId[0] == (byte) 0x34) {

			try {
				byte[] respData = nfca.transceive(HexUtils.pairToBytes((byte) 0x30, (byte) 0x13));
				if (Arrays.equals(Arrays.copyOfRange(respData, 0, 4), any)) {

					LogcatLogger.logInfo("SDK", "This may not be NXP Card");
					nfca.close();
					isMikronClone = true;
				} else {
					LogcatLogger.logVerbose("SDK", "This is NXP Card 1");
					nfca.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				try {
					nfca.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				LogcatLogger.logVerbose("SDK", "This is NXP Card 2");
			}
		}

		else {
			LogcatLogger.logVerbose("SDK", "This is NXP Card 3");
			try {
				nfca.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return isMikronClone;
	}

	/**
	 * Handle the detection of a card.
	 * 
	 * <p>
	 * This method will started when an intent is received because a card was
	 * detected. The intent has to be valid before it can be used.
	 * 
	 * @param intent
	 * @return A CardType that represents the detected card.
	 */
	public final CardType detectIntent(final Intent intent) {
		final String intentName = intent.getAction();

		CardType detectedCard;
		if (isAnalyticsIssue) {
			throw new ReaderException("Please set 'transitive = true' in your build.gradle. Refer the SDK documentation.");
		}

		// Get the tag that was detected
		if ((NfcAdapter.ACTION_TECH_DISCOVERED.equals(intentName)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intentName) || NfcAdapter.ACTION_NDEF_DISCOVERED
					.equals(intentName))
				&& (intent.hasExtra(NfcAdapter.EXTRA_TAG))) {
			final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			// detect the tag
			detectedCard = detectTag(tag);
			if (detectedCard == CardType.UnknownCard) {
				AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*" + "Unsupported tag detected");
			}
		}
		else {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*" + "Unsupported tag detected");
			detectedCard = CardType.UnknownCard;
		}

		return detectedCard;
	}

	/**
	 * detect desfire card
	 */
	private CardType detectDesfire(final IsoDep isoDep, final byte[] atqa,
			final short sak) {

		try {
			// create a CardReader
			final IsoDepTransport isoDepTransport =
					new IsoDepTransport(isoDep, atqa, sak);
			final ReaderAdapter cardReader =
					new ReaderAdapter(isoDepTransport);
			session.setReader(cardReader);
			session.setChannel(new LogcatLogger());

			cardInfo = new TagInfo();
			cardInfo.historicalBytes = isoDep.getHistoricalBytes();

			cardInfo.uid = isoDep.getTag().getId();

			cardInfo.sak = NfcA.get(isoDep.getTag()).getSak();

			// check for ev1
			DesFireFactory desFireFactory = DesFireFactory.getInstance();

			DesFireCommand desCmd = desFireFactory.createEv1(session.getSession());

			if (desCmd != null)
			{
				if ((desCmd.getCardType() == CardType.DESFireEV1) && desFireFactory.supportsEv1(session.getSession())) {
					try {
						desCmd.getSession().close();

					} catch (final Exception ce) {

						ce.printStackTrace();
					}

					return CardType.DESFireEV1;
				}

				// check for ev2
				DesFireChannel desCh = desFireFactory.createEv2(session.getSession());
				if ((desCh.getCardType() == CardType.DESFireEV2) && desFireFactory.supportsEv2(session.getSession())) {

					desCh.getSession().close();

					return CardType.DESFireEV2;

				}
			}

			isoDepTransport.close();

		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		return CardType.UnknownCard;
	}

}
