/*
 * Runs playlist work on the IntentService worker thread, one request at a time. onHandleIntent
 * dispatches load, expand and save requests, and each ends in a broadcast that carries the
 * filename, the playlist or the playlist id. A load reads a PlaylistCache from a private file and
 * wraps it in a Playlist if it is fresh enough. An expand builds a full Playlist from four
 * string-array resources through PlaylistBuilder and can chain into a save, while a save writes a
 * PlaylistCache to a private file. Each request records its PlaylistStatus in a field and in a
 * shared-preferences file, which the static isLoading, isSaving and isBusy checks read from any
 * ContextWrapper. Cancellation arrives through onStartCommand on the main thread, so the flag,
 * cache and builder are volatile fields shared between the two threads.
 */
package com.mivorio.dev274283.app265001;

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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread: loading, expanding and saving playlists.
 * Progress is stored in shared preferences and results are reported by broadcasts.
 */
public class Podcast5295_PlaylistManager extends IntentService {
	public static final String	ACTION_LOAD		= "com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE		= "com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.SAVE";
	public static final String	ACTION_EXPAND	= "com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.EXPAND";
	public static final String	ACTION_CANCEL	= "com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.CANCEL";

	public static final String	EXTRA_PLAYLIST						= "com.mivorio.dev274283.app265001.PlaylistManager.extra.PLAYLIST";
	public static final String	EXTRA_PLAYLIST_ID					= "com.mivorio.dev274283.app265001.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_FILES_RES_ID					= "com.mivorio.dev274283.app265001.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID					= "com.mivorio.dev274283.app265001.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev274283.app265001.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev274283.app265001.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_FILENAME						= "com.mivorio.dev274283.app265001.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_STATUS						= "com.mivorio.dev274283.app265001.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev274283.app265001.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev274283.app265001.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String	BROADCAST_PLAYLIST_BASE_NAME		= "com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast";
	public static final String	BROADCAST_PLAYLIST_LOADED			= BROADCAST_PLAYLIST_BASE_NAME
																			+ ".PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PLAYLIST_BASE_NAME
																			+ ".PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED			= BROADCAST_PLAYLIST_BASE_NAME
																			+ ".PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PLAYLIST_BASE_NAME
																			+ ".PLAYLIST_EXPANDED";
	public static final String	BROADCAST_ERROR						= BROADCAST_PLAYLIST_BASE_NAME
																			+ ".ERROR";

	protected static final String	STATUS_PREF_FILE		= "com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager";
	protected static final String	STATUS_PREF_KEY_STATUS	= "STATUS";

	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset here, so once set, every later
	 * load or expand handled by this instance reports cancellation.
	 */
	private volatile boolean		cancelled;
	/**
	 * Last status passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at the start of each load and save, so a cancel from onStartCommand or onDestroy
	 * marks only the current operation's cache.
	 */
	private volatile PlaylistCache		playlistCache;
	/**
	 * Created per expansion and kept afterwards; its cancelled flag is also checked after a load.
	 */
	private volatile PlaylistBuilder			expander;

	public Podcast5295_PlaylistManager() {
		super("Podcast5295_PlaylistManager");
	}

