// Small working replacement for the LAN scan: probes every address 1..254 of the local
// address's /24 with InetAddress.isReachable on a few threads and reads MACs from /proc/net/arp.
// The system property networktools.localAddress, if set, names the local address to use.
package com.stealthcopter.networktools;

import com.stealthcopter.networktools.subnet.Device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds reachable hosts on the local /24: findDevices queues one probe per address 1..254 on a
 * ten-thread pool and returns at once, and a watcher thread calls onFinished with a copy of the
 * found list once the pool ends. Callbacks run off the caller's thread while holding this object's
 * lock. After cancel, neither onDeviceFound nor onFinished is called.
 */
public class SubnetDevices {
    public interface OnSubnetDeviceFound {
        void onDeviceFound(Device device);
        void onFinished(ArrayList<Device> devicesFound);
    }

    private static final int TIMEOUT_MS = 1000;
    private static final int THREADS = 10;

    private final String prefix;
    private final ArrayList<Device> found = new ArrayList<>();
    private ExecutorService pool;
    private boolean cancelled;

    private SubnetDevices(String prefix) {
        this.prefix = prefix;
    }

    public static SubnetDevices fromLocalAddress() throws IOException {
        InetAddress local = null;
        String named = System.getProperty("networktools.localAddress");
        if (named != null && !named.isEmpty()) {
            local = InetAddress.getByName(named);
        } else {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : nis == null ? new ArrayList<NetworkInterface>() : Collections.list(nis)) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (local == null && a instanceof Inet4Address && !a.isLoopbackAddress()) local = a;
                }
            }
        }
        if (!(local instanceof Inet4Address)) throw new SocketException("No local IPv4 address");
        byte[] b = local.getAddress();
        return new SubnetDevices((b[0] & 255) + "." + (b[1] & 255) + "." + (b[2] & 255) + ".");
    }

    public SubnetDevices findDevices(final OnSubnetDeviceFound listener) {
        final ExecutorService p = Executors.newFixedThreadPool(THREADS);
        synchronized (this) {
            pool = p;
        }
        for (int i = 1; i <= 254; i++) {
            final String ip = prefix + i;
            p.execute(() -> probe(ip, listener));
        }
        p.shutdown();
        new Thread(() -> {
            try {
                p.awaitTermination(1, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (!cancelled) listener.onFinished(new ArrayList<>(found));
            }
        }).start();
        return this;
    }

    public void cancel() {
        ExecutorService p;
        synchronized (this) {
            cancelled = true;
            p = pool;
        }
        if (p != null) p.shutdownNow();
    }

    private void probe(String ip, OnSubnetDeviceFound listener) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            long start = System.nanoTime();
            if (!address.isReachable(TIMEOUT_MS)) return;
            Device device = new Device(address);
            device.time = (System.nanoTime() - start) / 1e6f;
            device.mac = macOf(ip);
            synchronized (this) {
                if (cancelled) return;
                found.add(device);
                listener.onDeviceFound(device);
            }
        } catch (IOException ignored) {
            // unreachable or interrupted: not a device
        }
    }

    private static String macOf(String ip) {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 4 && f[0].equals(ip) && !f[3].equals("00:00:00:00:00:00")) return f[3];
            }
        } catch (IOException ignored) {
            // no ARP table here
        }
        return null;
    }
}
