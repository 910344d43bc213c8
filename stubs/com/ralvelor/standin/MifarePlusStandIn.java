// Stand-in for a MIFARE Plus card (EV1 or not) in its native command set, behind the SDK's Session
// seam: RATS (E0), answered with the card's ATS; GetVersion (60, then AF twice), which only an EV1
// takes; and the security-level probe the SDK makes with Write Perso (A8), which a card in level 0
// takes as a short command and a card past level 0 refuses as invalid.
package com.ralvelor.standin;



public class MifarePlusStandIn extends CardSessionStandIn {
    private static final byte OK = (byte) 0x90;
    private static final byte MORE = (byte) 0xAF;
    private static final byte INVALID_COMMAND = 0x0B;
    private static final byte FORMAT_ERROR = 0x0C;

    // TL, T0 (TA, TB, TC follow; FSCI 5), TA, TB, TC, then the historical bytes
    private static final byte[] ats = {0x0C, 0x75, 0x77, (byte) 0x80, 0x02,
            (byte) 0xC1, 0x05, 0x2F, 0x2F, 0x01, (byte) 0xBC, (byte) 0xD6};

    private final boolean ev1;
    private final boolean level3;
    private final int storageSize;
    private final byte[] transportKey = new byte[16];
    private int versionPart = 0;

    /**
     * @param uid         the 7-byte UID
     * @param ev1         true for a MIFARE Plus EV1, which takes GetVersion
     * @param level3      true past security level 0
     * @param storageSize the storage byte of the version: 16 for 2K, 18 for 4K
     */
    public MifarePlusStandIn(byte[] uid, boolean ev1, boolean level3, int storageSize) {
        super(uid);
        this.ev1 = ev1;
        this.level3 = level3;
        this.storageSize = storageSize;
    }

    @Override
    void activate() {
        versionPart = 0;
    }

    @Override
    public byte[] transceive(byte[] command) {
        byte code = command.length == 0 ? 0 : command[0];
        // Every A8 command gets this answer whatever its length, so even a full Write Perso, which
        // a level-0 card takes, is refused here.
        if (code == (byte) 0xA8) {
            return new byte[] {level3 ? INVALID_COMMAND : FORMAT_ERROR};
        }
        // The ATS is the same whatever parameters the RATS byte carries.
        if (code == (byte) 0xE0 && command.length == 2) {
            return ats.clone();
        }
        if (code == 0x60 && command.length == 1 && ev1) {
            versionPart = 1;
            return DesfireCardStandIn.concat(new byte[] {MORE}, new byte[] {0x04, 0x02, 0x01, 0x11, 0x00, (byte) storageSize, 0x05});
        }
        if (code == MORE && versionPart == 1) {
            versionPart = 2;
            return DesfireCardStandIn.concat(new byte[] {MORE}, new byte[] {0x04, 0x02, 0x01, 0x01, 0x00, (byte) storageSize, 0x05});
        }
        if (code == MORE && versionPart == 2) {
            versionPart = 0;
            byte[] production = DesfireCardStandIn.concat(uid, new byte[] {(byte) 0xB5, 0x41, 0x25, 0x18, 0x60, 0x21, 0x19});
            // the response is MACed: the odd bytes of its CMAC under the card's transport key
            byte[] cmac = new DesfireCardStandIn.BlockCipher(true, transportKey).cmac(new byte[16],
                    DesfireCardStandIn.concat(new byte[] {OK}, production));
            byte[] mac = new byte[8];
            for (int i = 0; i < mac.length; i++) {
                mac[i] = cmac[2 * i + 1];
            }
            return DesfireCardStandIn.concat(new byte[] {OK}, production, mac);
        }
        versionPart = 0;
        return new byte[] {INVALID_COMMAND};
    }
}
