// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.emv;

import android.os.RemoteException;

import java.util.List;

/** The kernel's events; most wait for UEMV.responseEvent (onWaitCard for respondCard). */
public interface EMVEventHandler {

    void onInitEMV() throws RemoteException;

    /** waitType 0: first search for a card. */
    void onWaitCard(int waitType) throws RemoteException;

    void onCardChecked(int cardType) throws RemoteException;

    void onAppSelect(boolean firstTime, List<CandidateAID> candidates) throws RemoteException;

    void onFinalSelect(FinalData finalData) throws RemoteException;

    void onReadRecord(CardRecord cardRecord) throws RemoteException;

    void onCardHolderVerify(CVMMethod cvm) throws RemoteException;

    void onOnlineProcess(TransData transData) throws RemoteException;

    void onEndProcess(int result, TransData transData) throws RemoteException;

    void onVerifyOfflinePin(int pinType, byte[] pinSrc, CAPublicKey key, OfflinePinVerifyResult result) throws RemoteException;

    void onSendOut(int id, byte[] toTag) throws RemoteException;

    void onObtainData(int id, byte[] fromTag) throws RemoteException;

    /**
     * Unlike a generated AIDL stub, this one does not extend Binder.
     */
    abstract class Stub implements EMVEventHandler {
    }
}
