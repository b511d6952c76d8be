package com.mivorio.dev137436.app382221;

/**
 * Fallback that opens the track info dialog with only the item's title and description. Every
 * metadata field is left empty.
 */
final class Podcast8916$17 implements Runnable {

    final AudioItem item;
    final Podcast8916 podcast;
    
    Podcast8916$17(Podcast8916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast8916.access$4600(podcast);
        Podcast8916.access$4800(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast8916.access$4400(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
