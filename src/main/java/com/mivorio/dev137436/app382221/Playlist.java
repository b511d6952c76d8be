package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's list of tracks with the track the audio service is on. Podcast8916_PlaylistManager
 * builds it with a PlaylistExpander from res arrays, saves it and loads it with a PlaylistLoader.
 */
public class Playlist {

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String image;
	// Which screen may adopt this playlist from the audio service (see Podcast8916_Episode)
	public String ownerClassName;
	public String ownerPrefix;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. setCurrentIndex keeps the value in range or resets it to -1.
	 */
	private int currentIndex = -1;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	Playlist(PlaylistLoader loader, Context context) {
		// Copies the loaded fields and items. State and current index start fresh: Stopped and -1.
		this(loader.playlist.id, loader.playlist.name);
		Playlist loaded = loader.playlist;
		title = loaded.title;
		author = loaded.author;
		description = loaded.description;
		image = loaded.image;
		ownerClassName = loaded.ownerClassName;
		ownerPrefix = loaded.ownerPrefix;
		items.addAll(loaded.items);
	}

	void add(AudioItem item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	boolean isSameAs(Playlist other) {
		// Compares only the id and the track count, not titles or order.
		return other != null && TextUtils.equals(id, other.id) && size() == other.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An out-of-range index, e.g. 5 on a five-item list, clears the current track instead of
		// throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	// ====================================================================

	/**
	 * Writes a playlist to a private file and reads it back, with the time it was written.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { LOADING, SAVING, DONE, ERROR, CANCELLED }

		/**
		 * Written first in the file. load rejects any other value, so change it whenever the field
		 * layout changes.
		 */
		private static final int FORMAT_VERSION = 1;

		// Set from the main thread by the manager to cancel, read on the worker thread
		public volatile LoaderState state = LoaderState.DONE;
		// When the playlist was saved (System.currentTimeMillis)
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the file written by writeTo. A missing file throws FileNotFoundException, an
		 * unreadable one IOException; a cancel stops between items and leaves no playlist.
		 */
		void load(Context context, String filename) throws FileNotFoundException, IOException {
			// An earlier cancel returns without opening the file, and state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.LOADING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				if (in.readInt() != FORMAT_VERSION) {
					throw new IOException("Unknown playlist format in " + filename);
				}
				long savedAt = in.readLong();
				// The read order must match writeTo exactly. Arguments are evaluated left to
				// right, so the id is read before the name.
				Playlist loaded = new Playlist(readString(in), readString(in));
				loaded.title = readString(in);
				loaded.author = readString(in);
				loaded.description = readString(in);
				loaded.image = readString(in);
				loaded.ownerClassName = readString(in);
				loaded.ownerPrefix = readString(in);
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						// A cancel in the middle of the items returns with neither timestamp nor
						// playlist set.
						return;
					}
					// Reads url, title and description in that order. The type passed here is
					// replaced by the stored one below.
					AudioItem item = new AudioItem(readString(in), readString(in), readString(in), 0);
					item.date = readString(in);
					item.artist = readString(in);
					item.album = readString(in);
					item.duration = in.readInt();
					item.type = in.readInt();
					loaded.add(item);
				}
				// Both are set only after every item was read.
				timestamp = savedAt;
				playlist = loaded;
				// A cancel that arrives after the last item keeps state CANCELLED even though
				// playlist is set.
				if (!isCancelled()) {
					state = LoaderState.DONE;
				}
			} catch (IOException e) {
				// Includes EOFException from a truncated file.
				state = LoaderState.ERROR;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		void writeTo(DataOutputStream out) throws IOException {
			// The timestamp is set to the write time before anything is written, so it changes
			// even if the write fails.
			timestamp = System.currentTimeMillis();
			out.writeInt(FORMAT_VERSION);
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.title);
			writeString(out, playlist.author);
			writeString(out, playlist.description);
			writeString(out, playlist.image);
			writeString(out, playlist.ownerClassName);
			writeString(out, playlist.ownerPrefix);
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				writeString(out, item.url);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.date);
				writeString(out, item.artist);
				writeString(out, item.album);
				out.writeInt(item.duration);
				out.writeInt(item.type);
			}
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			// A presence flag comes before each string, so null round-trips. writeUTF throws
			// UTFDataFormatException above 65535 encoded bytes.
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	// ====================================================================

	/**
	 * Builds a playlist from the podcast's res arrays (one entry per track in each array).
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * volatile because cancel comes from another thread while expand runs.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		public String title;
		public String author;
		public String description;
		public String image;
		public String ownerClassName;
		public String ownerPrefix;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * A missing title or description is left empty; a track type that is not a number makes
		 * the item unsupported.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before the start leaves state CANCELLED and adds nothing.
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			// The files array sets the track count. A shorter or null titles, descriptions or
			// types array fills the gaps with "".
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				int type = AudioItem.TYPE_UNSUPPORTED;
				try {
					// " 2 " parses as 2. A missing entry gives "", and parseInt throws on that, so
					// the track is unsupported.
					type = Integer.parseInt(valueAt(trackTypes, i).trim());
				} catch (NumberFormatException e) {
					// stays unsupported
				}
				// Items are appended to the same playlist, so calling expand twice lists every
				// track twice.
				playlist.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), type));
			}
			// cancel takes the same lock, so a cancel either comes before this check and state
			// stays CANCELLED, or comes after and overwrites DONE.
			synchronized (this) {
				if (!isCancelled()) {
					state = ExpanderState.DONE;
				}
			}
			return this;
		}

		/**
		 * The expanded playlist, or null when the expander was cancelled.
		 */
		Playlist build() {
			// Null after a cancel, even when expansion had finished.
			if (isCancelled()) {
				return null;
			}
			// Copies the public fields as they are now. Any field not set overwrites the
			// playlist's value with null.
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.image = image;
			playlist.ownerClassName = ownerClassName;
			playlist.ownerPrefix = ownerPrefix;
			return playlist;
		}

		synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		private static String valueAt(String[] values, int index) {
			// A null array or an index past its end gives "".
			return (values != null && index < values.length) ? values[index] : "";
		}
	}
}
