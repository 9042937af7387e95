/*
 * Rebuilds one H.264 NAL unit from FU-A fragments (type 28), which arrive through successive
 * addData calls. Each call reads the two FU bytes, queues the bytes that follow them, and adds
 * length minus two to the running length. The start fragment rebuilds the NAL header, and the end
 * fragment fills data with any SPS and PPS bytes, a 4-byte start code, the header and all queued
 * payloads, in that order. A fragment that arrives before any start fragment is dropped with a
 * message.
 */
package valdanix.com.jefferyye.stream.rtp.h264;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valdanix.com.jefferyye.stream.rtp.FramePacket;

public class FragmentationNALUnit extends FramePacket {

	private byte fu_indicator;
	private byte fu_header;
	private byte nal_header;
	public boolean start_bit=false;
	private byte[] tmp_data;

	private byte[] nal_length ;
	private List<ByteBuffer> tmp_nalu = new ArrayList<ByteBuffer>();


	private ByteBuffer mH264SpsData = ByteBuffer.allocate(200) ;
	private ByteBuffer mH264PpsData = ByteBuffer.allocate(100) ;

	private int mH264SpsDataLen = 0 ;
	private int mH264PpsDataLen = 0;

	public FragmentationNALUnit(byte[] data, int length) {
		addData(data, length);
	}

	public FragmentationNALUnit (byte[] SPS, int SPSLen, byte[] PPS, int PPSLen, byte[] data, int length) {
		if (SPS != null && SPSLen > 0)
		{
			SPSLen = Math.min(SPSLen, SPS.length) ;
			// If the parameter set is larger than the default 200- or 100-byte buffer, a bigger
			// buffer replaces it.
			if (SPSLen > mH264SpsData.capacity()) mH264SpsData = ByteBuffer.allocate(SPSLen) ;
			mH264SpsData.clear() ;
			mH264SpsData.put(SPS, 0, SPSLen) ;
			mH264SpsDataLen = SPSLen ;
		}

		if (PPS != null && PPSLen > 0)
		{
			PPSLen = Math.min(PPSLen, PPS.length) ;
			if (PPSLen > mH264PpsData.capacity()) mH264PpsData = ByteBuffer.allocate(PPSLen) ;
			mH264PpsData.clear() ;
			mH264PpsData.put(PPS, 0, PPSLen) ;
			mH264PpsDataLen = PPSLen ;
		}

		addData(data, length);
	}

	private void process(){
		int type = fu_indicator & 0x1f;
		if(type == 28){
			boolean start_bit = (fu_header & 0x80)==0x80;
			boolean end_bit = (fu_header & 0x40)==0x40;
			if(this.start_bit || start_bit){
				ByteBuffer byteBuffer = ByteBuffer.allocate(tmp_data.length - 2);
				byteBuffer.put(tmp_data, 2, tmp_data.length - 2);
				tmp_nalu.add(byteBuffer);
				if(start_bit){
					this.start_bit = true;
					//复原NAL Unit头
					nal_header = (byte) (fu_indicator & 0x60);
					nal_header += (byte)(fu_header & 0x1f);
				}else if(end_bit){
					// Adds one byte for the rebuilt header. For example, fragments of 100 and 50
					// bytes add 98 and 48, giving 147, so data gets 147 + 4 bytes plus the SPS and
					// PPS lengths.
					length ++;
					nal_length = ByteBuffer.allocate(4).putInt(1).array();
					data = ByteBuffer.allocate(length + 4 + mH264SpsDataLen + mH264PpsDataLen);
					/**
					 * 在帧数据前补充SPS和PPS
					 * */
					if (mH264SpsDataLen > 0) {
						mH264SpsData.flip();
						// The SPS and PPS bytes are copied as given, with no start code added in
						// front of them.
						data.put(mH264SpsData.array(), 0, mH264SpsDataLen);
					}

					if (mH264PpsDataLen > 0) {
						mH264PpsData.flip();
						data.put(mH264PpsData.array(), 0, mH264PpsDataLen);
					}

					data.put(nal_length);
					data.put(nal_header);
					for (int i = 0; i < tmp_nalu.size(); i++) {
						// position() is the number of bytes written, which equals each buffer's
						// full size because every buffer was filled when it was queued.
						data.put(tmp_nalu.get(i).array(), 0, tmp_nalu.get(i).position());
					}

					// Only the fragment buffers are cleared; start_bit stays true and nal_header
					// is kept, so isIFrame and getNalHeader still work on the finished frame.
					clearData();
				}
			}else System.err.println("This fragment doesn't have the start bit.");
		}else System.out.println("FU Type not supported: " + type);
	}

	private void clearData(){
		tmp_nalu.clear();
		tmp_data = null;
		nal_length = null;
	}

	/**
	 *判断是否是关键帧（NAL类型为5或7）
	 * */
	public boolean isIFrame(){
		// NAL type 5 is an IDR slice and type 7 is an SPS.
		return ((nal_header & 0x1f) == 5) ||  ((nal_header & 0x1f) == 7);
	}

	public byte getNalHeader(){
		return nal_header ;
	}

	public void addData(byte[] data, int length){
		if (data == null || data.length < 2) {
			System.err.println("Fragment too short.");
			return;
		}
		fu_indicator = data[0];
		fu_header = data[1];
		tmp_data = data;

		this.length+=length-2;
		
		process();
	}


}
