/*
 * A MIFARE Plus tag that uses the shared level-3 authentication and session state unchanged.
 */
package com.ralvelor.b.plusev1;

import com.ralvelor.nfc.ReaderSession;

final class PlusTag extends AbstractMifarePlus implements CommunicationSettings {
  protected PlusTag(final ReaderSession session) {
    super(session);
  }
}
