/*
 * Contract for card access: key A/B sector authentication, UID, block reads and a Session.
 */
package com.ralvelor.mifare;

import com.ralvelor.b.api.CardInfo;
import com.ralvelor.b.api.Session;

public interface MifareTag extends CardInfo {
	
	public void authenticateSectorA(int sector, byte[] key);

	public void authenticateSectorB(int sector, byte[] key);

	public byte[] getUid();

	public byte[] readBlock(int blockIndex);

	public Session getConnection();

}
