/*
 * Receives RTCP datagrams on a local UDP port and hands each one to an RtcpListener wrapped in an
 * RtcpPacket. start builds and starts a UDPSocket. Its callbacks go to this object unless
 * setListener supplied another listener first. stop shuts the socket down so a later start can
 * open it again. The isStarting flag makes a repeated start or stop do nothing.
 */
package valdanix.com.jefferyye.stream.rtcp;

import com.zalsaza.network.udp.UDPClientListener;
import com.zalsaza.network.udp.UDPSocket;

import java.net.InetAddress;

public class RtcpHandler implements UDPClientListener {
	private static final boolean DEBUG = false;
	
	private static final String TAG = "RtcpHandler";
	
	private UDPSocket mUDPSocket; // socket for receiving RTCP packet
	
	private boolean isStarting = false;
	
	private boolean isFrameArrive = false; // whether a RTP >complete< frame arrive
	
	private UDPClientListener mUDPClientListener;
	
	private RtcpListener mRtcpListener;
	
	private InetAddress mRtcpServerAddress;
	private int mRtcpServerPort;
	
	public RtcpHandler(RtcpListener listener) {
		this.mRtcpListener = listener;
	}
	
	@Override
	public void onRecv(InetAddress address, int port, byte[] data, int length) {
		// Each datagram overwrites the address and port, so they always belong to the sender of
		// the latest packet.
		mRtcpServerAddress = address;
		mRtcpServerPort = port;
		mRtcpListener.onRecvRtcp(new RtcpPacket(data, length));
	}
	
	/**
	 * 
	 * @param rtcpPort
	 * @return
	 * @throws Exception 
	 */
	public boolean start(int rtcpPort) throws Exception {
		if(isStarting){
			return false;
		}
		
		if(rtcpPort < 1){
			return false;
		}
		
		// The listener is read only here, so setListener must be called before start to take
		// effect.
		if(mUDPClientListener == null){
			mUDPClientListener = this;
		}
		
		// Local RTCP receiver
		mUDPSocket = new UDPSocket(mUDPClientListener);
		mUDPSocket.init(rtcpPort);
		mUDPSocket.start();
		
		// This is set only after init and start return, so if either throws, the handler stays
		// stopped and start can be retried.
		isStarting = true;
		return true;
	}

	/**
	 * Stop local rtcp receive service
	 */
	public void stop() {
		if(!isStarting){
			return;
		}
		
		mUDPSocket.stop();
		mUDPSocket = null;
		
		isStarting = false;
	}

	@Override
	public void onError(int errorCode) {
	}
	
	// ----------------Set an another listener for getUDPSocketListener-----------------------------
	public void setListener(UDPClientListener listener) {
		mUDPClientListener = listener;
	}
}
