package valdanix.com.jefferyye.via.codec;

/**
 * An audio codec the engine can offer: its SDP encoding name and its static RTP payload number.
 * A codec is offered while isValid() holds; update() refreshes that state before each check.
 */
public abstract class Codec {
	private final String name;
	private final int number;

	protected Codec(String name, int number) {
		this.name = name;
		this.number = number;
	}

	public String name() {
		return name;
	}

	public int number() {
		return number;
	}

	/**
	 * G.711 is decoded in plain Java (media.CMG711), so it is always available.
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * Nothing to refresh for a codec that needs no native library.
	 */
	public void update() {
	}
}
