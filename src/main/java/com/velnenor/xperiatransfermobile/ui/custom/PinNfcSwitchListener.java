package com.velnenor.xperiatransfermobile.ui.custom;

/**
 * Switches the pairing method when the PIN/NFC switch moves. Option A is PIN, option B is NFC.
 */
class PinNfcSwitchListener implements SelectionListener {

    final WifiPairActivityBase activity;

    PinNfcSwitchListener(WifiPairActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(boolean optionASelected) {
        activity.switchPairingMode(!optionASelected);
    }
}
