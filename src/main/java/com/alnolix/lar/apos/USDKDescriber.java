/*
 * Formats USDK EMV and pinpad result objects as single-line bracketed strings for logging. The US
 * locale keeps digits and separators the same on every device. Byte arrays become hex through
 * BytesUtil. The PAN, TLV data and magstripe track fields go through one shared SecureMode masker
 * before they are formatted. describeCVM turns the CVM code byte into a label for both the
 * CVMMethod and TransData formatters.
 */
package com.alnolix.lar.apos;

import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.secure.SecureMode;
import com.usdk.apiservice.aidl.emv.CVMMethod;
import com.usdk.apiservice.aidl.emv.CardRecord;
import com.usdk.apiservice.aidl.emv.FinalData;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.pinpad.PinVerifyResult;

import java.util.Locale;

public class USDKDescriber {

    /**
     * Built once when the class loads and shared by all the static formatters; protect() is always
     * called with true here.
     */
    private static SecureMode masker = SecureMode.build();

    public static String describeObject(CVMMethod value) {
        // The CVM byte is decoded to a label, the certificate type is printed as returned, and the
        // certificate number is printed as hex.
        return String.format(Locale.US, "[cvm: %s, pinTimes: %d, certType: %s, certNo: %s]", describeCVM(value.getCVM()), value.getPINTimes(), value.getCertType(), BytesUtil.bytes2HexString(value.getCertNo()));
    }

    /**
     * Only the PAN is masked here; the AID, expiry and other byte fields print as plain hex. The
     * public key index goes through Integer.toHexString without zero padding, so an index of 10
     * prints as "a".
     */
    public static String describeObject(CardRecord value) {
        return String.format(
                Locale.US,
                "[flow: %d, aid: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, algo: %d, pkIndex: %s, eciac: %s, sf11: %d, rfu: %s]",
                value.getFlowType(),
                BytesUtil.bytes2HexString(value.getAID()),
                masker.protect(BytesUtil.bytes2HexString(value.getPan()), true),
                value.getPanSN(),
                value.getPanSNFlag(),
                BytesUtil.bytes2HexString(value.getExpiry()),
                value.getAlgorithmID(),
                Integer.toHexString(value.getPubKIndex()),
                BytesUtil.bytes2HexString(value.getECIAC()),
                value.getSFI11(),
                BytesUtil.bytes2HexString(value.getRFU()));
    }

    /**
     * The AC type and CID are printed in hex without zero padding, so a CID of 0x08 shows as "8".
     * The TLV and magstripe track data, which hold the PAN, are masked like the PAN.
     */
    public static String describeObject(TransData value) {
        // The CVM byte is decoded to a label, while the balance, expiry and script results print
        // as unmasked hex.
        return String.format(
                Locale.US,
                "[acType: %s, cid: %s, flow: %d, cvm: %s, pan: %s, panSN: %d, panSNFlag: %d, expiry: %s, balanceFlag: %d, balance: %s, eciac: %s, eciacFlag: %d, scriptResults: %s, tlvData: %s, msdt1: %s, msdt2: %s]",
                Integer.toHexString(value.getACType()),
                Integer.toHexString(value.getCID()),
                value.getFlowType(),
                describeCVM(value.getCVM()),
                masker.protect(BytesUtil.bytes2HexString(value.getPAN()), true),
                value.getPanSn(),
                value.getPanSnFlag(),
                BytesUtil.bytes2HexString(value.getExpiry()),
                value.getBalanceFlag(),
                BytesUtil.bytes2HexString(value.getBalance()),
                BytesUtil.bytes2HexString(value.getECIAC()),
                value.getECIACFlag(),
                BytesUtil.bytes2HexString(value.getScriptResult()),
                masker.protect(BytesUtil.bytes2HexString(value.getTLVData()), true),
                masker.protect(BytesUtil.bytes2HexString(value.getMSDT1Data()), true),
                masker.protect(BytesUtil.bytes2HexString(value.getMSDT2Data()), true));
    }

    /**
     * Prints the AID and PID as hex and the kernel ID in decimal.
     */
    public static String describeObject(FinalData value) {
        return String.format(Locale.US, "[aid: %s, pid: %s, kernel: %d]", BytesUtil.bytes2HexString(value.getAID()), BytesUtil.bytes2HexString(value.getPID()), value.getKernelID());
    }

    /**
     * All three values are hex without padding, so a status byte of 0 prints as "0", not "00".
     */
    public static String describeObject(PinVerifyResult value) {
        return String.format(Locale.US, "[APDU: %s, SW1: %s, SW2: %s]", Integer.toHexString(value.getAPDURet()), Integer.toHexString(value.getSW1()), Integer.toHexString(value.getSW2()));
    }

    /**
     * Maps the CVM code byte to a readable label. Only the nine listed codes are known; any other
     * value, such as 0x07, returns "Unknown" instead of throwing, so raw device values can be
     * logged without checking them first.
     */
    public static String describeCVM(byte cvm) {
        switch (cvm) {
            case 0x00:
                return "No CVM";
            case 0x01:
                return "Offline PIN";
            case 0x02:
                return "Online PIN";
            case 0x03:
                return "Signature";
            case 0x04:
                return "Online PIN and signature";
            case 0x05:
                return "Consumer Device Verification (qVSDC)";
            case 0x06:
                return "Confirmation Code Verified (PayPass)";
            case 0x11:
                return "Certificate Verification";
            case 0x21:
                return "The PIN of electronic cash recharge";
            default:
                return "Unknown";
        }
    }
}
