/*
 * Holds the in-memory audio cache and forwards every cache query and update to it. It also drives
 * three helper services through intents: a downloader for audio files, and a loader and a saver
 * that read and write the cache map to a named file. Their results come back as broadcasts to the
 * three receivers registered in onCreate. Those receivers update the fields shared here (cache,
 * loadedFile, pendingFile, loadingFile, savingFile and the loading and saving flags) and call the
 * broadcast methods, which re-announce the results under this service's own actions. File switches
 * are ordered: requestFile saves the loaded file first, and the saver receiver starts the pending
 * load afterwards.
 */
package com.mivorio.dev274283.app265001;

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
 * Audio Cache Service.<br>
 * <br>
 * Preloads cache in the background, keeps it in memory, makes sure it gets saved to disk.<br>
 * Downloads audio files.<br>
 * Encapsulates audio cache functionality.<br>
 * <br>
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Starts as a fresh map, is replaced by each loaded map, and is set to null in onDestroy.
     * saveCache casts it to AudioCacheMap, so it has to stay that type.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the current cache came from. It stays empty until a load finishes, and it
     * is the file that onDestroy saves to.
     */
    String loadedFile = "";
    /**
     * File to load once the save of loadedFile ends. Empty means nothing is queued.
     */
    String pendingFile = "";
    /**
     * Name of the load in progress, which the loader receiver matches results against. It is null
     * until onCreate sets it to empty.
     */
    String loadingFile;
    String savingFile;
    /**
     * Each flag is set when a load or save starts, and cleared by its receiver or by onDestroy.
     */
    boolean loading;
    boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Stored by setListener only. It is not handed to the inner cache, which keeps the listener
     * set in onCreate or by the loader receiver.
     */
    CacheListener listener;

    @Override
    public final CacheItem getItem(String id) {
        // Every CacheStore method forwards to cache and falls back to an empty value when cache is
        // null. For example, getProgress returns -1, getStatus returns NONE, and the setters do
        // nothing.
        return this.cache != null ? this.cache.getItem(id) : CacheItem.empty();
    }

    @Override
    public final String getTargetPath(String id){
        return this.cache != null ? this.cache.getTargetPath(id) : "";
    }

    @Override
    public final String getFileName(String id){
        return this.cache != null ? this.cache.getFileName(id) : "";
    }

    @Override
    public final void setListener(CacheListener listener){
        this.listener = listener;
    }

    @Override
    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getCacheFolder() : "";
    }

    @Override
    public final int getProgress(String id) {
        return this.cache != null ? this.cache.getProgress(id) : -1;
    }

    @Override
    public final String getTempPath(String id) {
        return this.cache != null ? this.cache.getTempPath(id) : "";
    }

    @Override
    public final CacheState getStatus(String id) {
        return this.cache != null ? this.cache.getStatus(id) : CacheState.NONE;
    }

    @Override
    public final void setProgress(String id, int progress) {
        if(this.cache != null) this.cache.setProgress(id, progress);
    }

    @Override
    public final void setProgressStatus(String id, int progress, CacheState status) {
        if(this.cache != null)this.cache.setProgressStatus(id, progress, status);
    }

    @Override
    public final void setStatus(String id, CacheState status) {
        if(this.cache != null) this.cache.setStatus(id, status);
    }

    @Override
    public final void setFilePath(String id, String filePath) {
        if(this.cache != null) this.cache.setFilePath(id, filePath);
    }

    @Override
    public final void setCached(String id, boolean cached) {
        if(this.cache != null) this.cache.setCached(id, cached);
    }

    @Override
    public final boolean contains(String id) {
        return this.cache != null ? this.cache.contains(id) : false;
    }

    @Override
    public final boolean isCached(String id) {
        return this.cache != null ? this.cache.isCached(id) : false;
    }

    public final void cancelDownload(String id) {
        if (this.cache == null) return;
        // An empty id or a missing cache returns without sending anything.
        if (id == null || id.length() <= 0) return;
        CacheState state = this.cache.getStatus(id);
        // Only a download already in progress is sent the downloader's CANCEL action. Every other
        // state returns with no change.
        if (state == CacheState.QUEUED) {
            // queued downloads are not cancelled here
        } else if (state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev274283.app265001.FileDownloader.action.CANCEL");
            intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", id);
            startService(intent);
        }
    }

    /**
     * Deletes the cached file for the given uri in the background,
     * or marks the item as not cached if the file is already gone.
     */
    public final boolean deleteFile(String id){
        if (this.cache == null) return false;
        // Returns false for an empty id, when NetworkUtils reports offline, or when the item is
        // not marked cached.
        if(id == null || id.length() <=0 || !NetworkUtils.isOnline() || !this.cache.isCached(id))return false;
        String targetPath = this.cache.getTargetPath(id);
        // An item with no target path counts as handled and returns true with no change.
        if (targetPath == null || targetPath.length() <= 0) return true;
        File target = new File(targetPath);
        if(target.exists()){
            // Deletion runs on a background task, so true here means the delete was started, not
            // that it finished. The callback receives the service, the id and the path.
            new DeleteFileTask(new DeleteCallback(this, id, targetPath)).execute(new String[]{targetPath});
        } else {
            // If the file is already gone, only the cached flag is cleared and the status is reset
            // to READY.
            this.cache.setCached(id, false);
            this.cache.setStatus(id, CacheState.READY);
        }
        return true;
    }

    /**
     * Downloads an audio file from the specified uri.<br>
     * Passes options to downloader.
     */
    public final boolean download(String id, boolean overwrite, boolean autoPlay) {
        // Returns false for an empty id, a null cache or no network. True means either the file
        // was already on disk or the download was handed to the downloader.
        if (this.cache == null || id == null || id.length() <= 0) return false;
        if(!overwrite){
            // With overwrite off, a cached item whose file still exists skips the download. Its
            // status goes to READY, and ALREADY_IN_CACHE carries the uri, path and autoplay flag.
            if(this.cache.isCached(id)){
                String targetPath = this.cache.getTargetPath(id);
                File target = new File(targetPath);
                if(target.exists()){
                    //no need to re-download
                    this.cache.setStatus(id, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", id);
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", targetPath);
                    intent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }
        // The network check comes after the on-disk check, so files already present are reported
        // even while offline.
        if(!NetworkUtils.isOnline()) return false;
        // The item is marked QUEUED before the downloader starts. The downloader receiver later
        // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        this.cache.setStatus(id, CacheState.QUEUED);
        //make sure the cache folder exists!
        File dir = new File(this.cache.getCacheFolder());
        dir.mkdirs();
        String tempPath = this.cache.getTempPath(id);
        // The item's file path is set to the temp path, while the downloader is told the target
        // path.
        this.cache.setFilePath(id, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", id);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", this.cache.getTargetPath(id));
        intent.putExtra("com.mivorio.dev274283.app265001.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev274283.app265001.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        this.startService(intent);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null or EMPTY cache with a fresh map. The service listener is then attached
        // before any receiver can deliver events.
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY)this.cache = new AudioCacheMap();
        this.cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered once, guarded by its null check. All three are
        // unregistered in onDestroy.
        if(this.downloaderReceiver == null){
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev274283.app265001.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if(this.downloaderReceiver != null){
                registerAppReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if(this.saverReceiver == null){
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev274283.app265001.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if(this.saverReceiver != null){
                registerAppReceiver(this.saverReceiver, saverFilter);
                //make sure that 'saving' variables initialized after registered...
                this.saving = false;
                this.savingFile = "";
            }
        }
        if(this.loaderReceiver == null){
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev274283.app265001.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(this.loaderReceiver != null){
                registerAppReceiver(this.loaderReceiver, loaderFilter);
                //make sure that 'loading' variables initialized after registered...
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU), a receiver registered at runtime must state whether it is
        // exported. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no result can touch the cache after it is nulled below.
        if(downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        // This runs after savingFile was reset to empty, so the save is not skipped as a
        // duplicate. Nothing is saved if no file was ever loaded. The map is put into the intent
        // before cache is set to null.
        saveCache(loadedFile);
        if(this.cache != null) this.cache.setListener(null);
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only get the service running and do nothing else.
        if(action.equals("com.mivorio.dev274283.app265001.AudioCache.action.START")){
        } else if (action.equals("com.mivorio.dev274283.app265001.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            // A missing or empty FILENAME falls back to a fixed default cache file name, the same
            // one LOAD_CACHE uses.
            if(filename == null || filename.length() == 0)filename = "com.mivorio.dev274283.app265001_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev274283.app265001.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FILENAME");
            if(filename == null || filename.length() == 0)filename = "com.mivorio.dev274283.app265001_cache.dat";
            loadCache(filename);
        } else if(action.equals("com.mivorio.dev274283.app265001.AudioCache.action.SET_ITEM")){
        } else if(action.equals("com.mivorio.dev274283.app265001.AudioCache.action.DOWNLOAD")){
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", false);
            // The boolean result is ignored, so a refused download is not reported back to the
            // sender.
            download(fromUri, overwrite, autoplay);
        } else if(action.equals("com.mivorio.dev274283.app265001.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.mivorio.dev274283.app265001.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // Not sticky: if the system kills the service, it is not restarted to redeliver commands.
        return Service.START_NOT_STICKY;
    }

    /**
     * All error broadcasts share the ERROR action and differ only in extras. This one adds
     * ERROR_MESSAGE, broadcastError sends an empty FILE, and broadcastFileError sends a given
     * FILE.
     */
    final void broadcastErrorMessage(String id, String err){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.ERROR_MESSAGE", err);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILE", id);
        sendBroadcast(intent);
    }

    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String file, CacheState status){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers can read it back with
        // CacheState.valueOf.
        intent.putExtra("com.mivorio.dev274283.app265001.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String id, String filePath){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", id);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String id, String filePath, boolean autoPlay){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", id);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", filePath);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String id, String targetPath){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FROM_URI", id);
        intent.putExtra("com.mivorio.dev274283.app265001.extra.TO_PATH", targetPath);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String id){
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev274283.app265001.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loader and saver receivers pass a cache filename here, sent under the FILENAME
        // extra.
        intent.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", id);
        sendBroadcast(intent);
    }

    /**
     * Loads the cache from the given file; if another file is loaded,
     * saves that one first and loads the requested file afterwards.<br>
     */
    public final void requestFile(String filename){
        // Empty or null names are ignored.
        if(filename == null || filename.length() <= 0) return;
        // With nothing loaded, the file loads at once. A different file is queued and the loaded
        // one is saved first. The same file only clears the queue. Example: with "a.dat" loaded,
        // requestFile("b.dat") queues "b.dat" and saves "a.dat". A later requestFile("a.dat")
        // before that save ends clears pendingFile, so no switch follows.
        if(loadedFile == null || loadedFile.length() == 0){
            loadCache(filename);
        }  else {
            if(!filename.equals(loadedFile)){
                pendingFile = filename;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Loads cached file from disk.
     */
    final void loadCache(String filename){
        if(filename != null && filename.length() > 0 && this.cache != null){
            // A repeat request for the file already loading is skipped. loadingFile is what the
            // loader receiver matches results against.
            if(!filename.equals(loadingFile)){
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);
                // Starting the queued file consumes the queue entry.
                if(filename.equals(pendingFile))pendingFile = "";
            }
        }
    }

    /**
     * Saves cached file to disk.
     */
    final void saveCache(String filename){
        if(filename != null && filename.length() > 0 && this.cache != null){
            // A second save of the file already being saved is skipped. The cast requires cache to
            // be an AudioCacheMap.
            if(!filename.equals(savingFile)){
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.mivorio.dev274283.app265001.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
                intent.putExtra("com.mivorio.dev274283.app265001.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(intent);
            }
        }
    }

}
