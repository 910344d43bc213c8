// Stand-in for a MIFARE Classic 1K or 4K card: per-sector keys A and B, AUTHENTICATE (60 / 61)
// and READ (30) of the blocks of the authenticated sector, as Android's MifareClassic sends them.
package com.ralvelor.standin;

import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MifareClassicStandIn extends TagStandIn {
    private final Map<Integer, byte[]> blocks = new HashMap<>();
    private final Map<Integer, byte[][]> keys = new HashMap<>();
    private int authenticatedSector = -1;

    /**
     * @param uid    the 4- or 7-byte UID
     * @param sak    08 for 1K, 18 for 4K
     * @param block0 the manufacturer block
     * @param sectors how many sectors have the transport keys FF..FF
     */
    public MifareClassicStandIn(byte[] uid, int sak, byte[] block0, int sectors) {
        super(uid, technologies(NFC_A, MIFARE_CLASSIC),
                new Bundle[] {nfcA(sak, new byte[] {(byte) (uid.length == 4 ? 0x04 : 0x44), 0x00}), new Bundle()});
        blocks.put(0, block0.clone());
        byte[] transport = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        for (int sector = 0; sector < sectors; sector++) {
            keys.put(sector, new byte[][] {transport, transport});
        }
    }

    /** Sets the keys A and B of a sector. */
    public void setKeys(int sector, byte[] keyA, byte[] keyB) {
        keys.put(sector, new byte[][] {keyA.clone(), keyB.clone()});
    }

    /** Sets the contents of a block. */
    public void setBlock(int block, byte[] data) {
        blocks.put(block, data.clone());
    }

    private static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    @Override
    byte[] answer(byte[] command) throws IOException {
        if (command.length == 12 && (command[0] == 0x60 || command[0] == 0x61)) {
            int sector = sectorOf(command[1] & 0xFF);
            byte[][] sectorKeys = keys.get(sector);
            authenticatedSector = -1;
            if (sectorKeys == null || !Arrays.equals(Arrays.copyOfRange(command, 6, 12), sectorKeys[command[0] - 0x60])) {
                throw noAnswer();
            }
            authenticatedSector = sector;
            return new byte[0];
        }
        if (command.length == 2 && command[0] == 0x30 && sectorOf(command[1] & 0xFF) == authenticatedSector) {
            byte[] block = blocks.get(command[1] & 0xFF);
            // Unset blocks read as zeros, and a trailer returns the key bytes it was given, where
            // a real card reads key A as zeros.
            return block == null ? new byte[16] : block.clone();
        }
        // WRITE and every other command end the authentication with no answer, where a real card
        // takes WRITE.
        authenticatedSector = -1;
        throw noAnswer();
    }
}
