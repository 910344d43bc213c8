package com.ralvelor.mifare;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.TimeoutException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.TagReader;
import com.ralvelor.analytics.AnalyticsTracker;
import com.ralvelor.support.HexUtils;
import com.ralvelor.support.LogcatLogger;

import java.io.IOException;

/**
 * Each instance keeps the handle and UID of its own card.
 */
public class MifareClassicTag implements MifareTag {

	/**
	 * field to hold reference to MifareClassic
	 */
	protected MifareClassic mifareClassic = null;
	protected byte[] uid = null;

	int sizeBytes;

	private int retryCount = 3;

	private boolean authenticated = false;

	private byte[] cachedData = null;

	private byte currentSector = 0;

	/**
	 * The default factory key
	 */
	private byte[] defaultKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	private NfcConnection connection = null;
	
	/**
	 * number of sectors in mifare classic card
	 */
	private byte sectorCount;

	/**
	 * Builds MifareTag object with the given supplied MifareClassic instance
	 * 
	 * @param card
	 *            An MifareClassic instance
	 */
	public MifareClassicTag(MifareClassic card) {
		mifareClassic = card;
		uid = card.getTag().getId();
		sectorCount = (byte) mifareClassic.getSectorCount();
		connection = new NfcConnection(card);
	}

	/**
	 * To know whether the tag is Mifare Classic or not.
	 *
	 * @param tag
	 * 
	 * @return boolean
	 */
	public static boolean isMifareClassic(Tag tag) {
		boolean isMfc = false;
		if ((tag != null) && NfcA.get(tag) != null) {
			if ((isMfc = MifareClassic.get(tag) != null)) {
				isMfc = true;
			}
		}
		return isMfc;
	}
	
