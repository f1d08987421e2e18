/*
 * Runs an Android service that keeps a store of audio cache items and answers the CacheStore
 * methods by passing each call to that store, with a neutral default while it is null. Downloads,
 * loads and saves are handed to the FileDownloader, AudioCacheLoader and AudioCacheSaver services
 * through startService. Their results come back as broadcasts, and the inner receivers turn them
 * into item states and the service's own AudioCache broadcasts. The saving and loading flags and
 * file names are shared between loadCache, saveCache and those receivers, and a load asked for
 * during a save is held until the save ends. Receivers are registered in onCreate and removed in
 * onDestroy, which then starts a final save under the last loaded file name.
 */
package com.velrolix.lagunatalterbaik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.velrolix.lagunatalterbaik.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    /**
     * Name of the file the current map came from. It is set only when a matching LOADED reply
     * arrives, and onDestroy uses it as the save target, so it stays empty if no load ever
     * completed.
     */
    String loadedFileName = "";
    /**
     * A load requested while a save was running, or empty when none is waiting. The saver receiver
     * starts it once the save ends, whatever the outcome.
     */
    String pendingFileName = "";

    @Override
    public final boolean hasItem(String uri) {
        // Every query here falls back to a neutral answer (false, NONE, an empty item or "") while
        // cache is null, which is the case after onDestroy.
        return (cache != null) && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) && cache.isCached(uri);
    }

    @Override
    public final ItemStatus getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : ItemStatus.NONE;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        return (cache != null) ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getPartialPath(String uri) {
        return (cache != null) ? cache.getPartialPath(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        // startDownload uses this to name a fresh target file for each download.
        return (cache != null) ? cache.generatePath(uri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return (cache != null) ? cache.getCacheDirPath() : "";

    }

    /**
     * Optional second consumer of status changes. The wrapper listener on the map calls it after
     * sending STATUS_CHANGE, and checks for null first.
     */
    private StatusListener statusListener;

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Only stored here. The map never holds this listener directly; the wrapper reads the
        // field on each change, so a listener set later still receives events.
        statusListener = listener;
    }

    @Override
    public final void setPriority(String uri, int priority) {
        // Writes are dropped without error while cache is null.
        if (cache != null) cache.setPriority(uri, priority);
    }

    @Override
    public final void setItemStatusWithPriority(String uri, int priority, ItemStatus nStatus) {
        if (cache != null) cache.setItemStatusWithPriority(uri, priority, nStatus);
    }

    @Override
    public final void setStatus(String uri, ItemStatus nStatus) {
        if (cache != null) cache.setStatus(uri, nStatus);
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null) cache.setFilePath(uri, filePath);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    @Override
    public final void setSaveRequested(String uri, boolean saveRequested) {
        if (cache != null) cache.setSaveRequested(uri, saveRequested);
    }

    /**
     * Puts the item back to STOPPED with the given priority, as after a rewind.
     */
    public final void stopFile(String uri, int priority) {
        // Goes through the guarded setter, so it does nothing when cache is null.
        setItemStatusWithPriority(uri, priority, ItemStatus.STOPPED);
    }

    /**
     * Starts as an empty AudioCacheMap so the service can answer before any load. A completed load
     * replaces it with the map taken from the loader's reply, and onDestroy sets it to null.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader.
     * Returns false for a null cache, a null or empty URI, or no network. With overwrite false and
     * a cached item whose file still exists, no download starts and ALREADY_IN_CACHE is sent
     * instead.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            // isCached alone is not enough: if the recorded file has been removed from storage,
            // control falls through and the file is downloaded again.
            if (new File(toPath).exists()) {
                // The status is set before the broadcast, so a listener that queries the service
                // on receipt reads READY.
                cache.setStatus(fromUri, ItemStatus.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI", fromUri);
                cachedIntent.putExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH", toPath);
                cachedIntent.putExtra("com.velrolix.lagunatalterbaik.extra.AUTOPLAY", autoPlay);
                this.sendBroadcast(cachedIntent);
                return true;
            }
        }

        // The network check comes after the cache hit, so a file already on disk is reported even
        // when offline.
        if (!NetworkUtils.isAvailable()) return false;

        // QUEUED holds until FileDownloaderReceiver sees the downloader's replies and moves the
        // item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(fromUri, ItemStatus.QUEUED);
        // Creates the cache directory and any missing parents. The result is ignored; an existing
        // directory is not an error.
        new File(cache.getCacheDirPath()).mkdirs();
        String filePath = cache.generatePath(fromUri);
        // The generated path is stored on the item and read back for TO_PATH, so the downloader
        // and the cache name the same target.
        cache.setFilePath(fromUri, filePath);
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH", cache.getFilePath(fromUri));
        serviceIntent.putExtra("com.velrolix.lagunatalterbaik.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.velrolix.lagunatalterbaik.extra.AUTOPLAY", autoPlay);
        serviceIntent.putExtra("com.velrolix.lagunatalterbaik.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        serviceIntent.putStringArrayListExtra("com.velrolix.lagunatalterbaik.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // Returns once the work is handed off. Completion arrives later through
        // FileDownloaderReceiver.
        this.startService(serviceIntent);
        return true;
    }

    /**
     * Starts AudioCacheLoader and records filename as the load in progress. The map replaces cache
     * only when a LOADED reply carries the same name. A repeat request for the file already
     * loading is ignored, and a request made during a save is parked in pendingFileName, replacing
     * any name parked earlier.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFileName)) {
            return;
        }
        // During a save the load waits in pendingFileName, so it never reads a half-written file.
        if (saving) {
            pendingFileName = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velrolix.lagunatalterbaik.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;
        this.startService(intent);
        // A parked request for this same name is cleared so the saver receiver does not start it a
        // second time.
        if (filename.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra and marks the save in progress.
     * With savingFileName "a.dat", saveCache("a.dat") returns at once, while saveCache("b.dat")
     * starts another save and takes over savingFileName. The cast means cache must be an
     * AudioCacheMap.
     */
    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.velrolix.lagunatalterbaik.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.velrolix.lagunatalterbaik.extra.FILENAME", filename);
        saving = true;
        savingFileName = filename;
        this.startService(intent);
    }

    /**
     * saving makes loadCache park its request. The file names are compared with each reply's
     * FILENAME, so a reply for a request that has since been replaced is ignored.
     */
    private boolean saving, loading;
    private String savingFileName, loadingFileName;

    // Deletes an item from the cache
    public final boolean deleteItem(final String uri) {
        // Returns false with no change for a null cache, an empty URI, no network, or an item not
        // marked cached. Otherwise it returns true at once, and the outcome of the real delete is
        // announced later by broadcast.
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkUtils.isAvailable() || !cache.isCached(uri)) {
            return false;
        }

        final String filePath = cache.getFilePath(uri);

        // An item with no recorded path has nothing to delete on disk and is left as it is.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        // If the file is already gone, only the item's state is reset and no DELETED broadcast is
        // sent.
        if (!(new File(filePath)).exists()) {
            cache.setDownloaded(uri, false);
            // The item stays in the map as READY with downloaded false, so it can be fetched
            // again.
            cache.setStatus(uri, ItemStatus.READY);
            return true;
        }

        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteComplete(boolean deleted) {
                if (deleted) {
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, ItemStatus.READY);
                    broadcastDelete(uri, filePath);
                } else {
                    broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        })).execute(filePath);
        return true;
    }


    /**
     * Shared by loader and saver cancellations. FILENAME tells listeners which cache file was
     * affected.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.velrolix.lagunatalterbaik.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }

    /**
     * Uses the same ERROR action as download failures, with the URI under FILE and a message.
     * broadcastError sends ERROR with an empty FILE and no message.
     */
    private void broadcastDeleteError(String uri, String error) {
        Intent deleteError = new Intent();
        deleteError.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.ERROR");
        deleteError.addCategory(Intent.CATEGORY_DEFAULT);
        deleteError.putExtra("com.velrolix.lagunatalterbaik.extra.ERROR_MESSAGE", error);
        deleteError.putExtra("com.velrolix.lagunatalterbaik.extra.FILE", uri);
        sendBroadcast(deleteError);
    }

    private void broadcastDelete(String fromUri, String toPath) {
        Intent delete = new Intent();
        delete.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.DELETED");
        delete.addCategory(Intent.CATEGORY_DEFAULT);
        delete.putExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI", fromUri);
        delete.putExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH", toPath);
        sendBroadcast(delete);

    }

    /**
     * Generic ERROR with no message. It is sent for loader and saver errors and for download
     * errors that arrive without a message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.velrolix.lagunatalterbaik.extra.FILE", "");
        this.sendBroadcast(error);
    }

    /**
     * The status travels as its enum name string, not as the enum value.
     */
    final void broadcastStatusChange(String uri, ItemStatus status) {
        Intent statusChanged = new Intent();
        statusChanged.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.STATUS_CHANGE");
        statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
        statusChanged.putExtra("com.velrolix.lagunatalterbaik.extra.STATUS", status.name());
        statusChanged.putExtra("com.velrolix.lagunatalterbaik.extra.FILE", uri);
        this.sendBroadcast(statusChanged);
    }

    /**
     * Turns FileDownloader replies into item states and the service's own broadcasts. Any reply
     * whose URI is missing or not held by the cache is dropped without effect.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // This test is a separate if rather than part of the else chain below. The actions
            // differ, so at most one branch runs for a given intent.
            if ("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.hasItem(uri)) return;
                String path = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH");
                cache.setStatus(uri, ItemStatus.DOWNLOADING);
                AudioCacheService.this.broadcastDownloading(uri, path);
            }

            if ("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.hasItem(uri)) return;
                String path = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH");
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, ItemStatus.DOWNLOADED);
                // AUTOPLAY is read back from the downloader's reply and passed on. When the reply
                // lacks it, false is sent.
                boolean autoPlay = intent.getBooleanExtra("com.velrolix.lagunatalterbaik.extra.AUTOPLAY", false);
                AudioCacheService.this.broadcastDownloaded(uri, path, autoPlay);
            } else if ("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.hasItem(uri)) return;
                // Cancellation only records CANCELLED. This receiver sends no broadcast of its own
                // for it.
                cache.setStatus(uri, ItemStatus.CANCELLED);
            } else if ("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.hasItem(uri)) return;

                cache.setStatus(uri, ItemStatus.ERROR);

                String error = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.ERROR_MESSAGE");

                // A download error without a message becomes the generic error. Otherwise
                // broadcastDownloadError passes the message on, without the URI.
                if (error == null || error.length() <= 0) {
                    AudioCacheService.this.broadcastError();
                    return;
                }

                AudioCacheService.this.broadcastDownloadError(error);
            }
        }
    }

    /**
     * Completes a load started by loadCache. Replies whose FILENAME differs from loadingFileName
     * are ignored, so only the most recently requested load can replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole store is replaced by the map from the reply and then given the
                    // same wrapper listener as in onCreate. This keeps STATUS_CHANGE broadcasts
                    // and statusListener working for the loaded map.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.velrolix.lagunatalterbaik.extra.AUDIO_CACHE");
                    // A parked request for the file just loaded is no longer needed.
                    if (filename.equals(pendingFileName)) pendingFileName = "";
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileUri, ItemStatus status) {
                            broadcastStatusChange(fileUri, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(fileUri, status);
                        }
                    });
                    // Listeners are told only after the new map and its listener are in place, so
                    // queries made on receipt see the loaded data.
                    AudioCacheService.this.broadcastLoad(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Ends a save started by saveCache. SAVED, CANCELLED and ERROR each clear the saving state,
     * then start any load that was parked while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastSave(filename);
                    saving = false;
                    savingFileName = "";
                    // saving is already false here, so loadCache starts the loader instead of
                    // parking again. For example, loadCache("b.dat") during a save of "a.dat"
                    // parks "b.dat"; SAVED for "a.dat" then calls loadCache("b.dat"), which starts
                    // AudioCacheLoader.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy. The null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {

        // Create a fresh cache if none is set
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();

        // The wrapper turns each status change from the map into a STATUS_CHANGE broadcast, then
        // forwards it to statusListener if one is set.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileUri, ItemStatus status) {
                broadcastStatusChange(fileUri, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(fileUri, status);
            }
        });


        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // The progress flags are reset only when the receiver is first created, so no
                // in-progress mark from before registration can block later requests.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velrolix.lagunatalterbaik.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The receiver flag parameter exists from API 33 (TIRAMISU). RECEIVER_NOT_EXPORTED stops other
     * apps from delivering to the receiver. Older releases use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. SAVE_CACHE and LOAD_CACHE use the default cache file name when
        // FILENAME is missing or empty. DOWNLOAD and DELETE pass their extras on, and any other
        // action has no effect.
        String action = intent.getAction();

        if (action.equals("com.velrolix.lagunatalterbaik.AudioCache.action.START")) {

        } else if (action.equals("com.velrolix.lagunatalterbaik.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
            saveCache((filename == null || filename.length() == 0) ? "com.velrolix.lagunatalterbaik_cache.dat" : filename);
        } else if (action.equals("com.velrolix.lagunatalterbaik.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.velrolix.lagunatalterbaik_cache.dat" : filename);
        } else if (action.equals("com.velrolix.lagunatalterbaik.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.velrolix.lagunatalterbaik.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.velrolix.lagunatalterbaik.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.velrolix.lagunatalterbaik.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.velrolix.lagunatalterbaik.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder holding this instance and call the CacheStore methods on
        // it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Unregisters the receivers, then starts a final save under loadedFileName. If no load ever
     * completed, that name is empty and saveCache returns without saving.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Save the current cache
        saveCache(loadedFileName);

        // Detach the status listener
        if (cache != null) {
            // The listener is detached before cache becomes null. From then on, every CacheStore
            // method here returns its default.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    /**
     * Announces a completed load by file name.
     */
    private void broadcastLoad(String filename) {
        Intent load = new Intent();
        load.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.LOADED");
        load.addCategory(Intent.CATEGORY_DEFAULT);
        load.putExtra("com.velrolix.lagunatalterbaik.extra.FILENAME", filename);
        sendBroadcast(load);
    }

    private void broadcastSave(String filename) {
        Intent save = new Intent();
        save.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.SAVED");
        save.addCategory(Intent.CATEGORY_DEFAULT);
        save.putExtra("com.velrolix.lagunatalterbaik.extra.FILENAME", filename);
        sendBroadcast(save);
    }

    /**
     * Reports a fetched file with its path and autoplay flag. It is the fetched-file counterpart
     * of ALREADY_IN_CACHE.
     */
    private void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI", uri);
        downloaded.putExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH", path);
        downloaded.putExtra("com.velrolix.lagunatalterbaik.extra.AUTOPLAY", autoPlay);
        sendBroadcast(downloaded);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent downloading = new Intent();
        downloading.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.velrolix.lagunatalterbaik.extra.FROM_URI", uri);
        downloading.putExtra("com.velrolix.lagunatalterbaik.extra.TO_PATH", path);
        sendBroadcast(downloading);
    }

    /**
     * Carries only the message. The caller has already recorded ERROR on the item.
     */
    private void broadcastDownloadError(String error) {
        Intent downloadError = new Intent();
        downloadError.setAction("com.velrolix.lagunatalterbaik.AudioCache.broadcast.ERROR");
        downloadError.addCategory(Intent.CATEGORY_DEFAULT);
        downloadError.putExtra("com.velrolix.lagunatalterbaik.extra.ERROR_MESSAGE", error);
        sendBroadcast(downloadError);
    }

}
