package com.ralvelor.desfire;

import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

/**
 * ResponseAssembler collects the response frames received from the card.
 */
final class ResponseAssembler {

	/** The sw 1. */
	byte sw1 = (byte) 0x00;

	/** The sw 2. */
	byte sw2 = (byte) 0x00;

	/** The data. */
	byte[] data = null;

	/** The expected data length, where the command knows it (-1 otherwise). */
	int expectedLength = -1;

	/** Whether more frames are to be requested. */
	boolean moreFrames = true;

	/** The max frame size. */
	private byte maxFrameSize = 0x0a;

	/** The command set. */
	private DesFireCommand.CommandSet commandSet;

	/** The comm mode. */
	final DesFireCommand.CommMode commMode;

	/**
	 * Creates the response methods with set commMode and commandSet.
	 * 
	 * @param commMode  the comm mode
	 * @param commandSet the command set
	 */
	public ResponseAssembler(final DesFireCommand.CommMode commMode, final DesFireCommand.CommandSet commandSet) {
		this.commMode = commMode;
		this.commandSet = commandSet;
	}

	/**
	 * Adds the frame.
	 * 
	 * @param frame the frame received from the card.
	 */
	public final void addFrame(final byte[] frame) {
		if (frame == null) {
			throw new NullPointerException("DESFireResponse addFrame - frame == null");
		} else {
			switch (commandSet) {
			case Native:
				this.sw1 = (byte) 0x91;
				this.sw2 = frame[0];
				this.data = ReaderSession.getDefaultCodec().concatAll(new byte[][] { this.data, Arrays.copyOfRange(frame, 1, frame.length) });
				this.moreFrames = frame[0] == (byte) 0xAF;
				break;
			case ISO:
				if (frame[frame.length - 2] == (byte) 0x91) {
					this.sw1 = frame[frame.length - 2];
					this.sw2 = frame[frame.length - 1];
					this.data = ReaderSession.getDefaultCodec().concatAll(new byte[][] { this.data, Arrays.copyOfRange(frame, 0, frame.length - 2) });

					if (sw2 != (byte) 0xAF) {
						this.moreFrames = false;
					}
				} else {
					this.sw1 = frame[frame.length - 2];
					this.sw2 = frame[frame.length - 1];
					this.data = ReaderSession.getDefaultCodec().concatAll(new byte[][] { this.data, Arrays.copyOfRange(frame, 0, frame.length - 2) });
					this.moreFrames = false;
				}
				break;
			default:
				break;

			}
		}
	}

	/**
	 * Builds the request for the next response frame.
	 * 
	 * @return byte[]
	 */
	public final byte[] buildRequest() {
		byte[] request = null;

		switch (commandSet) {
		case Native:
			request = new byte[] { (byte) 0xAF };
			break;
		case ISO:
			if (sw1 == (byte) 0x91 && sw2 == (byte) 0xAF) {
				request = new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x00 };
			} else {
				request = new byte[] { (byte) (0xA0 | maxFrameSize), (byte) 0x01 };
			}

			break;
		default:
			break;
		}

		return request;
	}

	/**
	 * Checks the assembled response.
	 */
	public final void finish() {
		
		switch (commandSet) {
		case Native:
			DesFireCard.checkResponse(this);
		case ISO:
			DesFireCard.checkResponse(this);
			break;
		default:
			break;
		}
	}
}
