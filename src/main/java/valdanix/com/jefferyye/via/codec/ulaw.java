package valdanix.com.jefferyye.via.codec;

/**
 * G.711 mu-law, RTP payload type 0 (PCMU/8000).
 */
public class ulaw extends Codec {
	public ulaw() {
		super("PCMU", 0);
	}
}
