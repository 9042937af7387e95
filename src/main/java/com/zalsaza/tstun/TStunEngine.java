/*
 * Runs a single STUN binding request on a caller-supplied DatagramSocket in a background thread to
 * learn that socket's public mapped address. The same request, with one transaction ID, goes to
 * the configured server and to a static backup server. Packets are then read until one parses with
 * that ID, and its MappedAddress or any error goes to the TStunListener. isRun is both the guard
 * against a second start and the cancel flag that run checks between steps.
 */
package com.zalsaza.tstun;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.attribute.MessageAttributeParsingException;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;
import de.javawi.jstun.header.MessageHeaderParsingException;
import de.javawi.jstun.util.UtilityException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TStunEngine implements Runnable {

    private String mSTUNServer;
    private int mSTUNPort;
    private DatagramSocket mSocket;

    /**
     * Read once from the STUNServer system property when the class loads; setBackupServer replaces
     * it for every engine.
     */
    private static String  backup_stun_ip = System.getProperty("STUNServer", "stun.voipbuster.com");
    private static int backup_stun_port  = 3478;

    private TStunListener mTStunListener;

    /**
     * Applies to each receive call, so every packet that does not match restarts the 10 s wait.
     */
    private int socketTimeout = 10*1000;

    private boolean isRun = false;

    private boolean timeout = false;


    public TStunEngine(String stunServer, int port) {
        mSTUNServer = stunServer;
        mSTUNPort = port;

        isRun = false;
    }


    @Override
    public void run() {

        try {

            mSocket.setSoTimeout(socketTimeout);

            System.out.println("TStunEngine is starting");

            MessageHeader sendMH = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
            sendMH.generateTransactionID();

            // Association between request and response is done with transactionID.

            ChangeRequest changeRequest = new ChangeRequest();
            sendMH.addMessageAttribute(changeRequest);

            byte[] data = sendMH.getBytes();
            DatagramPacket send;

            // If stop ran before this point, nothing is sent, and the receive loop and the
            // reporting below are skipped too.
            if (isRun) {

              System.out.println("TStunEngine send packet. " + data);
              System.out.println("InetAddress.getByName(mSTUNServer) = " + InetAddress.getByName(mSTUNServer) + "\tmSTUNPort = " + mSTUNPort);
              send = new DatagramPacket(data, data.length, InetAddress.getByName(mSTUNServer), mSTUNPort);

              mSocket.send(send);


              System.out.println("TStunEngine send packet. " + data);
              System.out.println("InetAddress.getByName(backup_stun_ip) = " + InetAddress.getByName(backup_stun_ip) + "\tmSTUNPort = " + backup_stun_port);
              DatagramPacket send_backup = new DatagramPacket(data, data.length, InetAddress.getByName(backup_stun_ip), backup_stun_port);

              mSocket.send(send_backup);
            }

            MessageHeader receiveMH = new MessageHeader();
            while (isRun && !(receiveMH.equalTransactionID(sendMH))) {

                byte[] temp_data = new byte[200];

                DatagramPacket receive = new DatagramPacket(temp_data,temp_data.length);

                mSocket.receive(receive);

                System.out.println("TStunEngine receive response. Receive.getData() = " + receive.getData().toString() + " from : " + receive.getAddress().toString());

                try {
                    MessageHeader parsedMH = MessageHeader.parseHeader(receive.getData());
                    parsedMH.parseAttributes(receive.getData());
                    // Only a packet that parses cleanly replaces receiveMH. One that fails leaves
                    // the old header in place, so the loop waits for another packet.
                    receiveMH = parsedMH;
                } catch (MessageHeaderParsingException | MessageAttributeParsingException e) {
                    // Not a STUN message; drop it and keep waiting.
                }
            }
            if (isRun) {
              MappedAddress ma = (MappedAddress) receiveMH
                    .getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
              ErrorCode ec = (ErrorCode) receiveMH
                    .getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ErrorCode);

              // An error code does not end the check, so one reply can produce two onStunError
              // calls, or an error followed by onStunInfo.
              if (ec != null && mTStunListener != null) {
                mTStunListener.onStunError("Message header contains an Errorcode message attribute.");
              }
              if (ma == null) {
                if (mTStunListener != null) {
                  mTStunListener.onStunError("Response does not contain a Mapped Address message attribute.");
                }
              }
              else if (mTStunListener != null) {
                mTStunListener.onStunInfo(ma.getAddress().toString(), ma.getPort());
              }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A receive that waits past the timeout throws SocketTimeoutException and lands here.
            // After stop, isRun is false and nothing is reported.
            if (isRun && mTStunListener != null) {
                mTStunListener.onStunError("No response from STUN server or network error: " + e.getMessage());
            }
        } catch (UtilityException e) {
            e.printStackTrace();
        }

        // Cleared on every exit path so that start can be called again.
        isRun = false;

    }


    /**
     * Points the backup request, sent beside every request, at another STUN server, such as one on
     * this machine.
     */
    public static void setBackupServer(String stunServer, int port) {
        backup_stun_ip = stunServer;
        backup_stun_port = port;
    }

    public void setListener(TStunListener stunListener) {
        mTStunListener = stunListener;
    }


    public boolean start(DatagramSocket udpSocket) {

        if (isRun)
            return false;

        // The engine never closes this socket, and the read timeout set in run stays on it
        // afterward.
        mSocket = udpSocket;

        isRun = true;
        new Thread(this).start();

        return true;
    }


    public void stop() {
        // Does not interrupt a blocked receive. The thread ends after the next packet or the
        // timeout, with no callback.
        isRun = false;
    }

}
