// Stand-in for an ISO 14443-4 card in the field (IsoDep and NfcA), answering through a card
// stand-in that speaks its protocol (for instance DesfireCardStandIn).
package com.ralvelor.standin;

import android.os.Bundle;

import com.ralvelor.b.api.Session;

public class IsoDepStandIn extends TagStandIn {
    private final Session card;

    public IsoDepStandIn(Session card, byte[] historicalBytes) {
        // SAK 20 and ATQA 44 03 are fixed, whatever card answers behind them.
        super(card.getTagInfo().uid, technologies(NFC_A, ISO_DEP),
                new Bundle[] {nfcA(0x20, new byte[] {0x44, 0x03}), isoDepExtras(historicalBytes)});
        this.card = card;
    }

    private static Bundle isoDepExtras(byte[] historicalBytes) {
        Bundle extras = new Bundle();
        extras.putByteArray("histbytes", historicalBytes);
        return extras;
    }

    @Override
    byte[] answer(byte[] command) {
        if (!card.isOpen()) {
            card.open();
        }
        return card.transceive(command);
    }
}
