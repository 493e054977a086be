/*
 * Updates the episode screen when audio cache broadcasts arrive, branching on the intent action.
 * Most branches read FROM_URI, while STATUS_CHANGE reads FILE; a branch acts only when that value
 * matches the episode's current file. A match refreshes the status line and download menu items.
 * DOWNLOADED and ALREADY_IN_CACHE also hide the progress bar and store the new state in the cache
 * service, then start playback when AUTOPLAY is set. All state lives in the episode passed to the
 * constructor.
 */
package com.mivorio.dev274283.app265001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reacts to audio cache broadcasts about the file shown on the episode screen. Broadcasts for any
 * other URI are ignored.
 */
public class EpisodeAudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Keeps the episode so every branch can read its current file and call its UI, handler and
     * bound services.
     */
    public EpisodeAudioCacheServiceReceiver(Podcast5295_Episode episode)
    {
        super();
        this.episode = episode;
    }

    final Podcast5295_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each branch compares with a constant on the left, so a null action matches no branch and
        // nothing happens.
        String action = intent.getAction();
        // 'action' is not found in intent filter.
        if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            // Only a load of the file that onStop saves refreshes the menu items.
            if (fileName != null && fileName.equals(Podcast5295_Episode.AUDIO_CACHE_FILENAME))
                episode.updateDownloadItems();
        }
        else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            // A missing or empty FROM_URI stops the branch before the current file is looked up.
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    episode.updateDownloadItems();
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev274283.app265001.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    // The progress bar is looked up lazily and cached on the episode. If the
                    // layout has no download_progress view it stays null, and hiding it is
                    // skipped.
                    if (episode.downloadProgress == null)
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    if (episode.downloadProgress != null)
                        episode.downloadProgress.setVisibility(View.GONE);
                    episode.updateDownloadItems();
                    // With AUTOPLAY set, the finished download plays at once. PLAYING is stored in
                    // the cache, with the service position when bound, before the PLAY intent goes
                    // out.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        Intent playIntent = new Intent("com.mivorio.dev274283.app265001.audio.action.PLAY");
                        episode.showStatus(CacheState.PLAYING);

                        // Storing the state needs both the cache service and a playlist. Without
                        // either, only the status line shows PLAYING.
                        if (fromUri != null && episode.cacheService != null && episode.playlist != null)
                        {
                            // -1 stands for no bound audio service; only then is the status stored
                            // without a position.
                            int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
                            if (position != -1)
                                episode.cacheService.setProgressStatus(fromUri, position, CacheState.PLAYING);
                            else
                                episode.cacheService.setStatus(fromUri, CacheState.PLAYING);
                        }

                        // No SEEK_TO extra is added here, unlike in startPlayback.
                        playIntent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", episode.trackIndex);
                        playIntent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
                        // The playback service is started only after the cache state is written,
                        // so it can read PLAYING for this URI.
                        episode.startPlaybackService(playIntent);
                    }
                    else
                    {
                        // Without AUTOPLAY, the item is stored as DOWNLOADED, with the same
                        // position rule as the PLAYING branch.
                        episode.showStatus(CacheState.DOWNLOADED);

                        if (fromUri != null && episode.cacheService != null && episode.playlist != null)
                        {
                            // For example, a bound service at position 12345 gives
                            // setProgressStatus(fromUri, 12345, DOWNLOADED). With no audio
                            // service, only setStatus is called, so the stored progress is left
                            // unchanged.
                            int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
                            if (position != -1)
                                episode.cacheService.setProgressStatus(fromUri, position, CacheState.DOWNLOADED);
                            else
                                episode.cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    // Shows the deleted text, then posts CacheStateRefreshRunnable 4500 ms later.
                    // With no handler nothing is posted, and the text stays until another
                    // broadcast changes it.
                    episode.showStatusText(context.getString(R.string.status_deleted));
                    if (episode.handler != null)
                        episode.handler.postDelayed(new CacheStateRefreshRunnable(this), 4500);
                    // The episode serves as the Toast's context, so this needs the episode
                    // activity, not only the broadcast context.
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    // A cancelled download shows CANCELLED and refreshes the menu items so the
                    // download actions match the new state.
                    episode.showStatus(CacheState.CANCELLED);
                    episode.updateDownloadItems();
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0)
            {
                String currentFile = episode.getCurrentFile();
                if (fromUri.equals(currentFile))
                {
                    // A missing or empty ERROR_MESSAGE falls back to the ERROR label. For example,
                    // "timeout" shows as "Error: timeout".
                    String details = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE");
                    // The service's own message is preferred over the generic ERROR label.
                    if (details != null && details.length() > 0)
                        episode.showStatusText("Error: " + details);
                    else
                        episode.showStatus(CacheState.ERROR);
                    episode.updateDownloadItems();
                }
            }
        }
        else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // This action names its file in the FILE extra, not FROM_URI. An empty or missing
            // value is ignored, like in the other branches.
            String file = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILE");
            if (file != null && file.length() > 0)
            {
                if (file.equals(episode.getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.STATUS");
                    if (statusString != null)
                    {
                        // STATUS must be the exact name of a CacheState constant, or valueOf
                        // throws IllegalArgumentException. A missing extra is skipped above.
                        CacheState status = CacheState.valueOf(statusString);
                        // The named state is shown as received, without writing it back to the
                        // cache service.
                        episode.showStatus(status);
                        episode.updateDownloadItems();
                    }
                }
            }
        }
    }
}
