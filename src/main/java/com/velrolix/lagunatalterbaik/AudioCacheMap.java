/*
 * Keeps one CacheItem per uri in a HashMap. Every setter creates the item on its first write, so
 * no setter fails on a new uri, while readers return CacheItem.empty() for an unknown uri and add
 * nothing. setStatus calls the listener only when the status really changes; priority, file path
 * and the download and save flags change silently. The parcel form is a count followed by six
 * fields per item in a fixed order, and CREATOR reads them back in the same order. The listener is
 * not written, so a map rebuilt from a parcel has none until setStatusListener is called.
 */
package com.velrolix.lagunatalterbaik;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.velrolix.lagunatalterbaik.CacheItem.ItemStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items by uri. It tells its listener of every status change, and travels whole in
 * an intent; its parcel is also what AudioCacheSaver writes to the cache file.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, used by every setter and by CREATOR, so writing to an unknown uri adds it
     * with CacheItem's defaults.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // An item that exists but is not marked downloaded counts as not cached.
        return hasItem(uri) && items.get(uri).downloaded;
    }

    @Override
    public ItemStatus getStatus(String uri) {
        return getCacheItem(uri).status;
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public String getFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    @Override
    public String getPartialPath(String uri) {
        // The partial file sits beside the final one, at the same path plus FileDownloader's
        // suffix.
        return getFilePath(uri) + FileDownloader.PARTIAL_SUFFIX;
    }

    @Override
    public String generatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCacheDirPath(), System.nanoTime() + "_" + (name != null ? name : "audio")).getPath();
    }

    @Override
    public String getCacheDirPath() {
        // The path is only built here under external storage; nothing in this method creates the
        // folder.
        return new File(Environment.getExternalStorageDirectory(), "com.velrolix.lagunatalterbaik/AudioCache").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    @Override
    public void setItemStatusWithPriority(String uri, int priority, ItemStatus status) {
        // Priority is stored before the status, so a listener that reads the item when told of the
        // change already finds the new priority.
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, ItemStatus status) {
        CacheItem item = item(uri);
        // Setting the same status again neither writes nor notifies, so listeners see only real
        // transitions.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public void setSaveRequested(String uri, boolean saveRequested) {
        item(uri).saveRequested = saveRequested;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Entries come in HashMap iteration order; a reader relies only on the count matching the
        // number of entries written.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // The status is written by its enum name, so it must be non-null here, and CREATOR
            // maps it back with valueOf.
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.priority);
            out.writeInt(item.saveRequested ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly the count written first; each pass consumes the six fields in the
            // order writeToParcel wrote them.
            for (int size = in.readInt(); size > 0; size--) {
                CacheItem item = map.item(in.readString());
                item.status = ItemStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.priority = in.readInt();
                item.saveRequested = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
