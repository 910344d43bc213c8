package com.ralvelor.b.plusev1;

import com.ralvelor.b.plusev1.PlusEV1Module.StatusWord;

import java.util.HashMap;

final class ResponseCodes {

  private static HashMap statusWordDescriptions = new HashMap();

  static {
    statusWordDescriptions.put(new StatusWord((byte) 0x62, (byte) 0x82), "End of file reached before reading Le bytes");
    statusWordDescriptions.put(new StatusWord((byte) 0x65, (byte) 0x81), "Memory failure (unsuccessful updating)");
    statusWordDescriptions.put(new StatusWord((byte) 0x67, (byte) 0x00), "Wrong length");
    statusWordDescriptions.put(new StatusWord((byte) 0x69, (byte) 0x82), "File access not allowed");
    statusWordDescriptions.put(new StatusWord((byte) 0x69, (byte) 0x85), "File empty / Access conditions not satisfied");
    statusWordDescriptions.put(new StatusWord((byte) 0x6A, (byte) 0x82), "Wrong parameters P1 and/or P2 / Application not found / File not found");
    statusWordDescriptions.put(new StatusWord((byte) 0x6A, (byte) 0x86), "Wrong parameters P1 and/or P2 / File not found");
    statusWordDescriptions.put(new StatusWord((byte) 0x6A, (byte) 0x87), "Wrong parameters Lc inconsistent with P1-P2");
    statusWordDescriptions.put(new StatusWord((byte) 0x6B, (byte) 0x00), "Wrong parameters P1 and/or P2 / Wrong length");
    statusWordDescriptions.put(new StatusWord((byte) 0x6C, (byte) 0x00), "File not found / Wrong Le field");
    statusWordDescriptions.put(new StatusWord((byte) 0x6D, (byte) 0x00), "Instruction not supported");
    statusWordDescriptions.put(new StatusWord((byte) 0x6E, (byte) 0x00), "Wrong CLA");
    statusWordDescriptions.put(new StatusWord((byte) 0x6F, (byte) 0x00), "No precise diagnostics");
    statusWordDescriptions.put(new StatusWord((byte) 0x90, (byte) 0x00), "Correct execution");

  }

  private static byte notAck1 = 0x01;
  private static byte notAck4 = 0x04;
  private static byte notAck5 = 0x05;
  private static byte ackIso3 = 0x0a;

  static byte ackIso4 = (byte) 0x90;

  private static byte authError = 0x06;
  private static byte commandOverflowError = 0x07;
  private static byte macError = 0x08;
  static byte blockNumberError = 0x09;
  private static byte extensionError = 0x0a;
  private static byte invalidCommandError = 0x0b;
  private static byte formatError = 0x0c;
  private static byte genericError = 0x0f;

  static HashMap codeDescriptions = new HashMap();
  static {
    codeDescriptions.put((byte) 0x00, "Not Acknowledge 0");
    codeDescriptions.put(notAck1, "Not Acknowledge 1");
    codeDescriptions.put(notAck4, "Not Acknowledge 4");
    codeDescriptions.put(notAck5, "Not Acknowledge 5");
    codeDescriptions.put(ackIso3, "Acknowledge ISO3");
    codeDescriptions.put(ackIso4, "Acknowledge ISO4");

    codeDescriptions.put(authError, "Authentication Error");
    codeDescriptions.put(commandOverflowError, "Command Overflow Error");
    codeDescriptions.put(macError, "MAC Error");
    codeDescriptions.put(blockNumberError, "Blocknumber Error");
    codeDescriptions.put(extensionError, "Extension Error");
    codeDescriptions.put(invalidCommandError, "Invalid Command Error");
    codeDescriptions.put(formatError, "Format Error");
    codeDescriptions.put(genericError, "Generic Error");

  }

}
