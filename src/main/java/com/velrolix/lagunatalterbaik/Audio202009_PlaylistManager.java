/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, reporting
 * each outcome as a broadcast. It also persists a PlaylistStatus in SharedPreferences so other
 * components can query progress through the static helpers. onHandleIntent dispatches on the
 * action: LOAD reads a file through PlaylistFile and checks its age, EXPAND builds a new playlist
 * from the current one plus resource string arrays, and SAVE writes the current playlist to
 * private storage. Loaded or expanded playlists are kept in a static field shared with callers, so
 * EXPAND and SAVE depend on an earlier LOAD or on setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, because a queued intent would only reach onHandleIntent after
 * the running work finished.
 */
package com.velrolix.lagunatalterbaik;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.velrolix.lagunatalterbaik.Playlist.PlaylistExpander;
import com.velrolix.lagunatalterbaik.Playlist.PlaylistExpander.ExpanderState;
import com.velrolix.lagunatalterbaik.Playlist.PlaylistFile;
import com.velrolix.lagunatalterbaik.Playlist.PlaylistFile.PlaylistFileMode;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio202009_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent; ACTION_CANCEL is also matched in onStartCommand before
     * the intent is queued.
     */
    public static final String ACTION_LOAD = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.action.CANCEL";

    private static final String INTENT_EXTRAS_PKG = "com.velrolix.lagunatalterbaik.PlaylistManager";
    public static final String EXTRA_FILENAME = INTENT_EXTRAS_PKG + ".extra.FILENAME";
    /**
     * Read as a long that defaults to one day; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRAS_PKG + ".extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are resource IDs of string arrays, read as ints that default to 0, and are
     * passed in parallel to PlaylistExpander.addTracks.
     */
    public static final String EXTRA_FILES_RES_ID = INTENT_EXTRAS_PKG + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRAS_PKG + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRAS_PKG + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRAS_PKG + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = INTENT_EXTRAS_PKG + ".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRAS_PKG + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRAS_PKG + ".extra.PLAYLIST_ID";

    /**
     * Every broadcast sent here uses the default category; failures also carry the status name
     * under EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file and the key under which updateStatus stores the status
     * enum's name.
     */
    private static final String STATUS_PREFS_PKG = "com.velrolix.lagunatalterbaik.Audio202009.PlaylistManager";
    private static final String PREF_STATUS      = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status      = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile   playlistFile;
    private volatile PlaylistExpander expander;
    private volatile boolean        cancelled;

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the file's
     * timestamp is within maxAgeMS; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status left unchanged on cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist loaded = null;
        // Stored in the field rather than a local so that a CANCEL handled in onStartCommand can
        // mark this same object while read is running.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the age is measured from when loading started rather
                // than after a slow read.
                long currentTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read leaves the status untouched and a failed one reports
                // ERROR_LOADING; both return null.
                if (!playlistFile.isCancelled() &&
                    playlistFile.state != PlaylistFileMode.FAILED) {
                    long age = currentTime - playlistFile.timestamp;
                    // Example: with maxAgeMS 86400000 and a file written two hours earlier, age is
                    // 7200000 and the playlist is FRESH; a timestamp in the future gives a
                    // negative age and counts as STALE.
                    if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                        loaded = new Playlist(playlistFile, this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.state == PlaylistFileMode.FAILED) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Writes the playlist to an app-private file, replacing any existing one, then sets SAVED and
     * broadcasts BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty filename, or any
     * IOException ends at ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            PlaylistFile file = playlistFile;
            try {
                if (file != null) {
                    // The file's mode moves from SAVING to DONE, or to FAILED on a write error.
                    file.state = PlaylistFileMode.SAVING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))
                        );
                        file.write(out);
                        file.state = PlaylistFileMode.DONE;
                    } catch (IOException ioe) {
                        file.state = PlaylistFileMode.FAILED;
                        // Rethrown so the finally block still closes the stream before the outer
                        // catch sends the flow to the error path.
                        throw ioe;
                    } finally {
                        // Close sits in a nested finally so it runs even if flush throws; an
                        // exception from either after a good write still reaches the outer catch
                        // and ends as ERROR_SAVING.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    updateStatus(PlaylistStatus.SAVED);
                    Intent success = new Intent();
                    success.setAction(BROADCAST_PLAYLIST_SAVED);
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(success);
                }
                // Returning here skips the shared error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory field and the persisted copy; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs =
            getSharedPreferences(STATUS_PREFS_PKG, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure occurred from the status name, which is the value set by the
     * updateStatus call just before each use.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }

    public Audio202009_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio202009_PlaylistManager");
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; stored values come only from updateStatus,
     * which writes an enum constant's name, so valueOf can parse them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
            context.getSharedPreferences(STATUS_PREFS_PKG, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(
                PREF_STATUS, PlaylistStatus.UNKNOWN.name()
            ));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist that EXPAND expands and SAVE writes, replaced after each successful load or
     * expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFileMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks
                // for any work still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file still loading or saving is marked CANCELLED unless the persisted status is
        // SAVING, and an expander that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.state == PlaylistFileMode.LOADING ||
             playlistFile.state == PlaylistFileMode.SAVING)) {
            playlistFile.state = PlaylistFileMode.CANCELLED;
        }
        if (expander != null &&
            (expander.state == ExpanderState.PENDING ||
             expander.state == ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so isLoadingOrExpanding reports true for
                // the whole attempt.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L/* 1 day */);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMS);
                    // Any of three cancellation signals, which may be set from onStartCommand
                    // during the read, discards the result: currentPlaylist keeps its old value
                    // and the outcome is CANCELLED_LOADING.
                    if (!cancelled &&
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent success = new Intent();
                                success.setAction(BROADCAST_PLAYLIST_LOADED);
                                success.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loaded;
                                success.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(success);
                            }
                        }
                        else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist.
                            Intent fail = new Intent();
                            fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            fail.addCategory(Intent.CATEGORY_DEFAULT);
                            fail.putExtra(EXTRA_STATUS, status.name());
                            fail.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(fail);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the base fixed even if setCurrentPlaylist is called
                // during expansion.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a missing
                    // filename still passes this test and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so CANCEL or onDestroy can cancel it; it copies
                            // the base playlist's metadata and appends tracks from the four
                            // parallel arrays before build.
                            expander = new PlaylistExpander(
                                basePlaylist.id, basePlaylist.title
                            );
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                expander.description = basePlaylist.description;
                                expander.artwork = basePlaylist.artwork;
                                expander.category = basePlaylist.category;
                                expander.language = basePlaylist.language;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is discarded.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent success = new Intent();
                            success.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expanded;
                            success.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(success);
                        }
                        if (saveExpanded) {
                            // Saving happens after the expanded broadcast, and savePlaylist sends
                            // its own saved or error broadcast.
                            savePlaylist(expanded, saveFilename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; if nothing has been loaded or set, savePlaylist finds it
                // null and reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling already taken care of in onStartCommand
            }
        }
    }
}
