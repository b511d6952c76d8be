package com.mivorio.dev137436.app382221;

/**
 * Marks a task that reads metadata and hands it to a MetadataReceiver.
 */
public interface MetadataCallback {
}
