package com.velrolix.lagunatalterbaik;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks, with its modes and its current track. The id is the playlist's path,
 * which is also the folder in assets where its track files sit.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL is a press of next; AUTOMATIC is the end of a track, which follows the repeat mode. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String language;
    public String path;
    public String folder;
    public String hostClassName;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpanderState expanderState;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist that a file read holds; what can't be read stays empty. */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        category = json.optString("category", null);
        language = json.optString("language", null);
        path = json.optString("path", null);
        folder = json.optString("folder", null);
        hostClassName = json.optString("hostClassName", null);
        try {
            if (json.has("updateMode")) {
                updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            }
            if (json.has("expanderState")) {
                expanderState = PlaylistExpander.ExpanderState.valueOf(json.getString("expanderState"));
            }
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                items.add(AudioItem.fromJson(array.getJSONObject(i)));
            }
            array = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.getInt(i));
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("artwork", artwork).put("category", category).put("language", language)
                .put("path", path).put("folder", folder).put("hostClassName", hostClassName)
                .put("updateMode", nameOf(updateMode)).put("expanderState", nameOf(expanderState))
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name())
                .put("items", array).put("shuffleOrder", new JSONArray(shuffleOrder))
                .put("currentIndex", currentIndex);
    }

    private static String nameOf(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    /** Whether the page's playlist goes through its manager: loaded from its file, else expanded. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Waits for a build that runs on another thread, so that the playlist it made is seen whole
     * here.
     */
    public static synchronized void sync() {
    }

    /** The same playlist, by its id, even where the contents differ. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equals(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new shuffle order of all the tracks. */
    public void shuffle() {
        shuffleOrder = inOrder(items.size());
        Collections.shuffle(shuffleOrder);
    }

    private static List<Integer> inOrder(int size) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in the play order. At the end of a track (AUTOMATIC), ONE_TRACK
     * stays on it, and after the last one only ALL_TRACKS wraps to the first: false means that
     * playback ends. A press of next always goes on, wrapping after the last.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in the play order, wrapping from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size();
    }

    private int positionOf(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** Builds a playlist: a page's from its arrays, or its manager's from the base playlist. */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, STATIC, EXPANDED, CANCELLED }

        public String path;
        public String title;
        public String description;
        public String artwork;
        public String category;
        public String language;
        public String hostClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /** A page's expander, with the page's title. */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        /** The manager's expander of the playlist with this id, which is its path. */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
        }

        /** Adds the tracks while RUNNING, and stops at a cancel. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.EXPANDED;
            }
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** The playlist, in track order; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist();
                playlist.id = path;
                playlist.path = path;
                playlist.folder = path;
                playlist.title = title;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.language = language;
                playlist.hostClassName = hostClassName;
                playlist.updateMode = updateMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.expanderState = state;
                playlist.items = new ArrayList<>(items);
                playlist.shuffleOrder = inOrder(items.size());
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    Collections.shuffle(playlist.shuffleOrder);
                }
                return playlist;
            }
        }
    }

    /** The playlist's saved file: JSON, with the time that it was written. */
    public static class PlaylistFile {

        public enum PlaylistFileMode { LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile PlaylistFileMode state;
        public long timestamp;
        private Playlist playlist;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileMode.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the app's file; FileNotFoundException when there is none. */
        public void read(Context context, String filename) throws IOException {
            state = PlaylistFileMode.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = PlaylistFileMode.DONE;
            } catch (JSONException e) {
                state = PlaylistFileMode.FAILED;
            }
        }
    }
}
