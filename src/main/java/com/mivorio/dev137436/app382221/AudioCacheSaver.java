/*
 * A background service that saves a cache map to a private file. It needs both extras; when either
 * is missing or writing fails, it broadcasts ERROR. The action name ends in the result, so
 * receivers filter on SAVED or ERROR.
 */
package com.mivorio.dev137436.app382221;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given as AUDIO_CACHE to the app's private file FILENAME and broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app382221.extra.AUDIO_CACHE");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && cache != null) {
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, MODE_PRIVATE)));
				// The finally block closes the file even when writeTo throws, and the IOException
				// then still reaches the catch.
				try {
					cache.writeTo(out);
				} finally {
					out.close();
				}
				// SAVED is set only after close succeeds, because a failing close also leaves
				// ERROR.
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
