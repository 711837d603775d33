// Device found by the LAN scan replacement: its address, MAC (null if unknown) and answer time.
package com.stealthcopter.networktools.subnet;

import java.net.InetAddress;

public class Device {
    public String ip;
    public String mac;
    /** Time the device took to answer, in ms. */
    public float time;

    public Device(InetAddress address) {
        ip = address.getHostAddress();
    }
}
