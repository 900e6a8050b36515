// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

/** The transaction as the kernel ends or sends it online. acType: 0 AAC, 1 TC, 2 ARQC. */
public class TransData {

    int acType;
    byte cid;
    int flowType;
    byte cvm;
    byte[] pan = new byte[0];
    byte panSn;
    byte panSnFlag;
    byte[] expiry = new byte[0];
    byte balanceFlag;
    byte[] balance = new byte[0];
    byte[] eciac = new byte[0];
    byte eciacFlag;
    byte[] scriptResult = new byte[0];
    byte[] tlvData = new byte[0];
    byte[] msdt1Data = new byte[0];
    byte[] msdt2Data = new byte[0];

    public int getACType() {
        return acType;
    }

    public byte getCID() {
        return cid;
    }

    public int getFlowType() {
        return flowType;
    }

    /** The verification left to the terminal: 0 none, 2 online PIN, 3 signature. */
    public byte getCVM() {
        return cvm;
    }

    public byte[] getPAN() {
        return pan;
    }

    public byte getPanSn() {
        return panSn;
    }

    public byte getPanSnFlag() {
        return panSnFlag;
    }

    public byte[] getExpiry() {
        return expiry;
    }

    public byte getBalanceFlag() {
        return balanceFlag;
    }

    public byte[] getBalance() {
        return balance;
    }

    public byte[] getECIAC() {
        return eciac;
    }

    public byte getECIACFlag() {
        return eciacFlag;
    }

    public byte[] getScriptResult() {
        return scriptResult;
    }

    public byte[] getTLVData() {
        return tlvData;
    }

    public byte[] getMSDT1Data() {
        return msdt1Data;
    }

    public byte[] getMSDT2Data() {
        return msdt2Data;
    }
}
