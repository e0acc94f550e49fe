/*
 * Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.ContainerHolder (not served
 * on Maven Central). Holds one empty container.
 */
package com.google.android.gms.tagmanager;

public class ContainerHolder {
    private final Container container = new Container();

    public Container getContainer() {
        return container;
    }
}
