package com.ralvelor.b.ultralight;

import com.ralvelor.b.api.CardInfo;
import com.ralvelor.b.api.Session;

/**
 * Common interface for Mifare Ultralight Tag Modules
 */
public interface TagModule extends CardInfo {

    /**
     * Get the session of the underlying reader.
     *
     * @return {@link Session}
     */
    Session getReader();

  }
