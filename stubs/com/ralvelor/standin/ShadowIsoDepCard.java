// Stand-in piece for the host (Robolectric): its IsoDep shadow answers only with canned responses
// set on one IsoDep object, which the SDK creates itself; this extension hands each APDU to the card
// stand-in in the field for the tag instead (IsoDepStandIn), and keeps the canned answers for
// other tags. Like Android, it gives the historical bytes of the tag's ISO-DEP extras, which the
// host's shadow never stores. Tests name it in @Config(shadows = ...).
package com.ralvelor.standin;

import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowIsoDepCard extends ShadowIsoDep {
    @RealObject
    private IsoDep isoDep;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        TagStandIn standIn = ShadowTagTechnology.inField(isoDep.getTag());
        return standIn != null ? standIn.answer(data) : super.transceive(data);
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return isoDep.getTag().getTechExtras(TagTechnology.ISO_DEP).getByteArray(IsoDep.EXTRA_HIST_BYTES);
    }
}
