package com.mivorio.dev137436.app382221;

/**
 * Receives the metadata read by MetadataTask, on the main thread.
 */
public interface MetadataReceiver {
    /**
     * The metadata may be null; TrackMetadataReceiver treats that as a file with no tags.
     */
    void onMetadataReceived(Metadata metadata);
}
