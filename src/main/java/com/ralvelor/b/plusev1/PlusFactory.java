package com.ralvelor.b.plusev1;

import com.ralvelor.nfc.ReaderSession;
import com.ralvelor.b.api.Logger;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.license.LicenseChecker;

import java.util.Arrays;

public class PlusFactory {

	private static PlusFactory instance = null;


	/**
	 * The license is checked on every call, not only on first creation.
	 */
	public static PlusFactory getInstance() {
		//Precondition: the license must allow access to this factory
		if (!LicenseChecker.isActivated()){
			throw new ReaderException("Access for PLUS Factory is not allowed.");
		}
		if (instance == null){
			instance = new PlusFactory();
		}
		return instance;

	}

	/**
	 * Returns the PLUS implementation for the given session.
	 *
	 * @param session
	 * @return null if the session is null or the license does not enable it.
	 */
	public CommunicationSettings createPlusSession(ReaderSession session) {
		PlusTag tag = null;
		if (session != null) {
			//Precondition: the Plus module must be licensed
			if (!LicenseChecker.isReaderEnabled()){
				throw new ReaderException("Plus module is not allowed.");
			}
			// If the reader is enabled but isEnabled is false, no tag is built and null is
			// returned.
			if (LicenseChecker.isEnabled()){
				tag = new PlusTag(session);
			}
		}
		return tag;
	}

	/**
	 * Factory creating a PLUS EV1 session.
	 * @param session the session with the tag in the air.
	 * @return null if input session is null.
	 */
	public PlusSession createEv1Session(ReaderSession session){
		PlusEv1Tag tag = null;
		if (session != null) {
			//Precondition: the Plus module must be licensed
			if (!LicenseChecker.isReaderEnabled()){
				throw new ReaderException("Plus module is not allowed with this license file.");
			}
			// Unlike createPlusSession, only isReaderEnabled is checked here.
			tag = new PlusEv1Tag(session);
		}
		return tag;
	}

	public boolean isEv1NotActivated(ReaderSession session){
		// Only a one-byte reply equal to sl3Code counts as activated; any other reply, empty
		// included, does not.
		byte[] data = session.getReader().transceive(new byte[]{AbstractMifarePlus.sl0Code});
		return !Arrays.equals(data, new byte[]{AbstractMifarePlus.sl3Code});
	}
	public boolean isEv1Activated(ReaderSession session){
		byte[] data = session.getReader().transceive(new byte[]{AbstractMifarePlus.sl0Code});
		return Arrays.equals(data, new byte[]{AbstractMifarePlus.sl3Code});
	}

	public boolean isPlusEv1NotActivated(ReaderSession session){
		// Short-circuits, so the activation probe is sent only after getVersion returned non-empty
		// data.
		return isPlusEv1Card(session) && isEv1NotActivated(session);
	}

	public boolean isPlusEv1Activated(ReaderSession session){
		return isPlusEv1Card(session) && isEv1Activated(session);
	}

	public boolean isPlusEv1Card(ReaderSession session){
		boolean result = false;
		PlusEv1Tag tag = new PlusEv1Tag(session);
		try {
			byte[] data = tag.getVersion();
			if (data != null && data.length > 0){
				result = true;
			}
		}catch (ReaderException e){
			session.getLogger().log(Logger.LogLevel.INFO, "PlusFactory", " card is not plus Ev1 ");
		}
		return result;
	}

}
