package valdanix.com.jefferyye.media.effect;

/**
 * Listener for effects on decoded audio, handed to the audio Decoder; nothing calls it.
 */
public interface EffectDataListener {
}
