/*
 * Turns playback-service broadcasts into updates of the episode screen passed to the constructor,
 * reading and calling that screen's package-private fields and methods directly. A state change is
 * applied only when it comes from player type 2 and describes the playlist entry the screen shows;
 * any other state change puts the screen back to an idle look. A position change for the shown
 * file moves the seek bar and is stored in the cache service as that file's progress. A track
 * change loads the new index, and an error shows the error status while the audio service is
 * bound.
 */
package com.mivorio.dev274283.app265001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EpisodeAudioServiceReceiver extends BroadcastReceiver
{

    /**
     * The receiver keeps no state of its own; every broadcast acts on this one screen.
     */
    public EpisodeAudioServiceReceiver(Podcast5295_Episode episode)
    {
        super();
        this.episode = episode;
    }

    final Podcast5295_Episode episode;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.mivorio.dev274283.app265001.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev274283.app265001.extra.CURRENT_ITEM");
            // The state is applied only when all checks pass: the sender is player type 2, a
            // playlist is loaded, the playlist's current index equals the shown track, and the
            // broadcast item matches the playlist's current item. For example, a broadcast about
            // track 3 while track 5 is shown resets the bar and time to 0:00, shows the play
            // button and stops the blinking.
            if (playerType != 2 || episode.playlist == null || currentItem == null || episode.playlist.getCurrentIndex() != episode.trackIndex || !currentItem.matches(episode.playlist.getCurrentItem()))
            {
                episode.resetProgress();
                episode.updateControlButtons(false);
                episode.stopTicker();
            }
            else
            {
                // valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlayerState constant name, and NullPointerException when the extra is missing.
                PlayerState audioState = PlayerState.valueOf(state);
                episode.updateControlButtons(audioState == PlayerState.Playing);
                if (audioState == PlayerState.Playing)
                {
                    // Seek bar and times are refreshed from the service. Blinking is stopped so
                    // the time stays visible. The cache status is shown, with PLAYING used when
                    // the cache reports NONE.
                    episode.syncPlaybackUi();
                    episode.stopTicker();
                    // Check status and update UI.
                    episode.showStatus(episode.resolveStatus(episode.getCurrentFile(), CacheState.PLAYING));
                }
                else if (audioState == PlayerState.Paused)
                {
                    // Paused is the only state that starts the blinking of the current time.
                    episode.startTicker();
                    episode.showStatus(CacheState.PAUSED);
                }
                else if (audioState == PlayerState.Stopped)
                {
                    episode.resetProgress();
                    episode.stopTicker();
                    episode.showStatus(episode.resolveStatus(episode.getCurrentFile(), CacheState.STOPPED));
                }
                else if (audioState == PlayerState.Preparing)
                {
                    // The buffering text appears only for a cacheable item that is not yet cached,
                    // or when no cache service is bound; otherwise the earlier status text stays.
                    episode.stopTicker();
                    if (episode.playlist != null)
                    {
                        AudioItem trackItem = episode.playlist.getItem(episode.trackIndex);
                        if (trackItem != null)
                        {
                            if (trackItem.isCacheable() && (episode.cacheService == null || !episode.cacheService.isCached(trackItem.getUrl())))
                            {
                                episode.showStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                // Runs after the state branches, so the goto-track menu item is checked against
                // the now-playing state only while playing.
                if (audioState == PlayerState.Playing)
                    episode.updateGotoTrackItem();
            }
        }
        else if ("com.mivorio.dev274283.app265001.broadcast.POSITION_CHANGED".equals(action))
        {
            String file = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILE");
            // Positions for any other file are ignored; a null or empty file name never matches.
            if (episode.isCurrentFile(file))
            {
                int position = intent.getIntExtra("com.mivorio.dev274283.app265001.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormat.formatMillis(position));
                }
                // Stores the position per file URL, where updateProgressFor and syncPlaybackUi
                // read it back.
                if (episode.cacheService != null)
                    episode.cacheService.setProgress(file, position);
            }
        }
        else if ("com.mivorio.dev274283.app265001.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // Nothing to update for the now-playing text.
        }
        else if ("com.mivorio.dev274283.app265001.broadcast.TRACK_CHANGED".equals(action))
        {
            int trackIndex = intent.getIntExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", -1);
            // A missing extra gives -1, which is still passed on when it differs from the shown
            // index.
            if (trackIndex != episode.trackIndex)
                episode.playTrack(trackIndex);
        }
        else if ("com.mivorio.dev274283.app265001.broadcast.ERROR".equals(action))
        {
            // The error status is shown only while the audio service is bound.
            if (episode.audioService != null)
            {
                episode.showStatus(CacheState.ERROR);
            }
        }
    }
}
