/*
 * Holds one MediaPlayer at a time, replacing it for each new track and releasing it on stop, on
 * failure and on destroy; a flag records whether it has finished preparing. Commands arrive as
 * started intents whose action picks play, pause, stop, next or previous. Through the LocalBinder,
 * callers also reach the public methods for the playlist, the modes, the position and seeking.
 * Every state change goes through setState, which mirrors the state into the playlist and
 * broadcasts it with the current item. On creation the service binds AudioCacheService so that
 * play can use a downloaded copy of a web track.
 */
package com.velrolix.lagunatalterbaik;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset track from the playlist's folder in
 * assets, a web URL track from its file when the cache holds one, or else a web URL track or live
 * stream by its URL. It is bound by the pages and started with its actions, and it tells them what
 * it does through broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PKG = "com.velrolix.lagunatalterbaik.audio.action.";
    private static final String BROADCAST_PKG = "com.velrolix.lagunatalterbaik.broadcast.";
    private static final String EXTRA_PKG = "com.velrolix.lagunatalterbaik.extra.";

    /** Where a prepared track starts when auto-resume is on. */
    int resumePosition;
    private boolean autoResume;
    /**
     * Updated from each intent that has an action, and echoed in every state broadcast.
     */
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seeking answer
     * only while it holds.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a LocalBinder carries the service reference; any other binder leaves
            // cacheService unset, and play then streams web tracks.
            if (service instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder<?>) service).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PKG + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PKG + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PKG + "STOP";
    }

    public String getNextAction() {
        return ACTION_PKG + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PKG + "PREVIOUS";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Without the PLAYER_TYPE extra the previous player type stays.
            playerType = intent.getIntExtra(EXTRA_PKG + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the index is -1, which play reads as the current track.
            play(intent.getIntExtra(EXTRA_PKG + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next and previous move the playlist's current index and report whether they did; the
            // new current track is played only then.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not restart the service for these commands if its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service when needed; cacheService stays null until
        // onServiceConnected runs, so a play before that streams web tracks.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** A track that plays over the network, not from assets or a cached file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * A seek before the track is prepared is ignored; only a real seek broadcasts POSITION_CHANGED
     * with the target in ms.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PKG + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index, or the current one for -1; the paused current track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // -1 while the playlist has no current index, a negative one, starts at track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When getItem gives null nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        // The current index moves before the resume check, so playing the paused track by its
        // index resumes it.
        playlist.setCurrentIndex(index);
        // Example: pause on track 2, then PLAY with index 2 or -1, and the same uri resumes where
        // it stopped without preparing again; PLAY of track 3 falls through and prepares a new
        // player.
        if (state == PlaybackState.Paused && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The previous player is released first, so prepared stays false until the new one reaches
        // onPrepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache is asked only while bound; a cached uri whose file has gone falls through to
        // streaming below.
        String cachedPath = cacheService != null && cacheService.isCached(item.uri)
                ? cacheService.getFilePath(item.uri) : null;
        streaming = false;
        try {
            if (item.isAsset()) {
                // The descriptor is closed as soon as setDataSource returns, since MediaPlayer
                // takes its own reference to the data.
                try (AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once and playback starts in onPrepared, which is why the
            // state set below is Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that can't be opened or set stops playback and broadcasts ERROR; no
            // Preparing or TRACK_CHANGED is sent.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PKG + "NOW_PLAYING_TEXT", getTrackTitle());
        sendBroadcast(text);
    }

    private void pause() {
        // Pause acts only while Playing; a pause during Preparing is ignored, and onPrepared still
        // starts the track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so the position and duration getters
        // return -1 afterwards.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The current track can't be played: stopped, and ERROR with the message. */
    private void fail() {
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PKG + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, getTrackTitle()));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // resumePosition is applied to every track prepared while auto-resume is on, since nothing
        // here resets it.
        if (autoResume && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC is the mode used when a track reaches its end; when the playlist does not
        // advance, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist also keeps the last state, so a holder of the playlist can read it
            // without the service.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PKG + "STATE", newState.name());
        intent.putExtra(EXTRA_PKG + "PLAYER_TYPE", playerType);
        // The item is sent even with Stopped, so a stop after a track still names it; before any
        // track it is null.
        intent.putExtra(EXTRA_PKG + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PKG + name);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
