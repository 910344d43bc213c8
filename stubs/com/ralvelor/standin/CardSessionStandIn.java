// Stand-in base for a card reached through the SDK's own seam (com.ralvelor.b.api.Session): the
// card in the field with its UID; opening it is a new activation, which resets its state.
package com.ralvelor.standin;

import com.ralvelor.b.api.Session;
import com.ralvelor.nfc.TagInfo;

abstract class CardSessionStandIn implements Session {
    final byte[] uid;
    boolean open = false;

    CardSessionStandIn(byte[] uid) {
        this.uid = uid.clone();
    }

    /** Returns the card to its state after activation. */
    abstract void activate();

    @Override
    public void open() {
        open = true;
        activate();
    }

    @Override
    public void setTimeout(long timeout) {
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public TagInfo getTagInfo() {
        TagInfo info = new TagInfo();
        info.uid = uid.clone();
        return info;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
