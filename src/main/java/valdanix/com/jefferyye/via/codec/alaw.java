package valdanix.com.jefferyye.via.codec;

/**
 * G.711 A-law, RTP payload type 8 (PCMA/8000).
 */
public class alaw extends Codec {
	public alaw() {
		super("PCMA", 8);
	}
}
