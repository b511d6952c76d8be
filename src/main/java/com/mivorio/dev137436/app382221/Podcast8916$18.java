package com.mivorio.dev137436.app382221;

import android.widget.Toast;

/**
 * Closes the pending dialog 3 and shows a long toast saying track info could not be read.
 */
final class Podcast8916$18 implements Runnable {

    final Podcast8916 podcast;
    
    Podcast8916$18(Podcast8916 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
