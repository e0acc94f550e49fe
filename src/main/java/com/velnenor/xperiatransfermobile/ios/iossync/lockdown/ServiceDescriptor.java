package com.velnenor.xperiatransfermobile.ios.iossync.lockdown;

/**
 * The <code>ServiceDescriptor</code> describes a iOS device service type.
 *
 */
public class ServiceDescriptor {

    private int mPort;
    private boolean mEnableSessionSsl;

    /**
     * Create a new descriptor with its values.
     * 
     * @param port the port used.
     * @param enableSessionSsl SSL flag
     */
    public ServiceDescriptor(int port, boolean enableSessionSsl) {
        mPort = port;
        mEnableSessionSsl = enableSessionSsl;
    }

    /**
     * Get the port.
     * 
     * @return the port.
     */
    public int getPort() {
        return mPort;
    }

    /**
     * Get the SSL flag.
     *
     * @return the SSL flag.
     */
    public boolean isEnableSessionSsl() {
        return mEnableSessionSsl;
    }
}
