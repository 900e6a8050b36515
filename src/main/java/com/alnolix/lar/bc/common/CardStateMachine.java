package com.alnolix.lar.bc.common;

/**
 * States of one card transaction: get card, go on chip, finish. Each transition is made under the
 * machine's lock and then reported to the listener on the calling thread, outside the lock, since
 * the listener may wait for the kernel, which calls back into the machine.
 */
public class CardStateMachine {

    public interface CardStateMachineListener {
        void on(CardStatus old, CardStatus current);
    }

    public enum CardStatus {
        NOT_INIT, START_GET_CARD, EXPIRED, GOT_CARD, START_GO_ON_CHIP, WENT_ON_CHIP, FINISH, SUCCESS, ERROR, ABORT
    }

    public enum CardType {
        MAG, CHIP, CLESS
    }

    public enum TransType {
        ONLINE, OFFLINE
    }

    private final CardStateMachineListener listener;

    private CardStatus state = CardStatus.NOT_INIT;
    private CardType cardType;
    private TransType transType;
    private boolean waitingOnline;
    private int error;

    public CardStateMachine(CardStateMachineListener listener) {
        this.listener = listener;
    }

    /**
     * Moves to next when the current state is one of from (any state when from is empty) and
     * reports the move.
     */
    private boolean move(CardStatus next, CardStatus... from) {
        CardStatus old;
        synchronized (this) {
            // An empty from allows the move from any state; clear and abort rely on this.
            boolean allowed = from.length == 0;
            for (CardStatus s : from) {
                allowed |= s == state;
            }
            if (!allowed) {
                return false;
            }
            old = state;
            state = next;
        }
        // The lock is released first, so the state may have moved on by the time the listener
        // runs; old and next describe this move only.
        listener.on(old, next);
        return true;
    }

    private synchronized boolean finished() {
        return state == CardStatus.NOT_INIT || state == CardStatus.SUCCESS
                || state == CardStatus.ERROR || state == CardStatus.ABORT;
    }

    /**
     * Back to NOT_INIT for a new transaction; refused (false) while a get card, a resume or a
     * finish is pending.
     */
    public boolean clear() {
        synchronized (this) {
            // These states have work pending that a new transaction would cut off; every other
            // state, ended or not, may be cleared.
            if (state == CardStatus.START_GET_CARD || state == CardStatus.EXPIRED
                    || state == CardStatus.FINISH) {
                return false;
            }
            cardType = null;
            transType = null;
            waitingOnline = false;
            error = 0;
        }
        return move(CardStatus.NOT_INIT);
    }

    public boolean startGetCard() {
        return move(CardStatus.START_GET_CARD, CardStatus.NOT_INIT);
    }

    /**
     * The tables are stale: the get card waits for resume.
     */
    public void expired() {
        move(CardStatus.EXPIRED, CardStatus.START_GET_CARD);
    }

    public synchronized boolean canResume() {
        return state == CardStatus.EXPIRED;
    }

    public boolean resume() {
        return move(CardStatus.START_GET_CARD, CardStatus.EXPIRED);
    }

    public synchronized CardStatus getState() {
        return state;
    }

    public void gotCard(CardType type) {
        synchronized (this) {
            // Checked before cardType is set so that a late call cannot change the type of a card
            // already taken; move checks the state again.
            if (state != CardStatus.START_GET_CARD) {
                return;
            }
            cardType = type;
        }
        move(CardStatus.GOT_CARD, CardStatus.START_GET_CARD);
    }

    /**
     * Ends the transaction; ignored once it has ended.
     */
    public void success() {
        // NOT_INIT is not listed, so success without a started transaction is ignored.
        move(CardStatus.SUCCESS, CardStatus.START_GET_CARD, CardStatus.EXPIRED, CardStatus.GOT_CARD,
                CardStatus.START_GO_ON_CHIP, CardStatus.WENT_ON_CHIP, CardStatus.FINISH);
    }

    /**
     * Ends the transaction with code; ignored once it has ended, so only the first error counts.
     */
    public void error(int code) {
        synchronized (this) {
            // The code is kept only while the transaction runs, so a later error cannot replace
            // the first one.
            if (finished()) {
                return;
            }
            error = code;
        }
        move(CardStatus.ERROR, CardStatus.START_GET_CARD, CardStatus.EXPIRED, CardStatus.GOT_CARD,
                CardStatus.START_GO_ON_CHIP, CardStatus.WENT_ON_CHIP, CardStatus.FINISH);
    }

    public synchronized int getError() {
        return error;
    }

    public boolean startGoOnChip() {
        return move(CardStatus.START_GO_ON_CHIP, CardStatus.GOT_CARD);
    }

    public synchronized CardType getCardType() {
        return cardType;
    }

    public synchronized boolean isGettingCard() {
        return state == CardStatus.START_GET_CARD;
    }

    public synchronized boolean canGoOnChip() {
        return state == CardStatus.GOT_CARD;
    }

    public synchronized boolean isGoingChip() {
        return state == CardStatus.START_GO_ON_CHIP;
    }

    /**
     * The kernel waits for the host's answer, which finish hands over.
     */
    public synchronized void awaitOnline() {
        // Stays set until clear.
        waitingOnline = true;
    }

    public void wentOnChip(TransType type) {
        synchronized (this) {
            if (state != CardStatus.START_GO_ON_CHIP) {
                return;
            }
            transType = type;
        }
        move(CardStatus.WENT_ON_CHIP, CardStatus.START_GO_ON_CHIP);
    }

    public synchronized boolean canFinish() {
        return state == CardStatus.WENT_ON_CHIP;
    }

    public boolean finish() {
        return move(CardStatus.FINISH, CardStatus.WENT_ON_CHIP);
    }

    public synchronized boolean isWaitingOnline() {
        return waitingOnline;
    }

    public synchronized TransType getTransType() {
        return transType;
    }

    /**
     * Finishing a transaction that went online.
     */
    public synchronized boolean isOnline() {
        return state == CardStatus.FINISH && transType == TransType.ONLINE;
    }

    /**
     * @return true when a transaction was in progress
     */
    public boolean abort() {
        // Read before the move, which always succeeds and reports ABORT to the listener even when
        // nothing was pending.
        boolean pending = !finished();
        move(CardStatus.ABORT);
        return pending;
    }
}
