/*
 * Selection flag plus start and stop hooks for the entries a ContentGroup counts and selects.
 */
package com.velnenor.xperiatransfermobile.content;

public abstract class SelectableItem {

    protected boolean selected;
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public abstract void start();
    public abstract void stop();
}
