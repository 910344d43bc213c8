/*
 * Checked exception that carries a BleErrorEnum's message and numeric code.
 */
package com.ralvelor.blelib;

import com.ralvelor.blelib.error.BleErrorEnum;

public final class BleException extends Exception {

  private final int errorCode;

  public BleException(BleErrorEnum error) {
    super(error.getMessage());
    this.errorCode = error.getCode();
  }

  public int getErrorCode() {
    return this.errorCode;
  }
}
