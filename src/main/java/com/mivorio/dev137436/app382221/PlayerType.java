package com.mivorio.dev137436.app382221;

/**
 * How an episode is played: streamed, or downloaded first and played from the cache. Stored by
 * name under the default shared preference "DEFAULT_PLAY_MODE".
 */
public enum PlayerType {
	/**
	 * Saved by name, so renaming a constant makes stored choices unreadable.
	 */
	STREAM,
	DOWNLOAD_AND_PLAY
}
