/*
 * Receives socket errors and each datagram with its sender and length.
 */
package com.zalsaza.network.udp;

import java.net.InetAddress;

public interface UDPClientListener {

    public void onError(int err);

    public void onRecv(InetAddress serverIP, int port, byte[] data, int size);
}
