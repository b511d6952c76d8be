package com.mivorio.dev137436.app382221;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME written by AudioCacheSaver and broadcasts LOADED with the
 * AudioCacheMap as AUDIO_CACHE, or ERROR (for example when no such file exists yet), with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
		AudioCacheMap cache = null;
		String result = "ERROR";
		// A null or empty name skips the read but still broadcasts ERROR, so a listener always
		// hears back.
		if (filename != null && filename.length() > 0) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					cache = AudioCacheMap.readFrom(in);
				} finally {
					// Closing in finally releases the file even when readFrom fails part way; that
					// exception still reaches the catch, leaving ERROR.
					in.close();
				}
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", filename);
		// A cache is attached only after a full read; ERROR carries FILENAME alone.
		if (cache != null) i.putExtra("com.mivorio.dev137436.app382221.extra.AUDIO_CACHE", cache);
		sendBroadcast(i);
	}
}
