/*
 * Base holder for one received frame: a ByteBuffer of frame bytes plus the RTP timestamp, filled
 * in by subclasses.
 */
package valdanix.com.jefferyye.stream.rtp;

import java.nio.ByteBuffer;

public class FramePacket {
    
    protected int length = 0;
    protected ByteBuffer data = null;
    protected long timestamp = 0;
    
    public byte[] getData(){
        if(data == null){
            return null;
        }
        // Returns the whole backing array, which may be longer than length.
        return data.array();
    }
    
    public int getLength(){
        if(data == null){
            return 0;
        }
        
        // Reports buffer capacity, not the length field. They match when subclasses allocate
        // exactly length bytes.
        return data.capacity();
    }
    
    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }
    
    public long getTimestamp(){
        return this.timestamp;
    }
}
