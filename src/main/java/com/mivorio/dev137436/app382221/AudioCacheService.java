/*
 * Keeps a map of per-URI download records (status, position, stored path, cached flag) and
 * forwards most AudioCacheStore calls to it, returning fallback values when the map is null.
 * Downloads, cache-file saves and cache-file loads are handed to separate services through
 * startService. Their result broadcasts come back to three receivers registered in onCreate, which
 * update the map and send AudioCache broadcasts. The filename fields for the save and load in
 * progress let replies about other files be ignored. pendingFileName lets queueFile switch cache
 * files by saving the current one first and loading the new one once that save ends.
 */
package com.mivorio.dev137436.app382221;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself so that a client bound through onBind can call the store
 * methods directly, while the service starts the download, save and load work.
 */
public class AudioCacheService extends Service implements AudioCacheStore  {
	
	/**
	 * Name of the cache file most recently loaded; it is set only when a LOADED reply is accepted.
	 * While empty, queueFile treats the service as having no current file and loads without saving
	 * first.
	 */
	private String cacheFileName = "";
	/**
	 * It is replaced in onCreate when it is null or the shared DEFAULT_CACHE, replaced again by
	 * each loaded map, and set to null in onDestroy. Every delegate below checks it for null for
	 * that reason.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private boolean saving;
	/**
	 * Filename of the save in flight, or empty. startSaving skips a request for this same name,
	 * and the saver receiver ignores replies carrying any other name.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Filename of the load in flight, or empty; it is guarded the same way by startLoading and the
	 * loader receiver.
	 */
	private String loadingFileName;
	/**
	 * Cache file to load once the current save ends; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR alike.
	 */
	private String pendingFileName = "";
	/**
	 * Client listener, called after the STATUS_CHANGE broadcast for each item change reported by
	 * the map.
	 */
	private CacheListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	
	@Override
	public final CacheItem getItem(String key) {
		// After onDestroy has set cache to null, readers get neutral values such as an empty item,
		// false, -1 or "" instead of an exception.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final String getDownloadFolder() {
		return cache != null ? cache.getDownloadFolder() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void putInt(String fromUri, int position) {
		if(cache != null) cache.putInt(fromUri, position);
	}

	@Override
	public final void putIntWithStatus(String fromUri, int position,
			CacheItem.CacheStatus cacheStatus) {
		if(cache != null) cache.putIntWithStatus(fromUri, position, cacheStatus);
		
	}

	@Override
	public final void putWithStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
		if(cache != null) cache.putWithStatus(fromUri, cacheStatus);
	}

	@Override
	public final void putString(String fromUri, String text) {
		if(cache != null) cache.putString(fromUri, text);		
	}

	@Override
	public final void putBoolean(String fromUri, boolean cached) {
		if(cache != null) cache.putBoolean(fromUri, cached);
	}

