/*
 * Enumerates the contactless card families the NFC layer can name, including an UnknownCard entry.
 * Each constant carries a short display name and a full name. Some variants share a display name,
 * such as the Ultralight EV1, NTAG I2C, NTAG I2C Plus and Ultralight Nano pairs. These differ only
 * in the full name, which adds a capacity or a bracketed part code.
 */
package com.ralvelor.nfc;

public enum CardType
{
  DESFireEV1("DESFire EV1", "DESFire EV1"), 
  DESFireEV2("DESFire EV2", "DESFire EV2"), 
  Ultralight("Ultralight", "Ultralight"), 
  UltralightC("Ultralight C", "Ultralight C"), 
  UltralightEV1_11("Ultralight EV1", "Ultralight EV1 [MF0UL11]"), 
  UltralightEV1_21("Ultralight EV1", "Ultralight EV1 [MF0UL21]"), 
  NTag203X("NTAG 203x", "NTAG 203x"), 
  NTag210("NTAG 210", "NTAG 210"), 
  NTag210u("NTAG 210u", "NTAG 210u"), 
  NTag213("NTAG 213", "NTAG 213"), 
  NTag212("NTAG 212", "NTAG 212"), 
  NTag215("NTAG 215", "NTAG 215"), 
  NTag216("NTAG 216", "NTAG 216"), 
  NTag213F("NTAG 213F", "NTAG 213F"), 
  NTag216F("NTAG 216F", "NTAG 216F"), 
  NTagI2C1K("NTAG I2C", "NTAG I2C 1K"), 
  NTagI2C2K("NTAG I2C", "NTAG I2C 2K"), 
  NTagI2CPlus1K("NTAG I2C Plus", "NTAG I2C Plus 1K"), 
  NTagI2CPlus2K("NTAG I2C Plus", "NTAG I2C Plus 2K"), 
  UnknownCard("Unknown Card", "Unknown Card"), 
  MIFAREClassic("MIFARE Classic", "MIFARE Classic"), 
  MIFAREClassicEV1("MIFARE Classic EV1", "MIFARE Classic EV1"), 
  ICodeSLI("ICODE SLI", "ICODE SLI"), 
  ICodeSLIL("ICODE SLIL", "ICODE SLIL"), 
  ICodeSLIS("ICODE SLIS", "ICODE SLIS"), 
  ICodeSLIX("ICODE SLIX", "ICODE SLIX"), 
  ICodeSLIX2("ICODE SLIX2", "ICODE SLIX2"), 
  ICodeSLIXL("ICODE SLIXL", "ICODE SLIXL"), 
  ICodeSLIXS("ICODE SLIXS", "ICODE SLIXS"), 
  ICodeDNA("ICODE DNA", "ICODE DNA"), 
  PlusSL3("Plus SL3", "Plus SL3"), 
  PlusSL0("Plus SL0", "Plus SL0"), 
  PlusSL1("Plus SL1", "Plus SL1"), 
  PlusEV1SL3("PlusEV1 SL3", "PlusEV1 SL3"), 
  PlusEV1SL0("PlusEV1 SL0", "PlusEV1 SL0"), 
  PlusEV1SL1("PlusEV1 SL1", "PlusEV1 SL1"), 
  UltralightNano_40("Ultralight Nano", "Ultralight Nano [MF0UN00]"), 
  UltralightNano_48("Ultralight Nano", "Ultralight Nano [MF0UN10]");

  /**
   * Short name shared by related variants.
   */
  private String displayName = "";
  /**
   * Name that tells variants apart; it equals displayName for most constants.
   */
  private String fullName = "";

  /**
   * Both fields are set here for every constant, so the empty-string initializers are always
   * overwritten.
   */
  private CardType(String name, String full)
  {
      this.displayName = name;
      this.fullName = full;
  }
}
