// Stand-in for an ICODE (ISO 15693) tag: its type shows in its UID, as the ICODE datasheets fix
// it (E0 04, the type byte, then the feature bits); it takes no command the SDK sends.
package com.ralvelor.standin;

import android.os.Bundle;

import java.io.IOException;

public class IcodeStandIn extends TagStandIn {

    /**
     * @param typeByte    01 (SLI, SLIX, SLIX2, DNA), 02 (SLI-S, SLIX-S), 03 (SLI-L, SLIX-L)
     * @param featureBits bits 36 and 35 of the UID, as they stand in its byte 4 (0x10, 0x08)
     */
    public IcodeStandIn(int typeByte, int featureBits) {
        // The other UID bytes 21 43 65 07 are fixed, so equal arguments give equal UIDs.
        super(new byte[] {0x21, 0x43, 0x65, 0x07, (byte) featureBits, (byte) typeByte, 0x04, (byte) 0xE0},
                technologies(NFC_V), new Bundle[] {icodeExtras()});
    }

    private static Bundle icodeExtras() {
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0x00);
        extras.putByte("dsfid", (byte) 0x00);
        return extras;
    }

    @Override
    byte[] answer(byte[] command) throws IOException {
        throw noAnswer();
    }
}
