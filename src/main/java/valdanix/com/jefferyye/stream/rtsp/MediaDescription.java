/*
 * Parses one SDP media line of the form "m=<media> <port> <proto> <fmt>" into public fields. Later
 * attribute lines are fed in through addSDP, which passes each one to the audio or video parser
 * according to the parsed type. The video parser reads fmtp packetization mode, profile-level-id
 * and parameter sets. The audio parser reads a single octet-align digit into channel_count. Both
 * parsers also read rtpmap and control. Fields are filled one line at a time, and a number that
 * fails to parse keeps the field's previous value.
 */
package valdanix.com.jefferyye.stream.rtsp;

public class MediaDescription {
	public String type = null;
	public int port = -1;
	public String protocol = null;
	public int format = -1;
	public int packetization_mode;//h264
	public String profile_level_id;//h264
	public String sps;//h264
	public String pps;//h264
	public int sample_rate = -1;
	public int channel_count = 1;
	public String encode_type;
	public String control;
	/**
	 * Only a line that splits into exactly four space-separated tokens is parsed; e.g. "m=video 0
	 * RTP/AVP 96" gives type "video", port 0, protocol "RTP/AVP" and format 96. Any other token
	 * count leaves type null and the numbers at -1, and an unknown media token also leaves type
	 * null, so addSDP then ignores every attribute line.
	 */
	public MediaDescription(String t) {
		
		String[] strArray = t.split(" ");
		if(strArray.length == 4) {
			if(strArray[0].equals("m=audio")) {
				type = "audio";
			}
			else if(strArray[0].equals("m=video")) {
				type = "video";
			}
			else {
				type = null;
			}
			port = parseInt(strArray[1], -1);
			protocol = strArray[2];
			format = parseInt(strArray[3], -1);
		}
		else {
			type = null;
			port = -1;
			protocol = null;
			format = -1;
		}					
	}
	/**
	 * Returns the fallback instead of throwing, so callers can pass the current field value and
	 * keep it on bad input.
	 */
	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
	private void processVideoSDP(String t) {
		if(t.startsWith("a=fmtp:")) {
			// Drops "a=", so the first item keeps "fmtp:<fmt> " in front of its key; matching with
			// indexOf still finds keys there.
			String str = t.substring(2, t.length());
			String[] attrArray = str.split(";");
			for(int i = 0; i < attrArray.length; i++) {
				if(attrArray[i].indexOf("packetization-mode=") >= 0) {
					String[] kv = attrArray[i].split("=");
					if(kv.length > 1) {
						packetization_mode = parseInt(kv[1], packetization_mode);
					}
				}
				else if(attrArray[i].indexOf("profile-level-id=") >= 0) {
					String[] kv = attrArray[i].split("=");
					if(kv.length > 1) {
						profile_level_id = kv[1];
					}
				}
				else if(attrArray[i].indexOf("sprop-parameter-sets=") >= 0) {
					// Everything after the key is kept and split on commas; the first two items
					// become sps and pps, and fewer than two items leave both unchanged.
					String ps_string = 
						attrArray[i].substring(attrArray[i].indexOf("sprop-parameter-sets=") + "sprop-parameter-sets=".length(), attrArray[i].length());
					String[] pps_string = ps_string.split(",");
					if(pps_string.length >= 2) {
						sps = pps_string[0];
						pps = pps_string[1];
					}
				}
			}
		}
		else if(t.startsWith("a=rtpmap:")) {
			// The substring starts at the space itself, so encode_type keeps a leading space; e.g.
			// "a=rtpmap:96 H264/90000" gives " H264" and sample_rate 90000, while a value with a
			// third "/" part splits into three items and is skipped.
			int index = t.indexOf(" ");
			if(index >= 0) {
				String str = t.substring(index, t.length());
				String[] typeArray = str.split("/");
				if(typeArray.length == 2) {
					encode_type = typeArray[0];
					sample_rate = parseInt(typeArray[1], sample_rate);
				}				
			}
		} 
		else if(t.startsWith("a=control:")) {
			control = t.substring("a=control:".length(), t.length());
		}
	}
	private void processAudioSDP(String t) {
		if(t.startsWith("a=fmtp:")) {
			// Only the single character right after "octet-align=" is parsed; e.g. "octet-align=1"
			// sets channel_count to 1, and the length check keeps substring inside the line.
			int index = t.indexOf("octet-align=");
			if(index >= 0) {
				int start = index + "octet-align=".length();
				if(start + 1 <= t.length()) {
					channel_count = parseInt(t.substring(start, start + 1), channel_count);
				}
			}
		}
		else if(t.startsWith("a=rtpmap:")) {
			int index = t.indexOf(" ");
			if(index >= 0) {
				String str = t.substring(index, t.length());
				String[] typeArray = str.split("/");
				if(typeArray.length == 2) {
					encode_type = typeArray[0];
					sample_rate = parseInt(typeArray[1], sample_rate);
				}				
			}
		}
		else if(t.startsWith("a=control:")) {
			control = t.substring("a=control:".length(), t.length());
		}
	}
	/**
	 * Lines for a description whose type is null are dropped.
	 */
	public void addSDP(String value) {
		if("audio".equals(type)) {
			processAudioSDP(value);
		}
		else if("video".equals(type)) {
			processVideoSDP(value);
		}
	}
}
