/*
 * Receives RTP datagrams carrying H.264, checks that sequence numbers are contiguous, and turns
 * each payload into frame objects queued through the base class's queueBufferData. onRecv is the
 * socket callback. A sequence gap drops any half-built fragment and makes the handler wait again
 * for an SPS, PPS or IDR unit. processRtpPacket then splits packets by the marker bit into single
 * NAL units, STAP-A aggregates and fragment runs. SPS and PPS units are stored in the base class
 * buffers and passed into every unit built afterwards. The waiting flags and the current fragment
 * are plain fields without locks, so packets are expected one at a time in arrival order.
 */
package valdanix.com.jefferyye.stream.rtp;

import com.zalsaza.network.udp.UDPClientListener;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import valdanix.com.jefferyye.stream.rtp.h264.FragmentationNALUnit;
import valdanix.com.jefferyye.stream.rtp.h264.SingleNALUnit;

public class H264RtpHandler extends RtpHandler implements UDPClientListener {

    private static final String TAG = "H264RtpHandler";
    private static final boolean DATA_DEBUG = false;
    private static final boolean MEASURE_DEBUG = false;
    private static final boolean DEBUG = false;

    /**
     * Fragment being assembled from packets without the marker bit. It is completed and queued
     * when the marker packet arrives, and reset to null on a sequence gap.
     */
    private FragmentationNALUnit mFragmentationNALUnit = null;

    //是否等待IDR帧才开始解码
    private boolean waittingIFrame = true;
    //是否等待sps pps才开始解码
    private boolean waittingSPSPPS = false;
    private RtpListener mRtpListener;

    /**
     * Last sequence number seen, -1 before the first packet; the first packet therefore counts as
     * contiguous only when its sequence number is 0.
     */
    private int prevSeqNum = -1;


    /**
     * Registers itself as the UDP listener because the base class init() returns false when no
     * listener is set; false marks this handler as video.
     */
    public H264RtpHandler(RtpListener mRtpListener) {
        super(mRtpListener, false);
        super.setListener(this);
        this.mRtpListener=mRtpListener;
    }

    /**
     * When true, IDR units and new fragments are dropped until both SPS and PPS have been stored.
     */
    public void setWaittingSPSPPS(boolean waittingSPSPPS) {
        this.waittingSPSPPS = waittingSPSPPS;
    }

    @Override
    public void onRecv(InetAddress address, int port, byte[] data, int length) {
        RtpPacket rtpPacket = new RtpPacket(data, length);

        final int seq = rtpPacket.getSequenceNumber();
        // Masking to 16 bits handles wraparound: prev 65535 and seq 0 give (0 - 65535) & 0xFFFF =
        // 1, which counts as contiguous; prev 10 and seq 12 give 2, which counts as loss.
        if (((seq - prevSeqNum) & 0xFFFF) != 1) {
            // A lost packet may belong to any frame, so decoding restarts from the next IDR and
            // any partial fragment is discarded.
            waittingIFrame = true;
            isFragmentation = false;
            mFragmentationNALUnit = null;
            mRtpListener.onPacketLoss();
        }

        prevSeqNum = seq;
        processRtpPacket(rtpPacket);
    }

