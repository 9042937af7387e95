/*
 * Builds SDP offers with a chosen audio media line and attributes plus a fixed video line, and
 * checks which audio and video payloads Codecs selects from them.
 */
package valdanix.com.jefferyye.via.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valdanix.org.zoolu.sdp.SessionDescriptor;

public class CodecsTest {
    private static Codecs offer(String audio, String... attributes) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=door 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
        sdp.append("m=audio 21000 ").append(audio).append("\r\n");
        for (String a : attributes) sdp.append("a=").append(a).append("\r\n");
        sdp.append("m=video 21002 RTP/AVP 97 96\r\na=rtpmap:97 VP8/90000\r\na=rtpmap:96 h264/90000\r\n");
        return new Codecs(new SessionDescriptor(sdp.toString()));
    }

    @Test
    public void choosesTheFirstOfferedCodecWeSupport() {
        Codecs codecs = offer("RTP/AVP 18 0 8 101", "rtpmap:18 G729/8000", "rtpmap:0 PCMU/8000",
                "rtpmap:8 PCMA/8000", "rtpmap:101 telephone-event/8000");

        // Payload 18 (G729) is skipped and 0 wins, though PCMA at 8 is also offered.
        assertTrue(codecs.runMatchAudioCodecs(SupportCodec.getCodecs()));
        assertEquals(0, codecs.getAudioSelectNumber());
        assertEquals("PCMU", codecs.getAudioSelectCodec().name());
        assertTrue(codecs.runMatchVideoCodecs());
        // 96 is picked though 97 is offered first, and its rtpmap name is lowercase h264.
        assertEquals(96, codecs.getVideoSelectNumber());
        // The supported list puts 8 before 0, yet the choice above follows the offer's order.
        assertArrayEquals(new int[] {8, 0}, SupportCodec.getSupportCodecs());
    }

    @Test
    public void takesStaticNumbersOnlyWhenNoRtpmapNamesThemOtherwise() {
        Codecs unnamed = offer("RTP/AVP 8");
        assertTrue(unnamed.runMatchAudioCodecs(SupportCodec.getCodecs()));
        assertEquals(8, unnamed.getAudioSelectNumber());

        // The rtpmap lines give 0 and 8 other names here, so no payload matches, leaving -1 and
        // null.
        Codecs renamed = offer("RTP/AVP 0 8", "rtpmap:0 opus/48000", "rtpmap:8 G722/8000");
        assertFalse(renamed.runMatchAudioCodecs(SupportCodec.getCodecs()));
        assertNull(renamed.getAudioSelectCodec());
        assertEquals(-1, renamed.getAudioSelectNumber());

        // The same static PCMU number fails under the RTP/SAVPF profile.
        assertFalse(offer("RTP/SAVPF 0").runMatchAudioCodecs(SupportCodec.getCodecs()));
    }
}
