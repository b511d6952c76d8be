/*
 * Lists the podcast's episodes and shows one episode's track info. onStart registers a receiver
 * for the playlist manager's broadcasts, then shows the manager's current playlist or has the
 * service LOAD the saved file; a not-loaded broadcast or a load-error status makes expandPlaylist
 * send EXPAND with the res array ids. A row tap opens Podcast8916_Episode with the row index, and
 * the row's info view calls showTrackInfo. That shows progress dialog 3 and starts one reader;
 * each result path sets the trackInfo fields, builds trackInfoText, removes dialog 3 and shows
 * dialog 2. trackInfoTask and trackInfoAsset hold a pending request until endTrackInfoRequest
 * clears them.
 */
package com.mivorio.dev137436.app382221;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The podcast's launcher screen: lists the episodes of the playlist that
 * Podcast8916_PlaylistManager loads (or expands from the res arrays and saves), opens an episode
 * on a tap and shows an episode's track info (dialog 2, with dialog 3 while it is read).
 */
public class Podcast8916 extends MivorioActivity {

	/**
	 * Private file that the manager loads from and saves to; LOAD and EXPAND both pass this name,
	 * so the list read back is the one written.
	 */
	static final String PLAYLIST_FILENAME = "Podcast8916_playlist.dat";
	// A saved playlist older than a day is expanded again from the res arrays
	static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Urls with this prefix name files bundled in the app's assets; showTrackInfo strips it to get
	 * the path that openFd takes.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/";
	/**
	 * Action, broadcast and extra names are made by appending a suffix such as LOAD,
	 * PLAYLIST_LOADED or FILENAME to these prefixes, so the receiver's filter only matches
	 * broadcasts sent under the same strings.
	 */
	private static final String MANAGER_ACTION = "com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.";
	private static final String MANAGER_BROADCAST = "com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.broadcast.";
	private static final String MANAGER_EXTRA = "com.mivorio.dev137436.app382221.PlaylistManager.extra.";

	// Set by the track info callbacks (StreamInfoCallback, TrackMetadataReceiver, ShowTrackInfoWithoutMetadata)
	String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set by each result path just before showDialog(2), cleared by the dialog's OK and cancel,
	 * and carried across recreation in the saved state.
	 */
	boolean showingTrackInfo;
	// What dialog 2 shows, put together from the fields above by buildTrackInfoText
	private String trackInfoText = "";
	/**
	 * The reader task still running, which cancelTrackInfo cancels; null when no request is
	 * pending or the request needed no task.
	 */
	private AsyncTask<?, ?, ?> trackInfoTask;
	/**
	 * Descriptor of the asset a MetadataTask reads; it stays open until endTrackInfoRequest closes
	 * it after the result or a cancel.
	 */
	private AssetFileDescriptor trackInfoAsset;
	/**
	 * Null until showPlaylist receives a non-null playlist; until then the adapter reports zero
	 * rows.
	 */
	private Playlist playlist;
	private final EpisodeAdapter adapter = new EpisodeAdapter();
	private PlaylistReceiver playlistReceiver;

