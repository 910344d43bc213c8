package com.ralvelor.b.ntag;

import com.ralvelor.b.api.CardInfo;

/**
 * Extension of {@link CardInfo} common to all NTAG tag types.
 */
public interface NtagTag extends CardInfo {
}
