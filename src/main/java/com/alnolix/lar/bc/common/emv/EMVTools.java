/*
 * Derives terminal configuration byte arrays from a 3-byte terminal capabilities value: one 8-byte
 * risk-management value and two 4-byte contactless values. Each method starts from a fixed pattern
 * and sets bits according to tests on the second capabilities byte, made through BytesUtil.isSet.
 * A boolean argument then sets or clears one further bit.
 */
package com.alnolix.lar.bc.common.emv;

import com.alnolix.lar.larlib.BytesUtil;

public class EMVTools {

  /**
   * Zero-based indexes into the arrays, so BYTE_1 is element 0.
   */
  public static byte BYTE_1 = 0;
  public static byte BYTE_2 = 1;
  public static byte BYTE_3 = 2;
  public static byte BYTE_4 = 3;

  /**
   * Single-bit masks, where BIT_8 is the high bit 0x80 and BIT_1 is 0x01.
   */
  public static byte BIT_8 = (byte) 0x80;
  public static byte BIT_7 = 0x40;
  public static byte BIT_6 = 0x20;
  public static byte BIT_5 = 0x10;
  public static byte BIT_4 = 0x08;
  public static byte BIT_3 = 0x04;
  public static byte BIT_2 = 0x02;
  public static byte BIT_1 = 0x01;

  public static byte[] terminalRiskManagementData(byte[] terminalCapabilities, boolean nationalCheck) {
    // Starts as all zeros, so only the branches below set bits.
    byte[] trmd = new byte[8];
    if (null == terminalCapabilities || terminalCapabilities.length != 3) {
      throw new IllegalArgumentException("Invalid Terminal Capabilities");
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 8)) {
      trmd[BYTE_2] |= BIT_2;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 7)) {
      trmd[BYTE_1] |= BIT_7;
      trmd[BYTE_2] |= BIT_7;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 6)) {
      trmd[BYTE_1] |= BIT_6;
      trmd[BYTE_2] |= BIT_6;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 5)) {
      trmd[BYTE_2] |= BIT_5;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 4)) {
      trmd[BYTE_1] |= BIT_4;
      trmd[BYTE_2] |= BIT_4;
    }
    // Always set, so byte 1 is never zero. Example: if only the bit-7 test passes and
    // nationalCheck is true, the result is 44 40 80 00 00 00 00 00.
    trmd[BYTE_1] |= BIT_3;
    if(nationalCheck) {
      trmd[BYTE_3] |= BIT_8;
    }
    return trmd;
  }

  public static byte[] terminalTransactionQualifiers(byte[] terminalCapabilities, boolean nis) {
    // Unlike the method above, this one does not check its argument: null throws
    // NullPointerException, and an array shorter than two bytes throws
    // ArrayIndexOutOfBoundsException.
    byte[] ttq = new byte[]{(byte) 0xB0, 0x00, 0x40, 0x00};
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 7)) {
      ttq[BYTE_1] |= BIT_3;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 6)) {
      ttq[BYTE_1] |= BIT_2;
    }
    // Always set, so byte 3 always ends as 0xC0. Example: nis true with only the bit-7 test
    // passing gives 34 00 C0 00.
    ttq[BYTE_3] |= BIT_8;
    if(nis) {
      ttq[BYTE_1] &= ~BIT_8;
    }
    return ttq;
  }

  public static byte[] terminalContactlessCapabilities(byte[] terminalCapabilities, boolean nis) {
    byte[] tcc = new byte[]{(byte) 0xD8, (byte) 0x80, 0x40, 0x00};

    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 8)) {
      tcc[BYTE_2] |= BIT_5;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 7)) {
      tcc[BYTE_2] |= BIT_7;
    }
    if (BytesUtil.isSet(terminalCapabilities[BYTE_2], 6)) {
      tcc[BYTE_2] |= BIT_6;
    }
    if(nis) {
      // Clears 0x40 from 0xD8, leaving 0x98.
      tcc[BYTE_1] &= ~BIT_7;
    }
    return tcc;
  }
}
