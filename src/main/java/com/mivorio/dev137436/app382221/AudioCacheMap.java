/*
 * Holds per-url cache entries in an insertion-ordered map guarded by its own lock. Each put*
 * setter replaces one or two fields of an entry and then tells a single listener. Getters fall
 * back to an empty item for unknown urls, so only contains() reports whether an entry exists.
 * newFilePath picks a free download path by checking both the disk and the other entries' text.
 * writeTo/readFrom and the Parcelable methods share one field order, so data written by one must
 * be read by its partner.
 */
package com.mivorio.dev137436.app382221;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache kept in memory: one CacheItem per url. Every change is reported to the listener.
 * The saver and loader write and read it with writeTo/readFrom; it travels in intents as a Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

	/**
	 * Every access locks this map. As a LinkedHashMap it keeps the order in which urls were first
	 * added, and writeTo and writeToParcel follow that order; replacing an existing url keeps its
	 * place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Builds a fresh CacheItem instead of changing the stored one. The listener is read once into
	 * a local and called after the lock is released, so a listener that calls back into this map
	 * does not run under the lock.
	 */
	private void put(String url, String text, int number, boolean cached, CacheItem.CacheStatus status) {
		synchronized (items) {
			items.put(url, new CacheItem(text, number, cached, status));
		}
		CacheListener l = listener;
		if (l != null) l.onItemChanged(url, status);
	}

	@Override
	public CacheItem getItem(String url) {
		synchronized (items) {
			CacheItem item = items.get(url);
			return item != null ? item : CacheItem.empty();
		}
	}

	@Override
	public void putString(String url, String data) {
		// Each put* copies the other fields from the current item, or from CacheItem.empty() when
		// the url is new, and replaces one or two of them. For example, putInt on an unknown url
		// adds an entry holding the given number, and contains() then returns true.
		CacheItem item = getItem(url);
		put(url, data, item.number, item.cached, item.status);
	}

	@Override
	public void putWithStatus(String url, CacheItem.CacheStatus cacheStatus) {
		CacheItem item = getItem(url);
		put(url, item.text, item.number, item.cached, cacheStatus);
	}

	@Override
	public void putBoolean(String url, boolean data) {
		CacheItem item = getItem(url);
		put(url, item.text, item.number, data, item.status);
	}

	@Override
	public void putInt(String url, int data) {
		CacheItem item = getItem(url);
		put(url, item.text, data, item.cached, item.status);
	}

	@Override
	public void putIntWithStatus(String url, int data, CacheItem.CacheStatus cacheStatus) {
		CacheItem item = getItem(url);
		put(url, item.text, data, item.cached, cacheStatus);
	}

	@Override
	public boolean contains(String url) {
		synchronized (items) {
			return items.containsKey(url);
		}
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	@Override
	public int getInt(String key) {
		return getItem(key).number;
	}

	@Override
	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getText(String key) {
		return getItem(key).text;
	}

	/**
	 * The name of the item's local file, "" when it has none.
	 */
	@Override
	public String getLabel(String key) {
		return new File(getText(key)).getName();
	}

	/**
	 * A new file path in the download folder, named after the url; a number is added to the name
	 * while that file exists or another item already holds the path.
	 */
	@Override
	public String newFilePath(String url) {
		String name = URLUtil.guessFileName(url, null, null);
		int dot = name.lastIndexOf('.');
		// "episode.mp3" splits into "episode" and ".mp3", so the loop tries "episode-1.mp3",
		// "episode-2.mp3" and so on. A name with no dot, or whose only dot is its first character,
		// gets the number appended at its end.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDownloadFolder(), name);
		for (int n = 1; file.exists() || isTaken(url, file.getAbsolutePath()); n++) {
			file = new File(getDownloadFolder(), base + "-" + n + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean isTaken(String key, String path) {
		synchronized (items) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				// Entries under the same url are skipped, so an item can be handed back the path
				// it already holds.
				if (!entry.getKey().equals(key) && path.equals(entry.getValue().text)) return true;
			}
		}
		return false;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The download folder: this app's Podcasts folder on external storage (the folder
	 * Context.getExternalFilesDir(DIRECTORY_PODCASTS) names), which needs no storage permission.
	 */
	@Override
	public String getDownloadFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ "com.mivorio.dev137436.app382221/files/" + Environment.DIRECTORY_PODCASTS).getAbsolutePath();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		synchronized (items) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.text);
				out.writeInt(item.number);
				out.writeBoolean(item.cached);
				// The status is stored by enum name, so renaming a CacheStatus constant makes
				// valueOf throw when an older file or parcel is read.
				out.writeUTF(item.status.name());
			}
		}
	}

	public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap cache = new AudioCacheMap();
		// Entries go straight into the new map's items, so reading calls no listener, and the
		// result has no listener set.
		for (int i = in.readInt(); i > 0; i--) {
			String url = in.readUTF();
			cache.items.put(url, new CacheItem(in.readUTF(), in.readInt(), in.readBoolean(),
					CacheItem.CacheStatus.valueOf(in.readUTF())));
		}
		return cache;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (items) {
			dest.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				dest.writeString(entry.getKey());
				dest.writeString(item.text);
				dest.writeInt(item.number);
				// The cached flag travels as 1 or 0 and is read back as != 0.
				dest.writeInt(item.cached ? 1 : 0);
				dest.writeString(item.status.name());
			}
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cache = new AudioCacheMap();
			for (int i = source.readInt(); i > 0; i--) {
				String url = source.readString();
				cache.items.put(url, new CacheItem(source.readString(), source.readInt(),
						source.readInt() != 0, CacheItem.CacheStatus.valueOf(source.readString())));
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
