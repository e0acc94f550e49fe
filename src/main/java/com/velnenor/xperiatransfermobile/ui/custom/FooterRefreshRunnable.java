package com.velnenor.xperiatransfermobile.ui.custom;

/* package */ class FooterRefreshRunnable implements Runnable {
    /**
     * Refreshes the scroll hint for the list.
     */
    final ContentList list;

    /* package */ FooterRefreshRunnable(ContentList list) {
        this.list = list;
    }

    /**
     * Shows the scroll arrow if the list can still scroll down.
     */
    @Override
    public void run() {
        // The arrow is only ever shown here, never hidden.
        if (list.canScrollDown()) {
            list.showScrollArrow();
        }
    }
}
