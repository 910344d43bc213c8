package com.ralvelor.b.plusev1;

import com.ralvelor.nfc.ReaderSession;

final class PlusEV1Tag extends AbstractMifarePlus implements CommunicationSettings {
  protected PlusEV1Tag(final ReaderSession session) {
    super(session);
  }
}
