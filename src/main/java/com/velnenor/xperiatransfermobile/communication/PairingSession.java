package com.velnenor.xperiatransfermobile.communication;

import com.velnenor.xperiatransfermobile.communication.pairing.PairingMethod;

/**
 * The pairing state the application keeps across the pairing screens: the chosen pairing method
 * and whether a pairing attempt is running.
 */
public class PairingSession {

    private PairingMethod pairingMethod = PairingMethod.NOT_SELECTED;

    private boolean active;

    public void setPairingMethod(PairingMethod pairingMethod) {
        this.pairingMethod = pairingMethod;
    }

    public boolean isNfcPairing() {
        return pairingMethod == PairingMethod.NFC;
    }

    /**
     * Option A of the PIN/NFC switch is PIN pairing, so any method but NFC selects it.
     */
    public boolean isOptionASelected() {
        return pairingMethod != PairingMethod.NFC;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
