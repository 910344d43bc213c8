// Stand-in base for the NFC tags the card SDK meets (devices that cannot be had here): it makes the
// tag as Android hands it to an app (Tag.createMockTag with the technologies and their extras) and
// answers the commands that reach it through ShadowTagTechnology. The families are the subclasses.
package com.ralvelor.standin;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

public abstract class TagStandIn {
    private final Tag tag;

    protected TagStandIn(byte[] uid, int[] technologies, Bundle[] extras) {
        this.tag = Tag.createMockTag(uid, technologies, extras, 0L);
        ShadowTagTechnology.enter(this);
    }

    public Tag getTag() {
        return tag;
    }

    /** The intent with which Android hands the tag to the app in the foreground. */
    public Intent discovered() {
        // Only EXTRA_TAG is set here, whereas the intent Android delivers also carries the tag
        // identifier under EXTRA_ID.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Answers one command; a command the tag does not take fails as in the field. */
    abstract byte[] answer(byte[] command) throws IOException;

    static Bundle nfcA(int sak, byte[] atqa) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", atqa);
        return extras;
    }

    static int[] technologies(int... technologies) {
        return technologies;
    }

    static final int NFC_A = TagTechnology.NFC_A;
    static final int ISO_DEP = TagTechnology.ISO_DEP;
    static final int NFC_V = TagTechnology.NFC_V;
    static final int MIFARE_CLASSIC = TagTechnology.MIFARE_CLASSIC;
    static final int MIFARE_ULTRALIGHT = TagTechnology.MIFARE_ULTRALIGHT;

    static IOException noAnswer() {
        return new IOException("Transceive failed");
    }
}
