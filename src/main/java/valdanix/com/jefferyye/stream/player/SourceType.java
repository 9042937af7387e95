/*
 * Whether a player's media comes from a local source or from an RTSP stream.
 */
package valdanix.com.jefferyye.stream.player;

public enum SourceType
{
    Local,
    RTSP
}
