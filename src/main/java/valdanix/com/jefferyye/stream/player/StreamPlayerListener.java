/*
 * Callbacks a player uses to report start, errors, packet loss and network stability.
 */
package valdanix.com.jefferyye.stream.player;

public interface StreamPlayerListener {

    void onPlayerStarting();

    void onPlayerError(int type, String error);

    void onPacketLoss();

    void onNetworkStable(boolean isStable);
}
