package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.Logger.LogLevel;
import com.ralvelor.b.api.Session;
import com.ralvelor.nfc.CardType;
import com.ralvelor.nfc.ReaderSession;

/**
 * UltralightBaseModule provides base methods for Ultralight Tag Modules.
 */
public class UltralightBaseModule implements TagModule {


    ReaderSession session;

    byte[] data = null;
    private byte[] cachedVersion = null;
    CardType cardType = CardType.UnknownCard;
    int totalMemory = 0;
    int maxLength = 0;
    private boolean checkEnabled = true;
    int pageOffset = 0;
    int lockOffset = 0;
    int configPage = 0;
    int authBlock = 0;
    int pageSize = 0;
    int readKeyBlock = 0;
    String tagName = "";

    private static final byte[] COMMAND_READ_ID = new byte[] { (byte) 0xC2, (byte) 0xFF };

    UltralightBaseModule( ReaderSession session){
        if(session == null){
            throw new NullPointerException("session is null!");
        } else{
            this.session = session;
            pageOffset = 0;
            lockOffset = 15;
            configPage = 2;
            authBlock = 15;
            pageSize = 4;
            readKeyBlock = 15;
            maxLength = 48;
            totalMemory = 64;
            cardType = CardType.Ultralight;
            tagName = "";

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session getReader() {
        return this.session.getReader().getSession();
    }

    /**
     * Get the Unique Id from the Ultralight Tag
     *
     * @return byte Array containing the UID
     */
    public byte[] getUid() {
        return this.getReader().getTagInfo().uid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CardType getCardType() {
        return this.cardType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMemorySize() {
        this.session.getLogger().log(LogLevel.DEBUG, "Ultralight", "Get Total Memory");
        this.session.getLogger().log(LogLevel.DEBUG, "Ultralight","" + "Total Memory Size: " + this.totalMemory);
        return this.totalMemory;
    }

}
