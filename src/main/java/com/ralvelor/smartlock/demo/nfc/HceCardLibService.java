/*
 * Answers command APDUs received through Android host card emulation. onCreate lists two fixed
 * commands as hex strings; processCommandApdu hex-encodes each APDU, answers listed ones with a
 * fixed two-byte status and passes all others to CardLib.processApdu.
 */
package com.ralvelor.smartlock.demo.nfc;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Host card emulation service that answers the received command APDUs with the help of {@link CardLib}.
 */
public class HceCardLibService extends HostApduService {

    private final static String logTag = HceCardLibService.class.getName();

    private final static byte[] statusWords = { (byte) 0x91, (byte) 0x9E };

    private final CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * Entries come from ByteUtils.toHex, so a match needs the whole APDU byte for byte.
     */
    private final List<String> knownCommands = new ArrayList<String>();

    @Override
    public void onCreate() {
        this.knownCommands.add(ByteUtils.toHex(
            (byte) 0x00, (byte) 0xCA, (byte) 0x7F, (byte) 0x68, (byte) 0x00));
        this.knownCommands.add(ByteUtils.toHex(
            (byte) 0x00, (byte) 0xA4, (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x3F, (byte) 0x00));
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        final String commandHex = ByteUtils.toHex(commandApdu);
        byte[] result;
        Log.d(logTag, "onServiceConnected");
        Log.d("HCE_APDU", "Received: " + commandHex);


        // An APDU that only starts with a listed command, such as 00CA7F680000, is not matched and
        // goes to CardLib.
        if (this.knownCommands.contains(commandHex)) {
            // The clone keeps the shared static array from being handed out.
            result = statusWords.clone();
        }
        else {
            result = CardLib.processApdu(commandApdu);
            Log.d("HCE_APDU", "Return: " + ByteUtils.toHex(result));
        }
        return result;
    }

    @Override
    public void onDeactivated(int reason) {

    }

    @Override
    public void onDestroy() {

    }
}
