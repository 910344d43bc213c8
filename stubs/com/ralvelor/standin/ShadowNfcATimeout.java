// Stand-in piece for the host (Robolectric): NfcA's timeout goes to the NFC service, which the
// host lacks; this shadow keeps it. Tests name it in @Config(shadows = ...).
package com.ralvelor.standin;

import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NfcA.class)
public class ShadowNfcATimeout extends ShadowTagTechnology {
    private int timeout = 618;

    @Implementation
    protected void setTimeout(int timeout) {
        // Only kept here; Android applies it to transceive and resets it on close.
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }
}
