package com.mivorio.dev137436.app382221;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type comes from the podcast's trackTypes res array.
 */
public class AudioItem implements Parcelable {

	// Track types, as written (in digits) in the trackTypes res array
	public static final int TYPE_UNSUPPORTED = 0;
	// A single audio file: downloadable, or bundled as a "file:///android_asset/" url
	public static final int TYPE_FILE = 1;
	// An .m3u/.pls list pointing at a stream
	public static final int TYPE_STREAM_PLAYLIST = 2;
	// A live radio stream (Shoutcast/Icecast), which has no end and no position to resume
	public static final int TYPE_RADIO_STREAM = 3;

	public String url;
	public String title;
	public String description;
	public String date;
	public String artist;
	public String album;
	// Seconds, 0 when unknown
	public int duration;
	/**
	 * One of the TYPE_* values; any other value counts as unsupported.
	 */
	public int type;

	public AudioItem(String url, String title, String description, int type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	boolean isRadioStream() {
		return type == TYPE_RADIO_STREAM;
	}

	boolean isStreamPlaylist() {
		return type == TYPE_STREAM_PLAYLIST;
	}

	boolean isUnsupported() {
		// Any type outside 1 to 3, including 0, is unsupported.
		return type != TYPE_FILE && type != TYPE_STREAM_PLAYLIST && type != TYPE_RADIO_STREAM;
	}

	boolean isCacheable() {
		// Only single files go into the cache; playlists and radio streams are always played from
		// their url.
		return type == TYPE_FILE;
	}

	boolean hasType(int type) {
		return this.type == type;
	}

	boolean isSameAs(AudioItem other) {
		// TextUtils.equals treats two nulls as equal, so items that both lack a title match on
		// their url alone.
		return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeString(artist);
		out.writeString(album);
		out.writeInt(duration);
		// The write order here must match the read order in createFromParcel.
		out.writeInt(type);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), 0);
			item.date = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.duration = in.readInt();
			item.type = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
