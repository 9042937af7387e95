package valdanix.com.jefferyye.stream.rtp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;

public class AudioPacketizer extends RtpStream {
	private static final String TAG = "AudioPacketizer";

	private static final int G711_HEADER_LENGTH = 44;

	private boolean DEBUG = false;
	
	private boolean isFirstFrame = true;

	private Thread t = null;

	private int mSamplingRate = 8000;
	
	private boolean firstRtcp = true;
	
	private long delta = 0;

	private long oldts = 0;

	public AudioPacketizer(int destPort, RtpSession session) throws IOException {
		super(true, destPort, session);
	}

	public AudioPacketizer(DatagramSocket socket, RtpSession session) throws IOException {
		super(true, socket, session);
	}

	/**
	 * No thread is used; packets are sent only from packPackets.
	 */
	public void start() {
	}

	// Packs one chunk of audio data into an RTP packet and sends it
	public void packPackets(byte[] data, int offset, int length) {
		// oldts is kept between calls, so delta grows by the time elapsed between packets.
		if (oldts == 0)
			oldts = System.nanoTime();
		try {

			byte[] buffer = null;
			RtpPacket rtp_packet = null;

			if (DEBUG) {
				long ms = System.currentTimeMillis();
				Log.d(TAG, "Measure: start process G711 Frame Data > " + ms);
			}

			// 12-byte RTP header followed by the audio data
			int bufferLength = length + RTP_HEADER_LENGTH;
			buffer = new byte[bufferLength];
			rtp_packet = new RtpPacket(buffer, 0);

			// RTP payload type 8 is G.711 A-law.
			rtp_packet.setPayloadType(8);
			rtp_packet.setClockFrequency(mSamplingRate);
			rtp_packet.setTimestamp(ts);

			// first payload byte, overwritten by the audio data
			buffer[RTP_HEADER_LENGTH] = (byte) 0xF0;

			if (DEBUG) {
				Log.i(TAG, "buffer.length = " + buffer.length);
			}
			fill(data, offset, buffer, RTP_HEADER_LENGTH, length);

			ts += (long) length * 1000000000L / mSamplingRate;
			// Only the first packet sent by this instance carries the marker.
			if (isFirstFrame) {
				rtp_packet.setMarker(true);
				isFirstFrame = false;
			} else
				rtp_packet.setMarker(false);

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
				delta -= 2000L;
			}

			// 設定packet長度
			rtp_packet.setPayloadLength(length);
			sendRtp(rtp_packet);

		} catch (IOException e) {
			if (DEBUG)
				Log.e(TAG, "G711 packetizer exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 將資訊從(src)寫入(target)之中
	 * 
	 * @param src
	 *            source Data
	 * @param offset
	 *            src 起始點
	 * @param target
	 *            buffer Data
	 * @param index
	 *            起始點
	 * @param items
	 *            長度
	 */
	private void fill(byte[] src, int offset, byte[] target, int index, int items)
			throws IOException {

		// Copies from src[offset]; throws if src has fewer than offset + items bytes.
		for (int i = 0; i < items; ++i, ++index) {
			target[index] = src[offset + i];
		}

	}

	public void stop() {
		super.stop();
	}

	public void setSamplingRate(int sampleRate) {
		this.mSamplingRate = sampleRate;
	}

}
