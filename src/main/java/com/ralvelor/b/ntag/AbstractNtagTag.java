package com.ralvelor.b.ntag;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.NakException;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

import java.util.HashMap;

public abstract class AbstractNtagTag implements NtagTag {
	/** The error messages. */
	private static HashMap errorMessages = null;

	int lastStatus;

	@Override
	public CardType getCardType() {
		return this.cardType;
	}

	ReaderSession reader;
	CardType cardType;

	static {
		errorMessages = new HashMap();
		errorMessages.put((byte) 0x0A, "Positive Acknowledgement.");
		errorMessages.put((byte) 0x01, "Parity or CRC Check error.");
		errorMessages.put((byte) 0x00, "Unknown Error.");
		errorMessages.put((byte) 0x05, "NAK for EEPROM write error.");
		errorMessages.put((byte) 0x03, "NAK for Arbiter locked to I2C.");
		errorMessages.put((byte) 0x04, "NAK for invalid authentication counter overflow.");
		errorMessages.put((byte) 0x07, "NAK for EEPROM Write Error I2C.");
	}

	static byte[] getVersion(final ReaderSession reader) {
		byte[] command = { (byte) 0x60 };

		reader.getLogger().log(LogLevel.DEBUG,"NTAG","Sending to Card: " + ReaderSession.getDefaultCodec().bytesToString(command));

		byte[] version = reader.getReader().transceive(command);

		reader.getLogger().log(LogLevel.DEBUG,"NTAG","Recived from Card: " + ReaderSession.getDefaultCodec().bytesToString(version));

		if ((version.length == 1) && errorMessages.containsKey(version[0])) {
			if (version[0] != 0x0A) {
				throw new NakException((String) errorMessages.get(version[0]) + (int)version[0]);
			}
		}

		return version;
	}

	public Session getSession() {
		return reader.getReader().getSession();
	}

	final byte[] transceive(final byte[] command) {
		reader.getLogger().log(LogLevel.DEBUG,"NTAG","Sending to Card: " + ReaderSession.getDefaultCodec().bytesToString(command));
		byte[] resp = reader.getReader().transceive(command);
		reader.getLogger().log(LogLevel.DEBUG,"NTAG","Recived from Card: " + ReaderSession.getDefaultCodec().bytesToString(resp));

		if ((resp.length == 1) && errorMessages.containsKey(resp[0])) {

			if (resp[0] != 0x0A) {
				reader.getLogger().log(LogLevel.DEBUG,"NTAG","Positive Acknowledgemnt was not received!");
				throw new NakException((String) errorMessages.get(resp[0]));
			}
		}

		return resp;
	}

	public byte[] getCardData() {
		return getSession().getTagInfo().uid;
	}
}
