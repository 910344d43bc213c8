/*
 * Adapts one MifareClassic handle to Session. open, transceive and close pass straight through and
 * rethrow IOException as the unchecked ReaderException. getTagInfo snapshots the maximum
 * transceive length and the UID, and leaves historical bytes empty.
 */
package com.ralvelor.mifare;

import android.nfc.tech.MifareClassic;

import com.ralvelor.b.api.Session;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.nfc.TagInfo;

import java.io.IOException;

/**
 * Session over the MifareClassic handle of one card.
 */
final  class NfcConnection implements Session
{



	private MifareClassic mifareClassic = null;

	public NfcConnection(MifareClassic card) {
		mifareClassic = card;
	}

	@Override
	public final void open() {
			try {
				mifareClassic.connect();
			} catch (IOException e) {
				throw  new ReaderException(e,
			e.getMessage());
			}
	}

	@Override
	public final void setTimeout(long timeout) {
			// The long timeout, in milliseconds, is cast to int, so it must fit in an int.
			mifareClassic.setTimeout((int) timeout);

	}




	@Override
	public final byte[] transceive(byte[] data) {
		byte[] response = null;

			try {
				response = mifareClassic.transceive(data);
			} catch (IOException e) {
				throw new ReaderException(e,
						e.getMessage());
			}

		return response;
	}



	@Override
	public final void close() {

			try {
				mifareClassic.close();
			} catch (IOException e) {
				// Unlike open and transceive, close passes only the message on, not the cause.
				throw new ReaderException(e.getMessage());
			}

	}

	@Override
	public final boolean isOpen() {

		// This reflects the shared handle, which fromTag closes after construction, so it reads
		// false until open is called.
		return mifareClassic.isConnected();
	}

	@Override
	public final TagInfo getTagInfo() {
		TagInfo tagInfo = new TagInfo();
		tagInfo.maxTransceiveLength = mifareClassic.getMaxTransceiveLength();
		tagInfo.historicalBytes = null;
		tagInfo.uid = mifareClassic.getTag().getId();
		return tagInfo;
	}

}
