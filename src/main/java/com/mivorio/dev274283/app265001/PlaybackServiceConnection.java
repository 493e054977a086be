/*
 * Links the episode to the audio service and reconciles their playlists once connected. On connect
 * it stores the service, marks it bound and syncs the playback UI, then pushes the episode's
 * playlist to the service, adopts the service's matching playlist, or, when the episode has none,
 * takes over the service's playlist if it belongs to this activity class. Disconnect clears the
 * reference and the bound flag.
 */
package com.mivorio.dev274283.app265001;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class for establishing and maintaining connection between activity and audio service
 *
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Podcast5295_Episode episode;
    
    PlaybackServiceConnection(Podcast5295_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Get the audio service
        episode.audioService = (AudioService) ((ServiceBinder)service).getService();
        
        if (episode.audioService != null) {
            episode.serviceBound = true;
            
            episode.syncPlaybackUi();

            // Hand our playlist to the service unless it already has it
            if (episode.playlist != null) {
                Playlist serviceList = episode.audioService.getPlaylist();
                // A missing or empty service playlist is replaced and played at once.
                if (serviceList == null || serviceList.size() == 0) {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.play();
                } else {
                    if (episode.playlist.matches(serviceList)) {
                        // Sharing the service's instance keeps later index and state reads in step
                        // with the service.
                        episode.playlist = serviceList;
                    } else {
                        // A different playlist replaces the service's only when the service is not
                        // preparing, playing or paused, so active playback is not cut off.
                        if (serviceList.getState() != PlayerState.Preparing
                                && serviceList.getState() != PlayerState.Playing
                                && serviceList.getState() != PlayerState.Paused) {
                            episode.audioService.setPlaylist(episode.playlist);
                            episode.audioService.play();
                        }
                    }
                }

                episode.invalidateOptionsMenu();

                // Start the ticker if this episode's track is paused
                if (episode.audioService != null
                        && episode.playlist.getCurrentIndex() == episode.trackIndex
                        && episode.audioService.playerState == PlayerState.Paused) {
                    // The ticker starts only when this episode's track is current, the service is
                    // paused, and the current item matches the service's.
                    AudioItem track = episode.playlist.getCurrentItem();
                    if (track != null && track.isSameAs(episode.audioService.getCurrentItem())) {
                        episode.startTicker();
                    }
                }
            } else {
                // Take over the service's playlist if it belongs to this activity
                Playlist saved = episode.audioService.getPlaylist();
                if (saved != null && saved.size() > 0
                        && episode.audioService.getStateCode() == 2) {
                    String className = episode.getClass().getName();
                    // The saved playlist is taken over only if its owner class equals this class's
                    // name or its owner name appears within that name; otherwise nothing more
                    // happens.
                    if (!className.equals(saved.getOwnerClass())
                            && !className.contains(saved.getOwnerName()))
                        return;

                    episode.playlist = saved;

                    // Get index of correct track and play it
                    episode.playTrack(episode.playlist.getCurrentIndex());
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        episode.serviceBound = false;
        episode.audioService = null;
    }

}
