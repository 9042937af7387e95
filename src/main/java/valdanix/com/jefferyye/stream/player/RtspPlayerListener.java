/*
 * Callbacks for a player's STUN results, its errors with a flag string, and packet loss.
 */
package valdanix.com.jefferyye.stream.player;

public interface RtspPlayerListener
{
    void onAudioStun(String ip, int port);
    void onVideoStun(String ip, int port);
    void onStunError(String msg);
    void onPlayerError(String errorInfo, String flag);
    void onPacketLoss();
}
