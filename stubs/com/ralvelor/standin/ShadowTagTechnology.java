// Stand-in piece for the host (Robolectric), which has no shadow of the transceive of NfcA, NfcV,
// MifareClassic and MifareUltralight: this shadow of their common base class hands each command to
// the tag stand-in the tag was registered with (TagStandIn), as the NFC service would hand it to
// the tag in the field. Tests name it in @Config(shadows = ...).
package com.ralvelor.standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTechnology extends ShadowBasicTagTechnology {
    private static final Map<String, TagStandIn> inField = new HashMap<>();

    @RealObject
    private Object technology;

    /** Brings the tag stand-in into the field: commands to its tag reach it. */
    static void enter(TagStandIn standIn) {
        inField.put(Arrays.toString(standIn.getTag().getId()), standIn);
    }

    /** The tag stand-in in the field for this tag, or null. */
    static TagStandIn inField(Tag tag) {
        return inField.get(Arrays.toString(tag.getId()));
    }

    @Implementation
    protected void checkConnected() {
        // Checks only the connection, unlike Android, which also throws when another technology of
        // the tag is the connected one.
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        checkConnected();
        TagStandIn standIn = inField(((TagTechnology) technology).getTag());
        if (standIn == null) {
            throw new TagLostException("Tag was lost.");
        }
        return standIn.answer(data);
    }

    @Implementation
    protected int getMaxTransceiveLengthInternal() {
        // Fixed here; on Android the NFC service gives it for each technology.
        return 253;
    }
}
