/*
 * Shows a podcast episode list and keeps it in step with two bound services: an audio playback
 * service and a download cache service. Row taps, context-menu entries, buttons and options items
 * are turned into intents started on those services. When the playlist is expandable, it is
 * loaded, expanded and saved by a PlaylistManager service whose results return as broadcasts;
 * otherwise it is built directly with PlaylistBuilder. onStart binds both services and registers
 * four broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers, so the service fields only matter between those two calls. Track details are
 * loaded by a task shown under progress dialog 3 and then displayed in dialog 2. Those details,
 * the status text and the list scroll position survive recreation through the saved-state Bundle
 * and the activity's preferences.
 */
package com.mivorio.dev274283.app265001;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;

public class Podcast5295 extends SherlockListActivity
    implements View.OnClickListener
{
  /**
   * Sent as the FILENAME extra with every LOAD, EXPAND and SAVE request, so all three
   * PlaylistManager operations read and write the same stored playlist.
   */
  private static final String PLAYLIST_FILE_NAME = "Podcast5295_playlist.json";
  /**
   * Started when the cache service broadcasts LOADED for this screen's cache file, and cancelled
   * and cleared in onStop.
   */
  CacheRefreshTask cacheRefreshTask;
  /**
   * Inflated by onCreateDialog(2) and kept so onPrepareDialog can fill its fields and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view. It is saved and restored across recreation,
   * applied by ScrollRestoreRunnable after the description is set, and zeroed by resetInfo.
   */
  int trackInfoScrollY;
  /**
   * trackInfoTitle through trackInfoDescription hold the values shown in dialog 2. A null or empty
   * value hides that section, except the title, which falls back to the no_title string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being loaded. If it is still set when state is saved, the next onCreate
   * treats that as a full startup and asks for the playlist with a zero age limit.
   */
  AudioItem trackInfoItem;
  /**
   * Running info loader (URI, asset or stream). It is replaced whenever dialog 3 is prepared and
   * cancelled in onDestroy.
   */
  Cancelable loadTask;
  /**
   * True when the playlist comes from the PlaylistManager rather than being built in place. It
   * decides whether onStop saves the playlist.
   */
  private boolean expandable;
  private boolean retainingConfig;
  /**
   * List view state from onRestoreInstanceState. onResume applies it once and then clears it, so
   * it is not re-applied on later resumes.
   */
  private Parcelable listState;
  /**
   * The refresh options item, or null when needRefresh is false or the menu has not been created
   * yet. Its action view is swapped for an indeterminate progress layout while the playlist
   * expands.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu calls
   * showRefreshProgress again when this is true.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh options item is kept. It follows expandable and is saved across
   * recreation.
   */
  private boolean needRefresh;
  /**
   * Restored from saved state. It gates the filling of dialog 2 in onPrepareDialog and forces a
   * zero playlist age limit in onCreate.
   */
  boolean showingTrackInfo;
  /**
   * Added to every adapter position to turn it into a playlist index, both in the context menu and
   * in row clicks.
   */
  private int listOffset;
  /**
   * The playlist shown in the list. It is replaced wholesale when PlaylistManager broadcasts a
   * loaded or expanded playlist, and then passed on to the adapter and the audio service.
   */
  Playlist playlist;
  CacheStore cacheStore;
  /**
   * Updated by POSITION_CHANGED broadcasts only while it is non-null. onStop sets it to null.
   */
  SeekBar seekBar;
  /**
   * Looked up lazily on the first position update and then reused.
   */
  TextView currentTimeText;
  /**
   * Cached track-title view. playItem and onStop clear it so the next setTrackTitle looks it up
   * again.
   */
  private TextView trackTitleText;
  private ImageView backgroundImage;
  /**
   * Last text passed to setTrackTitle. It is saved as StatusText and shown again after recreation.
   */
  private String statusText;
  AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  boolean cacheBound;
  boolean cacheBinding;
  AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Position of this class in R.array.activity_classes. It stays -1 until onCreate finds it, and
   * is then used to select the navigation item and to build fallback share text.
   */
  int activityIndex;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playMode;
  /**
   * One toast reused by setRepeatMode, so repeated repeat-mode changes replace its text instead of
   * queueing separate toasts.
   */
  private Toast toast;
  /**
   * serviceBound and serviceBinding together stop bindService from being called twice for the
   * audio service. onStop clears both after unbinding.
   */
  boolean serviceBound;
  boolean serviceBinding;
  /**
   * ringtoneEnabled, notificationEnabled and alarmEnabled gate context groups 1, 2 and 3. The
   * constructor sets all three to false, so those groups do nothing unless a flag is set to true.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  /**
   * When false, which is the constructor's setting, onCreateOptionsMenu removes the share item
   * instead of attaching a ShareActionProvider.
   */
  private boolean shareMenuEnabled;
  boolean infoRequested;
  /**
   * Created when the activity is constructed; track-info load failures post their follow-up
   * runnables to it.
   */
  private final Handler handler;
  /**
   * Both connection objects receive this activity, so they can reach its service fields and
   * binding flags.
   */
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  private RepeatingTask progressTask;
  Runnable updateRunnable;


  /**
   * Sets defaults before onCreate runs. Share is on, and sound setting and the share menu item are
   * off.
   */
  public Podcast5295() {
    activityIndex = -1;
    playMode = PlayMode.STREAM;
    toast = null;
    serviceBound = false;
    serviceBinding = false;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    shareMenuEnabled = false;
    infoRequested = false;
    handler = new Handler();
    audioConnection = new PodcastAudioServiceConnection(this);
    cacheConnection = new PodcastCacheServiceConnection(this);
    progressTask = new RepeatingTask(new PlaylistCallback(this));
    updateRunnable = new UpdateRunnable(this);
  }
  
  /**
   * Builds share text of the form "listening_to title (album, artist, date) uri", leaving out
   * parts that are missing. For example, title "Ep 1" with only an artist "Host" gives
   * "<listening_to> Ep 1 (Host) <uri>". With no title, the result is "<listening_to> <uri>" when a
   * URI exists. A null item, or an item with neither title nor URI, gives an empty string, which
   * callers replace with the activity title.
   */
  private String describeItem(AudioItem item) {
    String result = "";
    if (item != null) {
      String listeningTo = this.getString(R.string.listening_to);
      String title = item.getTitle();
      if (title != null && title.length() > 0) {
        String text = listeningTo + " " + title;
        String album = item.getAlbum();
        String artist = item.getArtist();
        String releaseDate = item.getPubDate();
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = releaseDate != null && releaseDate.length() > 0;
        // The brackets are added only when at least one detail exists, and commas appear only
        // between details that are present.
        if (hasAlbum || hasArtist || hasDate) {
          String details = text + " (";
          if (hasAlbum) {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasDate) {
              // The publication date string goes through DateParser and is shown as an
              // abbreviated, date-only form in the device locale.
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            details = details + artist;
            if (hasDate) {
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            details = details + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          text = details + ")";
        }
        // text always starts with the listening_to prefix at this point, so a single space always
        // separates it from the URI.
        result = (text.length() > 0 ? text + " " : text) + item.getUri();
      } else {
        String uri = item.getUri();
        if (uri != null && uri.length() > 0) {
          result = listeningTo + " " + item.getUri();
        }
      }
    }
    return result;
  }
  
  /**
   * Only the ringtone, notification and alarm types are valid, the ones getSoundTypeName accepts.
   * The work is done by SetRingtoneService, and its outcome comes back as a RINGTONE_SET or ERROR
   * broadcast.
   */
  private void setAsSound(int trackIndex, int soundType) {
    String externalStorageState = Environment.getExternalStorageState();
    // Without mounted external storage, the request stops here with a toast that names the sound
    // type.
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (this.playlist != null) {
        AudioItem audioItem = null;
        // An out-of-range index leaves audioItem null, which leads to the could-not-get-item
        // toast.
        if (this.playlist.isValidIndex(trackIndex)) {
          audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          // Live streams cannot become a device sound, so the request is refused before any
          // service is started.
          if (audioItem.getTrackType().isLiveStream()) {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
          } else {
            // The item, its playlist folder and the RingtoneManager type travel as extras, so
            // SetRingtoneService has everything it needs to locate the file.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev274283.app265001.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev274283.app265001.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            intent.putExtra("com.mivorio.dev274283.app265001.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String soundTypeName = getSoundTypeName(soundType);
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Creates the PlaylistAdapter the first time. After that, it only swaps the playlist and cache
   * store on the existing adapter, then scrolls to the position that saveListPosition stored. A
   * null listView skips everything, including the scroll restore.
   */
  private void updateListAdapter(ListView listView) {
    if (listView != null) {
      if (this.getListAdapter() == null) {
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this.playlist, this.cacheService);
        this.setListAdapter(playlistAdapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(this.playlist);
          // When the cache service is unbound, the adapter keeps whatever store it had; onStop
          // sets that store to null.
          if (this.cacheService != null) {
            playlistAdapter.setCacheStore(this.cacheService);
          }
        }
      }
      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Missing keys default to 0, so the first run opens at the top of the list.
        int listIndex = preferences.getInt("listIndex", 0);
        int listTop = preferences.getInt("listTop", 0);
        this.getListView().setSelectionFromTop(listIndex, listTop);
      }
    }
  }
  
  /**
   * Applies the mode to the audio service and to the playlist, then stores its name under
   * REPEAT_MODE. The toast appears only for a non-empty message; the options-menu handlers pass
   * null and so change the mode silently.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    
    if (this.playlist != null) {
      this.playlist.setRepeatMode(repeatMode);
    }
    
    // This shared preferences file is named after SoundBoardActivity, not this class, so any
    // screen reading that file sees the same repeat mode.
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev274283.app265001.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes the value synchronously, so it is stored before this method returns.
        editor.commit();
      }
    }
    
    if (toastMessage != null && toastMessage.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if (this.toast != null) {
        this.toast.setText(toastMessage);
        this.toast.show();
      }
    }
  }
  
  /**
   * Keeps the text in statusText even when the view cannot be found, so it can be saved and shown
   * again after recreation.
   */
  private void setTrackTitle(String trackTitle) {
    this.statusText = trackTitle;
    if (this.trackTitleText == null) {
      this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
    }
    
    if (this.trackTitleText != null) {
      this.trackTitleText.setText(trackTitle);
    }
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and a file exists at the
   * cache's target path for that URI.
   */
  boolean isDownloadedFileAvailable(String uri) {
    return this.cacheService != null && uri != null && uri.length() > 0
        && new File(this.cacheService.getTargetPath(uri)).exists();
  }
  
  /**
   * Makes trackIndex current on the playlist, gives the playlist to the audio service and starts
   * the service's play action with that index. If the cache service has a stored position for the
   * item, it is sent as SEEK_TO so playback resumes there. Nothing is started when the adapter has
   * no item at that index or when the audio service is not bound.
   */
  private void playItem(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    
    AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(trackIndex);
    if (audioItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.refreshPlaylist();
      // Marks the upcoming play as user-initiated before the intent is started.
      this.audioService.setUserInitiated(true);
      Intent intent = new Intent(this.audioService.getPlayAction());
      intent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", trackIndex);
      if (this.cacheService != null) {
        int seekTo = this.cacheService.getProgress(audioItem.getUri());
        // A negative stored progress is not sent, so the service starts from its own default
        // position.
        if (seekTo >= 0) {
          intent.putExtra("com.mivorio.dev274283.app265001.extra.SEEK_TO", seekTo);
        }
      }
      
      this.startService(intent);
      this.trackTitleText = null;
      // Binding with the same play intent attaches this screen if it was not yet bound.
      // serviceBinding is set first so bindAudioService will not bind a second time.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
      }
    }
  }

  // Moves the service to the new playlist, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service's playlist is this very playlist object, only the player state is copied
    // across. If it is a different playlist, the method returns without changing the service.
    // Otherwise the current track is found by matching the service's current item, first by item
    // and then by URI. For example, if the service index is -1 and that item sits at position 5 of
    // the new playlist, index 5 becomes current.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.trace();
        if (!servicePlaylist.isIdentical(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only when the item at that index is the same as the
          // one the service reports as playing.
          if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = newPlaylist.indexOf(audioItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(audioItem.getUri());
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index that was not found (-1) is not applied, so the new playlist keeps its own
          // current index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The player state is copied so the list can show whether the current row is playing,
        // paused or stopped.
        newPlaylist.setState(this.audioService.getState());
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.refreshPlaylist();
    }
  }
  
  /**
   * Maps the ringtone, notification and alarm types to display names. These are the types that
   * context groups 1, 2 and 3 pass to setAsSound. Any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = this.getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = this.getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundTypeName;
  }
  
  /**
   * Asks PlaylistManager to expand a freshly built playlist descriptor using this screen's
   * resource arrays of files, titles, descriptions and track types, and to save the result
   * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
   * PlaylistManagerReceiver, which hides the spinner that is shown here.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.EXPAND", null, this, Podcast5295_PlaylistManager.class);
    String playlistFolder = "Podcast5295/podcast_playlist_265001_274283_5295";
    // The descriptor uses the manual source, repeat off and the episode class that the
    // context-menu requests are named after.
    Playlist playlist = new PlaylistBuilder(this).setPath(playlistFolder)
        .setSource(PlaylistSource.MANUAL).setShuffleMode(getShuffleMode())
        .setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.mivorio.dev274283.app265001.Podcast5295_Episode")
        .build();
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.PLAYLIST", playlist);
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5295_track_files);
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5295_track_titles);
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5295_track_descriptions);
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5295_track_types);
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
      intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner appears now if the refresh item exists, or later once the options menu is
      // created.
      showRefreshProgress();
    } else {
      // When no descriptor can be built, the list is rebound to the current playlist so it still
      // shows something.
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
      updateListAdapter(this.getListView());
    }
  }
  
  /**
   * Supplies the shuffle mode given to every playlist this screen builds or receives from
   * PlaylistManager.
   */
  final ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.getShuffleMode();
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }
  
  /**
   * Stores the first visible row and that row's top offset in pixels. For example, if row 7 is at
   * the top and scrolled 30 px up, listIndex is 7 and listTop is -30. updateListAdapter feeds
   * these values to setSelectionFromTop. The player state name and current index are saved
   * alongside.
   */
  private void saveListPosition() {
    int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
    View topView = this.getListView().getChildAt(0);
    // With an empty list, there is no child view and the offset is 0.
    int visibleTop = topView == null ? 0 : topView.getTop();

    SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisiblePosition);
        editor.putInt("listTop", visibleTop);
        
        if (this.playlist != null) {
          String playerState = this.playlist.getPlayerState().name();
          editor.putString("playerState", playerState);
          int currentTrack = this.playlist.getCurrentIndex();
          editor.putInt("currentTrack", currentTrack);
        }
        
        editor.commit();
      }
    }
  }
  
  /**
   * True only when the audio service is bound, a playlist exists and the service plays the same
   * playlist. The button handlers and AudioServiceReceiver use this to decide whether to act
   * through the service.
   */
  final boolean isPlayingThisPlaylist() {
    boolean playingThisPlaylist;
    if (this.audioService != null && this.playlist != null) {
      playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    } else {
      playingThisPlaylist = false;
    }
    
    return playingThisPlaylist;
  }
  
  /**
   * Picks the share text in order: the service's now-playing text plus the current item's URI
   * while the service is active; otherwise the playlist's current item described by describeItem;
   * and finally "listening_to" plus the activity title.
   */
  private Intent createShareIntent() {
    String shareText = "";
    
    if (this.audioService != null && this.audioService.isActive()) {
      String streamInfo = this.audioService.getNowPlayingText();
      // The no_track placeholder string is treated as having no now-playing text.
      if (streamInfo != null && streamInfo.length() > 0 && !streamInfo.equals(this.getString(R.string.no_track))) {
        shareText = this.getString(R.string.listening_to) + " " + streamInfo;
      }

      AudioItem playingTrack = this.audioService.getCurrentItem();
      if (playingTrack != null) {
        if (shareText.length() > 0) {
          shareText = shareText + " ";
        }
        shareText = shareText + playingTrack.getUri();
      }
    } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
      AudioItem playingItem = this.playlist.getCurrentItem();
      shareText = this.describeItem(playingItem);
    }
    
    if (shareText.length() == 0) {
      String activityTitle = MenuHelper.getActivityTitle(this, activityIndex);
      shareText = this.getString(R.string.listening_to) + " " + activityTitle;
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    return shareIntent;
  }
  
  /**
   * If the options menu has not been created yet, the request is deferred through
   * progressWhenReady, and onCreateOptionsMenu replays it.
   */
  private void showRefreshProgress() {
    if (this.refreshItem != null) {
      this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      this.progressWhenReady = false;
    } else {
      this.progressWhenReady = true;
    }
  }
  
  /**
   * Clearing progressWhenReady here also cancels a deferred request, so a spinner does not appear
   * after the work has finished.
   */
  final void hideRefreshProgress() {
    if (this.refreshItem != null) {
      this.refreshItem.setActionView(null);
    }
    
    this.progressWhenReady = false;
  }
  
  /**
   * Hands the current playlist to PlaylistManager for saving under PLAYLIST_FILE_NAME. onStop
   * calls this only when the manager is not already saving.
   */
  final void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.SAVE", null, this, Podcast5295_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.PLAYLIST", this.playlist);
    this.startService(intent);
  }
  
  /**
   * Binds the audio service at most once at a time. serviceBinding stays true until onStop clears
   * it together with serviceBound, which stops repeated onStart or autoplay calls from binding
   * again.
   */
  final void bindAudioService() {
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev274283.app265001.audio.action.START");
      int playerType = 2;
      intent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", playerType);
      this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    // The shared hooks run before the default back behaviour finishes the activity.
    ActivityHooks.onBackPressed(this);
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Play gives this playlist to the service and plays its current index. With no playlist the
      // index is 0, and a playlist with no current track sends -1.
      if (viewId == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.refreshPlaylist();
          Intent intent = new Intent(this.audioService.getPlayAction());
          int trackIndex = 0;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
          this.startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction()));
        }
      } else if (viewId == R.id.stop) {
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction()));
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this playlist, previous and next go through the service.
        // Otherwise only the playlist's cursor moves, and the list is redrawn so the highlighted
        // row follows.
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPrevAction()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction()));
        } else if (this.playlist != null) {
          this.playlist.next(AdvanceReason.MANUAL);
          BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        } else {
          ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        }
      } else if (viewId == R.id.indicator_repeat_box) {
        // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
        // the mode counts as OFF, so the tap sets ONE_TRACK on the service only.
        RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
        switch (currentRepeatMode) {
          case OFF:
            this.setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
            break;
          case ONE_TRACK:
            this.setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
            break;
          case ALL_TRACKS:
            this.setRepeatMode(RepeatMode.OFF, "Repeat is off.");
            break;
          default:
            break;
        }
      }
    }
  }
  
  /**
   * The item id is the adapter position stored by onCreateContextMenu, and the group id selects
   * the action. Group numbers here must match the ones added there. Group 3 sets the alarm sound.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean handledEvent;

    int menuItemId = menuItem.getItemId();
    // An id of -1 carries no row position, so it goes straight to the superclass.
    if (menuItemId != -1) {
      int index = this.listOffset + menuItemId;
      AudioItem audioItem;

      switch (menuItem.getGroupId()) {
        case 1:
          // setAsSound checks the index itself. These three groups do nothing while their enabled
          // flag is false.
          if (this.ringtoneEnabled) {
            this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if (this.notificationEnabled) {
            this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if (this.alarmEnabled) {
            this.setAsSound(index, RingtoneManager.TYPE_ALARM);
          }
          break;
        case 4:
          // The share text for a single item comes from describeItem, falling back to the activity
          // title when that text is empty.
          if (this.shareEnabled) {
            Intent shareIntent;
            if (this.playlist != null) {
              audioItem = this.playlist.getItem(index);
              if (audioItem != null) {
                String shareText = this.describeItem(audioItem);
                if (shareText.length() == 0) {
                  String activityTitle = MenuHelper.getActivityTitle(this, this.activityIndex);
                  shareText = this.getString(R.string.listening_to) + " " + activityTitle;
                }
        
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
        
            if (shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }
          break;
        case 6:
          // Showing dialog 3 starts the load: onPrepareDialog reads trackInfoItem and launches the
          // matching loader task.
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              this.trackInfoItem = audioItem;
              this.showDialog(3);
            }
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_DOWNLOAD_AND_PLAY:
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            // Downloads are offered only for downloadable, non-live items. A bound cache service
            // downloads directly, with the final argument requesting autoplay; otherwise a
            // DOWNLOAD intent with an AUTOPLAY extra is started on the cache service.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
              if (this.cacheService != null) {
                this.cacheService.download(audioItem.getUri(), false, true);
                // This break skips the intent fallback below, which is only for an unbound cache
                // service.
                break;
              }
              Intent downloadIntent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DOWNLOAD");
              downloadIntent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", true);
              this.startService(downloadIntent);
            }
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_DOWNLOAD:
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
              if (this.cacheService != null) {
                // Same as download-and-play, with autoplay set to false.
                this.cacheService.download(audioItem.getUri(), false, false);
                break;
              }
              Intent downloadIntent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DOWNLOAD");
              downloadIntent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            }
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_CANCEL_DOWNLOAD:
          if (this.playlist != null && this.cacheService != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              this.cacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_STREAM:
          // Stream and play both go through playItem, which passes along any stored progress as a
          // seek position.
          this.playItem(index);
          break;
        case Podcast5295_Episode.MENU_REQUEST_NOW_PLAYING:
          this.playItem(index);
          break;
        case Podcast5295_Episode.MENU_REQUEST_PAUSE_PLAYING:
          // Pause and stop act only when the service plays this playlist and the chosen row is its
          // current track, so a stale menu cannot pause some other track.
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.refreshPlaylist();
            this.audioService.setUserInitiated(true);
            this.startService(new Intent(this.audioService.getPauseAction()));
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_STOP_PLAYING:
          if (this.audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            this.audioService.refreshPlaylist();
            this.audioService.setUserInitiated(true);
            this.startService(new Intent(this.audioService.getStopAction()));
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_REWIND:
          if (this.audioService != null && this.playlist != null) {
            boolean rewound = false;
            // For the playing track, the service seeks to 0 and the stored progress is reset. For
            // any other track, only the stored progress is reset, which needs the cache service.
            // The list is redrawn only if something was reset.
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
              this.audioService.refreshPlaylist();
              this.audioService.setUserInitiated(true);
              this.audioService.seekTo(0);
              if (this.cacheService != null) {
                this.cacheService.setProgress(this.playlist.getUri(index), 0);
              }
              rewound = true;
            } else if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(index), 0);
              rewound = true;
            }
        
            if (rewound) {
              BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case Podcast5295_Episode.MENU_REQUEST_DELETE_DOWNLOAD:
          if (this.playlist != null) {
            audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              if (this.cacheService != null) {
                // Deletes through the bound cache service, or starts a DELETE intent when it is
                // unbound. The DELETED broadcast later shows a toast.
                this.cacheService.deleteFile(audioItem.getUri());
                break;
              }
              Intent deleteIntent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.DELETE");
              deleteIntent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", audioItem.getUri());
              this.startService(deleteIntent);
            }
          }
          break;
        default:
          // Unknown groups go to the superclass, bypassing handledEvent.
          return super.onContextItemSelected(menuItem);
      }
      // Every group listed above counts as handled, even when its guard stopped it from doing
      // anything.
      handledEvent = true;
    } else {
      handledEvent = super.onContextItemSelected(menuItem);
    }
    return handledEvent;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.audio_list);
    // Finds this class in R.array.activity_classes by comparing its full name with the package
    // name plus "." plus each entry. The first match wins, and no match leaves -1.
    if (this.activityIndex == -1) {
      String[] activityClasses = this.getResources().getStringArray(R.array.activity_classes);
      String className = this.getClass().getName();
      String classNamePrefix = this.getPackageName() + ".";
      int index = -1;
      for (int i = 0; i < activityClasses.length; i++) {
        if (className.equals(classNamePrefix + activityClasses[i])) {
          index = i;
          break;
        }
      }
      
      this.activityIndex = index;
    }

    ActionBar supportActionBar = this.getSupportActionBar();
    if (supportActionBar != null) {
      MenuHelper.setupActionBar(supportActionBar, false);
      // A class missing from that array fails this assertion whenever there is an action bar.
      Assert.assertTrue(this.activityIndex >= 0);
      Context themedContext = supportActionBar.getThemedContext();
      ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(themedContext,
          R.array.activity_titles, R.layout.sherlock_spinner_dropdown_item);

      // Specify the layout to use when the list of choices appears
      arrayAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

      // Enable a list for navigation
      supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
      // List navigation lets the user switch screens. NavigationCallback is told the current index
      // so selecting it again can be told apart.
      supportActionBar.setListNavigationCallbacks(arrayAdapter, new NavigationCallback(themedContext, this.activityIndex, supportActionBar));
    }
    
    ListView listView = this.getListView();
    // Registering the list for context menus is what makes onCreateContextMenu run on a long
    // press.
    registerForContextMenu(listView);
    View topFrosting = this.findViewById(R.id.background_frosting);
    if (topFrosting != null) {
      topFrosting.setBackgroundColor(0x7f333333);
    }

    boolean fullStartup = false;

    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A track-info load that was running when state was saved makes this a full startup.
      fullStartup = this.trackInfoItem != null;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      // Deferred-spinner, refresh and expandable flags are restored so the menu matches the state
      // before recreation.
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // When PlaylistManager is idle, an expandable playlist is requested with a LOAD. Its result
    // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. A
    // non-expandable playlist is built and shown right away.
    if (!Podcast5295_PlaylistManager.isBusy(this)) {
      this.expandable = Playlist.isExpandable(this);
      if (this.expandable) {
        this.needRefresh = true;
        // The age limit is 24*60*60*1000 = 86,400,000 ms. It becomes 0 when the info dialog was
        // showing or a track-info load was under way.
        long ageLimit = 24 * 60 * 60 * 1000;  // 1 day
        if (this.showingTrackInfo) {
          ageLimit = 0;
        } else if (fullStartup) {
          ageLimit = 0;
        }
        
        Intent intent = new Intent("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.action.LOAD", null, this, Podcast5295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        this.startService(intent);
      } else {
        String playlistFolder = "Podcast5295/podcast_playlist_265001_274283_5295";
        this.playlist = new PlaylistBuilder(this).setPath(playlistFolder).setContext(this)
            .setSource(PlaylistSource.MANUAL).setShuffleMode(this.getShuffleMode())
            .setRepeatMode(RepeatMode.OFF).setEpisodeClass("com.mivorio.dev274283.app265001.Podcast5295_Episode")
            .build();
        this.updateListAdapter(listView);
      }
    } else {
      // A manager job is still running from before, and its broadcast will deliver the playlist.
      // The flags are computed here only when there was no saved state to restore them from.
      if (savedInstanceState == null) {
        this.expandable = Playlist.isExpandable(this);
        this.needRefresh = this.expandable;
      }
      
      // An expansion in progress shows the spinner again so the user sees the refresh is still
      // running.
      if (Podcast5295_PlaylistManager.isExpanding(this)) {
        this.showRefreshProgress();
      }
    }

    // The volume keys change playback volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentLayout = (LinearLayout)this.findViewById(R.id.contentLayout);
    // The shared hooks are set up last, after the layout and the action bar are ready.
    ActivityHooks.setup(this, contentLayout);
    Analytics.init(this);
  }
  
  /**
   * Menu item ids carry the row position and group ids carry the action, as decoded in
   * onContextItemSelected. Nothing is added for an index outside the playlist. Without a bound
   * cache service, only Share and Track info are offered.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo menuInfoAdapter = (AdapterView.AdapterContextMenuInfo)menuInfo;
    // The adapter position becomes each item's id, and onContextItemSelected adds listOffset to it
    // again.
    int position = menuInfoAdapter.position;
    int index = this.listOffset + position;
  
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.cacheService != null) {
        // The first branch covers remote, downloadable items that are not yet cached. The else
        // branch covers local, cached or non-downloadable items and offers play, pause, stop,
        // rewind and delete instead.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !this.cacheService.isCached(audioItem.getUri())) {
          String key = audioItem.getUri();
          CacheState status;
          // Download is offered unless the item is already queued, downloading, downloaded or
          // playing. Download-and-play is also left out while it streams; for example, an item
          // with status STREAMING gets only Download.
          boolean queueRequired = this.cacheService != null
              && (status = this.cacheService.getStatus(key)) != CacheState.QUEUED
              && status != CacheState.DOWNLOADING
              && status != CacheState.DOWNLOADED
              && status != CacheState.PLAYING;

          if (queueRequired) {
            if (this.cacheService.getStatus(audioItem.getUri()) != CacheState.STREAMING) {
              menu.add(Podcast5295_Episode.MENU_REQUEST_DOWNLOAD_AND_PLAY, position, 0, R.string.podcast_context_menu_download_and_play);
            }
            menu.add(Podcast5295_Episode.MENU_REQUEST_DOWNLOAD, position, 0, R.string.podcast_context_menu_download);
          }

          if (this.cacheService != null && this.cacheService.getStatus(key) == CacheState.DOWNLOADING) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_CANCEL_DOWNLOAD, position, 0, R.string.podcast_context_menu_cancel_download);
          }

          // Stream is offered only when the item is not already streaming, downloading, downloaded
          // or playing.
          boolean streamAllowed = this.cacheService != null
              && (status = this.cacheService.getStatus(key)) != CacheState.STREAMING
              && status != CacheState.DOWNLOADING
              && status != CacheState.DOWNLOADED
              && status != CacheState.PLAYING;
        
          if (streamAllowed) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_STREAM, position, 0, R.string.podcast_context_menu_stream);
          }

          // A row counts as current only when the service plays this playlist and the row is its
          // current index.
          boolean isCurrentPlaylistItem = this.audioService != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
              && this.playlist.isCurrentIndex(index);
          if (isCurrentPlaylistItem && this.audioService.isPlaying()) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_PAUSE_PLAYING, position, 0, R.string.podcast_context_menu_pause);
          }

          // Stop is offered while the current row is playing or paused, and Rewind only once
          // playback has passed position 0. For other rows, Rewind appears when the cache holds a
          // positive stored progress.
          if (isCurrentPlaylistItem && (this.audioService.isPlaying() || this.audioService.isPaused())) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_STOP_PLAYING, position, 0, R.string.podcast_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(Podcast5295_Episode.MENU_REQUEST_REWIND, position, 0, R.string.podcast_context_menu_rewind);
            }
          } else if (this.cacheService.getProgress(audioItem.getUri()) > 0) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_REWIND, position, 0, R.string.podcast_context_menu_rewind);
          }
        } else {
          boolean isCurrentPlaylistItem = this.audioService != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
              && this.playlist.isCurrentIndex(index);

          // This branch reads the player state from the playlist, which syncServicePlaylist copies
          // from the service, rather than asking the service.
          PlayerState playerState = this.playlist.getPlayerState();
          // Play is offered unless this exact row is already playing.
          if (!isCurrentPlaylistItem || playerState != PlayerState.Playing) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_NOW_PLAYING, position, 0, R.string.podcast_context_menu_play);
          }

          if (isCurrentPlaylistItem) {
            // Pause is offered while playing or preparing, and Stop in any state other than
            // Stopped.
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
              menu.add(Podcast5295_Episode.MENU_REQUEST_PAUSE_PLAYING, position, 0, R.string.podcast_context_menu_pause);
            }
            if (playerState != PlayerState.Stopped) {
              menu.add(Podcast5295_Episode.MENU_REQUEST_STOP_PLAYING, position, 0, R.string.podcast_context_menu_stop);
            }
            if (this.audioService != null && this.audioService.getPosition() > 0) {
              menu.add(Podcast5295_Episode.MENU_REQUEST_REWIND, position, 0, R.string.podcast_context_menu_rewind);
            }
          } else if (this.cacheService.getProgress(audioItem.getUri()) > 0) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_REWIND, position, 0, R.string.podcast_context_menu_rewind);
          }

          // Delete appears only for items the cache holds.
          if (audioItem != null && this.cacheService.isCached(audioItem.getUri())) {
            menu.add(Podcast5295_Episode.MENU_REQUEST_DELETE_DOWNLOAD, position, 0, R.string.podcast_context_menu_delete);
          }
        }
      }

      // Share (group 4) and Track info (group 6) are added whether or not the cache service is
      // bound; their group numbers must match the cases in onContextItemSelected.
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int dialogType) {
    Dialog dialog;
    // Dialogs shown with showDialog are built here once and reused, so per-item content is filled
    // in onPrepareDialog, and refreshInfo removes dialog 2 to force a rebuild.
    switch (dialogType) {
      case 0:
        dialog = AboutDialogs.createAboutDialog(this);
        break;
      case 2:
        // The inflated view is kept in trackInfoView so each later onPrepareDialog(2) can fill it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogDismissListener(this))
            .setOnCancelListener(new DialogCancelListener(this))
            .create();
        break;
      case 3:
        // Dialog 3 is an indeterminate spinner. Cancelling it goes through LoadCancelListener,
        // which acts on the running load.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new LoadCancelListener(this));
        break;
      default:
        dialog = super.onCreateDialog(dialogType);
        break;
    }
    
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    MenuItem shareItem;
    // The share item gets a ShareActionProvider, with its share history file and current share
    // intent, only when shareMenuEnabled is set; otherwise the item is removed.
    if (this.shareMenuEnabled) {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        shareActionProvider.setShareIntent(this.createShareIntent());
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The shared menu items are inflated after this screen's own items.
    MenuHelper.inflateCommonItems(inflater, menu, true);
    // The refresh item is kept only when needRefresh is set, and a spinner deferred by
    // showRefreshProgress is applied now that the item exists.
    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
          this.showRefreshProgress();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the load and clearing these references means nothing is left pointing at the
    // finished activity's item, service or images.
    if (this.loadTask != null) {
      this.loadTask.cancel(true);
      this.loadTask = null;
    }
    
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.backgroundImage != null) {
      this.backgroundImage.setImageDrawable(null);
      this.backgroundImage.setBackgroundDrawable(null);
      this.backgroundImage = null;
    }
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Opens the episode screen for that index with the whole playlist. FLAG_ACTIVITY_CLEAR_TOP
    // reuses an episode screen already in the task and clears anything above it.
    int index = this.listOffset + position;

    if (index >= 0) {
      Intent intent = new Intent(this, Podcast5295_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", index);
      intent.putExtra("PLAYLIST", this.playlist);
      this.startActivity(intent);
    }
    
    super.onListItemClick(l, v, position, id);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handledEvent;
    switch (item.getItemId()) {
      case R.id.stop:
          if (this.audioService != null) {
            startService(new Intent(this.audioService.getStopAction()));
          }
          handledEvent = true;
          break;

      case R.id.preferences:
        Intent intentPref = new Intent(this, PodcastPreferences.class);
        startActivity(intentPref);
        handledEvent = true;
        break;

      // The list position is saved before expanding so updateListAdapter can scroll back to it
      // when the new playlist arrives.
      case R.id.refresh:
          this.saveListPosition();
          this.expandPlaylist();
          handledEvent = true;
          break;

      case R.id.share:
          Intent shareIntent = this.createShareIntent();
          this.startActivity(shareIntent);
          handledEvent = true;
          break;

      case R.id.shuffle_mode_on: {
          ShuffleMode mode = ShuffleMode.SHUFFLE;
          handledEvent = false;
          break;
      }

      case R.id.shuffle_mode_off: {
          ShuffleMode mode = ShuffleMode.SEQUENTIAL;
          handledEvent = false;
          break;
      }

      // The repeat items are handled only when a playlist exists. Otherwise they fall through to
      // MenuHelper and the superclass.
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(RepeatMode.OFF, null);
          handledEvent = true;
          break;
        }
        handledEvent = false;
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(RepeatMode.ONE_TRACK, null);
          handledEvent = true;
          break;
        }
        handledEvent = false;
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handledEvent = true;
          break;
        }
        handledEvent = false;
        break;

      // Opens the episode screen for the current track only when the service plays this playlist
      // and it has a current index; otherwise it shows a toast. onPrepareOptionsMenu uses the same
      // test to hide this item.
      case R.id.goto_current_track:
        if (this.playlist != null && this.audioService != null) {
            boolean inPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int trackIndex = this.playlist.getCurrentIndex();
            if (inPlaylist && trackIndex != -1) {
                Intent intentView = new Intent(this, Podcast5295_Episode.class);
                intentView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentView.putExtra("TRACK_INDEX", trackIndex);
                intentView.putExtra("PLAYLIST", this.playlist);

                this.startActivity(intentView);
            } else {
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
        }
        handledEvent = true;
        break;

      default:
        handledEvent = false;
        break;
    }

    // MenuHelper and then the superclass get the item only when no case above handled it.
    return handledEvent || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Saving here means the scroll position is stored every time the screen leaves the foreground.
    this.saveListPosition();
    ActivityHooks.pause();
    ActivityHooks.release();
    this.retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each block below
    // either fills its text and shows the heading, line and text, or hides all three when its
    // field is empty.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {

        {
          TextView infoTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
          if (infoTextView != null) {
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
              infoTextView.setText(this.trackInfoTitle);
            } else {
              infoTextView.setText(this.getString(R.string.no_title));
            }
          }
        }

        {
          View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
          View lineView = this.trackInfoView.findViewById(R.id.artist_line);
          TextView infoTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.trackInfoArtist);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headingView = this.trackInfoView.findViewById(R.id.album_heading);
          View lineView = this.trackInfoView.findViewById(R.id.album_line);
          TextView infoTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.trackInfoAlbum);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headingView = this.trackInfoView.findViewById(R.id.year_heading);
          View lineView = this.trackInfoView.findViewById(R.id.year_line);
          TextView infoTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.trackInfoYear);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView infoTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.trackInfoShoutcast);
              infoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }

        {
          View headingView = this.trackInfoView.findViewById(R.id.description_heading);
          View lineView = this.trackInfoView.findViewById(R.id.description_line);
          TextView infoTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (infoTextView != null) {
              infoTextView.setText(this.trackInfoDescription);
              infoTextView.setVisibility(View.VISIBLE);
              ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is restored through a posted runnable, so it runs after this call
                // returns and the new description is in place.
                scrollView.post(new ScrollRestoreRunnable(this, scrollView));
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (infoTextView != null) {
              infoTextView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      AudioItem trackAudioItem = this.trackInfoItem;
      if (trackAudioItem != null) {
        if (trackAudioItem.getTrackType().isLiveStream()) {
          UriLoaderTask uriLoaderTask = new UriLoaderTask(new ItemLoadCallback(this, trackAudioItem));
          this.loadTask = uriLoaderTask;
          uriLoaderTask.execute(trackAudioItem.getUri());
        } else {
          PodcastTrackInfoCallback fileLoadCallback = new PodcastTrackInfoCallback(this, trackAudioItem);

          if (trackAudioItem.isAsset()) {
            AssetLoaderTask assetLoaderTask = new AssetLoaderTask(fileLoadCallback);
            this.loadTask = assetLoaderTask;
            try {
              String trackURI = trackAudioItem.getUri();
              String folder = this.playlist.getFolder();
              // A non-empty folder is prefixed; for example, folder "a" and URI "b.mp3" open asset
              // "a/b.mp3".
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackURI : trackURI;
              AssetFileDescriptor descriptor = this.getAssets().openFd(assetPath);
              assetLoaderTask.execute(descriptor);
            } catch (IOException ioException) {
              ioException.printStackTrace();
              this.loadTask = null;
              this.trackInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new TrackStartRunnable(this, trackAudioItem));
              }
            }
          } else {
            StreamLoaderTask streamLoaderTask = new StreamLoaderTask(fileLoadCallback);
            this.loadTask = streamLoaderTask;
            streamLoaderTask.execute(trackAudioItem.getUri());
          }
        }
      } else if (this.handler != null) {
        this.handler.post(new TrackInfoFailureRunnable(this));
      }
    }
  }

  /**
   * The next info dialog opens scrolled to the top.
   */
  void resetInfo() {
    this.trackInfoScrollY = 0;
  }

  /**
   * The info load is over: nothing is left to cancel or to restart after recreation.
   */
  void dismissLoading() {
    this.loadTask = null;
    this.trackInfoItem = null;
  }

  /**
   * Drops the info dialog built for an earlier item, so showDialog(2) builds it for the new fields.
   */
  void refreshInfo() {
    this.removeDialog(2);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    boolean playlistTrackSelected = false;
    // Go to current track is visible only when the service plays this playlist and a current index
    // exists, matching the checks in onOptionsItemSelected.
    MenuItem gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
    if (gotoTrackMenuItem != null) {
      if (this.playlist != null && this.audioService != null) {
        Playlist servicePlaylist = this.audioService.getPlaylist();
        boolean inPlaylist = this.playlist.isSamePlaylist(servicePlaylist);
        int trackID = this.playlist.getCurrentIndex();
        if (inPlaylist && trackID != -1) {
          playlistTrackSelected = true;
        }
        
        gotoTrackMenuItem.setVisible(playlistTrackSelected);
      } else {
        gotoTrackMenuItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // The list state is only stored here; onResume applies it after the adapter has been set.
    this.listState = savedInstanceState.getParcelable("listState");
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    if (this.listState != null) {
      this.getListView().onRestoreInstanceState(this.listState);
      this.listState = null;
    }

    ActivityHooks.resume(this);
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag again.
    this.retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The list state is also kept in listState, so onResume restores it the next time the screen
    // resumes.
    this.listState = this.getListView().onSaveInstanceState();
    outState.putParcelable("listState", this.listState);
    if (this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while dialog 2 is visible. Otherwise the last value stays in
    // the field, but it is not written to the Bundle.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View view = this.trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    
    // These keys must match the ones read in onCreate. A null string is stored as null and read
    // back as null.
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.expandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    ActivityHooks.start();

    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      // Selecting this screen's navigation entry keeps the action bar spinner on the right title
      // when returning to the screen.
      actionBar.setSelectedNavigationItem(this.activityIndex);
    }
    
    this.playMode = PodcastPreferences.getPlayMode(this);
    // Both services are bound here and unbound in onStop. Each binding flag stops a second bind
    // while the first is still pending.
    this.bindAudioService();
    if (!this.cacheBound && !this.cacheBinding) {
      this.cacheBinding = true;
      Intent intent = new Intent("com.mivorio.dev274283.app265001.AudioCache.action.START");
      this.bindService(intent, this.cacheConnection, BIND_AUTO_CREATE);
    }
    
    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and clears the field, so registration always pairs with one unregister.
    if (this.cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.registerReceiver(this.cacheReceiver, intentFilter);
      }
    }
    
    if (this.audioReceiver == null) {
      // The audio service's state, position and error broadcasts drive the list and the seek bar.
      // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are also included in the filter.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev274283.app265001.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.registerReceiver(this.audioReceiver, intentFilter);
      }
    }
    
    if (this.ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev274283.app265001.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev274283.app265001.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.registerReceiver(this.ringtoneReceiver, intentFilter);
      }
    }
    
    if (this.playlistReceiver == null) {
      // Every PlaylistManager result, including PLAYLIST_SAVED, is delivered to
      // PlaylistManagerReceiver.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.registerReceiver(this.playlistReceiver, intentFilter);
      }
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved each time the screen stops, unless the manager is already
    // saving.
    if (this.expandable) {
      if (!Podcast5295_PlaylistManager.isSaving(this)) {
        this.savePlaylist();
      }
    }
    
    if (this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    
    if (this.serviceBound) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    
    // The adapter's cache store is set to null before the cache service is unbound, so the adapter
    // stops using a store that is about to go away.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCacheStore(null);
    }
    
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBinding = false;
    }
    
    if (this.cacheReceiver != null) {
      this.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    
    if (this.audioReceiver != null) {
      this.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    
    if (this.ringtoneReceiver != null) {
      this.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    
    if (this.playlistReceiver != null) {
      this.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    
    // The cached views are dropped so the next start looks them up again. Any refresh spinner is
    // hidden because the receivers that would clear it are gone.
    this.trackTitleText = null;
    this.seekBar = null;
    this.hideRefreshProgress();
    ActivityHooks.stop();
  }
  
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Reacts to cache service broadcasts. STATUS_CHANGE redraws the list; DELETED shows a toast for
   * items in this playlist; LOADED for this screen's cache file starts a CacheRefreshTask.
   * DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY plays the item. CANCELLED and ERROR match none of
   * these branches.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        BaseAdapter listAdapter = (BaseAdapter)Podcast5295.this.getListAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      } else if (!"com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"com.mivorio.dev274283.app265001.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.DELETED".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && Podcast5295.this.playlist != null
              && Podcast5295.this.playlist.indexOfUri(fromUri) != -1) {
            String message = context.getString(R.string.downloaded_file_deleted);
            Toast.makeText(Podcast5295.this, message, Toast.LENGTH_LONG).show();
          }
        } else if ("com.mivorio.dev274283.app265001.AudioCache.broadcast.LOADED".equals(action)) {
          String fileName = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
          // Only this screen's cache file starts a refresh; LOADED broadcasts for other files are
          // ignored.
          if (fileName != null && fileName.equals("Podcast5295_cache.dat")) {
            Podcast5295.this.cacheRefreshTask = new CacheRefreshTask(Podcast5295.this);
            if (Podcast5295.this.cacheRefreshTask != null) {
              Podcast5295.this.cacheRefreshTask.execute();
            }
            BaseAdapter listAdapter = (BaseAdapter)Podcast5295.this.getListAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          }
        }
      } else {
        String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          int itemIndex;
          if (Podcast5295.this.playlist != null) {
            itemIndex = Podcast5295.this.playlist.indexOfUri(fromUri);
          } else {
            itemIndex = -1;
          }
          // Autoplay happens only for an item in this playlist. The playlist is handed to the
          // service, PLAY is started with the item's index, and the service is bound so its field
          // is available afterwards.
          if (itemIndex != -1 && intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false)) {
            if (Podcast5295.this.audioService != null) {
              Podcast5295.this.audioService.setPlaylist(Podcast5295.this.playlist);
              Podcast5295.this.audioService.refreshPlaylist();
              Podcast5295.this.audioService.setUserInitiated(true);
            }

            Intent playIntent = new Intent("com.mivorio.dev274283.app265001.audio.action.PLAY");
            playIntent.putExtra("com.mivorio.dev274283.app265001.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.mivorio.dev274283.app265001.extra.PLAYER_TYPE", 2);
            Podcast5295.this.startService(playIntent);
            Podcast5295.this.bindAudioService();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service plays this playlist, so another screen's
      // playback cannot change this list.
      if (Podcast5295.this.isPlayingThisPlaylist()) {
        if ("com.mivorio.dev274283.app265001.broadcast.STATE_CHANGED".equals(action)) {
          BaseAdapter adapter = (BaseAdapter)Podcast5295.this.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev274283.app265001.broadcast.POSITION_CHANGED".equals(action)) {
          if (Podcast5295.this.seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev274283.app265001.extra.SEEK_POSITION", 0);
            // The seek bar takes the position directly, and the time text is formatted from the
            // same value by TimeFormat.formatMillis.
            Podcast5295.this.seekBar.setProgress(position);
            String timeStr = TimeFormat.formatMillis(position);
            if (Podcast5295.this.currentTimeText == null) {
              Podcast5295.this.currentTimeText = (TextView)Podcast5295.this.findViewById(R.id.time_current);
            }
            if (Podcast5295.this.currentTimeText != null) {
              Podcast5295.this.currentTimeText.setText(timeStr);
            }
          }
        } else if ("com.mivorio.dev274283.app265001.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            // Errors replace the track title through setTrackTitle, so the message also survives
            // recreation.
            Podcast5295.this.setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Whether the service should follow is decided before the playlist field is replaced. The
      // service follows when it has no playlist or plays the one this screen had before.
      boolean updateService = false;
      String action = intent.getAction();
      if ("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (Podcast5295.this.audioService != null && (Podcast5295.this.audioService.getPlaylist() == null
            || Podcast5295.this.audioService.getPlaylist().isSamePlaylist(Podcast5295.this.playlist))) {
          updateService = true;
        }
        Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.PLAYLIST");
        if (loadedPlaylist != null) {
          Podcast5295.this.playlist = loadedPlaylist;
          // Playlists from the manager always start with repeat off and this screen's shuffle
          // mode.
          Podcast5295.this.playlist.setRepeatMode(RepeatMode.OFF);
          Podcast5295.this.playlist.setShuffleMode(Podcast5295.this.getShuffleMode());
          Podcast5295.this.syncServicePlaylist(Podcast5295.this.playlist);
          Podcast5295.this.updateListAdapter(Podcast5295.this.getListView());
          // A loaded playlist is saved again right away. An expanded one is not, because EXPAND
          // was sent with SAVE_AFTER_EXPANDING.
          Podcast5295.this.savePlaylist();
          if (updateService) {
            Podcast5295.this.audioService.setPlaylist(Podcast5295.this.playlist);
            Podcast5295.this.audioService.refreshPlaylist();
          }
          // Rebuilding the options menu lets the refresh and go-to-track items reflect the new
          // playlist.
          Podcast5295.this.invalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored playlist, or none recent enough, a fresh expansion is requested instead.
        Podcast5295.this.expandPlaylist();
      } else if ("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Podcast5295.this.audioService != null && (Podcast5295.this.audioService.getPlaylist() == null
            || Podcast5295.this.audioService.getPlaylist().isSamePlaylist(Podcast5295.this.playlist))) {
          updateService = true;
        }
        Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.PLAYLIST");
        if (newPlaylist != null) {
          Podcast5295.this.playlist = newPlaylist;
          Podcast5295.this.playlist.setRepeatMode(RepeatMode.OFF);
          Podcast5295.this.playlist.setShuffleMode(Podcast5295.this.getShuffleMode());
          Podcast5295.this.syncServicePlaylist(Podcast5295.this.playlist);
          Podcast5295.this.updateListAdapter(Podcast5295.this.getListView());
          if (updateService) {
            Podcast5295.this.audioService.setPlaylist(Podcast5295.this.playlist);
            Podcast5295.this.audioService.refreshPlaylist();
          }
          Podcast5295.this.invalidateOptionsMenu();
        }
        // The spinner is hidden even when the broadcast carries no playlist, so a failed expansion
        // does not leave it running.
        Podcast5295.this.hideRefreshProgress();
      } else if ("com.mivorio.dev274283.app265001.Podcast5295.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev274283.app265001.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          PlaylistStatus errorType = PlaylistStatus.valueOf(statusStr);
          // Only an expansion error needs handling here, because it is the only error that leaves
          // the refresh spinner showing.
          switch (errorType) {
            case ERROR_EXPANDING:
              Podcast5295.this.hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService sends
   * after setAsSound.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Setting sounds is switched off, so neither RINGTONE_SET nor ERROR needs handling.
    }
  }
}
