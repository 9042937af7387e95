/*
 * Parses the audio and video media lines of an SDP session description into index-aligned lists of
 * payload numbers and rtpmap names, then picks one format per media type. A Codecs built from a
 * local codec list is passed to runMatchAudioCodecs on a Codecs built from an SDP, and that call
 * picks the audio codec; runMatchVideoCodecs picks H264 only. The select getters are meaningful
 * only after the matching calls, and getSupportCodecs needs the list-based constructor, since the
 * SDP constructor leaves the codec list null.
 */
package valdanix.com.jefferyye.via.codec;

import java.util.Vector;

import valdanix.org.zoolu.sdp.AttributeField;
import valdanix.org.zoolu.sdp.MediaDescriptor;
import valdanix.org.zoolu.sdp.MediaField;
import valdanix.org.zoolu.sdp.SessionDescriptor;

public class Codecs {
	private Vector<Codec> codecs = null;

	private String audioProto;
	private String videoProto;
	
	private Vector<String> audioFormats;
	private Vector<String> audioFormatNames;
	private Vector<Integer> audioFormatNumbers;
	/**
	 * Parallel to audioFormatNumbers: slot i holds the local codec matched to offered payload i,
	 * or null.
	 */
	private Vector<Codec> audioFormatCodecs;
	private Vector<AttributeField> audioFormatAttrs;
	
	private Vector<String> videoFormats;
	private Vector<String> videoFormatNames;
	private Vector<Integer> videoFormatNumbers;
	private Vector<AttributeField> videoFormatAttrs;
	
	
	private Codec audioSelectCodec;
	private int audioSelectNumber;
	private int videoSelectNumber;
	private String videoSelectName = null;
	
	private MediaField mAudioField = null;
	private MediaField mVideoField = null;

	public Codecs(Vector<Codec> codecs) {
		this.codecs = codecs;
	}

	/**
	 * Media sections whose transport is not accepted leave their format lists null, which makes
	 * the matching methods return false.
	 */
	public Codecs(SessionDescriptor sdp) {
		MediaDescriptor mDescriptor = sdp.getMediaDescriptor("audio");
		if (mDescriptor != null) {
			mAudioField = mDescriptor.getMedia();
			if (mAudioField != null) {
				initAudio(sdp);
			}
		}
		mDescriptor = sdp.getMediaDescriptor("video");
		if (mDescriptor != null) {
			mVideoField = mDescriptor.getMedia();
			if (mVideoField != null) {
				initVideo(sdp);
			}
		}	
	}

	private void initVideo(SessionDescriptor sdp) {
		videoProto = mVideoField.getTransport();
		if (videoProto.equals("RTP/AVP")) {
			videoFormats = mVideoField.getFormatList();

			videoFormatNames = new Vector<String>(videoFormats.size());
			videoFormatNumbers = new Vector<Integer>(videoFormats.size());
			// Unparseable payload tokens are skipped in both lists at once, so names and numbers
			// stay index-aligned.
			for (String format : videoFormats) {
				try {
					videoFormatNumbers.add(Integer.parseInt(format));
					videoFormatNames.add("");
				} catch (NumberFormatException ex) {
					continue;
				}
			}
			videoFormatAttrs = sdp.getMediaDescriptor("video").getAttributes("rtpmap");
			for (AttributeField rtpmap: videoFormatAttrs) {
				String format = rtpmap.getValue();
				int slash = format.indexOf("/");
				// The text between the seventh character and the first slash must read "<number>
				// <name>"; for a remainder "96 H264" the number is 96 and the name is "h264".
				if (slash < 7) {
					continue;
				}
				format = format.substring(7, slash);
				int record = format.indexOf(" ");
				if (record < 0) {
					continue;
				}
				String name = format.substring(record+1);
				try {
					int number = Integer.parseInt(format.substring(0,record));
				
					int index = videoFormatNumbers.indexOf(number);
					if (index >= 0) {
						videoFormatNames.set(index, name.toLowerCase());
					}
				} catch (NumberFormatException ex) {
					continue;
				}
			}
		}
	}

