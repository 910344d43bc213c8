package com.ralvelor.desfire;

import com.ralvelor.b.api.CipherEngine;
import com.ralvelor.nfc.ReaderSession;

import java.util.Arrays;

/**
 * CommandFrame class that will drive how the byte array will be built and sent
 * to the card.
 */
final class CommandFrame {

    /**
     * The header.
     */
    byte[] header = null;
    
    /** The data. */
    byte[] data = null;
    
    /** The trailer. */
    byte[] trailer = null;
    
    /** The frame. */
    private byte[] frame = null;
    
    /** The frame length. */
    private int frameLength = -1;
    
    /** The padding mode. */
    CipherEngine.PaddingMode paddingMode = CipherEngine.PaddingMode.METHOD1;
    
    /** The offset. */
    private int offset = 0;
    
    /** The more frames. */
    boolean moreFrames = true;

    /**
     * Whether the command is chained.
     */
    public boolean chained = false;
    
    /** The command code. */
    private byte commandCode;
    
    /** The command set. */
    final DesFireCommand.CommandSet commandSet;
    
    /** The commMode. */
    final DesFireCommand.CommMode commMode;

    /** The trailer byte. */
    private byte trailerByte;

    /** The has iso trailer flag. */
    private boolean hasIsoTrailer;

    /**
     * Creates the command with command code.
     *
     * @param commandCode the command code
     * @param commMode the communication mode
     * @param commandSet the command set
     */
    public CommandFrame(final byte commandCode, final DesFireCommand.CommMode commMode, final DesFireCommand.CommandSet commandSet) {
    	this.commandCode = commandCode;
        switch (commandSet) {
            case Native:
                this.header = ReaderSession.getDefaultCodec().prependByte(commandCode, new byte[]{});
                this.hasIsoTrailer = false;
			break;
            case ISO:
                this.header = new byte[]{(byte) 0x90, commandCode, (byte) 0x00, (byte) 0x00, (byte) 0x00};
                // ISO trailer (Le) byte
                this.trailerByte = (byte) 0x00;
                this.hasIsoTrailer = true;
                break;
		default:
			break;
        }
        this.commandSet = commandSet;
        this.commMode = commMode;
    }
    
    /**
     * Creates the command with command code and header.
     *
     * @param commandCode the command code
     * @param header the header
     * @param commMode the communication mode
     * @param commandSet the command set
     */
    public CommandFrame(final byte commandCode, final byte[] header, final DesFireCommand.CommMode commMode, final DesFireCommand.CommandSet commandSet) {
    	this.commandCode = commandCode;
    	
        if (header == null) {
            throw new NullPointerException("DESFireCommand constructor - header == null");
        }

        if (header.length == 0) {
            throw new IllegalArgumentException("DESFireCommand constructor - header.length == 0");
        }
        
        switch (commandSet) {
        case Native:
        	this.header = ReaderSession.getDefaultCodec().prependByte(commandCode, header);
            this.hasIsoTrailer = false;
        	break;
		case ISO:
	        this.header = new byte[]{(byte) 0x90, commandCode, (byte) 0x00, (byte) 0x00, (byte) 0x00};

			this.header  = ReaderSession.getDefaultCodec().concatAll(new byte[][] { this.header, header });
            // ISO trailer (Le) byte
            this.trailerByte = (byte) 0x00;
            this.hasIsoTrailer = true;
            break;
		default:
			break;
        }

        this.commandSet = commandSet;
        this.commMode = commMode;

    }

