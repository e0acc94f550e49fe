/*
 * Holds one trusted device entry. All string fields start out empty and the id starts at zero.
 */
package com.velnenor.xperiatransfer.libsics;

public class SiCSTrustedDevice {

    public long deviceId;
    public String name;
    public String type;
    public String description;

    SiCSTrustedDevice() {

        deviceId = 0;
        name = "";
        type = "";
        description = "";
    }
}
