package com.ralvelor.desfire;

import com.ralvelor.b.api.CardInfo;
import com.ralvelor.b.api.Key;
import com.ralvelor.b.api.Session;
import com.ralvelor.nfc.KeyType;

/**
 * The Interface DesFireCommand.
 */
public interface DesFireCommand extends CardInfo {

    /**
     * Gets the session with the card.
     *
     * @return the session
     */
    Session getSession();

    /**
     * Write the data of the file to the card.
     *
     * @param fileNo the file no to which data is written.
     * @param offset the offset of this file where the data is written.
     * @param data   the data to be written to the card.
     */
    void writeData(int fileNo, int offset, byte[] data);

    /**
     * Authenticates with a key of the card.
     *
     * @param keyNo the key no
     * @param authMode the authentication mode.
     * @param keyType the key type of the key.
     * @param key the key
     */
    void authenticate(int keyNo, AuthMode authMode, KeyType keyType, Key key);

    /**
     * Sets the new key.
     *
     * @param keyNo the key no
     * @param keyType the key type
     * @param oldKey the old key
     * @param newKey the new key
     * @param keyVersion the key version
     */
    void changeKey(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion);

    /**
     * Create a file on the card related to given type of class mentioned.
     *
     * @param fileNo the file no
     * @param data the data
     * @param type the type
     */
    void createFile(int fileNo, byte[] data, FileTypes.FileSettings type);

    /**
     * Change the CommandSet
     * @param commandSet the command set to use
     */
    void setCommandSet(DesFireCommand.CommandSet commandSet);

    /**
     * Selects an application on the card.
     *
     * @param applicationId the 3-byte application id
     */
    void selectApplication(byte[] applicationId);

    /**
     * Reads the version data of the card (GetVersion).
     *
     * @return the version data
     */
    byte[] getVersion();

    /**
     * Reads the card's UID (GetCardUID); this needs an authentication first.
     * @return the card UID
     */
    byte[] getCardUid();
     
    /**
     * CommandSet describes the different types of commandsets available for
     * authentication.
     */
    enum CommandSet {

        /**
         * ISO wraps the command in an ISO frame with header, data and trailer byte.
         */
        ISO,

        /**
         * Native command set contains only one byte for identification of one command.
         * Example: (cmd, data)
         */
        Native;
    }

    /**
     * Describes the different types of authentication available for Desfire.
     */
    enum AuthMode {

        /**
         * Native auth mode.
         */
        Native,

        /**
         * ISO auth mode.
         */
        ISO,

        /**
         * AES auth mode.
         */
        AES
    }

    
    /**
     * Defines which type the communication with the chip have during the session.
     *
     */
    enum CommMode {
      
        /**
         * Plain defined a non secure mode for the channel.
         */
        Plain((byte) 0x00),
        /**
         * MACed defines that the mode for the channel is secured by usage of the mac
         * signature value.
         */
        MACed((byte) 0x01),
        /**
         * Enciphered defines that the data on the channel is enciphered.
         */
        Enciphered((byte) 0x03);
				
        /**
         * code is used to identify which value is associated with which type.
         */
        byte code;

        /**
         * Creates a new command mode type.
         * @param code the code
         */
        CommMode(byte code) {
            this.code = code;
        }

        /**
         * Returns the comm mode type for the given code.
         * @param code the code
         * @return the matching comm mode, or Plain if none matches
         */
        static CommMode fromCode(byte code) {
            for (CommMode mode : values()) {
                if (mode.code == code) {
                    return mode;
                }
            }
            return Plain;
        }

    }

}
