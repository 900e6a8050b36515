// Stand-in for the terminal's device service API (com.usdk.apiservice); not the vendor's code.
package com.usdk.apiservice.aidl.magreader;

import android.os.Bundle;

import com.usdk.apiservice.StandInDevices;

/** The magnetic reader: it reports a swipe only when a host has handed one to it. */
public class MagReaderStandIn extends UMagReader.Stub {

    private Bundle tracks;
    private volatile int search;

    /** Host: a card swiped with these tracks (null for a track not read), for the current or next search. */
    public synchronized void swipe(String track1, String track2, String track3) {
        tracks = new Bundle();
        tracks.putString("TRACK1", track1);
        tracks.putString("TRACK2", track2);
        tracks.putString("TRACK3", track3);
    }

    /** Takes the swipe no search has reported yet (keys TRACK1 to TRACK3), or null. */
    public synchronized Bundle take() {
        Bundle taken = tracks;
        tracks = null;
        return taken;
    }

    @Override
    public void setTrackType(int type) {
    }

    @Override
    public void enableTrack(int trackMask) {
    }

    @Override
    public void retainControlChar(boolean retain) {
    }

    @Override
    public void setLRCCheckEnabled(boolean enabled) {
    }

    @Override
    public void setTrackStatesChecked(boolean checked) {
    }

    @Override
    public void searchCard(int timeout, final OnSwipeListener listener) {
        final int id = ++search;
        StandInDevices.poll(() -> search == id, timeout, () -> {
            Bundle swiped = take();
            if (swiped != null) {
                listener.onSuccess(swiped);
            }
            return swiped != null;
        }, () -> {
            listener.onTimeout();
            return true;
        });
    }

    @Override
    public void stopSearch() {
        search++;
    }
}
