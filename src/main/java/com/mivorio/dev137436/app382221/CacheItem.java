package com.mivorio.dev137436.app382221;

import android.content.Context;

/**
 * One entry of the audio cache: the local file path (text), the resume position in ms (int),
 * whether the file is downloaded (boolean) and its status.
 */
public final class CacheItem {

	/**
	 * Each status keeps a string resource id. getDescription needs a Context to turn that id into
	 * text in the current language.
	 */
	public enum CacheStatus {
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int descriptionId;

		CacheStatus(int descriptionId) {
			this.descriptionId = descriptionId;
		}

		public String getDescription(Context context) {
			return context.getString(descriptionId);
		}
	}

	public final String text;
	public final int number;
	public final boolean cached;
	public final CacheStatus status;

	/**
	 * No argument is checked, so text and status may be null here.
	 */
	public CacheItem(String text, int number, boolean cached, CacheStatus status) {
		this.text = text;
		this.number = number;
		this.cached = cached;
		this.status = status;
	}

	/**
	 * An entry with empty text, position 0, not downloaded and status NONE. Every call returns a
	 * new instance.
	 */
	public static CacheItem empty() {
		return new CacheItem("", 0, false, CacheStatus.NONE);
	}
}
