package com.velnenor.xperiatransfermobile.content;

/**
 * Told when the pairing finds the other phone or loses it.
 */
public interface PairingListener {

    void onPeerFound();

    void onPeerLost();
}
