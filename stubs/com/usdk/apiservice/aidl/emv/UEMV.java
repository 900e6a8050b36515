// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The EMV kernel. Tags and TLV lists are upper-case hex; getTLV answers a tag's value, or "" when
 * there is none.
 */
public interface UEMV {

    void startEMV(Bundle params, EMVEventHandler handler) throws RemoteException;

    void stopEMV() throws RemoteException;

    /** action 1 adds the AID for the given kernel. */
    void manageAIDEx(int action, String aid, boolean partialMatch, int kernelId) throws RemoteException;

    /** action 3 with a null AID clears every AID. */
    void manageAID(int action, String aid, boolean partialMatch) throws RemoteException;

    /** action 1 adds a revoked certificate, 3 with null clears them. */
    void manageRecCert(int action, RecoverCert cert) throws RemoteException;

    String getTLV(String tag) throws RemoteException;

    int setTLV(int kernelId, String tag, String value) throws RemoteException;

    int setTLVList(int kernelId, String tlvList) throws RemoteException;

    /** which: 1 DDOL, 2 TDOL. */
    int setDOL(int which, String dol) throws RemoteException;

    int setCAPubKey(CAPublicKey key) throws RemoteException;

    /** Answers the event the kernel waits on, with a TLV list or null. */
    void responseEvent(String tlvList) throws RemoteException;

    /** params keys: supportMagCard, supportICCard, supportRFCard (and reading options); timeout 0: none. */
    void searchCard(Bundle params, int timeout, SearchCardListener listener) throws RemoteException;

    /** Lets the kernel go on with the card the search found. */
    void respondCard() throws RemoteException;

    void stopSearch() throws RemoteException;

    void halt() throws RemoteException;

    abstract class Stub extends Binder implements UEMV {

        public static UEMV asInterface(IBinder binder) {
            // A binder that is not itself a UEMV gives null here; AIDL-generated asInterface wraps
            // a remote binder in a proxy.
            return binder instanceof UEMV ? (UEMV) binder : null;
        }
    }
}