	/**
	 * Attempt to load the requested named playlist from internal (application)
	 * storage. Returns null if the cached copy is too old, if there is no such
	 * playlist or if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistCache = new PlaylistCache();
		try {
			// Reads the volatile field once into a local so the rest of the method works on a
			// single object.
			PlaylistCache playlistCache = this.playlistCache;
			if (playlistCache != null) {
				long currentTime = System.currentTimeMillis();
				playlistCache.loadFromFile(this, filename);
				if ((! playlistCache.isCancelled())
						&& (playlistCache.taskState != TaskState.ERROR)) {
					long age = currentTime - playlistCache.timestamp;
					// A maxAge of 0 or less turns expiry off, and a negative age counts as stale.
					// For example, with the 24 h default (86,400,000 ms), a cache written 25 h ago
					// has age 90,000,000 > 86,400,000, so the status becomes STALE and null is
					// returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// We loaded the cached playlist but it is too old to use.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(playlistCache, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// The playlist has probably not been cached (yet).
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Null for stale, missing, failed or cancelled loads; after a cancel or an ERROR task
		// state without an exception, the status stays LOADING.
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips the write and only reports ERROR_SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistCache = new PlaylistCache(playlist);
			PlaylistCache playlistCache = this.playlistCache;
			try {
				if (playlistCache != null) {
					playlistCache.taskState = TaskState.RUNNING;
					DataOutputStream oStream = null;
					try {
						// MODE_PRIVATE replaces any existing file of the same name.
						oStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistCache.writeTo(oStream);
						playlistCache.taskState = TaskState.DONE;
					} catch (IOException e) {
						playlistCache.taskState = TaskState.ERROR;
						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts, after the
						// finally block has closed the stream.
						throw(e);
					} finally {
						if (oStream != null) {
							try {
								// The nested finally makes close run even if flush throws; an
								// exception from either also reaches the outer catch.
								oStream.flush();
							} finally {
								oStream.close();
							}
						}
					}

					// Reached only when writing, flushing and closing all succeeded.
					setStatus(PlaylistStatus.SAVED);

					Intent intentPlsSaved = new Intent();
					intentPlsSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					intentPlsSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlsSaved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentPlsSaved);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows and
	 * receivers calling isBusy see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, which tells receivers which operation failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isBusy is true for LOADING, SAVING and
	 * EXPANDING and false for every other status, including UNKNOWN.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loading, expanding or saving.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		return isLoading(contextWrapper) || isSaving(contextWrapper);
	}

	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(STATUS_PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel any pending or running load; a save in progress is not cancelled.
			if (playlistCache != null
				&& (		(playlistCache.taskState == TaskState.PENDING)
						||  (playlistCache.taskState == TaskState.RUNNING))) {
					playlistCache.taskState = TaskState.CANCELLED;
			}
		}
		// A pending or running expansion is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			String playlistName;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours (86,400,000 ms) when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.HOURS.toMillis(24));
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result. Because the builder field outlives its
					// expansion, a previously cancelled expansion also makes this load report
					// CANCELLED_LOADING.
					if (cancelled || ((playlistCache != null) && (playlistCache.isCancelled()) || ((expander != null) && expander.isCancelled())))  {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The receiver learns why from EXTRA_STATUS: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING when the cache ended in an error state without
						// an exception.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept here because the playlist variable can be set to null below.
					playlistName = playlist.getId();
					int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes this test and
					// then makes savePlaylist report ERROR_SAVING.
					boolean save = (!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources res;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
					} else if (playlist == null || (res = getResources()) == null
						|| (expander = new PlaylistBuilder(playlist.getId(),
							playlist.getTitle())) == null) {
						playlist = null;
					} else {
						String[] tracks = res.getStringArray(tracksResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] types = res.getStringArray(typesResId);
						// The four arrays are passed in parallel to addTracks; description, image,
						// link and current index are copied from the incoming playlist.
						playlist = expander.setDescription(playlist.getDescription())
								.setImageUrl(playlist.getImageUrl())
								.setLink(playlist.getLink())
								.setCurrentIndex(playlist.getCurrentIndex())
								.addTracks(tracks, titles, descs, types)
								.build();
					}
					// Checked after build, so a cancel that arrives during the build reports
					// CANCELLED_EXPANDING even when a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistName);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent intentPlsExpanded = new Intent();
						intentPlsExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentPlsExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						intentPlsExpanded.putExtra(EXTRA_PLAYLIST, playlist);
						intentPlsExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
						sendBroadcast(intentPlsExpanded);
						// Playlist was successfully expanded. save it if so requested.
						if (save) {
							// Runs after the EXPANDED broadcast, so receivers get the playlist
							// before it is written, and the status moves on to SAVING and SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// onStartCommand runs as soon as each intent arrives, while onHandleIntent requests wait
		// in a queue, so cancel flags are set here. The CANCEL intent is still passed to super and
		// later reaches the empty branch, and stopSelf leads to onDestroy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistCache != null)
					playlistCache.taskState = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
}
