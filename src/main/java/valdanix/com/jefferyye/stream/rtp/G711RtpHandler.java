package valdanix.com.jefferyye.stream.rtp;

import android.os.Handler;
import android.os.Looper;

import com.zalsaza.network.udp.UDPClientListener;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class G711RtpHandler extends RtpHandler implements UDPClientListener {
	private static final boolean DEBUG = false;
	private static final boolean MEASURE_DEBUG = false;
	private static final boolean DATA_DEBUG = false;

	private static final String TAG = "G711RtpHandler";

	private boolean isFirstData = true;

	/**
	 * The network check posts to the main Looper, so any thread may build this handler.
	 */
	private Handler networkCheckHandler = new Handler(Looper.getMainLooper());

	// packets received since the last status check
	private int packageCount = 0;
	private boolean runnableStarted = false;
	private boolean nonStable = false;
	// Network Status Check per second
	private Runnable statusCheck = new Runnable() {
		@Override
		public void run() {

			// The count restarts at each check, so each check covers the packets since the
			// previous one.
			int count;
			synchronized (G711RtpHandler.this) {
				count = packageCount;
				packageCount = 0;
			}
			// Fewer than 40 packets in a check reports unstable every time. Stable is reported
			// only once, on recovery.
			if (count < 40) {
				mRtpListener.onNetworkStable(false);
				nonStable = true;
			} else {
				if (nonStable) {
					mRtpListener.onNetworkStable(true);
					nonStable = false;
				}
			}
			networkCheckHandler.postDelayed(statusCheck, 1000);
		}
	};

	public G711RtpHandler(RtpListener listener) {
		super(listener);
		super.setListener(this);
	}

	@Override
	public void stop() {
		networkCheckHandler.removeCallbacks(statusCheck);
		super.stop();
	}

	@Override
	public boolean start() throws Exception {
		// cleared at start, not at stop, so a packet still in flight at stop() posts no check
		runnableStarted = false;
		return super.start();
	}

	// UDPClientListener
	@Override
	public void onRecv(InetAddress address, int port, byte[] data, int length) {
		synchronized (this) {
			packageCount++;
		}
		if (!runnableStarted) {
			// The first check runs 10 s after the first packet and sees all packets from those 10
			// s; later checks run every second.
			networkCheckHandler.postDelayed(statusCheck, 10000);
			runnableStarted = true;
		}

		RtpPacket rtp_packet = new RtpPacket(data, length);
		processRtpPacket(rtp_packet);

	}

	private void processRtpPacket(RtpPacket rtp_packet) {
		// Packets without the audio marker are dropped.
		if (rtp_packet.hasAudioMarker()) {
			byte[] payload = rtp_packet.getPayload();
			int payloadLength = rtp_packet.getPayloadLength();
			// A payload length of 0 passes and yields an empty frame packet.
			if (payload == null || payloadLength < 0 || payloadLength > payload.length) {
				return;
			}
			G711FramePacket g711_packet = new G711FramePacket(
					payload, payloadLength);
			g711_packet.setTimestamp(rtp_packet.getTimestamp());
			queueBufferData(g711_packet);
		}
	}

	@Override
	public void onError(int errorCode) {
	}

	/**
	 * G711 frame packet holding a copy of the RTP payload
	 */
	private class G711FramePacket extends FramePacket {
		private byte[] tmp_data;

		public G711FramePacket(byte[] data, int length) {
			tmp_data = data;
			this.length = length;
			process();
		}

		private void process() {
			// Unlike the AMR handler, the whole payload is copied, including byte 0.
			data = ByteBuffer.allocate(length);
			data.put(tmp_data, 0, length);
			clearData();
		}

		private void clearData() {
			tmp_data = null;
		}
	}
}
