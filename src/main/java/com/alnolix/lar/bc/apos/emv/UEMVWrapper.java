/*
 * Wraps the EMV kernel service from DeviceHelper: it loads contact and contactless AIDs and
 * revoked certificates into it, starts a transaction with a caller's event handler, and reads tags
 * back as a TLV string. Tag reads fall back to a per-instance cache that feedTag fills only for
 * tags the kernel reports as empty, so getTLV and processTags see fed values only while the kernel
 * has none. A static block picks the DPAS flow type numbers from the device build, and processTags
 * uses the chosen FLOW_EMV_DPAS to decide when to adjust tag 95.
 */
package com.alnolix.lar.bc.apos.emv;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.common.emv.EMVTools;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.TLVData;
import com.alnolix.lar.larlib.TLVDataList;
import com.usdk.apiservice.aidl.emv.EMVEventHandler;
import com.usdk.apiservice.aidl.emv.RecoverCert;
import com.usdk.apiservice.aidl.emv.TransData;
import com.usdk.apiservice.aidl.emv.UEMV;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UEMVWrapper {

    private static final Logger LOG = LoggerFactory.getLogger("UEMVWrapper");

    private final Map<String, String> cache;{
        cache = new HashMap<String, String>();
    }

    public final UEMV emv;{
        emv = DeviceHelper.me().getEMV();
    }

    public static final int FLOW_EMV = 0x01;
    public static final int FLOW_MS_MSD = 0x13;
    public static final int FLOW_MS_MSD_LEGACY = 0x14;
    public static final int FLOW_EMV_QVSDC = 0x21;
    public static final int FLOW_MS_M_STRIPE = 0x32; // mag stripe
    public static final int FLOW_EMV_M_CHIP = 0x31;

    public static final int FLOW_MS_EXPPAY_CARD = 0x41;
    public static final int FLOW_EMV_EXPPAY_CARD = 0x42;
    public static final int FLOW_MS_EXPPAY_MOBILE = 0x43;
    public static final int FLOW_EMV_EXPPAY_MOBILE = 0x44;
    /**
     * Not final, because the static block below swaps their values depending on the device build.
     */
    public static int FLOW_EMV_DPAS;
    public static int FLOW_MS_DPAS;

    static{
        // Compared part by part, so "4.10.0" is newer than "4.6.60"; an empty build (none read)
        // counts as older.
        int compare = compareBuild(DeviceHelper.me().build(), "4.6.60");
        if(compare < 0){
            FLOW_EMV_DPAS = 0x51;
            FLOW_MS_DPAS = 0x52;
        }else{
            FLOW_EMV_DPAS = 0x52;
            FLOW_MS_DPAS = 0x51;
        }
    }

    /**
     * Compares dot-separated versions part by part: as numbers where both parts are digits,
     * otherwise as text. A missing part counts as "0".
     */
    private static int compareBuild(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            // The 18-digit limit keeps parseLong within range; longer or non-digit parts compare
            // as text. So "4.6" against "4.6.60" pads to "0" vs "60" and returns negative, while
            // "4.6a" vs "4.6.60" compares "6a" with "6" as text, which is positive.
            int c = p.matches("[0-9]{1,18}") && q.matches("[0-9]{1,18}")
                    ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public void startEMV(EMVEventHandler handler) throws RemoteException {
        Bundle params = new Bundle();
        try {
            // The parameter bundle is always empty; the error is logged and rethrown for the
            // caller.
            emv.startEMV(params, handler);
        } catch (RemoteException e) {
            LOG.error("processTags: ", e);
            throw e;
        }
    }


    public void submitCless(List<ContentValues> list) {
        LOG.debug("Submitting Cless AIDs");
        
        for (ContentValues aid : list) {
            LOG.trace("aid: {}", aid);
            String ctlsmode = aid.getAsString("CTLSMODE");
            String aidval = aid.getAsString("AID");
            try {
				// Each CTLSMODE pair maps to the same last argument of manageAIDEx, and unlisted
				// modes are skipped. One AID failing is logged without stopping the rest. ctlsmode
				// must not be null, since switching on a null String throws NullPointerException,
				// which the RemoteException catch does not handle.
				switch (ctlsmode) {
				    case "1":
				    case "2":
				        emv.manageAIDEx(1, aidval, true, 3);
				        break;
				    case "3":
				    case "4":
				        emv.manageAIDEx(1, aidval, true, 2);
				        break;
				    case "5":
				    case "6":
				        emv.manageAIDEx(1, aidval, true, 4);
				        break;
				    case "8":
				    case "9":
				        emv.manageAIDEx(1, aidval, true, 6);
				        break;
                    default:
                        // ignore
				}
			} catch (RemoteException e) {
				LOG.error("UEMVWrapper.submitCless (problem add {}): {}", aid, e);
			}
        }
    }

    public void submitEMV(List<ContentValues> aids) {
        LOG.debug("Submitting AIDs");
        for (ContentValues aid : aids) {
            LOG.trace("aid: {}", aid);
            String aidval = aid.getAsString("AID");
            try {
                emv.manageAIDEx(1, aidval, true, 0);
            } catch (RemoteException e) {
                LOG.error("UEMVWrapper.submitEMV (problem add {}): {}", aid, e);
            }
        }
        
        try {
            // register the dummy AID
            emv.manageAIDEx(1, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", true, 0);
        } catch (RemoteException e) {
            LOG.error("UEMVWrapper.submitEMV (problem add dummy): {}", e);
        }
    }

    public void submitRevokedCertificates(List<ContentValues> recoveredCerts) {
        LOG.debug("Submitting Certificates");
        for (ContentValues cert : recoveredCerts) {
            LOG.trace("cert: {}", cert);

            RecoverCert recoverCert = new RecoverCert();
            
            
    		try {
	    		// CAPKIDX is parsed as hex and narrowed to a byte, so "F1" becomes 241 and then
	    		// -15. Any parse failure skips this certificate before manageRecCert is called.
	    		byte index = (byte)Integer.parseInt(cert.getAsString("CAPKIDX"), 16);
	    		byte[] rid = BytesUtil.hexString2Bytes(cert.getAsString("RID"));
	    		byte[] sn =  BytesUtil.hexString2Bytes(cert.getAsString("CERTSN"));

				recoverCert.setIndex(index);
				recoverCert.setRID(rid);
				recoverCert.setSN(sn);
    		} catch (Exception e) {
				LOG.error("UEMVWrapper.submitRevokedCertificates (problem add {}): {}", cert, e);
    			continue;
			} 

			try {
            	emv.manageRecCert(1, recoverCert);
            } catch (RemoteException e) {
                LOG.error("UEMVWrapper.submitRevokedCertificates (problem add Rec Cert): ", e);
            }
        }
    }

    public String processTags(List<String> tags) {
        return processTags(tags, null);
    }

    public String processTags(List<String> tags, TransData transData) {
        TLVDataList tlvDataList = new TLVDataList();
        String resultTLV = "";
        if (tags != null && !tags.isEmpty()) {
            try {
                String fetchTlv;
                for (String tag : tags) {
                    fetchTlv = getTLV(tag);
                    if (fetchTlv == null || fetchTlv.length() == 0) {
                        continue;
                        // skip missing tag
                    }
                    // The fetched string is treated as the hex value bytes, which TLVData.fromData
                    // then pairs with the tag.
                    byte[] valueb = BytesUtil.hexString2Bytes(fetchTlv);
                    // workaround for DPAS: on AC type 2, set bit 8 of byte 1 of tag 95
                    if(transData!=null && transData.getFlowType() == FLOW_EMV_DPAS && tag.equals("95") 
                    		&& transData.getACType() == 2) {
                    	valueb[EMVTools.BYTE_1] |= EMVTools.BIT_8;
                    }
                    // end of workaround
                    TLVData tlvData = TLVData.fromData(tag, valueb);

                    // Values that come out zero length are left out of the result.
                    if (tlvData.getLength() != 0) {
                        tlvDataList.addTLV(tlvData);
                    }
                }
                if(tlvDataList.size() != 0) {
                	// returns all TLV Data
                	resultTLV = tlvDataList.toString();
                }
            } catch (RemoteException e) {
                LOG.error("processTags: ", e);
                return null;
            }
        }
        // Returns an empty string when tags is null or empty or when no tag had a value. Returns
        // null only when a kernel read throws, which abandons the tags already collected.
        return resultTLV;
    }

    public String getTLV(String tag) throws RemoteException {
        String tlv = emv.getTLV(tag);
        // The cache is consulted only when the kernel returns an empty string, so the kernel's
        // value always wins once it has one.
        if (tlv.isEmpty()) {
            // look in the cache
            if (cache.containsKey(tag)) {
                tlv = cache.get(tag);
            }
        }
        return tlv;
    }


    public void feedTag(String tag, String data) {
        try {
            String tlv = emv.getTLV(tag);
            // A value is cached only while the kernel has none for the tag; errors reading the tag
            // are logged and the data is dropped.
            if (tlv.isEmpty()) {
                cache.put(tag,data);
            }
        } catch (RemoteException e) {
            LOG.error("feedTag: ",e);
        }
    }

}
