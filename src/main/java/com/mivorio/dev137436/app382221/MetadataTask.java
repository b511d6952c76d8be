/*
 * Reads title, artist, album, year, duration and genre from an asset's file descriptor on a
 * background thread, then hands the result to a MetadataReceiver on the main thread. A null
 * descriptor and an extraction failure both yield Metadata.empty() rather than null. Cancelling
 * clears the receiver, so no result reaches it after cancel.
 */
package com.mivorio.dev137436.app382221;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, Metadata> implements MetadataCallback {

    private MetadataReceiver listener;

    public MetadataTask(MetadataReceiver listener) {
        this.listener = listener;
    }

    /**
     * Expects at least one descriptor and uses only the first; any others are ignored.
     */
    private static Metadata extractMetadata(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (descriptors[0] != null) {   // just return empty metadata for AssetFileDescriptor == null
            try {
                AssetFileDescriptor afd = descriptors[0];
                // Offset and length limit reading to the asset's region within the underlying
                // file.
                mediaMetadataRetriever.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                // Artist falls back to the album-artist tag when the artist tag is missing; other
                // missing keys go to the builder as null.
                return new Metadata.Builder()
                        .setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // IllegalArgumentException is itself a RuntimeException, so any failure from
                // setDataSource or extraction prints its trace and falls through to the empty
                // result.
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the retriever is released before the built
                // metadata is returned.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        return Metadata.empty();
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        // Delivers only while the task is not cancelled and a receiver is still set.
        if (!isCancelled() && listener != null) {
            listener.onMetadataReceived(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the receiver means nothing is delivered to it after cancellation and the task
        // stops holding it.
        listener = null;
    }
}
