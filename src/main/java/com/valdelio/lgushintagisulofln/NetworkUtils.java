/*
 * Reports whether any network interface other than loopback is up, using only java.net.
 */
package com.valdelio.lgushintagisulofln;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null; that case and a SocketException both give
            // false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // The first interface that is up and not loopback ends the search; whether it
                // reaches a network is not tested.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
