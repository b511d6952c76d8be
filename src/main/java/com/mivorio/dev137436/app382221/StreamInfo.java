package com.mivorio.dev137436.app382221;

/**
 * What a radio stream says about itself: its ICY (Shoutcast/Icecast) headers and the title from
 * its first metadata block. A header the stream does not send is null.
 */
public final class StreamInfo {

    public final String url;
    public String contentType;
    // icy-name, icy-genre, icy-description, icy-br (kbit/s)
    public String name;
    public String genre;
    public String description;
    /**
     * Kept as the raw header text, so it is null when the header is absent and may not be a
     * number.
     */
    public String bitrate;
    // icy-metaint: audio bytes between metadata blocks, 0 when the stream sends none
    public int metaInt;
    // StreamTitle of the first metadata block (what is playing now)
    public String title;

    public StreamInfo(String url) {
        this.url = url;
    }
}