	@Override
	public final boolean contains(String key) {
		return cache != null ? cache.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final int getInt(String key) {
		return cache != null ? cache.getInt(key) : -1;
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String key) {
		return cache != null ? cache.getStatus(key) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final String getText(String key) {
		return cache != null ? cache.getText(key) : "";
	}

	@Override
	public final String getLabel(String key) {
		return cache != null ? cache.getLabel(key) : "";
	}

	@Override
	public final String newFilePath(String url) {
		return cache != null ? cache.newFilePath(url) : "";
	}
	
	/**
	 * Returns true when the file is already on disk (ALREADY_IN_CACHE is broadcast) or when a
	 * FileDownloader job was started. It returns false for an empty or null URI, a null cache, or
	 * no connectivity.
	 */
	public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay) {
				if(cache == null || fromUri == null || fromUri.length() == 0) return false;
				
				if(!overwrite) {
					// An entry flagged as cached whose file has since disappeared from disk falls
					// through and is downloaded again.
					if(cache.isCached(fromUri)) {
						String toPath = cache.getText(fromUri);
						File toFile = new File(toPath);
						if(toFile.exists()) {
							cache.putWithStatus(fromUri, CacheItem.CacheStatus.READY);
							// Broadcast that it was already in the cache
							Intent inCache = new Intent();
							inCache.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.ALREADY_IN_CACHE");
							inCache.addCategory(Intent.CATEGORY_DEFAULT);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", fromUri);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", toPath);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", autoplay);
							sendBroadcast(inCache);
							return true;
						}
					}
				}

				// An offline request returns before any write, so the entry keeps its previous
				// status and path.
				if(ConnectivityHelper.isConnected()) {
					// Mark the file as queued
					cache.putWithStatus(fromUri, CacheItem.CacheStatus.QUEUED);
					
					// Ensure the directory exists
					File dir = new File(cache.getDownloadFolder());
					// Creates the directory named by getDownloadFolder so the downloader can write into
					// it; the return value is not checked.
					dir.mkdirs();
					
					
					// Create a filename
					String newFileName = cache.newFilePath(fromUri);
					// The new path is stored first, and the intent below reads TO_PATH back from
					// the cache, so the downloader and the entry always agree on the destination.
					cache.putString(fromUri, newFileName);
					
					
					Intent inIntent;
					inIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					inIntent.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", fromUri);
					inIntent.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", cache.getText(fromUri));
					inIntent.putExtra("com.mivorio.dev137436.app382221.extra.ACCEPT_HEADER", "audio/*");
					inIntent.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", autoplay);
					// The caller's overwrite flag only decides whether the cached-file shortcut
					// above is skipped; the downloader itself is always told false.
					inIntent.putExtra("com.mivorio.dev137436.app382221.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					// An HTML response, such as an error page, is listed as unacceptable even
					// though the accept header asks for audio.
					mimeTypes.add("text/html");
					inIntent.putStringArrayListExtra("com.mivorio.dev137436.app382221.extra.UNACCEPTABLE_MIME_TYPES",  mimeTypes);
					
					startService(inIntent);
					
					return true;
				} else {
					return false;
				}
	}
	
	/**
	 * Generic ERROR with an empty FILE extra and no message; used when a save, load or download
	 * fails without its own message.
	 */
	final void broadcastError() {
		// Broadcast error
		Intent error = new Intent();
		error.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev137436.app382221.extra.FILE", "");
		sendBroadcast(error);
	}	
		
	/**
	 * STATUS carries the enum constant's name, e.g. "DOWNLOADING", so receivers can turn it back
	 * with CacheStatus.valueOf.
	 */
	final void broadcastStatus(String uri, CacheItem.CacheStatus cacheStatus) {
		// Broadcast that the status has changed
		Intent status = new Intent();
		status.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.STATUS_CHANGE");
		status.addCategory(Intent.CATEGORY_DEFAULT);
		status.putExtra("com.mivorio.dev137436.app382221.extra.STATUS", cacheStatus.name());
		status.putExtra("com.mivorio.dev137436.app382221.extra.FILE", uri);
		sendBroadcast(status);
	}
	
	/**
	 * The map itself travels as a parcelable extra, which requires the store to be an
	 * AudioCacheMap. Asking for a different name while a save runs replaces savingFileName, so the
	 * earlier save's reply will then be ignored.
	 */
	final void startSaving(final String filename) {
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			final Intent inIntent = new Intent(this, AudioCacheSaver.class);
			inIntent.putExtra("com.mivorio.dev137436.app382221.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			inIntent.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(inIntent);				
		}
	}
	
	final void startLoading(final String filename) {
		// A repeat request for the file already loading is dropped. A different name takes over
		// loadingFileName, so a reply from the previous load no longer matches.
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
					Intent inIntent;
					inIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					inIntent.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", filename);
					loading = true;
					loadingFileName = filename;
					startService(inIntent);
					// Clearing the pending name here keeps the saver receiver from starting this
					// same load a second time.
					if(filename.equals(pendingFileName)) pendingFileName = "";						
		}		
	}
	
	/**
	 * With current file "a.dat", queueFile("b.dat") sets pending to "b.dat" and saves "a.dat"; b
	 * loads once that save reports back. queueFile("a.dat") just clears any pending switch, and
	 * with no current file the load starts at once. An empty name does nothing.
	 */
	public final void queueFile(final String cacheFile) {
		if(cacheFile.length() > 0) {
					if(cacheFileName == null || cacheFileName.length() == 0) {
						startLoading(cacheFile);
					} else {
						if(cacheFile.equals(cacheFileName)) {
							pendingFileName = "";
						} else {
							// Save the current cache first; the pending file is loaded once saving ends
							pendingFileName = cacheFile;
							startSaving(cacheFileName);
						}
					}
		}		
	}
	
