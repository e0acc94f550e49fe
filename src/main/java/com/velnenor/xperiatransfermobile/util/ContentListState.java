package com.velnenor.xperiatransfermobile.util;

/**
 * State for the list
 */
public enum ContentListState {

    /** When current transfer is in progress */
    TRANSFER(0),

    /** When current transfer has finished */
    COMPLETE(1);

    /**
     * Integer id used by fromId to map back to a state.
     */
    private int mId;

    ContentListState(int id) {
        mId = id;
    }

    /**
     * Gets the state corresponding to the given int
     *
     * @param id the int with the corresponding state
     * @return the enum corresponding to the int, or TRANSFER if none matches
     */
    public static ContentListState fromId(int id) {
        for (ContentListState state : ContentListState.values()) {
            if (state.mId == id) {
                return state;
            }
        }
        // Unknown ids fall back to TRANSFER instead of null, so fromId(5) returns TRANSFER.
        return TRANSFER;
    }
}
