package valdanix.com.jefferyye.stream.rtp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;

public class G711Packetizer extends RtpStream implements Runnable {
	private static final String TAG = "G711Packetizer";

	private static final int G711_HEADER_LENGTH = 44;

	private boolean DEBUG = false;

	private Thread t = null;

	private int mSamplingRate = 8000;
	
	private boolean firstRtcp = true;
	
	private long delta = 0;

	public G711Packetizer(int destPort, RtpSession session) throws IOException {
		super(true, destPort, session);
	}

	public G711Packetizer(DatagramSocket socket, RtpSession session) throws IOException {
		super(true, socket, session);
	}

	public void run() {
		if (DEBUG)
			Log.i(TAG, "G.711 packetizer started !");

		long oldts = System.nanoTime();
		byte[] buffer = null;
		RtpPacket rtp_packet = null;

		try {
			// Interrupt is checked only between packets.
			while (!Thread.interrupted()) {
				buffer = new byte[1416];
				rtp_packet = new RtpPacket(buffer, 0);

				rtp_packet.setPayloadType(8);
				rtp_packet.setClockFrequency(mSamplingRate);

				rtp_packet.setTimestamp(ts);

				// first payload byte, followed by the data read from the stream
				buffer[RTP_HEADER_LENGTH] = (byte) 0xF0;

				// 160 bytes is 20 ms at 8000 Hz, matching the 160-sample ts step below.
				int frameSize = G711_HEADER_LENGTH + 116;
				// Only 159 bytes come from the stream; the payload length 160 includes the fixed
				// byte at 12.
				fill(buffer, 13, frameSize - 1, "read the payload");

				ts += (long) 8000 * 20000000L / mSamplingRate;

				// Every packet carries the marker.
				rtp_packet.setMarker(true);

				// send the packet
				long newts = System.nanoTime();
				delta += (newts - oldts) / 1000000L;
				oldts = newts;

				if (firstRtcp) {
					// We send a Sender Report
					sendRtcp(newts, ts * mSamplingRate / 1000000000L);
					firstRtcp = false;
				}

				// Sender Report: every 2 seconds.
				if (delta >= 2000) {
					// We send a Sender Report
					sendRtcp(newts, ts * mSamplingRate / 1000000000L);
					// Subtracting keeps the remainder, so reports stay on a 2 s average.
					delta -= 2000L;
				}

				// 設定packet長度
				rtp_packet.setPayloadLength(frameSize);
				sendRtp(rtp_packet);

			}
		} catch (IOException e) {
			Log.e(TAG, "G711 packetizer exception: " + e.getMessage());
			// Any read error, including end of stream, ends the thread; start() may then run a new one.
			e.printStackTrace();
		}
	}

	public void start() {
		if (t == null || !t.isAlive()) {
			// readPoint restarts at 0 only when a new thread is created.
			readPoint = 0;
			t = new Thread(this);
			t.start();
		}
	}

	/**
	 * 將資訊從(is)寫入(buffer)之中
	 * 
	 * @param buffer
	 *            buffer Data
	 * @param offset
	 *            起始點
	 * @param length
	 *            長度
	 */
	private int fill(byte[] buffer, int offset, int length, String method)
			throws IOException {
		int sum = 0, len;

		// On end of stream the input is reopened at readPoint; if that fails an exception ends the
		// thread.
		while (sum < length) {
			len = is.read(buffer, offset + sum, length - sum);
			if (len < 0) {
				if (!regetInputStream(readPoint)) {
					throw new IOException("End of stream");
				}
			} else {
				readPoint += len;
				sum += len;
			}

		}

		return sum;

	}

	/**
	 * 停止G711Packet Thread
	 */
	public void stop() {
		// The 1 s join can time out while a read blocks; t is cleared regardless.
		if (t != null) {
			t.interrupt();
			try {
				t.join(1000);
			} catch (InterruptedException e) {
			}
			t = null;
		}
		super.stop();
	}

	public void setSamplingRate(int sampleRate) {
		this.mSamplingRate = sampleRate;
	}

}