	/**
	 * Only a DOWNLOADING entry gets a CANCEL request. Its status becomes CANCELLED later, when
	 * FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri) {
		if(cache == null || uri == null || uri.length() == 0) return; 
		
		CacheItem.CacheStatus cacheStatus = cache.getStatus(uri);
		if(cacheStatus == CacheItem.CacheStatus.QUEUED) {
		} else if(cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
			// Ask the downloader to cancel
			Intent inIntent = new Intent("com.mivorio.dev137436.app382221.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			inIntent.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", uri);
			startService(inIntent);
		}
	}
	
	/**
	 * Returns false for bad input, no connectivity or an entry not flagged as cached. Otherwise it
	 * returns true, even while the deletion is still running in FileDeleteTask and could still
	 * fail. A cached entry with an empty path returns true without any change.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if(cache == null || uri == null || uri.length() == 0) {
			return false;
		}
		
		if(!ConnectivityHelper.isConnected()) {
			return false;
		}
		
		if(!cache.isCached(uri)) return false;
		
		String filename = cache.getText(uri);
		if(filename != null && filename.length() > 0) {
			final File file = new File(filename);
			if(file.exists()) {
				// Reports the outcome of FileDeleteTask. Success clears the cached flag, sets
				// READY and broadcasts DELETED with the old path; failure broadcasts ERROR with a
				// message naming the file and leaves the entry as it was.
				final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteFinished(boolean success) {
						if(success) {
							cache.putBoolean(uri, false);
							cache.putWithStatus(uri, CacheItem.CacheStatus.READY);
							
							// Broadcast success
							Intent inCache = new Intent();
							inCache.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.DELETED");
							inCache.addCategory(Intent.CATEGORY_DEFAULT);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", uri);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", filename);
							sendBroadcast(inCache);
						} else {
							// Broadcast error message
							String message = getString(R.string.unable_to_delete_file, filename);		
							Intent inCache = new Intent();
							inCache.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.ERROR");
							inCache.addCategory(Intent.CATEGORY_DEFAULT);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.ERROR_MESSAGE", message);
							inCache.putExtra("com.mivorio.dev137436.app382221.extra.FILE", uri);
							sendBroadcast(inCache);
						}
					}
				};
				
				new FileDeleteTask(callback).execute(filename);
				return true;
			} else {
				// The file is already gone, so the entry is reset at once and no broadcast is
				// sent.
				cache.putBoolean(uri, false);
				cache.putWithStatus(uri, CacheItem.CacheStatus.READY);
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Shared by the saver and loader receivers; FILENAME holds the cache file name, not a download
	 * URI.
	 */
	final void broadcastCancelled(String file) {
		// Broadcast cancelled message
		Intent cancelled = new Intent();
		cancelled.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", file);
		sendBroadcast(cancelled);
	}
	
