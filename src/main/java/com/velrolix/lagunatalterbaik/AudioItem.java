/*
 * Holds one track's text fields and its Type, and converts it to and from JSON and Parcel. The
 * constructor parses the type word after trimming it and ignoring case, so "asset " and "Asset"
 * both give ASSET, and an unknown word throws IllegalArgumentException. Two notions of sameness
 * coexist. equals and hashCode compare every field, while isSame compares only normalized uris and
 * ignores case; AudioService.play uses isSame to decide whether a paused track resumes.
 */
package com.velrolix.lagunatalterbaik;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Items are equal by content, so lists of them compare with equals.
 */
public class AudioItem implements Parcelable {

    /** The track types, by the words of the track-types array. */
    public enum Type {
        ASSET,
        URL,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET.name());

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String uri, String description, String type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        // Locale.US keeps the upper-casing the same on every device language, for example under
        // Turkish rules for i; a null type throws NullPointerException.
        this.type = Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebUrl() {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Only a file on the web can be downloaded into the cache. */
    public boolean isCacheable() {
        return isWebUrl();
    }

    /** The path of an asset track: the playlist's folder, when it has one, then the uri. */
    public String getAssetPath(String folder) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /** Whether two items are the same track, by their uris. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /** The uri without surrounding spaces or a trailing slash; "" for null. */
    public static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";
        // Only one trailing slash is removed: "a//" becomes "a/".
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    JSONObject toJson() throws JSONException {
        // org.json's put with a null value removes the key, so null album, artist or year fields
        // are left out, and fromJson reads them back as null.
        return new JSONObject().put("title", title).put("uri", uri).put("description", description)
                .put("album", album).put("artist", artist).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri and type are required, and a missing one throws JSONException; optString without a
        // default gives empty text for a missing title or description, while album, artist and
        // year stay null.
        AudioItem item = new AudioItem(json.optString("title"), json.getString("uri"),
                json.optString("description"), json.getString("type"));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return Objects.equals(title, item.title) && Objects.equals(uri, item.uri)
                && Objects.equals(description, item.description) && Objects.equals(album, item.album)
                && Objects.equals(artist, item.artist) && Objects.equals(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, uri, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match CREATOR: title, uri, description and type first, as the
        // constructor's four arguments, then album, artist and year.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill title, uri,
            // description and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
