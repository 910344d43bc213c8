/*
 * Enumerates how traffic is protected: ProtectionLevel pairs payload encryption with response
 * MACing, giving four combinations.
 */
package com.ralvelor.b.plusev1;

public interface CommunicationSettings extends SecurityConstants {

	enum ProtectionLevel {
		Encrypted_ResponseMACed, Encrypted_ResponseNonMACed,
		Plain_ResponseMACed, Plain_ResponseNonMACed
	}

	/**
	 * Adds command MACing to each ProtectionLevel combination, giving all eight encryption,
	 * response-MAC and command-MAC combinations.
	 */
	enum CommandResponseMode {
		Encrypted_ResponseMACed_CommandMACed,
		Encrypted_ResponseMACed_CommandNonMACed,
		Encrypted_ResponseNonMACed_CommandMACed,
		Encrypted_ResponseNonMACed_CommandNonMACed,
		Plain_ResponseMACed_CommandMACed,
		Plain_ResponseMACed_CommandNonMACed,
		Plain_ResponseNonMACed_CommandNonMACed,
		Plain_ResponseNonMACed_CommandMACed
	}

}