	// Service lifecycle
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this service, exposing only the
		// AudioCacheStore side.
		return new ServiceBinder<AudioCacheStore>(this);
	}
	
	@Override
	public void onCreate() {
		
	    // The field initializer normally supplies a fresh map. This also covers a cache left null
	    // and the shared DEFAULT_CACHE instance, so this service's listener is attached to a map
	    // of its own.
	    if(cache == null || cache == AudioCacheMap.DEFAULT_CACHE) cache = new AudioCacheMap();
      
        // Map changes fan out twice: first a STATUS_CHANGE broadcast, then the client listener if
        // one is set.
        cache.setListener(new CacheListener(){

			@Override
			public void onItemChanged(String key, CacheItem.CacheStatus status) {
				broadcastStatus(key, status);
				if(listener != null) listener.onItemChanged(key, status);
			}
        	
        });
      
		// Register a receiver for messages from the file downloader
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app382221.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
		    if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);			
		}
		
		// Register a receiver for messages from the file saver
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
		    if(saverReceiver != null) {
		    	registerAppReceiver(saverReceiver, filter);
		    	// A newly registered saver receiver starts with no save in flight, so startSaving
		    	// will accept any name.
		    	saving = false;
		    	savingFileName = "";
		    }
		}
		
		// Register a receiver for messages from the file loader
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
		    if(loaderReceiver != null) {
		    	registerAppReceiver(loaderReceiver, filter);
		    	loading = false;
		    	loadingFileName = "";
		    }
		}
		

	}
	
	/**
	 * From API 33 the receiver is registered as RECEIVER_NOT_EXPORTED, so broadcasts from other
	 * apps are not delivered to it. Older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Receivers are unregistered and the save state is reset first. Because savingFileName is now
	 * empty, startSaving cannot skip the current file, and it runs before cache is nulled because
	 * it parcels the map. Its SAVED reply reaches no receiver here. Nothing is saved if no file
	 * was ever loaded.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
        	saving = false;
        	savingFileName = "";
		}

		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
        	loading = false;
        	loadingFileName = "";
		}
		
		startSaving(cacheFileName);
		
		if(cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one method. START and SET_ITEM do nothing beyond starting the
        // service.
        final String action = intent.getAction(); 
        if(action.equals("com.mivorio.dev137436.app382221.AudioCache.action.START")) {
        } else if(action.equals("com.mivorio.dev137436.app382221.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
        	if(filename == null || filename.length() == 0) {
        		// A missing or empty FILENAME extra falls back to this default name, so SAVE_CACHE
        		// and LOAD_CACHE without one use the same file.
        		filename = "com.mivorio.dev137436.app382221_cache.dat";
        	}
        	startSaving(filename);
        } else if(action.equals("com.mivorio.dev137436.app382221.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
        	if(filename == null || filename.length() == 0) {
        		filename = "com.mivorio.dev137436.app382221_cache.dat";
        	}
        	startLoading(filename);
       	} else if(action.equals("com.mivorio.dev137436.app382221.AudioCache.action.SET_ITEM")) {
       	} else if(action.equals("com.mivorio.dev137436.app382221.AudioCache.action.DOWNLOAD")) {
        	final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
        	final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app382221.extra.OVERWRITE", false);
        	final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", false);
        	download(fromUri, overwrite, autoplay);
       	} else if(action.equals("com.mivorio.dev137436.app382221.AudioCache.action.DELETE")) {
        	final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
        	deleteCachedFile(fromUri);
       	}
		// START_NOT_STICKY: if the process is killed, the service is not recreated until the next
		// explicit start.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	/**
	 * Turns FileDownloader broadcasts into status changes and AudioCache broadcasts. Any event
	 * whose URI the current map does not contain is dropped, for example after a different cache
	 * file was loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if(fromUri == null || fromUri.length() == 0) return;
				final String toPath = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.TO_PATH");
				if(cache.contains(fromUri)) {

					cache.putWithStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					
					// Broadcast that a file is downloading
					Intent downloading = new Intent();
					downloading.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", fromUri);
					downloading.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", toPath);
					sendBroadcast(downloading);
				}
			}
			// This is a separate if, not an else-if, but the action strings differ, so at most one
			// branch runs per broadcast.
			if("com.mivorio.dev137436.app382221.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if(fromUri == null || fromUri.length() == 0) return;
				final String toPath = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.TO_PATH");
				if(cache.contains(fromUri)) {
					// The cached flag is set before the DOWNLOADED status, so anything reacting to
					// that status change already sees isCached true.
					cache.putBoolean(fromUri, true);
					cache.putWithStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				
					// Broadcast that the download completed
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", false);
					Intent downloaded = new Intent();
					downloaded.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.mivorio.dev137436.app382221.extra.FROM_URI", fromUri);
					downloaded.putExtra("com.mivorio.dev137436.app382221.extra.TO_PATH", toPath);
					downloaded.putExtra("com.mivorio.dev137436.app382221.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloaded);
				}
			} else if("com.mivorio.dev137436.app382221.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if(fromUri == null || fromUri.length() == 0) return;
				// A cancellation only changes the status; any broadcast about it comes from the
				// map's listener.
				if(cache.contains(fromUri)) {
					cache.putWithStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				}
			} else if("com.mivorio.dev137436.app382221.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FROM_URI");
				if(fromUri == null || fromUri.length() == 0) return;
				if(cache.contains(fromUri)) {
					cache.putWithStatus(fromUri, CacheItem.CacheStatus.ERROR);
				
					// Broadcast error
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.ERROR_MESSAGE");
					// The downloader's own message is forwarded with the URI; without one, the
					// generic error is sent with an empty FILE.
					if(errorMessage != null && errorMessage.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.mivorio.dev137436.app382221.extra.FILE", fromUri);
						error.putExtra("com.mivorio.dev137436.app382221.extra.ERROR_MESSAGE", errorMessage);
						sendBroadcast(error);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	
	/**
	 * Each final result for the save in flight clears the save state and then starts any pending
	 * load. A queued file switch therefore goes ahead whether the save succeeded, was cancelled or
	 * failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					// Broadcast that the save completed
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", fileName);
					sendBroadcast(saved);
					saving = false;
					savingFileName = "";
					
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						// startLoading already clears the pending name when it starts that load.
						// This also clears it when startLoading skipped the request because that
						// file was already loading.
						pendingFileName = "";
					}
				}
			} else if("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}

				}
			} else if("com.mivorio.dev137436.app382221.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	
	/**
	 * Only a LOADED reply for the file in flight changes the cache. CANCELLED and ERROR leave the
	 * current map and cacheFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					cacheFileName = fileName;
					
					// The parcelled map replaces the current one entirely, so its entries and its
					// listener are gone; the listener is attached again below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app382221.extra.AUDIO_CACHE");
					if(fileName.equals(pendingFileName)) pendingFileName = "";
					
					// Reassign the listener on the loaded cache
			        cache.setListener(new CacheListener(){

						@Override
						public void onItemChanged(String key, CacheItem.CacheStatus status) {
							broadcastStatus(key, status);
							if(listener != null) listener.onItemChanged(key, status);
						}
			        	
			        });
			        
					// Broadcast that the load completed
					Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev137436.app382221.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.mivorio.dev137436.app382221.extra.FILENAME", fileName);
					sendBroadcast(loaded);
		        	loading = false;
		        	loadingFileName = "";					
				}
			} else if("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
		        	loading = false;
		        	loadingFileName = "";
				}
			} else if("com.mivorio.dev137436.app382221.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app382221.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
		        	loading = false;
		        	loadingFileName = "";
				}
			}
		}
	}

}