	/**
	 * Registered only between onStart and onStop, so broadcasts sent while the screen is stopped
	 * are missed; the next onStart reads the manager's current playlist instead.
	 */
	private final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action)
					|| (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
				// The playlist comes from the manager, not from the intent; a null one leaves the
				// list as it was.
				showPlaylist(Podcast8916_PlaylistManager.getCurrentPlaylist());
			} else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)
					|| PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
				// Missing, stale or unreadable: build it again. Other errors (expanding, saving,
				// cancelled) are not retried.
				expandPlaylist();
			}
		}
	}

	private final class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
		@Override
		public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new EpisodeHolder(getLayoutInflater().inflate(R.layout.podcast8916_item, parent, false));
		}

		@Override
		public void onBindViewHolder(EpisodeHolder holder, int position) {
			AudioItem item = playlist.getItem(position);
			// The holder keeps its position so its click handler can pass it on as TRACK_INDEX or
			// look the item up again.
			holder.index = position;
			holder.title.setText(item.title);
			holder.description.setText(item.description);
		}

		@Override
		public int getItemCount() {
			return (playlist != null) ? playlist.size() : 0;
		}
	}

	private final class EpisodeHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, SelectiveDividerItemDecoration.SelectableViewHolder {
		final TextView title;
		final TextView description;
		int index;

		EpisodeHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.podcast8916_item_title);
			description = (TextView) itemView.findViewById(R.id.podcast8916_item_description);
			itemView.setOnClickListener(this);
			// The info view shares the row's listener; onClick tells the two apart by view id, so
			// a tap on it shows track info and does not open the episode.
			itemView.findViewById(R.id.podcast8916_item_info).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.podcast8916_item_info) {
				showTrackInfo(playlist.getItem(index));
			} else {
				Intent intent = new Intent(Podcast8916.this, Podcast8916_Episode.class);
				// Only the row index is passed; the item itself is not put in the intent.
				intent.putExtra("TRACK_INDEX", index);
				startActivity(intent);
			}
		}

		@Override
		public boolean isDividerEnabled() {
			return true;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.podcast8916_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast8916_activity_title);
		RecyclerView list = (RecyclerView) findViewById(R.id.podcast8916_list);
		list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, RecyclerView.VERTICAL));
		list.setAdapter(adapter);
		if (savedInstanceState != null) {
			// Restored before the saved dialog 2 is built again
			showingTrackInfo = savedInstanceState.getBoolean("showingTrackInfo");
			trackInfoText = savedInstanceState.getString("trackInfoText", "");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check keeps a second onStart without an onStop from registering twice; onStop
		// unregisters and clears the field.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
			filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
			filter.addAction(MANAGER_BROADCAST + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistReceiver();
			if (Build.VERSION.SDK_INT >= 33) {
				// Required from Android 14 on (target 34) for a receiver of the app's own broadcasts
				registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// A current playlist with at least one item is shown at once; a null or empty one makes
		// the manager load the file, and the outcome arrives later as a broadcast.
		Playlist current = Podcast8916_PlaylistManager.getCurrentPlaylist();
		if (current != null && current.size() > 0) {
			showPlaylist(current);
		} else {
			Intent load = new Intent(MANAGER_ACTION + "LOAD", null, this, Podcast8916_PlaylistManager.class);
			load.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
			load.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE_MILLISECS);
			startService(load);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending reader and closes its asset before the activity goes, so a cancelled
		// AsyncTask does not deliver its result through onPostExecute.
		cancelTrackInfo();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved together with the text so a recreated screen can rebuild dialog 2 without reading
		// the track again.
		outState.putBoolean("showingTrackInfo", showingTrackInfo);
		outState.putString("trackInfoText", trackInfoText);
	}

	private void showPlaylist(Playlist newPlaylist) {
		if (newPlaylist != null) {
			playlist = newPlaylist;
			// Rebinds every row, since the new playlist may differ from the old one in both size
			// and content.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the manager a base playlist and has it filled from the res arrays and saved.
	 */
	private void expandPlaylist() {
		// The id and owner names tie this playlist to this podcast: ownerClassName names the
		// episode screen and ownerPrefix this screen's class.
		Playlist base = new Playlist("Podcast8916", getString(R.string.Podcast8916_activity_title));
		base.title = getString(R.string.Podcast8916_activity_title);
		base.author = getString(R.string.podcast8916_author);
		base.ownerClassName = Podcast8916_Episode.class.getName();
		base.ownerPrefix = Podcast8916.class.getName();
		// The EXPAND intent carries only res ids and flags, so the base with its title, author and
		// owners reaches the manager through setCurrentPlaylist.
		Podcast8916_PlaylistManager.setCurrentPlaylist(base);
		Intent expand = new Intent(MANAGER_ACTION + "EXPAND", null, this, Podcast8916_PlaylistManager.class);
		expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.podcast8916_files);
		expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.podcast8916_titles);
		expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast8916_descriptions);
		expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast8916_track_types);
		// Saving writes the file under the same name that LOAD reads, so a later start can load it
		// instead of expanding again.
		expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		startService(expand);
	}

	/**
	 * Reads the item's track info in the background while dialog 3 shows: a bundled file's tags,
	 * a radio stream's ICY info, or for anything else just its title and description.
	 */
	void showTrackInfo(AudioItem item) {
		// Dialog 3 shows first; each branch below ends in a path that removes it.
		showDialog(3);
		if (item.url != null && item.url.startsWith(ASSET_PREFIX)) {
			try {
				trackInfoAsset = getAssets().openFd(item.url.substring(ASSET_PREFIX.length()));
			} catch (IOException e) {
				new ReportTrackInfoFailure(this).run();
				// No task was started, and the early return skips MetadataTask.
				return;
			}
			// execute returns the task itself, which is kept so cancelTrackInfo can cancel it.
			trackInfoTask = new MetadataTask(new TrackMetadataReceiver(this, item)).execute(trackInfoAsset);
		} else if (item.isRadioStream()) {
			trackInfoTask = new StreamInfoTask(new StreamInfoCallback(this, item)).execute(item.url);
		} else {
			// Runs at once on this thread, so dialog 3 is removed within the same call that showed
			// it.
			new ShowTrackInfoWithoutMetadata(this, item).run();
		}
	}

	private void cancelTrackInfo() {
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the worker thread; the asset is closed below whether or
			// not the task had finished.
			trackInfoTask.cancel(true);
		}
		endTrackInfoRequest(this);
	}

	/**
	 * Shows a radio stream's info as track info, the way TrackMetadataReceiver shows a file's tags.
	 */
	static void showStreamInfo(Podcast8916 podcast, AudioItem item, StreamInfo streamInfo) {
		// Ending the request here means neither the task reference nor the descriptor outlives the
		// answer.
		podcast.removeDialog(3);
		endTrackInfoRequest(podcast);
		podcast.trackInfoTitle = item.title;
		// Artist, album and year are blanked so tags left over from an earlier file do not show
		// with this stream; labelled drops empty values.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		StringBuilder text = new StringBuilder();
		appendLine(text, streamInfo.title);
		appendLine(text, streamInfo.name);
		appendLine(text, streamInfo.genre);
		appendLine(text, streamInfo.description);
		appendLine(text, (streamInfo.bitrate != null) ? streamInfo.bitrate + " kbit/s" : null);
		podcast.trackInfoShoutcast = text.toString();
		podcast.trackInfoDescription = item.description;
		buildTrackInfoText(podcast);
		podcast.showingTrackInfo = true;
		removeTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}

	/**
	 * Puts the track info fields together as the text dialog 2 shows.
	 */
	static void buildTrackInfoText(Podcast8916 podcast) {
		StringBuilder text = new StringBuilder();
		// Each labelled line is left out when its value is null or empty: for title Ep 1 and no
		// artist, the text opens with the title label, a colon and Ep 1, and no artist line
		// follows.
		appendLine(text, podcast.labelled(R.string.podcast8916_title_label, podcast.trackInfoTitle));
		appendLine(text, podcast.labelled(R.string.podcast8916_artist_label, podcast.trackInfoArtist));
		appendLine(text, podcast.labelled(R.string.podcast8916_album_label, podcast.trackInfoAlbum));
		appendLine(text, podcast.labelled(R.string.podcast8916_year_label, podcast.trackInfoYear));
		// Stream info and description go in without labels; the stream info may itself span
		// several lines.
		appendLine(text, podcast.trackInfoShoutcast);
		appendLine(text, podcast.trackInfoDescription);
		podcast.trackInfoText = text.toString();
	}

	/**
	 * The track info request has ended: forgets its task and closes the asset it read.
	 */
	static void endTrackInfoRequest(Podcast8916 podcast) {
		podcast.trackInfoTask = null;
		if (podcast.trackInfoAsset != null) {
			try {
				podcast.trackInfoAsset.close();
			} catch (IOException e) {
				// A failed close is only logged; the field is still cleared, so a later call does
				// not try to close it again.
				e.printStackTrace();
			}
			podcast.trackInfoAsset = null;
		}
	}

	/**
	 * Drops the dialog 2 built for earlier track info, so the next showDialog(2) builds it anew.
	 */
	static void removeTrackInfoDialog(Podcast8916 podcast) {
		podcast.removeDialog(2);
	}

	private String labelled(int labelRes, String value) {
		// A null or empty value gives null, which appendLine then skips, so a missing tag leaves
		// no line with a bare label.
		return TextUtils.isEmpty(value) ? null : getString(labelRes) + ": " + value;
	}

	private static void appendLine(StringBuilder text, String line) {
		if (!TextUtils.isEmpty(line)) {
			// A newline goes only between lines, so the text never starts or ends with one.
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(line);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag, so a later save does not bring the dialog
					// back.
					showingTrackInfo = false;
				}
			};
			// This message is used for the first showing only; onPrepareDialog sets it again each
			// time the same dialog is shown.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.podcast8916_track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, close)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.podcast8916_getting_track_info));
			progress.setIndeterminate(true);
			// Backing out of the progress dialog stops the pending reader task and closes its
			// asset.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelTrackInfo();
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Managed dialogs are reused, so without this a reused dialog 2 would keep the text of the
		// first track shown.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(trackInfoText);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast8916_activity_title);
	}

	/**
	 * Carries the activity and item through the StreamInfoTask so its result can fill this
	 * screen's fields.
	 */
	static final class StreamInfoCallback implements StreamInfoTask.Callback {

		final AudioItem item;
		final Podcast8916 podcast;

		StreamInfoCallback(Podcast8916 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo streamInfo) {
			showStreamInfo(podcast, item, streamInfo);

		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only error codes -3 and -1 keep the returned html in lastBadHtml. Every code ends the
			// request the way every other track info failure does.
			switch(errorCode) {
			case StreamInfoTask.ERROR_HTTP:
			case StreamInfoTask.ERROR_HTML:
				podcast.lastBadHtml = html;
				break;
			default:
				break;
			}
			// Releases the task reference and any asset before the failure toast is shown.
			endTrackInfoRequest(podcast);
			new ReportTrackInfoFailure(podcast).run();
		}

	}

	static final class TrackMetadataReceiver implements MetadataReceiver {

		final AudioItem item;
		final Podcast8916 podcast;

		TrackMetadataReceiver(Podcast8916 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onMetadataReceived(Metadata metadata) {
			podcast.removeDialog(3);
			endTrackInfoRequest(podcast);
			podcast.trackInfoTitle = item.title;
			// Null metadata is shown like a file without tags: the item's title and description
			// with blank artist, album and year.
			if(metadata != null) {
				podcast.trackInfoArtist = metadata.artist;
				podcast.trackInfoAlbum = metadata.album;
				podcast.trackInfoYear = metadata.year;
			} else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			// Cleared because a file has no stream info; otherwise an earlier stream's lines would
			// stay in the text.
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			buildTrackInfoText(podcast);
			podcast.showingTrackInfo = true;
			removeTrackInfoDialog(podcast);
			podcast.showDialog(2);
		}
	}

	static final class ShowTrackInfoWithoutMetadata implements Runnable {

		final AudioItem item;
		final Podcast8916 podcast;

		ShowTrackInfoWithoutMetadata(Podcast8916 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {
			// Takes the same steps as TrackMetadataReceiver with every tag blank; no task or asset
			// is involved.
			podcast.removeDialog(3);
			endTrackInfoRequest(podcast);
			removeTrackInfoDialog(podcast);
			podcast.trackInfoTitle = item.title;
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			buildTrackInfoText(podcast);
			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}

	/**
	 * Used for every failure: it removes dialog 3 and shows a toast, leaving dialog 2 and the
	 * showing flag untouched.
	 */
	static final class ReportTrackInfoFailure implements Runnable {

		final Podcast8916 podcast;

		ReportTrackInfoFailure(Podcast8916 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {
			// Does not end the request itself; StreamInfoCallback.onError calls
			// endTrackInfoRequest first, and a failed asset open has started no task.
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