    /**
     * Creates the command with command code, header and data.
     *
     * @param commandCode the command code
     * @param header the header
     * @param data the data
     * @param commMode the communication mode
     * @param commandSet the command set
     */
    public CommandFrame(final byte commandCode, final byte[] header, final byte[] data, final DesFireCommand.CommMode commMode, final DesFireCommand.CommandSet commandSet) {

        if (data == null) {
            throw new NullPointerException("DESFireCommand constructor -data == null");
        }
        this.commandCode = commandCode;
		switch (commandSet) {
		case Native:
			if (header != null) {
				// Prepend the header with the command code:
				this.header = ReaderSession.getDefaultCodec().prependByte(commandCode, header);
			} else {
				this.header = ReaderSession.getDefaultCodec().prependByte(commandCode, new byte[]{});
			}

			this.hasIsoTrailer = false;
			break;
		case ISO:
			if (data.length > 0) {
				this.header = new byte[] { (byte) 0x90, commandCode, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
			} else {
				this.header = new byte[] { (byte) 0x90, commandCode, (byte) 0x00, (byte) 0x00 };
			}

			if (header != null) {
				this.header = ReaderSession.getDefaultCodec().concatAll(new byte[][] { this.header, header });
			}

			// ISO trailer (Le) byte
			this.trailerByte = (byte) 0x00;
			this.hasIsoTrailer = true;
			break;
		default:
			break;
		}
        this.data = Arrays.copyOf(data, data.length);
        this.commandSet = commandSet;
        this.commMode = commMode;
    }

    /**
     * Gets the next frame to send over the rf to the card.
     * 
     * @return byte[]
     *            the next frame, or null if no frame is left in native mode
     */
    public final byte[] nextFrame() {
        byte[] nextFrame = null;

        if (frameLength == -1) {
            if (header != null) {
                // Copy header into frame
                frame = Arrays.copyOf(header, header.length);
            }
            if (data != null) {
                // Copy data into frame
                frame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{frame, data});
            }
            if (trailer != null) {
                // Copy trailer into frame
                frame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{frame, trailer});
            }

            if (commandSet == DesFireCommand.CommandSet.ISO) {
                if (frame.length - 5 > 0) {
                    frame[4] = (byte) (frame.length - 5);
                }
                else {
                	frame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{Arrays.copyOfRange(frame, 0, 4)});
                }
                if (hasIsoTrailer) {
                    // Attach the ISO trailer byte
                	frame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{frame, new byte[]{trailerByte}});
                }
                
            }

            frameLength = frame.length;
        }

        switch (commandSet) {
            case Native:
                if (moreFrames) {
                    if (offset == 0) {
                        if (frameLength <= 60) {
                            nextFrame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{nextFrame, Arrays.copyOfRange(frame, offset, frameLength)});
                            moreFrames = false;
                            offset = frameLength;
                        } else {
                        	nextFrame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{nextFrame, Arrays.copyOfRange(frame, offset, offset + 60)});
                            offset += 60;
                        }
                    } else {

                        if (frameLength - offset <= 59) {
                            moreFrames = false;
                            byte[] addByte = new byte[]{(byte) 0xAF};
                            nextFrame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{addByte, Arrays.copyOfRange(frame, offset, frameLength)});
                            offset = frameLength;

                        } else {
                            byte[] addByte = new byte[]{(byte) 0xAF};
                            nextFrame = ReaderSession.getDefaultCodec().concatAll(new byte[][]{addByte, Arrays.copyOfRange(frame, offset, offset + 60 - 1)});
                            offset += 59;
                        }
                    }
                }
                break;
            case ISO:
                if (frameLength > 60) {
                    if (frame[0] == (byte) 0x90) {
                        if (offset == 0) {
                            nextFrame = new byte[60];
                            System.arraycopy(frame, 0, nextFrame, 0, 59);
                            nextFrame[4] = 0x36;
                            nextFrame[59] = (byte) 0x00;
                            offset = 59;
                        } else {
                            if (frameLength - offset > 55) {
                                nextFrame = new byte[60];
                                System.arraycopy(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x36}, 0, nextFrame, 0, 5);
                                System.arraycopy(frame, offset, nextFrame, 5, 54);
                                nextFrame[59] = (byte) 0x00;
                                offset = offset + 60 - 6;
                            } else {
                                nextFrame = new byte[(frameLength - offset) + 5];
                                System.arraycopy(new byte[]{(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) (frameLength - offset - 1)}, 0, nextFrame, 0, 5);
                                System.arraycopy(frame, offset, nextFrame, 5, frameLength - offset);
                                offset = frameLength;
                                moreFrames = false;
                            }
                        }
                    } else {
                        nextFrame = Arrays.copyOf(frame, 60);
                        offset = frameLength;
                        moreFrames = false;
                    }
                } else {
                    nextFrame = Arrays.copyOf(frame, frameLength);
                    offset = frameLength;
                    moreFrames = false;
                }
                break;
			default:
				break;
        }

        return nextFrame;
    }

    /**
     * Gets the header byte from the frame.
     *
     * @return the header byte
     */
    final byte getHeaderByte() {
        byte headerByte = 0x00;
        switch (commandSet) {
            case Native:
                headerByte = this.header[0];
                break;
            case ISO:
                headerByte = this.header[1];
                break;
			default:
				break;

        }
        return headerByte;
    }

}
