package com.RaldeTia.musikdjgoyangnasipadang;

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
 * An AudioCache service to load/save a cache file. Other components can bind to
 * it to retrieve the cache mapping.
 * 
 * The AudioCacheService class implements CacheStore and always wraps an
 * AudioCacheMap object.
 */
public class AudioCacheService extends Service implements CacheStore {
	// CacheStore this service wraps.
	private CacheStore cacheStore = new AudioCacheMap();

	// Loaded file, file being saved, pending file.
	private String loadedFile = "";
	/**
	 * An empty file name means no save or load is in progress. The receivers match on savingFile
	 * and loadingFile, not on the boolean flags.
	 */
	private boolean saving;
	private String savingFile;
	private boolean loading;
	private String loadingFile;
	private String pendingFile = "";

	// Listener to receive item status changes.
	private StatusListener listener;

	// Receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Return the AudioCacheService stub.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound from the service.
		return true;
	}

	@Override
	public void onCreate() {
		// Create AudioCacheMap object if necessary.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) cacheStore = new AudioCacheMap();

		// Set StatusListener in the CacheStore object.
		cacheStore.setStatusListener(new CacheStore.StatusListener() {
			@Override
			public final void onStatusChanged(String key, CacheItem.CacheState state) {
				// Send broadcast notifying item status change.
				broadcastStatusChange(key, state);
				// Send notification to other listeners.
				if (listener != null) listener.onStatusChanged(key, state);
			}
		});

		// Create broadcast receiver to receive intents from FileDownloader
		// service.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.ERROR");
			// Every broadcast this service sends also carries CATEGORY_DEFAULT.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Create broadcast receiver to receive intents from AudioCacheSaver
		// service.
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Operation state is reset only when the receiver is newly registered, not on
				// every onCreate.
				saving = false;
				savingFile = "";
			}
		}

		// Create broadcast receiver to receive intents from AudioCacheLoader
		// service.
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	// Registers a receiver that only accepts broadcasts from this application.
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The flag argument exists from API 33 (TIRAMISU). Older releases only have the
		// two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Unregister FileDownloader broadcast receiver.
		if (downloaderReceiver != null) {
			// Receivers are unregistered before cacheStore is cleared at the end. Because of this
			// order, receiver callbacks never see a null store from this path.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Unregister AudioCacheSaver broadcast receiver.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		// Unregister AudioCacheLoader broadcast receiver.
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Save cache before terminating.
		saveCache(loadedFile);

		// Remove StatusListener from CacheStore object.
		if (cacheStore != null) cacheStore.setStatusListener(null);
		// From here on, the wrapper methods return their empty defaults and the actions do
		// nothing.
		cacheStore = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both the intent and its action must be non-null, since equals is called on the action
		// directly.
		final String action = intent.getAction();

		// Start action: ignored for now.
		if (action.equals("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.action.START")) { }

		// Save cache action.
		else if (action.equals("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.action.SAVE_CACHE")) {
			// Retrieve file name.
			String fileName = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");
			// If file name is null, use default file name.
			if (fileName == null || fileName.length() == 0) fileName = "com.ExampleDev.musikdjgoyangnasipadang_cache.dat";

			// Save audio cache mapping.
			saveCache(fileName);
			return START_NOT_STICKY;
		}

		// Load cache action.
		else if (action.equals("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.action.LOAD_CACHE")) {
			// Retrieve file name.
			String fileName = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");
			// If file name is null, use default file name.
			if (fileName == null || fileName.length() == 0) fileName = "com.ExampleDev.musikdjgoyangnasipadang_cache.dat";

			// Load audio cache mapping.
			loadCache(fileName);
			return START_NOT_STICKY;
		}

		// Set item action
		else if (action.equals("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.action.SET_ITEM")) {
			// Ignore, not used
		}

		// Download action.
		else if (action.equals("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD")) {
			// Get download info: URI, overwrite and autoplay.
			String fromUri = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI");
			// Both flags default to false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", false);
			// Perform download.
			download(fromUri, overwrite, autoplay);

			return START_NOT_STICKY;
		}

		// Delete action.
		else if (action.equals("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE")) {
			// Get track URI.
			String fromUri = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI");
			// Perform delete.
			deleteCache(fromUri);

			return START_NOT_STICKY;
		}
		// Every action, handled or not, returns START_NOT_STICKY, so the system will not recreate
		// the service to redeliver it after a kill.
		return START_NOT_STICKY;
	}

	/**
	 * Starts saving the cache mapping into the given file.
	 * @param fileName
	 */
	private void saveCache(final String fileName) {
		// Make sure we have file name and cache, and that we are not
		// already saving the cache mapping.
		if (fileName != null && fileName.length() > 0 &&
					cacheStore != null && !fileName.equals(savingFile)) {

			// Build intent to start AudioCacheSaver service.
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Add extra information.
			intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
			intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", fileName);

			// Set flag indicating we are saving the cache mapping.
			saving = true;
			savingFile = fileName;

			// Start AudioCacheSaver service.
			startService(intent);
		}
	}

	/**
	 * AudioCacheSaver service saving complete notification
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file;

			// Handle SAVED action: start loading next pending file.
			if ("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// Get file being saved.
				file = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");

				// Send notification if this is the file we are currently
				// saving.
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {

					// Send "AudioCache" SAVED broadcast.
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", file);
					AudioCacheService.this.sendBroadcast(bcastIntent);

					// Reset flag.
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";

					// Decide what to do next
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						// Request loading of pending file.
						loadCache(AudioCacheService.this.pendingFile);
						// The pending request is dropped even if loadCache refused to start, for
						// example because that file is already being loaded.
						AudioCacheService.this.pendingFile = "";
					}
				}
			}

			// Handle CANCELLED action.
			else if ("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Get the file operation was cancelled on.
				file = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");

				// Send notification if operation is still pending.
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					// Send "AudioCache" CANCELLED broadcast.
					AudioCacheService.this.broadcastCancelled(file);
					// Reset flag.
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";

					// Decide what to do next
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						// Request loading of pending file.
						loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}

			// Handle ERROR action.
			else if ("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// Get the file operation was in error.
				file = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");

				// Send notification if operation is still pending.
				if (file != null && file.equals(AudioCacheService.this.savingFile)) {
					// Send "AudioCache" ERROR broadcast.
					AudioCacheService.this.broadcastError();
					// Reset flag.
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFile = "";

					// Decide what to do next
					if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
						// Request loading of pending file.
						loadCache(AudioCacheService.this.pendingFile);
						AudioCacheService.this.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Starts the process of loading the cache file stored on storage.
	 */
	final void loadCache(String fileName) {
		// Make sure we have a file, a cache
		// to write the contents to and that we
		// are not already loading the file.
		if (fileName != null &&
					fileName.length() > 0 &&
					this.cacheStore != null &&
					!fileName.equals(loadingFile)) {

			// Build intent to start AudioCacheLoader service.
			Intent intent = new Intent(this, AudioCacheLoader.class);

			// Pass the file name.
			intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", fileName);

			// Set flag indicating we are loading the cache mapping.
			loading = true;
			loadingFile = fileName;

			// Start AudioCacheLoader service.
			startService(intent);
			// A load started here for the pending file also consumes the request, so the saver
			// receiver will not start the same load a second time.
			if (fileName.equals(pendingFile)) pendingFile = "";
		}
	}

	/**
	 * AudioCacheLoader service loading complete notification
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file;

			// Handle LOADED action.
			if ("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Get file being loaded.
				file = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");

				// Make sure operation is still pending.
				if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
					// Store name of loaded file.
					AudioCacheService.this.loadedFile = file;

					// Store reference to the audio cache
					AudioCacheService.this.cacheStore = (AudioCacheMap)intent.getParcelableExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUDIO_CACHE");

					// Clear pending file.
					if (file.equals(AudioCacheService.this.pendingFile)) AudioCacheService.this.pendingFile = "";

					// Set StatusListener in the CacheStore object.
					AudioCacheService.this.cacheStore.setStatusListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String key, CacheItem.CacheState state) {
							// Send broadcast notifying item status change.
							broadcastStatusChange(key, state);
							// Send notification to other listeners.
							if (listener != null) listener.onStatusChanged(key, state);
						}
					});

					// Send loaded broadcast.
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", file);

					AudioCacheService.this.sendBroadcast(bcastIntent);

					// Reset flag.
					AudioCacheService.this.loading = false;
					// The flags are cleared only after the LOADED broadcast has gone out.
					AudioCacheService.this.loadingFile = "";
				}
			}

			// Handle CANCELLED action.
			else if ("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Get the file operation was cancelled on.
				file = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");

				// Send notification if operation is still pending.
				if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
					// Send CANCELLED broadcast.
					AudioCacheService.this.broadcastCancelled(file);
					// Reset flag.
					AudioCacheService.this.loading = false;
					// A cancelled load leaves loadedFile and the current store unchanged.
					AudioCacheService.this.loadingFile = "";
				}
			}

			// Handle ERROR action.
			else if ("com.ExampleDev.musikdjgoyangnasipadang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Get the file operation was in error.
				file = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME");

				// Send notification if operation is still pending.
				if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
					// Send "AudioCache" ERROR broadcast.
					AudioCacheService.this.broadcastError();
					// Reset flag.
					AudioCacheService.this.loading = false;
					// A failed load leaves loadedFile and the current store unchanged.
					AudioCacheService.this.loadingFile = "";
				}
			}
		}
	}

	/**
	 * Request an audio cache file to be loaded.
	 * @param file Audio cache file to load
	 */
	public final void requestFile(String file) {
		// file must not be null. An empty name is ignored and leaves pendingFile unchanged.
		if (file.length() > 0) {
			// If cache has not yet been loaded, load this one.
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(file);
			}

			// Cache is loaded, but we requested a different file
			// Save
			else if (!file.equals(loadedFile)) {
				// Remember the requested file and save the current cache first. The load of the
				// pending file starts only when the saver reports SAVED, CANCELLED or ERROR for
				// the file in savingFile.
				pendingFile = file;
				// If a save of loadedFile is already running, saveCache does nothing. The pending
				// file then waits for that earlier save's broadcast.
				saveCache(loadedFile);
			}

			// Cache is loaded and we requested the same file we have
			// Ignore and clear flag
			else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Downloads an audio file
	 * @param fromUri
	 * @param overwrite
	 * @param autoplay True to play after download, false otherwise
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		// Check parameters and cache.
		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {

			// Notify that the track was already in cache, and attempt playback.
			if (!overwrite && cacheStore.isCached(fromUri)) {
				String toPath = cacheStore.getLocalPath(fromUri);
				// A cache entry whose file has vanished falls through and is downloaded again.
				if (new File(toPath).exists()) {
					// Update audio cache
					cacheStore.setState(fromUri, CacheItem.CacheState.READY);

					// Send an intent letting others know the track is already
					// in cache.
					final Intent intent = new Intent();
					intent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
					intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", toPath);
					intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUTOPLAY", autoplay);

					sendBroadcast(intent);
					return true;
				}
			}

			// Check policies:
			if (CachePolicy.isStorageReady()) {
				// Update audio cache
				cacheStore.setState(fromUri, CacheItem.CacheState.QUEUED);

				// Make sure target directory exists
				File toFile = new File(cacheStore.getCacheDirPath());
				// The result is not checked; mkdirs returns false when the directory already
				// exists.
				toFile.mkdirs();

				// Assign the local path of the track.
				String localPath = cacheStore.buildLocalPath(fromUri);
				// The path is stored first and then read back for TO_PATH, so the downloader
				// writes to exactly the path the store holds.
				cacheStore.setLocalPath(fromUri, localPath);

				// Build download intent and execute it.
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
				intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", cacheStore.getLocalPath(fromUri));
				intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUTOPLAY", autoplay);
				// The caller's overwrite flag only decides whether the already-cached shortcut
				// above is skipped. The downloader itself always receives false.
				intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMime = new ArrayList<String>();
				unacceptableMime.add("text/html");
				intent.putStringArrayListExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);

				startService(intent);
				return true;
			}
		}
		// Other policies prevent the caller to download now.
		return false;
	}

	/**
	 * Broadcast receiver listening to messages from the FileDownloader service.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Handle Downloading action.
			if ("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// Get track uri.
				final String fromUri = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Broadcasts for URIs the store does not know are ignored, with no state
					// change and no rebroadcast.
					if (cacheStore.containsItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH");

						// Update track status.
						cacheStore.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

						// Broadcast intent.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.DOWNLOADING");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
						bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", toPath);
						AudioCacheService.this.sendBroadcast(bcastIntent);
					}
				}
			}

			// Handle Download action.
			if ("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Retrieve the element just downloaded.
				final String fromUri = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cacheStore.containsItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH");

						// Update track status.
						cacheStore.setDownloaded(fromUri, true);
						cacheStore.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Send an intent letting others know the track was downloaded.
						final boolean autoplay = intent.getBooleanExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUTOPLAY", false);
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.DOWNLOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
						bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", toPath);
						bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.AUTOPLAY", autoplay);
						AudioCacheService.this.sendBroadcast(bcastIntent);
					}
				}
			}

			// Handle Cancelled action.
			else if ("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Get track uri.
				final String fromUri = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cacheStore.containsItem(fromUri)) {
						// Update track status.
						cacheStore.setState(fromUri, CacheItem.CacheState.CANCELLED);
					}
				}
			}

			// Handle Error action.
			else if ("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.broadcast.ERROR".equals(action)) {
				// Get track uri.
				final String fromUri = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cacheStore.containsItem(fromUri)) {
						// Update track status.
						cacheStore.setState(fromUri, CacheItem.CacheState.ERROR);

						// Broadcast error message.
						final String errorMessage = intent.getStringExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.ERROR");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As on a failed delete, the FILE extra carries the source URI.
							bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.ERROR_MESSAGE", errorMessage);
							bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILE", fromUri);
							AudioCacheService.this.sendBroadcast(bcastIntent);
						} else {
							// Without a message, a generic error with an empty FILE extra is sent
							// instead.
							AudioCacheService.this.broadcastError();
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes track downloaded from the given URI.
	 * @param fromUri
	 */
	public final boolean deleteCache(String fromUri) {
		// Make sure policies allow deletion and the track is in cache.
		if (cacheStore != null && fromUri != null && fromUri.length() > 0 &&
				CachePolicy.isStorageReady() &&
				cacheStore.isCached(fromUri)) {
			// Get local path
			final String localPath = cacheStore.getLocalPath(fromUri);

			// Nothing to delete if file is not there.
			if (localPath != null && localPath.length() > 0) {
				// Delete the file.
				if (new File(localPath).exists()) {
					// Execute FileDeleteTask.
					FileDeleteTask fileDeleteTask = new FileDeleteTask(
								new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onDeleteFinished(boolean deleted) {
										// Update status if delete was successful or
										// broadcast error if delete did not occur.
										if (deleted) {
											// Update status.
											cacheStore.setDownloaded(fromUri, false);
											// A deleted track goes back to READY with downloaded
											// false, the same as when the file was already
											// missing.
											cacheStore.setState(fromUri, CacheItem.CacheState.READY);
											// Broadcast object deleted.
											Intent intent = new Intent();
											intent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.DELETED");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
											intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.TO_PATH", localPath);
											AudioCacheService.this.sendBroadcast(intent);
										} else {
											// On failure, the message names the local path, while
											// the FILE extra carries the source URI.
											String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath);
											Intent intent = new Intent();
											intent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.ERROR");
											intent.addCategory(Intent.CATEGORY_DEFAULT);
											intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.ERROR_MESSAGE", errorMessage);
											intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILE", fromUri);
											AudioCacheService.this.sendBroadcast(intent);
										}
									}
								}
					);
					// The delete runs asynchronously. The item's state changes only when the
					// callback fires, after deleteCache has already returned.
					fileDeleteTask.execute(localPath);
				} else {
					// Just update item status.
					cacheStore.setDownloaded(fromUri, false);
					// The file is already gone, so only the bookkeeping is updated and no
					// broadcast beyond the status change is sent.
					cacheStore.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
		}
		// Other policies prevent the caller from deleting the track.
		else {
			return false;
		}
		// true means the request was accepted, not that a file was removed. An item without a
		// local path also returns true with nothing done.
		return true;
	}

	/* *********************************
	 * Broadcasts
	 * *********************************/
	final void broadcastStatusChange(String fromUri, CacheItem.CacheState state) {
		// Send intent for listeners.
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.STATUS_CHANGE");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// state must be non-null. Receivers get the enum constant's name as a string, not the
		// enum.
		bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.STATUS", state.name());
		bcastIntent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILE", fromUri);
		sendBroadcast(bcastIntent);
	}

	final void broadcastCancelled(String fileName) {
		// Send "AudioCache" CANCELLED broadcast.
		Intent intent = new Intent();
		intent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILENAME", fileName);

		this.sendBroadcast(intent);
	}

	// Broadcasts an error without a message.
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ExampleDev.musikdjgoyangnasipadang.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is always present but empty for errors without a message.
		intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FILE", "");

		sendBroadcast(intent);
	}

	/**
	 * Cancels the download.
	 * @param fromUri
	 */
	public final void cancelDownload(String fromUri) {
		// Make sure there is an element to cancel in the cache.
		if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheStore.getState(fromUri);

			// Only a DOWNLOADING item gets a cancel request. A QUEUED item is left alone.
			if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
				// Instruct the FileDownloader to cancel now.
				Intent intent = new Intent("com.ExampleDev.musikdjgoyangnasipadang.FileDownloader.action.CANCEL",
							null,
							getApplicationContext(),
							FileDownloader.class);
				intent.putExtra("com.ExampleDev.musikdjgoyangnasipadang.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	// CacheStore wrapper methods.
	@Override
	public final CacheItem getItem(String fromUri) {
		// The wrappers fall back to empty values once onDestroy has cleared cacheStore.
		return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String fromUri) {
		return cacheStore != null ? cacheStore.containsItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cacheStore != null ? cacheStore.isCached(fromUri) : false;
	}

	@Override
	public final CacheItem.CacheState getState(String fromUri) {
		return cacheStore != null ? cacheStore.getState(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final void setIndex(String fromUri, int index) {
		if (cacheStore != null) cacheStore.setIndex(fromUri, index);
	}

	@Override
	public final void setLocalPath(String fromUri, String toPath) {
		if (cacheStore != null) cacheStore.setLocalPath(fromUri, toPath);
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cacheStore != null) cacheStore.setDownloaded(fromUri, downloaded);
	}

	@Override
	public final void setState(String fromUri, CacheItem.CacheState state) {
		if (cacheStore != null) cacheStore.setState(fromUri, state);
	}

	@Override
	public final void setPlayerState(String fromUri, int mediaPlayer, CacheItem.CacheState state) {
		if (cacheStore != null) cacheStore.setPlayerState(fromUri, mediaPlayer, state);
	}

	@Override
	public final String getLocalPath(String fromUri) {
		return cacheStore != null ? cacheStore.getLocalPath(fromUri) : "";
	}

	@Override
	public final String getUriForPath(String toPath) {
		return cacheStore != null ? cacheStore.getUriForPath(toPath) : "";
	}

	@Override
	public final String buildLocalPath(String fromUri) {
		return cacheStore != null ? cacheStore.buildLocalPath(fromUri) : "";
	}

	@Override
	public final String getCacheDirPath() {
		return cacheStore != null ? cacheStore.getCacheDirPath() : "";
	}

	@Override
	public final void setStatusListener(StatusListener statusListener) {
		// The listener is kept on the service rather than handed to the store. This lets it
		// survive cache replacement, since both internal listeners forward to this field.
		listener = statusListener;
	}
}