	/**
	 * Builds Mifare tag object
	 * 
	 * @param tag
	 */
	public static MifareTag fromTag(Tag tag) {

		// A null tag throws. An unregistered reader returns null, and so does a tag without NfcA
		// or without MifareClassic.
		if (tag == null) {
			throw new NullPointerException();
		}

		MifareClassicTag mifareClassicTag = null;
		MifareClassic mifareClassic;

		if (!TagReader.getInstance().isRegistered()) {
			return mifareClassicTag;
		}

		if (NfcA.get(tag) != null) {
			if ((mifareClassic = MifareClassic.get(tag)) != null) {
				mifareClassicTag = new MifareClassicTag(mifareClassic);
				try {
					// The handle is closed right after construction. Open the session from
					// getConnection() before authenticating or reading.
					mifareClassic.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			return null;
		}
		return mifareClassicTag;
	}

	/**
	 * Authenticate given sector of card with provided key A.
	 * 
	 * @see MifareClassic#authenticateSectorWithKeyA(int, byte[])
	 * 
	 * @param sectorIndex
	 *            the sector to be authenticated
	 * @param key
	 *            a 6 byte key to be authenticated
	 * 
	 * @throws TimeoutException
	 *             if the authentication fails
	 * */
	@Override
	public void authenticateSectorA(int sectorIndex, byte[] key) {

		LogcatLogger.logVerbose("MFClassic",
				"authenticateSectorWithKeyA  PARAMETERS: sectorIndex:" + sectorIndex);

		boolean auth;

		// Any exception, and a false result, are both reported as TimeoutException. The key B
		// variant catches only IOException.
		try {
			auth = mifareClassic.authenticateSectorWithKeyA(sectorIndex, key);

		} catch (Exception e) {
			e.printStackTrace();
			throw new TimeoutException("Authentication Failed");

		}

		if (auth) {
		} else {
			throw new TimeoutException("Authentication Failed");
		}
		LogcatLogger.logVerbose("MFClassic", "VERIFICATION: " + auth);
	}

	/**
	 * Provides the information whether the given read block contains the
	 * trailer bytes or not
	 * 
	 * @param data
	 *            The data read from given read block
	 * 
	 * @return true : trailer block false : data block
	 */
	public boolean isTrailerBlock(byte[] data) {
		// Only the low nibble of the first byte is checked. For example, 0x3F gives true and 0x30
		// gives false. An empty array throws.
		boolean isTrailerBlock = false;
		byte accessCondition1 = (byte) (data[0] & 0x0F);
		if (0x0f == accessCondition1) {
			isTrailerBlock = true;
		}

		return isTrailerBlock;
	}

	/**
	 * Returns the UID of Mifare Classic card
	 * 
	 * @return UID of mifare classic card
	 */
	@Override
	public byte[] getUid() {

		LogcatLogger.logVerbose("MFClassic", "Uid : " + HexUtils.toHexString(uid));
		return uid;
	}

	/**
	 * Reads the specified block
	 * 
	 * @see MifareClassic#readBlock(int)
	 * 
	 * @param blockIndex
	 *            the specific index of block to be read
	 * @return byte array of data read from the specified block
	 * 
	 */

	@Override
	public byte[] readBlock(int blockIndex) {
		LogcatLogger.logVerbose("MFClassic", "readBlock  PARAMETERS: blockIndex:" + blockIndex);
		
		// Every block read sends an analytics event with three separator-joined fields.
		// getCardType is overridden, so EV1 instances report "Classic EV1".
		if ( getCardType() == CardType.MIFAREClassic ){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*!@#$%^&*"+"Read block!@#$%^&*!@#$%^&*"+"Classic");
		} else if ( getCardType() == CardType.MIFAREClassicEV1 ){
			AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*!@#$%^&*"+"Read block!@#$%^&*!@#$%^&*"+"Classic EV1");
		} else if ( getCardType() == CardType.PlusSL1 ) {
			AnalyticsTracker.getInstance().sendEvent("Tag Operation"+"!@#$%^&*!@#$%^&*"+"Read block!@#$%^&*!@#$%^&*"+"Plus SL1");
		}

		// IOException is rethrown unchecked, so callers never receive a null block from a failed
		// read.
		try {
			byte[] blockData = mifareClassic.readBlock(blockIndex);
			return blockData;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the connection object used for transceive sessions on this instance.
	 * 
	 * 
	 * @return the connection instance
	 */

	@Override
	public Session getConnection() {

		return connection;
	}

	/**
	 * Authenticate given sector of card with provided key B.
	 * 
	 * @see MifareClassic#authenticateSectorWithKeyB(int, byte[])
	 * 
	 * @param sectorIndex
	 *            the sector to be authenticated
	 * @param key
	 *            a 6 byte key to be authenticated
	 * 
	 * @throws TimeoutException
	 *             if the authentication fails
	 * */
	@Override
	public void authenticateSectorB(int sectorIndex, byte[] key) {
		LogcatLogger.logVerbose("MFClassic",
				" authenticateSectorWithKeyB  PARAMETERS: sectorIndex:" + sectorIndex);

		boolean auth = false;

		try {
			auth = mifareClassic.authenticateSectorWithKeyB(sectorIndex, key);

		} catch (IOException e) {

			throw new TimeoutException("Authentication Failed");

		}

		if (auth) {
		} else {

			throw new TimeoutException("Authentication Failed");
		}
		LogcatLogger.logVerbose("MFClassic", "VERIFICATION: " + auth);
	}

	/**
	 * Returns the type of Mifare tag.
	 * 
	 * @return Mifare Classic
	 * @see MifareClassic#getType()
	 */
	@Override
	public CardType getCardType() {

		LogcatLogger.logVerbose("MFClassic", "getType PARAMETERS: Type:" + mifareClassic.getType());

		return CardType.MIFAREClassic;
	}

	/**
	 * Returns the size of Mifare classic card
	 * 
	 * @return Integer value indicating size of card memory in Bytes
	 * @see MifareClassic#getSize()
	 */

	@Override
	public final int getMemorySize() {
		// Returns the memory size in bytes, for example 1024 for a 1K card, not a status code.
		LogcatLogger.logVerbose("MFClassic", "getSize PARAMETERS: Size:" + mifareClassic.getSize());
		return mifareClassic.getSize();
	}

	/**
	 * Reads the manufacturer data present in block 0
	 * 
	 * @return byte array containing manufacturer data
	 * */
	public byte[] readManufacturerBlock() {
		return readBlock(0);
	}

	/**
	 * Gets the manufacturer data used to derive signature
	 *
	 * @return byte array of manufacturer information used to derive signature
	 * 
	 */

	public byte[] getManufacturerData() {
		byte[] manufacturerInfo;
		manufacturerInfo = new byte[7];
		byte[] blockData = readManufacturerBlock();
		// The first 7 bytes of block 0. A block shorter than 7 bytes throws.
		System.arraycopy(blockData, 0, manufacturerInfo, 0, 7);
		return manufacturerInfo;
	}

}
