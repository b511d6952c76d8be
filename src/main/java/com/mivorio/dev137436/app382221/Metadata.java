/*
 * Carries six tag strings of one audio file as an immutable value, which the nested Builder fills
 * through chained setters and build copies, field by field, into a new instance.
 */
package com.mivorio.dev137436.app382221;

/**
 * Tags of one audio file as read by MetadataTask. A tag the file does not have is null.
 */
public final class Metadata {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * Kept as text like the other tags; no format or unit is checked here.
     */
    public final String duration;
    public final String genre;

    /**
     * Private, so Builder.build is the only way to make one; the values are copied at that moment,
     * so later setter calls on the same builder leave this instance unchanged.
     */
    private Metadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * Every field is null here, since Builder leaves each unset field at null.
     */
    public static Metadata empty() {
        return new Builder().build();
    }

    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public Metadata build() {
            return new Metadata(this);
        }
    }
}