    private void processRtpPacket(RtpPacket rtpPacket) {
        // The marker bit ends a frame: the packet is either complete on its own or the last piece
        // of a fragment run.
        if (rtpPacket.hasMarker()) {
            if (!isFragmentation) {
                byte[] payload = rtpPacket.getPayload();
                int payloadLength = rtpPacket.getPayloadLength();
                int temp = 0;

                if (payloadLength > 0) {
                    // The header byte 0x78 carries NAL type 24 (STAP-A), and its size/NAL pairs
                    // follow this single byte.
                    if ((payload[temp] == 0x78)) {
                        // STAP-A: 每个NAL前有2字节大端序的长度
                        while (true) {
                            // temp points at the byte just before each two-byte size, so the size
                            // sits at temp+1 and temp+2 and the NAL starts at temp+3. The walk
                            // ends at the first size that would run past the payload.
                            int sizeIndex = temp + 2;
                            if (sizeIndex >= payloadLength - 1) {
                                return;
                            }
                            // Big-endian 16-bit size: bytes 0x00 0x0A give 10, so the NAL spans
                            // nalIndex to nalIndex+9, and temp then advances by 12 to the byte
                            // before the next size.
                            int i = (payload[sizeIndex] & 0xff) | ((payload[temp + 1] & 0xff) << 8);
                            int nalIndex = sizeIndex + 1;
                            if (i > payloadLength - nalIndex) {
                                return;
                            }

                            if (waittingIFrame) {
                                // While waiting for a key frame, only SPS (7), PPS (8) and IDR (5)
                                // units are kept; other units are skipped, but the walk continues
                                // through the aggregate.
                                if ((!((payload[nalIndex] & 0x1f) == 7)) && (!((payload[nalIndex] & 0x1f) == 8)) && (!((payload[nalIndex] & 0x1f) == 5))) {
                                    temp = temp + i + 2;
                                    continue;
                                }
                            }

                            ByteBuffer buffer = ByteBuffer.allocate(i);
                            buffer.put(payload, nalIndex, i);
                            // Each unit receives the current SPS/PPS buffers and lengths, which
                            // stay 0 until those sets have been stored.
                            SingleNALUnit mSingleNALUnit = new SingleNALUnit(mH264SpsData.array(), mH264SpsDataLen, mH264PpsData.array(), mH264PpsDataLen, buffer.array(), i);
                            mSingleNALUnit.setTimestamp(rtpPacket.getTimestamp());

                            if ((payload[nalIndex] & 0x1f) == 7) {
                                fillH264SpsData(mSingleNALUnit);
                            } else if ((payload[nalIndex] & 0x1f) == 8) {
                                fillH264PpsData(mSingleNALUnit);
                            } else if ((payload[nalIndex] & 0x1f) == 5) {
                                // An IDR ends the wait for a key frame only if SPS/PPS are not
                                // required or are already stored; otherwise it is dropped and
                                // waiting continues.
                                if (!waittingSPSPPS || (mH264SpsDataLen > 0 && mH264PpsDataLen > 0)) {
                                    if (waittingIFrame) {
                                        waittingIFrame = false;
                                    }
                                    queueBufferData(mSingleNALUnit);
                                }
                            } else if ((payload[nalIndex] & 0x1f) == 1) {
                                // Non-IDR slices (type 1) are queued; other NAL types are dropped.
                                queueBufferData(mSingleNALUnit);
                            }

                            temp = temp + i + 2;
                        }
                    } else {
                        // Single NAL unit packet: temp is still 0 here, so the NAL header is
                        // payload[0].
                        if (waittingIFrame) {
                            if (((payload[temp] & 0x1f) == 7) || ((payload[temp] & 0x1f) == 8) || ((payload[temp] & 0x1f) == 5)) {
                                //fall through
                            } else {
                                return;
                            }
                        }

                        SingleNALUnit mSingleNALUnit = new SingleNALUnit(mH264SpsData.array(), mH264SpsDataLen, mH264PpsData.array(), mH264PpsDataLen, rtpPacket.getPayload(), rtpPacket.getPayloadLength());
                        mSingleNALUnit.setTimestamp(rtpPacket.getTimestamp());

                        if ((payload[0] & 0x1f) == 7) {
                            fillH264SpsData(mSingleNALUnit);
                        } else if ((payload[0] & 0x1f) == 8) {
                            fillH264PpsData(mSingleNALUnit);
                        } else if ((payload[0] & 0x1f) == 5) {
                            if (!waittingSPSPPS || (mH264SpsDataLen > 0 && mH264PpsDataLen > 0)) {
                                if (waittingIFrame) {
                                    waittingIFrame = false;
                                }
                                queueBufferData(mSingleNALUnit);
                            }
                        } else if ((payload[0] & 0x1f) == 1) {
                            queueBufferData(mSingleNALUnit);
                        }
                    }
                } else {
                    System.out.printf("has marker, but rtpPacket PayloadLength=%d, exception\n", payloadLength);
                }

            } else {
                if (mFragmentationNALUnit != null) {
                    mFragmentationNALUnit.addData(rtpPacket.getPayload(), rtpPacket.getPayloadLength());
                    mFragmentationNALUnit.setTimestamp(rtpPacket.getTimestamp());

                    // The assembled unit, not this closing packet, decides whether the wait for a
                    // key frame ends; while still waiting, the whole fragment is discarded.
                    if (waittingIFrame && mFragmentationNALUnit.isIFrame()) {
                        waittingIFrame = false;
                    }

                    if (!waittingIFrame) {
                        queueBufferData(mFragmentationNALUnit);
                    }
                }

                // Cleared in every case, so the next packet is judged afresh.
                isFragmentation = false;
            }

        } else {
            //no marker
            if (!isFragmentation) {
                // The unit is built whenever SPS/PPS are not required or are present, but only a
                // set start_bit opens a run. Without it, isFragmentation stays false and the next
                // unmarked packet replaces the unit.
                if (!waittingSPSPPS || (mH264SpsDataLen > 0 && mH264PpsDataLen > 0)) {
                    mFragmentationNALUnit = new FragmentationNALUnit(mH264SpsData.array(), mH264SpsDataLen, mH264PpsData.array(), mH264PpsDataLen, rtpPacket.getPayload(), rtpPacket.getPayloadLength());
                } else {
                    mFragmentationNALUnit = null;
                }

                if (mFragmentationNALUnit != null && mFragmentationNALUnit.start_bit) {
                    isFragmentation = true;
                }
            } else {
                if (mFragmentationNALUnit != null) {
                    // Middle fragments only append; the timestamp and queuing wait for the marker
                    // packet.
                    mFragmentationNALUnit.addData(rtpPacket.getPayload(), rtpPacket.getPayloadLength());
                }
            }
        }
    }


    @Override
    public void onError(int error) {

    }
}
