/*
 * Holds a fixed, shared set of two local codecs, wrapped in one Codecs instance for matching
 * against remote SDP, plus a map from payload number to codec for lookups. The maps are filled
 * once in the static initializer.
 */
package valdanix.com.jefferyye.via.codec;

import java.util.HashMap;
import java.util.Vector;

public class SupportCodec {
	private static final Vector<Codec> codecs = new Vector<Codec>() {
		{
			add(new alaw());
			add(new ulaw());
		}
	};
	private static final Codecs ourCodecs = new Codecs(codecs);
	private static final HashMap<Integer, Codec> codecsNumbers;
	private static final HashMap<String, Codec> codecsNames;
	static {
		int size = codecs.size();
		codecsNumbers = new HashMap<Integer, Codec>(size);
		codecsNames = new HashMap<String, Codec>(size);
		for (Codec codec: codecs) {
			codecsNames.put(codec.name(), codec);
			// If two codecs shared a payload number, the later one in the list would replace the
			// earlier one in this map.
			codecsNumbers.put(codec.number(), codec);
		}
	}
	public static Codecs getCodecs(){
		return ourCodecs;
	}
	public static Codec get(int number) {
		return  codecsNumbers.get(number);
	}
	public static int[] getSupportCodecs() {
		return ourCodecs.getSupportCodecs();
	}
}