	private void initAudio(SessionDescriptor sdp) {
		audioProto = mAudioField.getTransport();

		if (audioProto.equals("RTP/AVP") || audioProto.equals("RTP/SAVP")) {
			audioFormats = mAudioField.getFormatList();

			audioFormatNames = new Vector<String>(audioFormats.size());
			audioFormatNumbers = new Vector<Integer>(audioFormats.size());
			audioFormatCodecs = new Vector<Codec>(audioFormats.size());

			// Every parsed number gets an empty name and a null codec slot, so rtpmap entries can
			// later fill them by index.
			for (String format: audioFormats) {
				try {
					int number = Integer.parseInt(format);
					audioFormatNumbers.add(number);
					audioFormatNames.add("");
					audioFormatCodecs.add(null);
				} catch (NumberFormatException ex) {
					continue;
				}
			}

			audioFormatAttrs = sdp.getMediaDescriptor("audio").getAttributes("rtpmap");
			for (AttributeField rtpmap: audioFormatAttrs) {
				String format = rtpmap.getValue();
				int slash = format.indexOf("/");
				if (slash < 7) {
					continue;
				}
				format = format.substring(7, slash);
				int record = format.indexOf(" ");
				if (record < 0) {
					continue;
				}
				String name = format.substring(record+1);
				try {
					int number = Integer.parseInt(format.substring(0,record));

					int index = audioFormatNumbers.indexOf(number);

					if (index >= 0) {
						// Names are lowercased here and at lookup, so matching ignores case;
						// rtpmap entries for numbers not in the media line are ignored.
						audioFormatNames.set(index, name.toLowerCase());
					}
				} catch (NumberFormatException ex) {
					continue;
				}
			}
		}
	}

	/**
	 * Walks codecs2's codecs and keeps the match at the lowest offered index, so the remote side's
	 * format order wins over local order; for an offer listing 8 then 0 where both match, index 0
	 * is chosen.
	 */
	public boolean runMatchAudioCodecs(Codecs codecs2) {
		this.audioSelectCodec = null;
		if (audioFormats == null) {
			return false;
		}
		Codec pickCodec = null;
		int pickIndex = audioFormats.size() + 1;
		for (Codec codec : codecs2.getCodecs()) {
			// Match by encoding name first, then by payload number for unnamed formats
			int index = audioFormatNames.indexOf(codec.name().toLowerCase());
			// A name match is taken directly only if it beats the current pick; otherwise the
			// codec may still match by payload number, but only for a format that has no rtpmap
			// name.
			if (index < 0 || (pickCodec != null && index >= pickIndex)) {
				if (index >= 0) {
					audioFormatCodecs.set(index, codec);
				}
				index = audioFormatNumbers.indexOf(codec.number());
				if (index < 0) {
					continue;
				}
				if (!audioFormatNames.elementAt(index).equals("")) {
					continue;
				}

				audioFormatCodecs.set(index, codec);

				if (pickCodec == null || index < pickIndex) {
					pickCodec = codec;
					pickIndex = index;
				}
			} else {
				audioFormatCodecs.set(index, codec);

				pickCodec = codec;
				pickIndex = index;
			}
		}
		if (pickCodec != null) {
			this.audioSelectCodec = pickCodec;
			audioSelectNumber = audioFormatNumbers.elementAt(pickIndex);
			return true;
		} else {
			// -1 marks no selection; before any matching call the field holds 0.
			audioSelectNumber = -1;
			return false;
		}
	}

	public boolean runMatchVideoCodecs() {
		videoSelectName  = null;
		if (videoFormats == null) {
			return false;
		}
		String pickCodec = null;
		int pickIndex = videoFormats.size() + 1;
		// Only H264 is accepted, and only by rtpmap name, so a video format without an rtpmap line
		// never matches.
		String[] h264 = new String[] {"H264"};
		for (String codec : h264) {
			int index = videoFormatNames.indexOf(codec.toLowerCase());
			if (index < 0 || (pickCodec != null && index >= pickIndex)) {
				continue;

			} else {
				pickCodec = codec;
				pickIndex = index;
			}
		}
		if (pickCodec != null) {
			// The stored name keeps the uppercase spelling from the candidate list, not the
			// lowercased SDP name.
			this.videoSelectName = pickCodec;
			videoSelectNumber = videoFormatNumbers.elementAt(pickIndex);
			return true;
		} else {
			videoSelectNumber = -1;
			return false;
		}
	}

	public Vector<Codec> getCodecs() {
		return codecs;
	}
	public Vector<Integer> getNumbers() {
		return audioFormatNumbers;
	}

	public int getAudioSelectNumber() {
		return audioSelectNumber;
	}



	public Codec getAudioSelectCodec() {
		return audioSelectCodec;
	}

	public int getVideoSelectNumber() {
		return videoSelectNumber;
	}
	public String getVideoSelectName() {
		return videoSelectName;
	}
	/**
	 * Refreshes each codec with update() and keeps only the payload numbers of codecs that report
	 * valid, in list order.
	 */
	public int[] getSupportCodecs() {
		Vector<Integer> numbers = new Vector<Integer>(this.codecs.size());
		for (Codec codec: this.codecs) {
			codec.update();
			if (!codec.isValid()) {
				continue;
			}
			numbers.add(codec.number());
		}
		int size = numbers.size();
		int[] result = new int[size];
		for (int i=0;i<size;i++) {
			result[i] = numbers.elementAt(i);
		}
		return result;
	}
}
