package com.mivorio.dev137436.app382221;

/**
 * Stream info callback for one AudioItem. Results are handed back to the podcast activity.
 */
final class Podcast8916$15 implements StreamInfoTask.Callback {

    final AudioItem item;
    final Podcast8916 podcast;

    Podcast8916$15(Podcast8916 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Podcast8916.access$2600(podcast, item, streamInfo);

    }

    @Override
    public final void onError(String html, int errorDeitail) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every code ends the
        // request the way every other track info failure does.
        switch(errorDeitail) {
        case -3:
        case -1:
            podcast.lastBadHtml = html;
            break;
        default:
            break;
        }
        Podcast8916.access$4600(podcast);
        new Podcast8916$18(podcast).run();
    }

}
