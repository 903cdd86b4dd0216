/*
 * Checks name resolution for a fixed host by resolving it on a separate thread and waiting at most
 * 5000 ms.
 */
package com.veldeno.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable {
    private String host;
    private InetAddress address;

    public HostResolver(String host) {
        this.host = host;
    }

    public static boolean isHostReachable() {
        boolean reachable = false;
        try {
            HostResolver host = new HostResolver("api.service.example");   /* Use DNS name that can resolve to IP address */
            Thread t = new Thread(host);
            t.start();
            // After the timeout the lookup thread keeps running and a late answer is ignored; a
            // failed or unfinished lookup leaves the address null and gives false.
            t.join(5000);   /* Sync with Thread.join(..) */

            if (host.getAddress() != null) {
                reachable = true;
            }

        } catch (Exception ignored) {
        }
        return reachable;
    }

    /**
     * Synchronized so that the waiting thread sees the address written by the lookup thread.
     */
    public synchronized InetAddress getAddress() {
        return this.address;
    }

    public synchronized void setAddress(InetAddress addr) {
        this.address = addr;
    }

    @Override
    public void run() {
        try {
            setAddress(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
        }
    }
}
