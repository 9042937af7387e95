/*
 * Abstract base for an RTP sender. Subclasses implement start, read media from the InputStream
 * supplied by the MediaSource, and pass each packet to sendRtp. sendRtp stamps the packet with the
 * session's SSRC and the current sequence number, then sends it over the RtpSocket to the client's
 * audio or video port, chosen by isAudio, but only while the session reports play. setMediaSource
 * has to run before regetInputStream, which reuses the stored source, and stop resets the sequence
 * number and closes the socket.
 */
package valdanix.com.jefferyye.stream.rtp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.util.Random;

import valdanix.com.jefferyye.media.MediaSource;

public abstract class RtpStream {
	/**单个RTP包的最大长度*/
	public final static int MAXPACKETSIZE = 1400;
	/**RTP包头长度*/
	public static final int RTP_HEADER_LENGTH = 12;
	/**默认发送Rtcp间隔, 两秒*/
	public static final long INTERVAL_BETWEEN_REPORT = 2000;
	private String TAG = "RtpStream" ;
	private boolean DEBUG = false ;
	/**是否为音频流*/
	protected boolean isAudio ;

	/**RTP包序列号*/
	protected int seq = 0;
	/**这个是用来发送数据的*/
	protected RtpSocket mRtpSocket;
	/**客户端信息*/
	protected RtpSession mClient;

	protected InputStream is = null;
	protected long readPoint = 0;
	
	protected MediaSource mMediaSource ;

//	是个只有4个字节的值，表示媒体包的采样时钟，也就是说1秒钟包含对应负载数据类型的时钟个数，
//	比如计算音频的时钟为8000，在发送音频RTP包时把计数增加到8000，就认为一秒钟，如果是发送视频流，则设为90000就可以
	protected long ts = 0L;

	public RtpStream (boolean isAudio , int mPort, RtpSession mClient)  throws IOException{
		this.isAudio = isAudio ;
		mRtpSocket = new RtpSocket(mPort);
		this.mClient = mClient;

		// nextInt spans the whole int range, so the starting timestamp can be negative.
		ts = new Random().nextInt() ;
	}

	public RtpStream (boolean isAudio , DatagramSocket mAudioSocket, RtpSession mClient)  throws IOException{
		this.isAudio = isAudio ;
		mRtpSocket = new RtpSocket(mAudioSocket);
		this.mClient = mClient;

		ts = new Random().nextInt() ;
	}

	public abstract void start(
	) ;

	private void sendOutRtp(RtpPacket mRtpPacket) {
		if (mClient.getPlay())
		{
			mRtpPacket.setSscr(mClient.getSSRC());
			mRtpPacket.setSequenceNumber(seq);
			try {

				if (isAudio)
				{
					if (DEBUG)Log.i(TAG, "(isAudio) mClient.getIP() = " + mClient.getIP() + ", mClient.getAudioPort() = " + mClient.getAudioPort()) ;
					mRtpSocket.send(mClient.getIP(), mClient.getAudioPort(), mRtpPacket);
				}else
				{
					if (DEBUG)Log.i(TAG, "(isVideo) mClient.getIP() = " + mClient.getIP() + ", mClient.getVideoPort() = " + mClient.getVideoPort()) ;
					mRtpSocket.send(mClient.getIP(), mClient.getVideoPort(), mRtpPacket);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The counter advances even when the session is not playing, so packets skipped while
		// paused still use up sequence numbers.
		seq ++ ;
	}

	protected void sendRtp(RtpPacket mRtpPacket) {
		// updateRtcp and sendRtcp have empty bodies here, so the RTP send is the only effect.
		updateRtcp(mRtpPacket) ;
		sendOutRtp(mRtpPacket) ;

	}

	protected void sendRtcp(long timestamp, long playTime) {

	}


	/**
	 * The parameter hides the readPoint field, which is left unchanged. A false result means the
	 * source returned no stream, so the caller has nothing to read.
	 */
	protected boolean regetInputStream(long readPoint){
		is = mMediaSource.getInputStream(readPoint) ;
		return is != null ;
	}

	private void closeRtp(){
		mRtpSocket.close();
	}

	private void updateRtcp(RtpPacket mRtpPacket){

	}

	private void closeRtcp(){

	}

	public void stop(){
		// Resetting seq lets a later run start its numbering from zero, but the socket stays
		// closed after this call.
		seq = 0;
		closeRtp() ;
		closeRtcp() ;
	}

	/**
	 * mediaSource must be non-null. The stream it opens here replaces any earlier one and is
	 * requested without a read point.
	 */
	public void setMediaSource(MediaSource mediaSource) {
		mMediaSource=mediaSource ;
		is = mMediaSource.getInputStream();
	}

	
}
