/*
 * Wraps one complete NAL unit in Annex-B form: a 4-byte start code followed by the whole data
 * array. The constructor that takes SPS and PPS puts them before the start code only when the NAL
 * type is 5; any other type is handled the same way as the plain constructor.
 */
package valdanix.com.jefferyye.stream.rtp.h264;

import java.nio.ByteBuffer;

import valdanix.com.jefferyye.stream.rtp.FramePacket;

public class SingleNALUnit extends FramePacket {

	private byte nal_header;
	private byte[] tmp_data;

	private byte[] nal_length ;

	public SingleNALUnit(byte[] data, int length) {
		nal_header = data[0];
		tmp_data = data;
		this.length = length;
		process();
	}
	
	public SingleNALUnit (byte[] SPS, int SPSLen, byte[] PPS, int PPSLen, byte[] data, int length) {

		nal_header = data[0];
		
		if ((nal_header & 0x1f) == 5)
		{
			tmp_data = data;
			this.length = length;
			nal_length = ByteBuffer.allocate(4).putInt(1).array();
			// put(tmp_data) copies the entire array, so length must be at least data.length for
			// the buffer to hold it.
			this.data = ByteBuffer.allocate(length + 4+ SPSLen + PPSLen);
			if (SPSLen > 0) this.data.put(SPS, 0, SPSLen);
			if (PPSLen > 0) this.data.put(PPS, 0, PPSLen);
			this.data.put(nal_length);
			this.data.put(tmp_data);

			clearData();
		}else
		{
			nal_header = data[0];
			tmp_data = data;
			this.length = length;
			process();
		}
	}

	private void process(){
		nal_length = ByteBuffer.allocate(4).putInt(1).array();
		// As above, the buffer holds the start code plus length bytes, and the whole data array is
		// copied into it.
		data = ByteBuffer.allocate(length + 4);
		data.put(nal_length);
		data.put(tmp_data);

		clearData();
	}

	private void clearData(){
		tmp_data = null;
		nal_length = null;
	}

}
