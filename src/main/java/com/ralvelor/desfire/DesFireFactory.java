package com.ralvelor.desfire;

import com.ralvelor.b.api.Logger;
import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.b.license.LicenseChecker;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

/**
 * The Class DesFireFactory is used to create DesFire interface.
 */
public class DesFireFactory {

	/** The instance. */
	private static DesFireFactory instance = null;

	/**
	 * Instantiates a new des fire factory.
	 */
	DesFireFactory() {
	}

	/**
	 * Gets the single instance of DesFireFactory.
	 *
	 * @return single instance of DesFireFactory
	 */
	public static DesFireFactory getInstance() {
		if (!LicenseChecker.isActivated()) {
			throw new ReaderException("Access for DESFire Factory is not allowed.");
		}
			if (instance == null) {
	            instance = new DesFireFactory();
	        }
	        return instance;
	}
	
	/**
	 * Probes the card with the given card type, retrying with the ISO command set
	 * if the response is too short.
	 *
	 * @param nfcReader the nfc reader
	 * @param type the type
	 * @return the response
	 */
	private static byte[] probeCommandSet(ReaderSession nfcReader, CardType type) {
		byte[] response = new byte[0];
		DesFireCommand card = null;
		
		if(type == CardType.DESFireEV1) 
		{
			if (!LicenseChecker.isNfcEnabled()) {
				throw new ReaderException("DESFire EV1 module is not allowed.");
			}
			card = new DesFireCard(nfcReader);
		}
		else if(type == CardType.DESFireEV2) {
			if (!LicenseChecker.isTagEnabled()) {
				throw new ReaderException("DESFire EV2 module is not allowed.");
			}
			card = new DesfireEv2Session(nfcReader);
		}
		

        if (card != null) {
 
            try {
                response = card.getVersion();
                if (response.length < 3) {
                    nfcReader.getLogger().log(Logger.LogLevel.DEBUG, "", "Trying with command set ISO");
                    // Close the session
                    card.getSession().close();
                    // Open the session
                    card.getSession().open();
                    card.setCommandSet(DesFireCommand.CommandSet.ISO);
                    response = card.getVersion();
                }
            } catch (Exception e) {
                nfcReader.getLogger().logWithError(Logger.LogLevel.DEBUG, "", e.getMessage(), e);
            }
        }
        
        if (response.length <=3) {
            try {
                nfcReader.getLogger().log(Logger.LogLevel.DEBUG, "", "Trying with CommandSet ISO.");
                if (card != null) {
                    // Close the session
                    card.getSession().close();
                    // Open the session
                    card.getSession().open();
                    card.setCommandSet(DesFireCommand.CommandSet.ISO);
                    response = card.getVersion();
                }
            } catch (Exception e) {
                nfcReader.getLogger().logWithError(Logger.LogLevel.DEBUG, "", e.getMessage(), e);
            }
        }
		
		return response;
	}

	/**
	 * Creates a new DesFire EV1 card.
	 *
	 * @param nfcReader the nfc reader
	 * @return the DesFire EV1 command interface, or null if the reader is null
	 */
	public DesFireCommand createEv1(ReaderSession nfcReader) {
		if (nfcReader == null) {
			return null;
		}

		if (!LicenseChecker.isNfcEnabled()) {
			throw new ReaderException("DESFire EV1 module is not allowed.");
		}

		return new DesFireCard(nfcReader);
	}

	/**
	 * Creates a new DesFire EV2 card.
	 *
	 * @param nfcReader the nfc reader
	 * @return the DesFire EV2 channel, or null if the reader is null
	 */
	public DesFireChannel createEv2(ReaderSession nfcReader) {
		if (nfcReader == null) {
			return null;
		}

		if (!LicenseChecker.isTagEnabled()) {
			throw new ReaderException("DESFire EV2 module is not allowed.");
		}

		return new DesfireEv2Session(nfcReader);
	}
	
	/**
	 * Probe card to verify is the card is a DESFire EV1.
	 *
	 * @param nfcReader the nfc reader
	 * @return true, if is supported
	 */
	public boolean supportsEv1(ReaderSession nfcReader) {
		boolean isSupported;
		byte[] response = probeCommandSet(nfcReader, CardType.DESFireEV1);

		if (response.length > 3) {
			switch (response[3]) {
			case 1:
				switch (response[1]) {
				case 1:
					isSupported = true;
					break;
				default:
					isSupported = false;
					break;
				}
				break;
			default:
				isSupported = false;
				break;
			}
		} else {
			isSupported = false;
		}

		return isSupported;
	}

	/**
	 * Probe card to verify is the card is a DESFire EV2.
	 *
	 * @param nfcReader the nfc reader
	 * @return true, if is supported
	 */
	public boolean supportsEv2(ReaderSession nfcReader) {
		boolean isSupported;
		byte[] response = probeCommandSet(nfcReader, CardType.DESFireEV2);

		
		if (response.length > 3) {
			switch (response[3]) {
			case 18:
				isSupported = true;
				break;
			default:
				isSupported = false;
				break;
			}
		} else {
			isSupported = false;
		}
		
		
		return isSupported;
	}
}
