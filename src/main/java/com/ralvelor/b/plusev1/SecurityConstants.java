/*
 * Groups card-state enums for security level, PLUS variant and interface type; the first two
 * include UNKNOWN.
 */
package com.ralvelor.b.plusev1;

import com.ralvelor.b.api.Authenticatable;
import com.ralvelor.b.api.CardInfo;

public interface SecurityConstants extends CardInfo, Authenticatable{
	
	enum SecurityLevel{
		SL0,
		SL3,
		UNKNOWN
	}
	enum PlusMode {
		PLUS_S,
		PLUS_X,
		PLUS_SE,
		UNKNOWN
	}
	
	enum InterfaceType{
		ISO, Native
	}
}
