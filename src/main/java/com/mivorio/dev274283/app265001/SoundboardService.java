/*
 * An audio playback service that maps six intent actions, all under a soundboard prefix, to
 * playback commands. It fills in the base service's hooks with fixed notification and foreground
 * ids, its own action strings, and empty status, progress and lifecycle callbacks. Commands arrive
 * through onStartCommand. A play request while already playing seeks back to zero before handing
 * off to the base start logic. When the player finishes preparing, the state becomes Playing, the
 * notification shows the title with a playing suffix, and the player starts.
 */
package com.mivorio.dev274283.app265001;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    
    private static final String PACKAGE_NAME = "com.mivorio.dev274283.app265001.soundboard";
    
    private static final String ACTION_PLAY = PACKAGE_NAME + ".action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_NAME + ".action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_NAME + ".action.STOP";
    private static final String ACTION_SKIP = PACKAGE_NAME + ".action.SKIP";
    private static final String ACTION_REWIND = PACKAGE_NAME + ".action.REWIND";
    private static final String ACTION_URL = PACKAGE_NAME + ".action.URL";

    /**
     * The notification id is fixed at 1 and the foreground id at 2, so the two never collide.
     */
    @Override
    final int getNotificationId() {
        return 1;
    }
    
    @Override
    final int getForegroundId() {
        return 2;
    }
    
    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }
    
    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    protected final void onStatus(String status) {}
    
    @Override
    protected final void onProgress(String progress,long time) {
    }


    @Override
    protected final void onPlaybackEnded() {}

    @Override
    protected final void onPlaybackPaused() {}
    
    @Override
    protected final void onPlaybackResumed() {}
    
    @Override
    protected final void onPlaybackReset() {}
    
    /**
     * Requests focus only when not already focused and a helper exists. A refused request leaves
     * focusState unchanged, so the next call tries again.
     */
    @Override
    final void requestAudioFocus() {
        if (this.focusState != FocusState.Focused && audioFocusHelper != null) {
            if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.focusState = FocusState.Focused;
            }
        }
    }
    
    @Override
    final void startPlayback(Intent intent){
        // Restart from the beginning when already playing
        if (this.playerState == PlayerState.Playing && this.player != null && this.player.supports(MediaAction.SEEK_TO)) {
            this.player.seekTo(0);
        }        
        super.startPlayback(intent);
    }
    

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        updateNotification(getSongTitle() + " (playing)");
        startMediaPlayer();
    }
    
    /**
     * Each action is compared exactly, and an unknown action does nothing. A null action would
     * make equals throw. START_NOT_STICKY tells the system not to recreate the service after
     * killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        
        if (action.equals(ACTION_PLAY)) {
            startPlayback(intent);
        }
        else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_SKIP)) {
            skip();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_REWIND)) {
            rewind();
        } else if (action.equals(ACTION_URL)) {
            playUrl(intent);
        } 
        return START_NOT_STICKY;
    }
}
