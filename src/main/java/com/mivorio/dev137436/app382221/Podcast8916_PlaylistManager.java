/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling requests one
 * at a time, and reports each outcome with a broadcast. The current playlist sits in a static
 * field shared through the static getter and setter. The status is written to private
 * SharedPreferences, so other components can read it through getStatus. LOAD fills the current
 * playlist from a file, EXPAND rebuilds it from four string-array resources and may then save it,
 * and SAVE writes it out. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker thread reads.
 */
package com.mivorio.dev137436.app382221;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast8916_PlaylistManager extends IntentService {

	// Loads, expands and saves the current playlist in the background and
	// broadcasts the results.

	private static Playlist currentPlaylist = null;
	/**
	 * broadcastError puts this value in its intent, so every failure path sets the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL command on the main thread and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	public Podcast8916_PlaylistManager() {
		super("Podcast8916_PlaylistManager");
	}

	// ====================================================================
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// ====================================================================

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is read before loading starts, so the age is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader, or one left in ERROR, gives ERROR_LOADING; onHandleIntent
				// then checks for cancellation and replaces that with CANCELLED_LOADING.
				if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
					long age = now - playlistLoader.timestamp;
					// A max age of 0 or less turns the check off, and a timestamp later than now
					// counts as stale. Example: max age 86,400,000 and age 90,000,000 give STALE
					// and a null result.
					if((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
						loadedPlaylist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				// A missing file gets its own status, apart from read failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only after a fresh load.
		return loadedPlaylist;
	}

	// ====================================================================

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN until setStatus has stored something; valueOf needs an exact enum name,
		// which is what setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
	    	String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	// ====================================================================

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// ====================================================================

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// ====================================================================

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// ====================================================================

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ====================================================================

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if(playlist != null && (filename != null) && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				// Save playlist
				try {
					// The loader state is set so that onDestroy and onStartCommand can see a save
					// in progress.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
					DataOutputStream so = null;
					try {
						so = new DataOutputStream(
							new BufferedOutputStream(
								this.openFileOutput(filename, MODE_PRIVATE)
							)
						);
						playlistLoader.writeTo(so);
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.DONE;
					} catch(IOException e) {
						// Marked ERROR before rethrowing so the outer catch reports the failure.
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
						throw e;
					} finally {
						if(so != null) {
							try {
								// Flush and close run even after a failed write, and close sits in
								// an inner finally so it still runs if flush throws.
								so.flush();
							} catch(IOException e) {
								throw e;
							} finally {
								so.close();
							}
						}
					}
			        setStatus(PlaylistStatus.SAVED);
			        // Broadcast that we have succesfully saved the playlist
			        Intent i = new Intent();
					i.setAction("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
					// Returning here keeps the error status and broadcast below for saves that did
					// not finish.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	// ====================================================================

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first, then the name is stored with commit, which writes synchronously
		// on this worker thread before returning.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// ====================================================================

	private void broadcastError(String fileName, String playlistId) {
        // The filename and playlist id extras are added only when they are not null.
        Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
			i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
			i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(i);
	}

	// ====================================================================

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD needs a non-empty filename; without one, ERROR_LOADING is set and an error is
            // broadcast.
            if("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME");
            	// The default maximum age is the screen's own, 24 hours.
            	long maxAge = intent.getLongExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.MAX_AGE_MILLISECS", Podcast8916.PLAYLIST_MAX_AGE_MILLISECS);
            	if(filename != null && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the result, so a playlist loaded just as
            		// CANCEL arrived is dropped and CANCELLED_LOADING is reported.
            		if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                    } else if(playlist != null) {
                		if(playlist != null) {
			            	Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after a fresh load; stale,
							// missing or failed loads leave it unchanged and send
							// PLAYLIST_NOT_LOADED.
							currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
                		}
            		} else {
        		        // Broadcast that we could not load the playlist
		            	Intent i = new Intent();
						i.setAction("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
		            	// This status was set by loadPlaylist, for example STALE or NOT_FOUND.
		            	i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.STATUS", status.name());
		    			i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(i);
           		}
            	} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	}
            } else if ("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on the playlist already in memory, so a LOAD or setCurrentPlaylist
            	// must come first; with no playlist, ERROR_EXPANDING is broadcast with no id.
            	final Playlist playlist = currentPlaylist;
            	if(playlist != null) {
                    final String playlistId = playlist.id;
                    final int fileRes = intent.getIntExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleRes = intent.getIntExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionRes = intent.getIntExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion, whatever the extra says.
                    boolean saveAfterExpanding = (("".equals(filename))) ?
                        false : intent.getBooleanExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	Playlist expandedPlaylist = null;
                	if(!cancelled) {
    					final Resources res = this.getResources();
    					if(playlist != null && res != null) {
    						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    						if(playlistExpander != null) {
    							final String[] files = res.getStringArray(fileRes);
    							final String[] titles = res.getStringArray(titleRes);
    							final String[] descriptions = res.getStringArray(descriptionRes);
    							final String[] trackTypes = res.getStringArray(trackTypesRes);
    							// Metadata comes from the current playlist so the built playlist
    							// keeps it; only the track data comes from the four arrays.
    							playlistExpander.title = playlist.title;
    							playlistExpander.author = playlist.author;
    							playlistExpander.description = playlist.description;
    							playlistExpander.image = playlist.image;
    							playlistExpander.ownerClassName = playlist.ownerClassName;
    							playlistExpander.ownerPrefix = playlist.ownerPrefix;
    							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    						}
    					}
                	} else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                	}
                	// A request cancelled before it began was reported above; nothing more is sent.
                	if(status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
               		} else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                		if(expandedPlaylist != null) {
			            	Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save, so receivers and the save both see it.
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        					sendBroadcast(i);
                		}
                        if(saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if(status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // No built playlist and no cancellation means expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if ("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE writes whatever playlist is current in memory to the filename in the
            	// intent.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app382221.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is performed by onStartCommand
            	// Nothing to do here
            }
        }
    }

	// ====================================================================

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// ====================================================================

	@Override
	public void onDestroy() {
		// When the status is SAVING, the loader is left running; otherwise a loader still loading
		// or saving is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null) {
				// If we are stopping this service and the playlist loader is
				// running, tell it to stop loading or save 
				if(playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING
					|| playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whenever it is pending or running, whatever the status.
		if(playlistExpander != null) {
			// If we are stopping this service and the playlist expander is
			// running, tell it to stop
			if(playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
				|| playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	// ====================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a load or expansion already running on the worker thread.
        if(intent != null) {
        	// If the action on this command is CANCEL then do so
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app382221.Podcast8916.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
                // If we are stopping this service and the playlist loader is
                // running, tell it to stop loading or save 
            	if(playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        		if(playlistExpander != null) {
    				playlistExpander.cancel();
                }
                // The CANCEL intent is still handed to super below, and the CANCEL branch in
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
