package com.ralvelor.smartlock.demo.nfc;

import android.util.Log;

import com.ralvelor.b.exception.ReaderException;
import com.ralvelor.crypto.KeyHolder;
import com.ralvelor.desfire.DesFireCommand;
import com.ralvelor.desfire.FileTypes;
import com.ralvelor.nfc.KeyType;
import com.ralvelor.smartlock.demo.crypto.KeyDiversifier;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Personalizes the SmartLock app on a DESFire card and writes a new token to it.
 */
public class CardPersonalizer {

    // Default key of the SmartLock app before personalization
    public static final byte[] factoryKey = ByteUtils.hexToBytes("404142434445464748494A4B4C4D4E4F");

    /** Master key of the application. */
    public static final byte[] masterKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    public static final byte[] zeroKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static final byte[] fileId = new byte[] {0x00, 0x02};

    /**
     * Application id of the SmartLock app on the card.
     */
    public static byte[] appId = new byte[]{(byte) 0x01,(byte) 0x02,(byte) 0x03};

    public static String notInstalledMessage = "SmartLock App is not installed, please install first via the AppXplorer";

    private DesFireCommand cardChannel;
    /** Set once the card took the factory key: from then on a failure is not "already changed". */
    private boolean factoryKeyAccepted = false;
    private KeyHolder masterKeyCipher = new KeyHolder();
    private KeyHolder defaultKeyCipher = new KeyHolder();
    private KeyHolder zeroKeyCipher = new KeyHolder();

    /**
     * Each cipher is keyed once here and reused for every later call on this instance.
     */
    public CardPersonalizer(final DesFireCommand cardChannel) {
        this.cardChannel = cardChannel;
        this.defaultKeyCipher.setKey(new SecretKeySpec(factoryKey, 0, factoryKey.length, "AES"));
        this.masterKeyCipher.setKey(new SecretKeySpec(masterKey, 0, masterKey.length, "AES"));
        this.zeroKeyCipher.setKey(new SecretKeySpec(zeroKey, 0, zeroKey.length, "AES"));
    }

    /**
     * Creates the data file and changes the keys of the SmartLock app on the card.
     * @throws IOException in case of a communication error
     */
    private void personalizeCard() throws IOException {
        Log.i(this.getClass().getSimpleName(),"Personalize Card");

        this.cardChannel.authenticate(0, DesFireCommand.AuthMode.AES, KeyType.AES128, this.defaultKeyCipher);
        this.factoryKeyAccepted = true;

        final FileTypes.StandardDataFile dataFileSettings =
            new FileTypes.StandardDataFile(
                DesFireCommand.CommMode.Enciphered,
                (byte) 0x01,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                128);
        this.cardChannel.createFile(0, fileId, dataFileSettings);
        Log.d(this.getClass().getSimpleName(),"StandardDataFile created");

        // The new key 1 is derived from this card's UID, so it differs from card to card.
        this.cardChannel.changeKey(1, KeyType.AES128, factoryKey, readDiversifiedKey(), (byte) 0x00);
        Log.d(this.getClass().getSimpleName(), "Read Key changed");

        this.cardChannel.changeKey(2, KeyType.AES128,factoryKey, zeroKey, (byte) 0x00);
        Log.d(this.getClass().getSimpleName(), "GetCardUID Key changed");

        // Key 0 is changed last. The calls for keys 1 and 2 before it still pass factoryKey as the
        // old key value.
        this.cardChannel.changeKey(0, KeyType.AES128, factoryKey, masterKey, (byte) 0x00);
        Log.d(this.getClass().getSimpleName(), "Master Key changed");

        Log.i(this.getClass().getSimpleName(),"Card personalized");
    }

    /**
     * Writes a new SmartLock token to the card.
     */
    private void writeSmartLockToken() {
        byte[] token;
        try {
            token = CardLib.buildToken();
            // A failure is logged and passed on, so execute fails when no token was written.
            this.cardChannel.writeData(0, 0, token);

            Log.i(this.getClass().getSimpleName(), "New SmartLock token written to card");
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
            throw new ReaderException(e, e.getMessage());
        }
    }

    /**
     * Reads the UID from the card and diversifies it.
     * @return diversified key
     * @throws IOException in case of a communication error
     */
    private byte[] readDiversifiedKey() throws IOException {
        return KeyDiversifier.diversifyKey(this.cardChannel.getCardUid());
    }

    /**
     * Selects the SmartLock app, personalizes the card if its keys are not changed yet,
     * authenticates with the master key and writes a new token to the card.
     * @throws IllegalStateException if the SmartLock app is not installed on the card
     */
    public void execute() {
        try{
            // Any exception from this call, not only a missing app, is reported as not installed.
            this.cardChannel.selectApplication(appId);
        } catch(Exception e) {
            Log.i(this.getClass().getSimpleName(),notInstalledMessage);
            throw new IllegalStateException(notInstalledMessage);
        }

        // A card that refuses the factory key is logged as already changed and goes on with the
        // master key; a failure after the factory key was taken leaves execute.
        try {
            // Fails if the keys have already been changed.
            this.personalizeCard();
        } catch (Exception e) {
            if (this.factoryKeyAccepted) {
                throw new ReaderException(e, e.getMessage());
            }
            Log.i(this.getClass().getSimpleName(),"App Keys are already changed");
        }
        // Runs after personalization, or when the keys were already changed. It is not inside a
        // try, so its failure leaves execute and no token is written.
        this.cardChannel.authenticate(0, DesFireCommand.AuthMode.AES, KeyType.AES128, this.masterKeyCipher);

        this.writeSmartLockToken();
    }

}
