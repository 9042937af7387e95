/*
 * Receives UDP datagrams on a background thread and passes each one to a UDPClientListener. init
 * closes any earlier socket and binds a fresh one to the given port. start sets isRun and launches
 * run, which reuses that socket or binds one to mPort, then loops on receive. stop closes the
 * socket, which makes the blocked receive throw and ends the loop.
 */
package com.zalsaza.network.udp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

public class UDPSocket implements Runnable {

    private UDPClientListener mUDPClientListener;

    private DatagramSocket mDatagramSocket;
    private DatagramChannel mDatagramChannel;
    private DatagramPacket mDatagramPacket;

    private int mBufferSize;
    private byte[] buffer;
    private boolean isRun;

    private InputStream in;
    private OutputStream out;

    private Thread mThread;

    private int mPort = -1;


    public UDPSocket(UDPClientListener udpClientListener)  throws Exception {

        // One 8 KB buffer serves every packet, so a listener must copy the bytes before onRecv
        // returns, because the next receive overwrites them. Datagrams longer than 8192 bytes are
        // truncated.
        buffer = new byte[8 * 1024];
        mUDPClientListener = udpClientListener;
        isRun = false;
    }


    public void run() {

        DatagramSocket socket = null;
        try {
            if (mDatagramSocket == null)
                mDatagramSocket = new DatagramSocket(mPort);
            socket = mDatagramSocket;

            mDatagramPacket = new DatagramPacket(buffer, buffer.length);
            while (isRun) {
                socket.receive(mDatagramPacket);
                // onRecv runs on the receive thread. The packet's length is passed because getData
                // returns the whole buffer.
                mUDPClientListener.onRecv(mDatagramPacket.getAddress(), mDatagramPacket.getPort(), mDatagramPacket.getData(), mDatagramPacket.getLength());
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs on every exit from the loop. A socket replaced since then was closed by init() or
        // stop(), so only a socket still current is released, and isRun cleared with it.
        if (socket == mDatagramSocket)
            close();
    }


    private void close() {
        isRun = false;
        if (mDatagramSocket != null) mDatagramSocket.close();
        mDatagramSocket = null;
    }

    public boolean init(int port) throws SocketException {

        close();

        mPort = port;

        // Ports below 1 are rejected after close has already run, so the object is left with no
        // socket.
        if (mPort < 1)
            return false;

        mDatagramSocket = new DatagramSocket(mPort);

        return true;
    }


    public boolean start() {

        if (isRun)
            return false;

        // Set before the thread starts so the receive loop does not exit at once
        isRun = true;
        mThread = new Thread(this);
        mThread.start();

        return true;
    }


    public void stop() {
        close();
    }


    public int getPort() {
        return mPort;
    }

    public DatagramSocket getSocket() {
        return mDatagramSocket;
    }

}
