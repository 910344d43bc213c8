package com.ralvelor.b.plusev1;

import com.ralvelor.nfc.ReaderSession;

/**
 * The MIFARE Plus EV1 tag that PlusFactory hands out as a PlusSession.
 */
final class PlusEv1Tag extends PlusEV1Module implements PlusSession {
  PlusEv1Tag(final ReaderSession session) {
    super(session);
  }
}
