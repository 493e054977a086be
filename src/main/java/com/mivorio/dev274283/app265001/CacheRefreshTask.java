package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

/**
 * Background pass over the playlist that reconciles cache flags and playback states. Returns true
 * when any item changed, so the list is redrawn.
 */
final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
	
	final Podcast5295 podcast;
    
    public CacheRefreshTask(Podcast5295 podcast) {
    	this.podcast = podcast;
    }
    
    @Override
    protected void onCancelled() {
    }

	@Override
	protected Boolean doInBackground(Object... params) {
		// Bail now if no playlist or cache service ready
		if(podcast.playlist == null || podcast.cacheService == null) {
			if(podcast.playlist != null && podcast.cacheService == null) {
				// Service still starting
			}
			return false;
		}
		
		// Sample storage to ensure external drive is available
		String state = Environment.getExternalStorageState();
		// Read-only media still counts as available for confirming cached files.
		boolean externalOk = Environment.MEDIA_MOUNTED.equals(state)
			|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		
		// Check whether queued downloads may start
		boolean netOk = NetworkUtils.isOnline();
		
		boolean changed = false;
		if (podcast.audioService != null) {
			// Only items from the playlist the audio service holds can be set to PLAYING or
			// STREAMING.
			boolean active = podcast.playlist.hasSameId(podcast.audioService.getPlaylist());
			AudioItem activeItem = active ? podcast.audioService.getCurrentItem()
					: AudioItem.empty();
			
			final int count = podcast.playlist.size();
			for (int index = 0; index < count
					&& !isCancelled(); ++index) {
				AudioItem item = podcast.playlist.getItem(index);
				if(item == null)
					continue;

				// Get the unique identifier for download item
				String itemName = item.getId();
				boolean same = item.isSameAs(activeItem);

				// Check for local file removal if service running
				if (podcast.cacheService.contains(itemName)) {
					CacheItem cacheItem = podcast.cacheService
							.getItem(itemName);
					if (cacheItem.isCached()) {
						// Item not reconfirmed if media not available
						boolean confirm = false;
						// When external storage is unavailable, confirm stays false and every
						// cached item is marked not cached.
						if (externalOk)
							confirm = podcast.isDownloadedFileAvailable(itemName);

						if (!confirm) {
							podcast.cacheService.setCached(itemName, false);
							changed = true;
						}
					}

					// Restart queued downloads when allowed
					CacheState cacheState = cacheItem.getState();
					// Queued downloads restart only when the network is up, and only for remote
					// items whose source is not local.
					if (netOk && cacheState == CacheState.QUEUED) {
						if (item.isRemote()
								&& !item.getSource().isLocal()) {
							podcast.cacheService.download(
									item.getId(),
									false,
									false);
						}
					} else if (cacheState == CacheState.PLAYING
							|| cacheState == CacheState.STREAMING) {
						// This wasn't the active item, or not
						// currently playing, so mark as
						// stopped
						if(!active || !same) {
							podcast.cacheService.setStatus(itemName, CacheState.STOPPED);
							changed = true;
						}
					}
				}

				// Update with latest state if active item/music playing
				if(active && same) {
					if(podcast.audioService.isPlaying()) {
						if(podcast.audioService.isStreaming()) {
							// Media streaming
							podcast.cacheService.setStatus(itemName, CacheState.STREAMING);
							changed = true;
						} else {
							// Playing local file
							podcast.cacheService.setStatus(itemName, CacheState.PLAYING);
							changed = true;
						}
					} else if(podcast.audioService.isPaused()) {
						podcast.cacheService.setStatus(itemName, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		} else {
			// Without an audio service, only cached flags are checked and playback states stay as
			// they are.
			final int count = podcast.playlist.size();
			for (int i = 0; i < count; ++i) {
				if(isCancelled())
					break;
				
				AudioItem item = podcast.playlist.getItem(i);
				
				// Get the unique identifier for download item
				if(item != null) {
					String itemName = item.getId();
				
					// Check for local file removal if service running
					if (podcast.cacheService.contains(itemName)) {
						CacheItem cacheItem = podcast.cacheService
								.getItem(itemName);
						if (cacheItem.isCached()) {
							// Item not reconfirmed if media not available
							boolean confirm = false;
							if(externalOk)
								confirm = podcast.isDownloadedFileAvailable(itemName);

							if (!confirm) {
								podcast.cacheService.setCached(itemName, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		
		return changed;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Skips the redraw when the task was cancelled or nothing changed.
		if (!isCancelled() && result) {
			// Refresh list content safely
			BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
