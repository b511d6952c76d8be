package com.mivorio.dev137436.app382221;

/**
 * Receives metadata for one item and shows it in the track info dialog. The pending dialog 3 is
 * closed first.
 */
final class Podcast8916$16 implements MetadataReceiver {

    final AudioItem item;
    final Podcast8916 podcast;

    Podcast8916$16(Podcast8916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(Metadata metadata) {
        podcast.removeDialog(3);
        Podcast8916.access$4600(podcast);
        podcast.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year left empty.
        if(metadata != null) {
            podcast.trackInfoArtist = metadata.artist;
            podcast.trackInfoAlbum = metadata.album;
            podcast.trackInfoYear = metadata.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast8916.access$4400(podcast);
        podcast.showingTrackInfo = true;
        Podcast8916.access$4800(podcast);
        // showingTrackInfo is set before dialog 2 is shown.
        podcast.showDialog(2);
    }
}
